import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Engine {
    private static boolean optionResumed = false;
    private static boolean gameStarted;
    private static int frameTime;
    private static int baseHappiness;
    private static short repaintMode = 0;
    public static int state = -1;
    private static int pendingState = -1;
    public static int previousState = -1;
    private static boolean stateChanged;
    private static boolean stateLocked;
    private static boolean frameQueued;
    private static int stateTimer;
    private static int[] stateStack = new int[5];
    private static int[] keyBuffer = new int[20];
    private static byte[] packWeights;
    private static int[] packNeeded;
    private static int[] packLoaded;
    private static int[][] packFlags;
    private static int loadPack;
    private static int loadTarget;
    private static boolean waitAfterLoad;
    private static boolean loadDone;
    private static byte[] defaultPackWeights = {0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2};
    private static Panel loadingAnim;
    private static int loadingUnitType;
    private static boolean showLoadingAnim;
    private static int loadingStartX;
    private static int loadingStartY;
    private static int loadingEndX;
    private static int loadingEndY;
    private static int loadPercent;
    private static boolean waitForJingle;
    private static boolean keepStates = false;
    private static int currentLevel;
    private static final int[][] menuOrder = {{0, 1, 6, 3, 2, 4, 8, 9, 10, 11, 5, 12},
            {0, 1, 7, 12, 14, 13, 22, 16, 17, 15, 21, 20, 18, 19, 23}};
    private static boolean releaseAll;
    private static Image backgroundImage;
    private static byte[] terrainData;
    private static int gameSpeed;
    private static byte[][] mapSizes;
    private static int mapSize;
    private static byte[][] landLevels;
    private static int landType;
    private static byte[][] polarBands;
    private static int polarOption;
    private static byte[] specialData;
    private static int specialCount;
    private static byte[] mutationChances;
    private static int mutationOption;
    private static int lowThreshold;
    private static int highThreshold;
    private static int polarBand;
    private static int mutationChance;
    private static int civCount;
    private static short[] speedScales;
    private static int[] startSpots;
    private static byte[][] startUnits;
    private static int spotTries;
    private static Panel setupAnim;
    private static int backgroundFlags;
    private static int setupRow;
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    private static int splashStep;
    private static byte[] aiTechOrder;
    public static short[] cityXs;
    public static short[] cityYs;
    private static byte[][] specialCounts;
    private static int mainMenuScroll = 0;
    private static boolean cityViewOpen = false;
    private static int maxLevel;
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
    private static short[] scenarioStartYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] eraStartGold = {100, 200, 300, 400, 500, 600, 700};
    private static short[] eraStartCulture = {0, 0, 100, 250, 450, 700, 999};
    private static byte[] eraBaseProduction = {0, 6, 10, 20, 30, 40, 50};
    private static byte[] eraBaseFood = {2, 2, 2, 2, 4, 6, 8};
    private static byte[] eraCitySizes = {1, 1, 1, 2, 3, 4, 5};
    private static short[] eraCapitalTrade = {3, 4, 20, 50, 90, 120, 130};
    private static short[][] eraBuildings = {new short[0], new short[0], {3}, {3, 1}, {3, 5, 1, 2, 6, 4, 10},
            {3, 5, 1, 2, 6, 4, 10}, {3, 5, 1, 2, 6, 4, 10, 15}};
    static short[] startBuildings;
    static int baseProduction;
    static int baseFood;
    static int startCitySize;
    static int capitalTrade;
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
    private static int[] unitUpgrades;
    public static byte[] experienceTiers;
    private static int loadedEra = -1;
    private static int cellWidth = 0;
    private static int rowHeight = 0;
    public static Tile[][] tiles;
    private static short[][] triggerTable;
    private static Tile selectedTile;
    private static Tile[] neighbourTiles;
    private static ObjectList allUnits = new ObjectList();
    private static ObjectList unitTemplates = new ObjectList();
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
    public static int cameraX;
    public static int cameraY;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int centerX;
    private static int centerY;
    public static int mapCols;
    public static int mapRows;
    private static int worldWidth;
    public static int worldHeight;
    public static int playerCiv;
    public static int turnSide;
    private static int scrollStep;
    private static Tile hoverTile;
    public static MapUnit attackingUnit;
    public static MapUnit defendingUnit;
    private static int combatRound;
    private static int turnCount;
    public static int happiness;
    public static int happinessTier;
    private static int luxuries;
    private static int happinessBonus;
    public static int gold;
    private static int totalExpenses;
    private static int grossIncome;
    private static int researchRate;
    public static int culturePoints;
    private static int gameYear;
    public static int playerEra;
    public static int aiEra;
    private static byte[] sideIds = new byte[27];
    private static byte[][] resourceCounts;
    public static int[] unitsLost;
    private static int techLevel = 1;
    private static int techCount = 0;
    private static boolean techChosen;
    private static boolean techScreenOpen = false;
    private static Tile homeTile;
    private static int buildingRowHeight;
    private static int buildingScrollY;
    private static int buildingScrollMax;
    private static int buildingTopRow = 0;
    private static int productionIndex;
    private static byte[][] productionItems;
    private static int productionCount;
    private static boolean messagesEnabled = true;
    private static int entryInfoLines;
    private static int productionRow;
    private static int unitItemIndex;
    private static int buildingItemIndex;
    private static int specialItemIndex;
    private static int unitItemCount;
    private static int buildingItemCount;
    private static int specialItemCount;
    private static int productionTab;
    // set by handleKey when the player has read message window 60 to its end and closed it
    private static boolean popupClosed;
    private static boolean popupDone;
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
    private static int benchmarkFrames;
    private static MapUnit benchmarkUnit;
    private static long benchmarkStart;
    private static int civChoice;
    private static int chooserFrames = 0;
    private static int savedCellWidth;
    private static int savedRowHeight;
    private static int zoomViewX;
    private static int zoomViewY;
    private static int zoomViewWidth;
    private static int zoomViewHeight;
    private static int savedHudFrame;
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
    private static int techIndex;
    private static int[] techList;
    private static int textLength = 13;
    private static boolean[] tutorialShown = new boolean[55];
    public static int[] eraCityBonus = {11, 18, 33, 52, 60, 83, 86};
    public static short[] researchedCount = new short[2];
    private static boolean tutorialActive;
    private static int tutorialIndex;
    private static byte[] tutorialPages;
    private static byte[] tutorialLines;
    private static ObjectList tutorialQueue = new ObjectList();
    static int researchTech = -1;
    private static int researchLeft;
    private static int hintY;
    private static int[][] techTree;
    private static short[] techCosts;
    private static byte[][] techStates = new byte[2][55];
    private static Image advisorImage;
    private static int advisorIndex = -1;
    static boolean advisorEnabled;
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
    private static boolean debugCodeEntered;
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
    static boolean empireOpen;
    private static int empirePage;
    private static int[] unitStringIds;
    private static short[] eventTable;
    private static short[][] eventData;
    private static String[] messageLines;
    private static byte[] messageWindows;
    static byte[] messageOwners;
    static byte[] messageTypes;
    private static short[] messageTextIds;
    private static byte[] messageItems;
    private static int lastMessageIndex;
    private static int closedMessageTextId;
    private static boolean firstMessagePending;
    private static boolean endTurnButtonHeld;
    private static ObjectList unitStack;
    private static ObjectList unitPath;
    public static int unitCount;
    private static boolean fortifyPending;
    private static MapUnit specialUnit;
    public static Panel specialUnitAnimation;
    private static int introStep;
    private static int twinklingStar;
    private static short[] starData;
    private static Panel starAnimation;
    private static int endingStage;
    private static int promptX;
    private static int promptY;
    private static String endingText;
    private static String promptText;
    private static short[] endingLines;
    private static int aiTurnPhase;
    private static int aiTurnStep;
    private static int aiUnitScan;
    private static short[] sideFlags;
    private static byte[][] sideCounters;
    private static byte[] aiPersonality;
    private static boolean aiResearchDone;
    private static boolean buildQueued;
    private static int buildSelection;
    private static byte[][] aiScripts;
    private static byte[] scriptArgs;
    private static MapUnit scriptCity;
    public static MapUnit scriptUnit;
    private static byte[][] scriptStates;
    private static int scriptLine;
    private static int aiSide;
    private static int aiResearchState;
    private static int aiResearchLeft;
    private static int aiResearchTech;
    private static byte[][] civilizationGroups;
    private static boolean treatyPending;
    private static boolean warDeclared;
    private static int warTarget;
    private static int peaceTimer;
    private static int dialogScriptLine;
    private static short[][] tributeTable;
    private static int aiLevel;
    private static MapUnit aiUnit;
    private static int aiStep;
    private static ObjectList[] notifyLists;
    private static byte[] notifyTypes;
    private static byte[] notifyStates;
    private static short[] notifySlotPositions;
    private static boolean notifyReady;
    private static int notifyBarFrom;
    private static int notifyBarTo;
    private static int notifyLabelFrom;
    private static int notifyLabelTo;
    private static int notifyStartY;
    private static byte[] airSlotTypes;
    private static byte[] airSlotSelected;
    private static boolean airSlotsReady;
    private static boolean aiReady;
    private static boolean aiDone;
    private static boolean airPanelShown;
    private static boolean airPanelOpen;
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
    private static int settingsRow;
    private static int mainMenuItem;
    private static int cursorScreenX;
    private static int cursorScreenY;
    private static int cursorHoldFrames;
    private static int cursorDirection;
    private static int cursorWidth;
    private static int cursorHeight;
    private static boolean minimapOpen;
    private static boolean minimapDirty;
    private static int minimapSize;
    private static boolean zoomedOut;
    private static int zoomLevel;
    private static boolean tooltipVisible;
    private static boolean hoverChanged;
    private static boolean centerRequested;
    private static boolean dragging;
    private static boolean skipClick;
    private static boolean canCommand;
    private static boolean inputEnabled = true;
    private static boolean returningFromMenu;
    private static boolean windowBlocked;
    private static boolean reloadPending;
    private static boolean needsRepaint;
    private static boolean mapDirty;
    private static int lastShortcut;
    private static ObjectList pendingPath;
    private static byte[] playerStates;
    private static int zoomTileSize;
    private static int[] windowStates;
    private static int[] windowOpenAnims;
    private static int[] windowCloseAnims;
    private static short[] windowXs;
    private static short[] windowYs;
    private static boolean[] windowPinned;
    private static int[][] savedWindowStates;
    private static boolean windowsSettled;
    private static boolean pointerHeld;
    private static boolean windowClosed;
    private static boolean pickConfirmed;
    private static boolean pointerClaimed;
    private static boolean focusHeld;
    private static int pickedWindow;
    private static int pickedItem;
    public static int focusedWindow;
    public static int focusedItem;
    private static int goToMode;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragDistance;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static boolean moving;
    private static int moveDirection;
    private static int readPos;
    private static byte[] saveBuffer;
    private static byte[] sysRecord;
    private static boolean sysLoaded;
    private static byte[] civProfile;
    private static byte[] packData;
    private static int exploreCount;
    private static int exploreIndex;
    private static boolean sentry;
    private static boolean fortified;
    private static int gameMode;
    private static boolean musicPlaying;
    private static boolean musicLooping;
    private static boolean musicPending;
    private static Panel[] projectileAnims;
    private static int[] projectileStates;
    private static Image[] projectileImages;
    private static String[] floatTexts;
    private static short[] floatXs;
    private static short[] floatStartXs;
    private static short[] floatStartYs;
    private static short[] floatYs;
    private static short[] floatAlphas;
    private static byte[] floatAnchors;
    private static byte[] floatPalettes;
    private static short[] floatDelays;
    private static boolean[] floatRepeats;
    private static boolean leaderScreenOpen;
    private static int floatNext;
    private static int leaderCount;
    private static boolean[][] openCells;
    private static boolean[][] closedCells;
    private static int[][] edgeIndices;
    private static int[][] cornerIndices;
    private static boolean edgesDirty;
    private static boolean coastDrawn;
    private static boolean drawCoast;
    private static boolean drawRivers;
    private static int riverFrame;
    private static int waveFrame;
    private static int waveTimer;
    private static boolean eliminationOn;
    private static boolean playerEliminable;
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
    static MapUnit focusedUnit;
    private static int focusX;
    private static int focusY;
    private static int popupWindow;
    private static int dialogType;
    private static int yesItem;
    private static int noItem;
    private static int textItem;
    private static int dialogWindow;
    private static int dialogBackground;
    private static String dialogText;
    private static int dialogAmount;
    private static int titleY;
    private static boolean titleVisible;
    private static int lastTrigger;
    private static String pendingDialogText;
    private static int dialogReturnScreen;
    private static String savedDialogText;
    private static int savedDialogType;
    private static int savedDialogBackground;
    private static int savedDialogAmount;
    private static boolean savedDialogShowsAmount;
    private static int yesItemFrame;
    private static int noItemFrame;
    private static boolean dialogHasChoice;
    private static boolean dialogShowsAmount;
    private static boolean noItemVisible;
    private static int statusNextScreen;
    private static boolean saveExists;
    private static boolean saveRequested;
    private static int statusBackground;
    private static String statusMessage;
    private static int gameResult;
    private static int objectivesLeft;
    private static boolean[][] unitBlocked;
    private static boolean[][] buildingBlocked;
    private static boolean availabilityDirty;
    private static boolean availabilityReset;
    private static boolean[] movableTypes;
    private static boolean wondersDirty;
    private static boolean wonderAnnounced;
    private static int wonderIndex;
    private static int playerBlastCount;
    static boolean replayMode;
    public static short[][] unitLosses;
    public static short[] replayYears;
    private static short[] replayScores;
    private static int replayIndex;
    static MapUnit replayUnit;
    static boolean replayFinished;
    private static int civListCount;
    private static int civListSelection;
    private static int civListRowHeight;
    private static int civListScroll;
    private static byte[] civListSides;
    private static byte[] civListCityCounts;
    private static byte[] civListStrength;
    private static int victoryType;
    private static int victoryTimer;
    private static int victoryStep;
    private static byte[] policiesAdopted = new byte[10];
    private static int policyThreshold;
    private static int[] policyTable;
    private static int policyChoiceA;
    private static int policyChoiceB;
    private static int chosenPolicy;
    private static int maxScrollStep;
    private static String[] creditLines;
    private static int creditsX;
    private static int creditsY;
    private static int creditsWidth;
    private static int creditsHeight;
    private static int creditsSpeed;
    private static int creditsScrollY;
    private static int creditsTextHeight;
    private static boolean menuWrapped;
    private static int creditsDragY;
    private static Sprite creditsFont;
    private static boolean menuArrowUp;
    private static boolean soundPrepared;
    private static int gameVolume;
    private static boolean musicNotLooping;
    private static boolean soundStarted;
    private static int lastDeviceVolume;
    private static int pendingMusicTrack;
    private static int pageTitleId;
    private static int topicNameBase;
    private static int topicTextBase;
    private static int topicCount;
    private static int entryHeight;
    private static int groupTitleHeight;
    private static int pageViewHeight;
    private static int pageEntry;
    private static int[][] pageEntries;
    private static int[] groupHeights;
    private static int pageGroup;
    private static int pageCategory;
    private static int encyclopediaRow;
    private static int infoLineCount;
    private static int pageEntryCount;
    private static int pageEntryPos;
    private static int[] terrainTable;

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
        empirePage = 0;
        unitStringIds = new int[]{55, 23, 24, 25, 26, 56, 27, 28, 29, 30, 57, 31, 32, 33, 34, 58, 35, 36, 37};
        eventTable = new short[]{1213, 1784, 2, 1211, 1783, 2, 1211, 1783, 2, 1214, 1785, 2, 1226, 1786, 2, 1259, 1787, 2,
                1379, 1788, 2, 1380, 1789, 2, 1433, 1791, 2, 1437, 1792, 2, 1444, 1794, 2, 1254, 1798, 3, 1390, 1790, 3,
                1437, 1793, 3, 1444, 1795, 3, 1445, 1796, 3, 1451, 1797, 16, 1451, 1799, 12, 1214, 1801, 6, 1238, 1802,
                6};
        closedMessageTextId = -1;
        unitStack = new ObjectList();
        unitPath = new ObjectList();
        specialUnitAnimation = new Panel();
        byte[] unitOrder = {0, 1, 2, 3, 4, 5, 6, 9};
        civilizationGroups = new byte[][]{{1, 7, 23}, {3, 5, 11, 17}, {19, 22}, {2, 9, 13, 20}, {6, 14, 21}, {10, 15, 18},
                {0, 4, 8, 12, 16}};
        aiLevel = 3;
        notifyReady = false;
        aiExpanding = false;
        reportCursor = new int[2];
        reportBuffer = new StringBuffer();
        showTerrain = true;
        inputDelay = 0;
        lastKey = -1;
        settingsRow = 4;
        mainMenuItem = 0;
        int[] menuSlots = {0, 1, 2, 5, 6, 7, 8};
        cursorScreenX = 95;
        cursorScreenY = 160;
        cursorHoldFrames = 0;
        cursorDirection = -1;
        cursorWidth = 0;
        cursorHeight = 0;
        minimapOpen = false;
        minimapDirty = false;
        minimapSize = 19;
        zoomedOut = false;
        zoomLevel = 0;
        zoomTileSize = 8;
        windowStates = new int[64];
        windowOpenAnims = new int[64];
        windowCloseAnims = new int[64];
        windowXs = new short[64];
        windowYs = new short[64];
        windowPinned = new boolean[64];
        savedWindowStates = new int[34][64];
        windowsSettled = true;
        pickedWindow = -1;
        pickedItem = -1;
        focusedWindow = -1;
        focusedItem = -1;
        goToMode = 0;
        dragStartX = -1;
        dragStartY = -1;
        dragDistance = -1;
        sysLoaded = false;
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
        popupWindow = -1;
        savedDialogType = -1;
        unitBlocked = new boolean[2][24];
        buildingBlocked = new boolean[2][26];
        availabilityReset = true;
        movableTypes = new boolean[24];
        wondersDirty = true;
        wonderIndex = 0;
        victoryStep = 0;
        policyChoiceA = -1;
        policyChoiceB = -1;
        chosenPolicy = -1;
        maxScrollStep = 10;
        pendingMusicTrack = -1;
        encyclopediaRow = 0;
        pageEntryCount = 0;
        pageEntryPos = 0;
    }

    GameScreen(Object owner, Object context) {
        super(owner, context);
        queueScreen(1, false, true);
        initialize();
    }

    // Makes the boot screen queued by the constructor current at once, so that the first update()
    // enters it (phase 0 of state 1) instead of the empty state -1.
    private static void initialize() {
        applyPendingScreen();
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
            MainLoop.clockResetDue = true;
        }
        repaintMode = 2;
        inputDelay = 1;
        if (dialogType == 7 || dialogType == 6 || dialogType == 9) {
            inputDelay = 0;
        }
        if (state == 4) {
            playTrack(1, 1);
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

    public static void resumeGame() {
        gameStarted = true;
        loadTexts();
        loadImages();
        resetView();
        if (musicEnabled) {
            if (!(state == 3 || state == 32 || state == 19 || state == 33 || state == 12 && dialogType == 11)) {
                playMusic(gameMode);
            }
        }
        MainLoop.reset();
    }

    // Ends the game: the MIDlet stops its frame loop and sound and tells the host it is done.
    static void quitGame() {
        GloftCIVI.instance.destroyApp(true);
        GloftCIVI.instance.notifyDestroyed();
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
            int delta = frameTime = MathUtil.frameDelta;
            soundStarted = false;
            for (int i = 0; i < 5; ++i) {
                if (soundEffects != null && soundEffects[i] != null) {
                    soundEffects[i].update(delta);
                }
            }
            if (pickConfirmed || windowClosed) {
                pickConfirmed = false;
            }
            for (int keyLayer = 0; keyLayer < windowStates.length; ++keyLayer) {
                if (getLowBits(keyLayer) == 4 && windowsSettled && !pointerHeld && windowPinned[keyLayer]) {
                    handleKey(keyLayer);
                }
            }
            if (MathUtil.isPointerPressed()) {
                if (state == 8 || state == 25) {
                    pointerHeld = !pointerClaimed;
                }
            }
            if (MathUtil.isPointerReleased()) {
                if (System.currentTimeMillis() < 100L && MathUtil.pointerX > 0 && MathUtil.pointerX < 240 && MathUtil.pointerY > 0 && MathUtil.pointerY < 320) {
                    pickConfirmed = true;
                }
                if (pointerHeld) {
                    pointerHeld = false;
                }
            }
            if (stateChanged) {
                updateState(state, 0);
                stateChanged = false;
            }
            // count down the active timers of this screen and flag those that ran out
            for (int timer = 0; timer < 7; ++timer) {
                timerRepeat[timer] = false;
                if ((timerDurations[timer] == state || timerDurations[timer] == -1) && timerActive[timer] && timers[timer] > 0L) {
                    timers[timer] -= frameTime;
                    if (timers[timer] <= 0L) {
                        timerRepeat[timer] = true;
                        timers[timer] = 0L;
                    }
                }
            }
            updateState(state, 2);
            updateState(state, 3);
            if (stateLocked) {
                updateState(state, 1);
                stateLocked = false;
            }
            if (windowClosed) {
                windowClosed = false;
                focusHeld = false;
                windowsSettled = true;
            }
            boolean allFinished = true;
            for (int layer = 0; layer < windowStates.length; ++layer) {
                if (getLowBits(layer) != 0) {
                    Engine.updateAnimation(layer);
                    if (Engine.isAnimationDone(layer)) {
                        if (getLowBits(layer) == 3) {
                            setState(layer, 4);
                            windowsSettled = true;
                        } else if (getLowBits(layer) == 6) {
                            windowClosed = true;
                            setState(layer, 7);
                        } else if (getLowBits(layer) == 7) {
                            setState(layer, 0);
                        }
                    }
                }
                if (!windowsSettled && !Engine.isAnimationDone(layer)) {
                    allFinished = false;
                }
            }
            if (!windowsSettled) {
                windowsSettled = allFinished;
            }
            for (int activeLayer = 0; activeLayer < windowStates.length; ++activeLayer) {
                if (getLowBits(activeLayer) == 4) {
                    Engine.advanceWindow(activeLayer, frameTime);
                }
            }
            if (MathUtil.isPointerReleased()) {
                pointerClaimed = false;
            }
            // follow the device volume while sound is playing
            if (soundPrepared && !optionResumed && state != 3 && civProfile != null && civProfile[118] != 2) {
                try {
                    final Controllable controllable;
                    if ((controllable = Panel.getControllable(0)) != null) {
                        int level = ((VolumeControl) controllable.getControl("VolumeControl")).getLevel();
                        if (!sysLoaded) {
                            level = 80;
                        }
                        if (level < 1) {
                            level = 1;
                        }
                        if (lastDeviceVolume != level) {
                            lastDeviceVolume = level;
                            if (level > 95) {
                                level = 100;
                            } else if (level < 1) {
                                level = 1;
                            }
                            gameVolume = level;
                            saveSys();
                        }
                    }
                }
                catch (Exception ex) {}
            }
            applyPendingScreen();
            for (int slot = 0; slot < keyBuffer.length; ++slot) {
                if (keyBuffer[slot] > 0) {
                    keyBuffer[slot] = 0;
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void tickUnits(final int delta) {
        MapUnit.actionTakenThisTick = false;
        MapUnit mapUnit = null;
        for (int i = 0; i < allUnits.size; ++i) {
            mapUnit = (MapUnit) allUnits.items[i];
            mapUnit.tick(delta);
        }
        for (int j = 0; j < unitStack.size; ++j) {
            mapUnit = (MapUnit) unitStack.items[j];
            mapUnit.tick(delta);
        }
        for (int k = 0; k < unitPath.size; ++k) {
            mapUnit = (MapUnit) unitPath.items[k];
            mapUnit.tick(delta);
        }
        if (hasEntry(9) && activeUnit != null) {
            playSound(48, 1);
            addEffect(activeUnit.posX, activeUnit.posY, 6, true);
            removeUnit(activeUnit, true, true);
            updateStatusPanel(true);
        }
    }

    static void refreshTotals(final boolean collectIncome, final boolean addProgress) {
        if (collectIncome) {
            computeRates();
            gold += grossIncome - totalExpenses;
        }
        if (addProgress && policyThreshold != -1) {
            culturePoints += sumField(playerCiv, 19);
        }
        researchRate = MathUtil.min(sumField(playerCiv, 23), 999);
        luxuries = computeWeightedScore(playerCiv);
        final int sumField = sumField(playerCiv, 2);
        final int computeExpenses = computeExpenses();
        final int revenue = sumRevenue(playerCiv) - happinessBonus;
        happiness = sumField + luxuries + baseHappiness - computeExpenses - revenue;
        gold = MathUtil.min(gold = MathUtil.max(0, gold), 99999);
        final int tier = computeBalanceTier();
        if (tier != happinessTier) {
            updateStatusPanel(true);
        }
    }

    public static void computeRates() {
        grossIncome = sumField(playerCiv, 15);
        grossIncome += sumField(playerCiv, 16);
        totalExpenses = computeRepairCost();
        totalExpenses += computeUpkeep();
        totalExpenses += computeLevelScore() / 10;
    }

    private static int computeExpenses() {
        int i = 2 * countCities(playerCiv);
        if(isMarked(1)) {
            for(int j = 0; j < allUnits.size; j++) {
                MapUnit mapunit = (MapUnit)allUnits.items[j];
                if(isPlayerUnit(mapunit) && mapunit.isCity() && mapunit.hasLinkedCapital())
                    i--;
            }
        }

        return i;
    }

    private static int sumRevenue(final int owner) {
        int total = 0;
        for (int i = 0; i < allUnits.size; ++i) {
            final MapUnit mapUnit = (MapUnit) allUnits.items[i];
            if (mapUnit.isCity() && mapUnit.getOwner() == owner && mapUnit.carryStatus != 0) {
                total += mapUnit.getStat(1);
            }
        }
        int revenue = total / 2;
        if (owner == playerCiv && isMarked(4)) {
            revenue += revenue * -25 / 100;
        }
        return revenue;
    }

    private static void updateBalanceTier() {
        happinessTier = computeBalanceTier();
    }

    private static int computeBalanceTier() {
        int tier = 0;
        if (happiness >= 11) {
            tier = 1;
        } else if (happiness >= 0) {
            tier = 0;
        } else if (happiness > -10) {
            tier = 2;
        } else if (happiness > -20) {
            tier = 3;
        } else {
            tier = 4;
        }
        return tier;
    }

    private static void applyPendingScreen() {
        if (pendingState != -1) {
            // state 0 goes back to the previous screen in the history ring
            if (pendingState == 0 && stateTimer > 0) {
                --stateTimer;
                state = stateStack[stateTimer % 5];
            } else {
                stateStack[stateTimer % 5] = state;
                ++stateTimer;
                state = pendingState;
            }
            pendingState = -1;
            backgroundFlags = 0;
            switch (state) {
                case 1:
                case 2:
                case 4:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 19:
                case 23:
                case 27:
                case 33: {
                    backgroundFlags |= 8;
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    private static void goToScreen(final int screen) {
        queueScreen(screen, true, true);
    }

    private static void queueScreen(final int pendingState, final boolean stateLocked, final boolean stateChanged) {
        GameScreen.previousState = state;
        GameScreen.pendingState = pendingState;
        if (stateLocked) {
            GameScreen.stateLocked = true;
        }
        if (stateChanged) {
            GameScreen.stateChanged = true;
        }
        justShown = true;
    }

    private static void goBack(final boolean unused, final boolean stateChanged) {
        queueScreen(0, true, stateChanged);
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
                            ambientSounds[i].update(frameTime);
                        } else {
                            ambientSounds[i] = null;
                        }
                    }
                }
            }
        } else if (phase == 3) {
            if ((backgroundFlags & 0x10) != 0) {
                MathUtil.setColor(0);
                MathUtil.fillRect(0, 0, 240, 320);
            }
            if ((backgroundFlags & 8) != 0) {
                MathUtil.drawImage(MathUtil.graphics, advisorImage, 0, 0, 20, false);
            }
            if ((backgroundFlags & 4) != 0) {
                MathUtil.drawImage(MathUtil.graphics, backgroundImage, 0, 0, 20, false);
            }
            if (state != 4) {
                drawOverlays(MathUtil.graphics, false);
            }
        }

        switch (screen) {
            case 1:
                switch (phase) {
                    case 0:
                        splashStep = 0;
                        MathUtil.tileSize = 33;
                        packFlags = new int[12][];
                        packFlags[0] = new int[0];
                        packFlags[parseIndex("/1")] = new int[2];
                        packFlags[parseIndex("/2")] = new int[4];
                        packFlags[parseIndex("/3")] = new int[18];
                        packFlags[parseIndex("/4")] = new int[34];
                        packFlags[parseIndex("/5")] = new int[128];
                        packFlags[parseIndex("/6")] = new int[35];
                        packFlags[parseIndex("/7")] = new int[3];
                        packFlags[parseIndex("/8")] = new int[2];
                        packFlags[parseIndex("/9")] = new int[15];
                        packFlags[parseIndex("/10")] = new int[0];
                        packFlags[parseIndex("/11")] = new int[61];
                        Panel.setScreenSize(240, 320);
                        Panel.createLayer(0, 30, 30, 240, 320, 0);
                        Engine.setBackground(advisorImage = Panel.getLayerImage(0));
                        MathUtil.openPack("/7");
                        backgroundImage = loadImage(1, false);
                        MathUtil.closePack();
                        showScreen(3);
                        for (int i = 0; i < windowOpenAnims.length; i++) {
                            windowOpenAnims[i] = -1;
                            windowCloseAnims[i] = -1;
                        }
                        loadResources();
                        MathUtil.resetClock();
                        setTimer(0, 4000L, -1);
                        break;
                    case 2:
                        switch (splashStep) {
                            case 0:
                                if (isTimerExpired(0)) {
                                    MathUtil.openPack("/7");
                                    backgroundImage = loadImage(2, false);
                                    showScreen(3);
                                    backgroundImage = loadImage(0, false);
                                    markLoaded(parseIndex("/7"), 0);
                                    MathUtil.closePack();
                                    splashStep++;
                                    setTimer(0, 4000L, -1);
                                }
                                break;
                            case 1:
                                initGame();
                                splashStep++;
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
                        int spritePack = parseIndex("/4");
                        releaseSprite(spritePack, unitSprites, 32, soundEffects, getLoadFlags(spritePack, 32));
                        break;
                    }
                    case 2:
                        if (previousState == 3) {
                            civProfile[118] = 2;
                            showMessageKey(6, 0, 62);
                            break;
                        }
                        if (MathUtil.getKey() == 5) {
                            goToScreen(4);
                        }
                        break;
                    case 3:
                        if (previousState == 12 && isBlinkOn()) {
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
                        productionRow = 0;
                        unitItemIndex = 0;
                        buildingItemIndex = 0;
                        specialItemCount = 0;
                        entryInfoLines = 0;
                        specialItemIndex = 0;
                        unitItemCount = 0;
                        buildingItemCount = 0;
                        cursorScreenX = 75;
                        cursorScreenY = 160;
                        if (ambientSounds != null) {
                            for (int i = 0; i < ambientSounds.length; i++) {
                                ambientSounds[i] = null;
                            }
                        }
                        soundReady = true;
                        if (waitForJingle = civProfile != null && civProfile[118] == 0 && isSoundPlaying(0)) {
                            waitForJingle = Panel.getCurrentTrack(0) == 31;
                        }
                        if (!waitForJingle) {
                            stopAllSounds();
                        }
                        switch (currentLevel) {
                            case 2:
                            case 3:
                                break;
                            case 4:
                                playerEra = 0;
                                break;
                            case 5:
                                playerEra = 0;
                                break;
                            case 6:
                                playerEra = 0;
                                break;
                            case 7:
                                playerEra = 1;
                                break;
                            case 8:
                                playerEra = 2;
                                break;
                            case 9:
                                playerEra = 2;
                                break;
                            case 10:
                                playerEra = 3;
                                break;
                            case 11:
                                playerEra = 3;
                                break;
                            case 12:
                                playerEra = 4;
                                break;
                            case 13:
                                playerEra = 4;
                                break;
                            case 14:
                                playerEra = 4;
                                break;
                            case 15:
                                playerEra = 5;
                                break;
                            case 16:
                                playerEra = 5;
                                break;
                            case 17:
                                playerEra = 5;
                                break;
                            default:
                                playerEra = 0;
                                break;
                        }
                        aiEra = playerEra;
                        // a level's own cities start their turn while it loads (finalizeGrid): they
                        // get the era's buildings, base food and base shields then, before the map screen sets the rest up
                        startBuildings = eraBuildings[playerEra];
                        baseFood = eraBaseFood[playerEra];
                        baseProduction = eraBaseProduction[playerEra];
                        int textId = -1;
                        int textCount = 0;
                        switch (loadTarget) {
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
                        int firstText = textCount > 1 ? MathUtil.random(456, 471) : textId;
                        Engine.setItemVisible(45, 8, firstText != -1);
                        Engine.setItemVisible(45, 7, firstText != -1);
                        Engine.setElementTextId(45, 7, firstText);
                        Engine.setElementTextId(45, 8, firstText + textCount);
                        if (musicEnabled) {
                            updateMapScreen(1);
                        }
                        loadDone = false;
                        setupLoadingUnit();
                        packNeeded = new int[12];
                        packLoaded = new int[12];
                        if (!keepStates) {
                            resetAllStates();
                        }
                        loadPack = -1;
                        if (!soundEnabled) {
                            for (int i = 0; i < sideIds.length; i++) {
                                sideIds[i] = -1;
                            }
                            if (!musicPlaying) {
                                turnCount = 0;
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
                        Engine.setItemText(45, 14, MathUtil.getText(892));
                        setStateWith(45, 4);
                        break;
                    }
                    case 2:
                        if (keepStates) {
                            keepStates = false;
                            break;
                        }
                        if (waitForJingle) {
                            waitForJingle = isSoundPlaying(0);
                            break;
                        }
                        if (showLoadingAnim) {
                            loadingAnim.update(frameTime);
                        }
                        if (loadDone) {
                            Engine.setElementTextId(45, 14, 40);
                            Engine.setItemVisible(45, 14, isBlinkOn());
                            Engine.selectItem(45, 12);
                            Engine.setWidth(45, 11, Engine.itemWidth);
                            if (MathUtil.getKey() == 5) {
                                goToScreen(loadTarget);
                            }
                            break;
                        }
                        Engine.setItemText(45, 14, MathUtil.getText(892));
                        Engine.setItemVisible(45, 14, isBlinkOn());
                        if (Engine.isMenuOpen(45)) {
                            long startTime = System.currentTimeMillis();
                            do {
                                if (loadPack == -1) {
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
                                    markLayoutSprites(45);
                                    markLayoutSprites(13);
                                    markLayoutSprites(15);
                                    markResource("/8", 1, -1, -1);
                                    switch (loadTarget) {
                                        case 2:
                                            markResource("/4", 32, 0, 0);
                                            markResource("/4", 33, 136, -1);
                                            // falls through
                                        case 4:
                                        case 7:
                                        case 11:
                                            markResource("/7", 0, 0, 0);
                                            markLayoutSprites(0);
                                            markLayoutSprites(6);
                                            markResource("/4", 0, 4, 1);
                                            markLayoutSprites(23);
                                            markLayoutSprites(54);
                                            markResource("/11", 1, 0, 0);
                                            markResource("/11", 5, 0, 0);
                                            break;
                                        case 6:
                                            markResource("/6", 25, 12, -1);
                                            markLayoutSprites(20);
                                            break;
                                        default:
                                            markResource("/3", currentLevel, 0, 0);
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
                                            markLayoutSprites(10);
                                            markLayoutSprites(12);
                                            markLayoutSprites(61);
                                            markLayoutSprites(41);
                                            markLayoutSprites(29);
                                            markLayoutSprites(59);
                                            markLayoutSprites(60);
                                            markLayoutSprites(22);
                                            markLayoutSprites(18);
                                            markLayoutSprites(26);
                                            markLayoutSprites(1);
                                            markResource("/4", 13, 16, -1);
                                            markResource("/4", 15, 128, -1);
                                            markResourceFlags("/4", 16, 16, -1, true);
                                            markResource("/6", 17, 12, -1);
                                            markResource("/6", 32, 12, -1);
                                            for (int i = 0; i < 24; i++) {
                                                if (isAllowed(i, playerEra)) {
                                                    MapUnit template = createUnit(1, 4, i, false);
                                                    if (23 == i) {
                                                        markResource("/6", template.typeId, 12, -1);
                                                    } else {
                                                        markResource("/6", template.typeId, 128, -1);
                                                    }
                                                }
                                            }
                                            if (playerEra < 3) {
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
                                    if (showLoadingAnim) {
                                        markResource("/6", loadingUnitType, 12, -1);
                                    }
                                    // Release whatever is no longer required
                                    for (int pack = 0; pack < packFlags.length; pack++) {
                                        String name;
                                        if ((name = resourcePath(pack)).equals("/4")) {
                                            unloadSprites(parseIndex("/4"), unitSprites, soundEffects);
                                        } else if (name.equals("/6")) {
                                            unloadSprites(parseIndex("/6"), iconSprites, null);
                                        } else if (name.equals("/2")) {
                                            unloadSprites(parseIndex("/2"), cursorSprites, null);
                                        } else {
                                            if (name.equals("/7")) {
                                                int imagePack = parseIndex("/7");
                                                for (int i = 0; i < packFlags[imagePack].length; i++) {
                                                    int flags;
                                                    if (((flags = getLoadFlags(imagePack, i)) & 2) != 0 || releaseAll) {
                                                        setFlagBits(imagePack, i, flags & ~4);
                                                        backgroundImage = null;
                                                        break;
                                                    }
                                                }
                                                continue;
                                            }
                                            if (name.equals("/3")) {
                                                int levelPack = parseIndex("/3");
                                                for (int i = 0; i < packFlags[levelPack].length; i++) {
                                                    int flags;
                                                    if (((flags = getLoadFlags(levelPack, i)) & 2) != 0 || releaseAll) {
                                                        setFlagBits(levelPack, i, (flags & ~4) & ~2);
                                                        tiles = null;
                                                        triggerTable = null;
                                                        allUnits.clear();
                                                        break;
                                                    }
                                                }
                                                continue;
                                            }
                                            if (name.equals("/8")) {
                                                int textPack = parseIndex("/8");
                                                for (int i = 0; i < packFlags[textPack].length; i++) {
                                                    int flags;
                                                    if (((flags = getLoadFlags(textPack, i)) & 2) != 0 || releaseAll) {
                                                        setFlagBits(textPack, i, flags & ~4);
                                                        MathUtil.freeResource(i);
                                                    }
                                                }
                                            } else if (name.equals("/9")) {
                                                aiScripts = null;
                                                int aiPack = parseIndex("/9");
                                                for (int i = 0; i < packFlags[aiPack].length; i++) {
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
                                } else if (packNeeded[loadPack] != 0) {
                                    int pack;
                                    if ((pack = loadPack) == parseIndex("/7")) {
                                        int imagePack = parseIndex("/7");
                                        int i = 0;
                                        while (true) {
                                            if (i >= packFlags[imagePack].length) {
                                                throw new RuntimeException("No sprites for loading!");
                                            }
                                            if ((getLoadFlags(imagePack, i) & 1) != 0) {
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
                                            prepareFont(font);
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
                                    packLoaded[loadPack]++;
                                }
                                if (loadPack == -1 || packLoaded[loadPack] == packNeeded[loadPack]) {
                                    if (++loadPack == packWeights.length) {
                                        if (waitAfterLoad) {
                                            showLoadingAnim = false;
                                            loadDone = true;
                                        } else {
                                            goToScreen(loadTarget);
                                        }
                                    } else {
                                        if (packNeeded[loadPack] > 0) {
                                            MathUtil.openPack(new StringBuffer().append("/").append(loadPack).toString());
                                        }
                                        packLoaded[loadPack] = 0;
                                    }
                                    break;
                                }
                            } while (System.currentTimeMillis() - startTime < 30L);
                            int packSize = loadPack < packWeights.length ? packNeeded[loadPack] : 0;
                            loadPercent = packSize > 0 ? packLoaded[loadPack] * packWeights[loadPack] / packSize : 0;
                            for (int i = 0; i < loadPack; i++) {
                                loadPercent += packWeights[i];
                            }
                            updateProgress(loadPercent);
                        }
                        break;
                    case 3:
                        if (showLoadingAnim) {
                            int x = lerp(loadingStartX, loadingEndX, loadPercent, 100, false);
                            int y = lerp(loadingStartY, loadingEndY, loadPercent, 100, false);
                            loadingAnim.setPosition(x, y);
                            loadingAnim.render();
                        }
                        break;
                    case 1:
                        releaseState(45);
                        packWeights = null;
                        packNeeded = null;
                        packLoaded = null;
                        MathUtil.closePack();
                        loadingAnim = null;
                        break;
                    default:
                        break;
                }
                break;

            case 4:
                updateMainMenu(phase);
                break;

            case 5:
                switch (phase) {
                    case 0:
                        MathUtil.clearKey();
                        chooserFrames = 0;
                        civChoice = gameMode == 1 ? 0 : playerCiv;
                        showScreen(gameMode == 1 ? 0 : 16);
                        drawInfoPanel();
                        holdState(8);
                        break;
                    case 1:
                        resetState(8);
                        break;
                    case 2:
                        chooserFrames++;
                        if (MathUtil.getKey() == 5 || MathUtil.getKey() == 18) {
                            if (gameMode == 1) {
                                civProfile[4] = (byte) civChoice;
                                saveCiv();
                            } else {
                                playerCiv = civChoice;
                            }
                            playSound(31, 1);
                            goToScreen(gameMode == 1 ? 7 : 24);
                        }
                        if (MathUtil.getKey() == 19 && chooserFrames >= 10) {
                            playSound(31, 1);
                            goToScreen(gameMode == 1 ? 4 : 24);
                        }
                        if (MathUtil.getKey() == 3) {
                            if (--civChoice < 0) {
                                civChoice = 20;
                            } else if (civChoice == 4) {
                                civChoice--;
                            }
                            drawInfoPanel();
                            showScreen(gameMode == 1 ? 2 : 16);
                            Engine.refreshPanel(8);
                            playSound(31, 1);
                            break;
                        }
                        if (MathUtil.getKey() == 4) {
                            if (++civChoice > 20) {
                                civChoice = 0;
                            } else if (civChoice == 4) {
                                civChoice++;
                            }
                            drawInfoPanel();
                            showScreen(gameMode == 1 ? 2 : 16);
                            Engine.refreshPanel(8);
                            playSound(31, 1);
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
                        benchmarkFrames = 0;
                        benchmarkUnit = new MapUnit(25, 4, 4, 0);
                        benchmarkUnit.setCapital(true);
                        benchmarkStart = System.currentTimeMillis();
                        break;
                    case 2:
                        if (benchmarkFrames == 20) {
                            benchmarkStart -= System.currentTimeMillis();
                            MathUtil.setColor(0);
                            MathUtil.fillRect(0, 0, 240, 320);
                            MathUtil.setColor(0xffffff);
                            MathUtil.setFont(Font.getFont(0, 0, 0));
                            benchmarkFrames = 0;
                            benchmarkStart = System.currentTimeMillis();
                        } else {
                            for (int i = 0; i < 200; i++) {
                                benchmarkUnit.draw(MathUtil.graphics, true);
                            }
                        }
                        benchmarkFrames++;
                        break;
                    default:
                        break;
                }
                break;

            case 7:
                updateScenarioScreen(phase);
                break;

            case 8:
                updateMapScreen(phase);
                break;

            case 9:
                updateOnlinePage(phase);
                break;

            case 10:
                switch (phase) {
                    case 0: {
                        if (previousState == 3) {
                            updateMapScreen(0);
                            playTrack(6 + playerCiv, 1);
                        }
                        showScreen(4);
                        setAllStatesDone();
                        setStateWith(61, 2);
                        Engine.setItemText(7, 4, formatTextArg(92, 139 + playerCiv));
                        Engine.setItemFrame(7, 1, 0 + playerCiv);
                        Engine.setItemText(7, 5, formatTextArg(160, 161 + playerCiv));
                        Engine.setElementTextId(7, 6, 182 + playerCiv);
                        String[] args = new String[2];
                        args[0] = MathUtil.getText(204 + playerCiv);
                        args[1] = MathUtil.getText(844 + eventData[playerCiv][0]);
                        Engine.setItemText(7, 7, formatKey(203, args));
                        setStateWith(7, 2);
                        break;
                    }
                    case 2:
                        if (consumeActionPress()) {
                            saveStates(state);
                            playClick();
                            goToScreen(14);
                            break;
                        }
                        if (MathUtil.getKey() == 18 || MathUtil.getKey() == 5) {
                            playSound(31, 1);
                            goToScreen(8);
                        }
                        if (MathUtil.getKey() == 18) {
                            saveCurrentStates();
                            setAllStatesDone();
                            playSound(31, 1);
                            goToScreen(14);
                        }
                        break;
                    default:
                        break;
                }
                break;

            case 11:
                updateCredits(phase);
                break;

            case 12:
                switch (phase) {
                    case 0:
                        if (dialogType != 23 && dialogType != 9 && dialogType != 7 && dialogType != 6 && dialogType != 9) {
                            inputDelay = 1;
                        } else {
                            inputDelay = 0;
                        }
                        if (dialogType == 17 || isEnabled(61) || dialogType == 30 || dialogType == 16 || dialogType == 19 || dialogType == 20) {
                            Engine.setItemVisible(3, 8, false);
                        }
                        if (dialogType == 5) {
                            Engine.setItemVisible(3, 7, true);
                        }
                        showScreen(dialogBackground);
                        Engine.setItemText(dialogWindow, textItem, dialogText);
                        if (dialogHasChoice) {
                            Engine.setItemFrame(dialogWindow, yesItem, yesItemFrame);
                            Engine.setItemEnabled(dialogWindow, yesItem, true);
                            if (noItem != -1) {
                                Engine.setItemVisible(dialogWindow, noItem, noItemVisible);
                                Engine.setItemFrame(dialogWindow, noItem, noItemFrame);
                            }
                            if (dialogWindow == 35) {
                                Engine.setElementTextId(dialogWindow, 2, 1570);
                                if (dialogType != 21 && dialogType != 22) {
                                    String title = new StringBuffer().append(MathUtil.getText(161 + titleY)).append(" (")
                                            .append(MathUtil.getText(139 + titleY)).append(")").toString();
                                    Engine.setItemText(dialogWindow, 3, title);
                                    Engine.setItemVisible(dialogWindow, 3, true);
                                    int doneFrame = isAtPeace(titleY) ? 1 : 0;
                                    Engine.setItemVisible(dialogWindow, 5, dialogType != 23);
                                    Engine.setItemFrame(dialogWindow, 5, doneFrame);
                                } else {
                                    Engine.setElementTextId(dialogWindow, 2, 530);
                                    Engine.setItemVisible(dialogWindow, 3, false);
                                    Engine.setItemVisible(dialogWindow, 5, false);
                                }
                                Engine.setItemVisible(dialogWindow, 7, dialogShowsAmount);
                                Engine.setItemVisible(dialogWindow, 9, dialogShowsAmount);
                                Engine.setItemVisible(dialogWindow, 8, dialogShowsAmount);
                                if (dialogShowsAmount) {
                                    Engine.setItemText(dialogWindow, 9, String.valueOf(dialogAmount));
                                }
                            }
                        } else {
                            Engine.setItemFrame(9, 4, 41);
                            Engine.setItemVisible(dialogWindow, 7, dialogType == 7);
                            Engine.selectItem(dialogWindow, textItem);
                            short[] lines = cursorSprites[Engine.elementSprite].wrapText(dialogText, Engine.itemWidth, false);
                            int tallFrame = 0;
                            if (lines[0] >= 5) {
                                tallFrame = 1;
                            }
                            Engine.setItemFrame(dialogWindow, 1, tallFrame);
                            Engine.selectItem(dialogWindow, 1);
                            int buttonY = Engine.elementY + (unitSprites[Engine.elementSprite].getFrameHeight(Engine.elementFrame) >> 1);
                            Engine.setItemY(dialogWindow, yesItem, buttonY);
                            Engine.setItemY(dialogWindow, noItem, buttonY);
                        }
                        setAllStatesDone();
                        if (titleVisible) {
                            cancelState(dialogWindow);
                            titleVisible = false;
                        }
                        holdState(dialogWindow);
                        if (dialogType > 14) {
                            holdState(61);
                        }
                        if (previousState != 12) {
                            lastTrigger = -1;
                        }
                        break;
                    case 2:
                        if (MathUtil.getKey() == 19 && previousState == 4 && dialogType != 5 && dialogType != 1) {
                            resetState(dialogWindow);
                            try {
                                Thread.sleep(200L);
                            } catch (Exception e) {}
                            goToScreen(4);
                        }
                        if (consumeActionPress()) {
                            playClick();
                            savedDialogText = dialogText;
                            savedDialogType = dialogType;
                            savedDialogBackground = dialogBackground;
                            savedDialogShowsAmount = dialogShowsAmount;
                            savedDialogAmount = dialogAmount;
                            chartX = 12;
                            goToScreen(14);
                            break;
                        }
                        if (pickedWindow == dialogWindow) {
                            if (pickConfirmed) {
                                resetState(dialogWindow);
                                inputDelay = 0;
                            }
                            if (windowClosed) {
                                if (dialogType != 15 || pickedItem != yesItem) {
                                    playSound(31, 1);
                                }
                                if (pickedItem == 7) {
                                    goBack(true, true);
                                } else {
                                    int type = dialogType;
                                    int item = pickedItem;
                                    if (item == yesItem) {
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
                                                gameMode = 1;
                                                goToScreen(5);
                                                break;
                                            case 6:
                                                civProfile[118] = 0;
                                                playTrack(1, 1);
                                                goBack(true, false);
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
                                                setLevelData(target, defaultPackWeights, true);
                                                break;
                                            }
                                            case 8:
                                                keepStates = true;
                                                showMessageKey(9, 0, 68);
                                                break;
                                            case 9:
                                                saveGame(gameMode);
                                                loadLevelData(4, defaultPackWeights);
                                                break;
                                            case 11:
                                            case 12:
                                                keepStates = true;
                                                musicLooping = true;
                                                musicPlaying = true;
                                                loadGame(3, true);
                                                setFlagBits(parseIndex("/3"), currentLevel, 0);
                                                loadLevelData(8, defaultPackWeights);
                                                break;
                                            case 13:
                                                keepStates = true;
                                                loadLevelData(7, defaultPackWeights);
                                                break;
                                            case 15: {
                                                gold -= getUnitCost(activeUnit.currentBuild);
                                                MapUnit cargo = activeUnit.currentBuild;
                                                refreshStatus();
                                                activeUnit.completeCarried();
                                                computeRates();
                                                deselectUnit();
                                                goToScreen(8);
                                                if (cargo.category == 1) {
                                                    if (cargo.isSpecialUnit()) {
                                                        resetSlots();
                                                        checkIdleUnits();
                                                    } else {
                                                        selectUnit(cargo);
                                                    }
                                                    playSound(59, 1);
                                                }
                                                break;
                                            }
                                            case 16:
                                                if (activeUnit.currentBuild.getStat(35) != -1) {
                                                    activeUnit.currentBuild = null;
                                                    recalcResources(activeUnit.getOwner());
                                                }
                                                selectEntry();
                                                refreshUnitFlags();
                                                refreshHud();
                                                goToScreen(8);
                                                break;
                                            case 17:
                                                addEntry(9, true);
                                                goToScreen(8);
                                                break;
                                            case 18:
                                                captureCity(attackingUnit, defendingUnit);
                                                goToScreen(8);
                                                break;
                                            case 19:
                                                selectCurrentItem();
                                                justShown = true;
                                                goToScreen(8);
                                                break;
                                            case 20:
                                                startWar(scrollStep);
                                                refreshUnitFlags();
                                                if (attackingUnit != null) {
                                                    if (hasEntry(21)) {
                                                        orderCapture(attackingUnit);
                                                        removeEntry(21);
                                                    } else {
                                                        orderAttack(attackingUnit);
                                                    }
                                                } else if (activeUnit != null) {
                                                    if (hasEntry(34)) {
                                                        launchStrike(hoverTile);
                                                        removeEntry(34);
                                                    } else {
                                                        resetLastTile();
                                                    }
                                                }
                                                attackingUnit = null;
                                                goToScreen(dialogReturnScreen);
                                                break;
                                            case 21:
                                                if (playerEra < eraBuildings.length - 1) {
                                                    playerEra++;
                                                }
                                                policyThreshold = findBestRate();
                                                updateCityTypes(true);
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
                                                scriptStates[dialogScriptLine][1] = scriptStates[dialogScriptLine][2];
                                                cancelIdleOrder(dialogScriptLine);
                                                break;
                                            default:
                                                break;
                                        }
                                    } else if (item == noItem) {
                                        switch (type) {
                                            case 1:
                                            case 2:
                                                goBack(true, true);
                                                break;
                                            case 5:
                                                goToScreen(24);
                                                break;
                                            case 6:
                                                civProfile[118] = 2;
                                                goBack(true, false);
                                                break;
                                            case 7:
                                                deleteStore(getDataFileName(gameMode));
                                                civProfile[0] = clearBit(civProfile[0], gameMode);
                                                if (getSlotValue(4) != 2) {
                                                    civProfile[3] = 0;
                                                }
                                                saveCiv();
                                                if (gameMode == 0) {
                                                    goToScreen(24);
                                                    break;
                                                }
                                                if (civProfile[3] == 0) {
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
                                                    civProfile[3] = 0;
                                                    saveCiv();
                                                }
                                                loadLevelData(4, defaultPackWeights);
                                                break;
                                            case 11:
                                                loadLevelData(4, defaultPackWeights);
                                                break;
                                            case 15:
                                            case 16:
                                                goToScreen(18);
                                                break;
                                            case 17:
                                                goToScreen(8);
                                                break;
                                            case 18: {
                                                int value = getUnitPower(attackingUnit);
                                                gold += value;
                                                refreshStatus();
                                                razeCity(attackingUnit);
                                                goToScreen(8);
                                                break;
                                            }
                                            case 19:
                                                goToScreen(20);
                                                break;
                                            case 20:
                                                if (activeUnit != null) {
                                                    activeUnit.route.clear();
                                                    activeUnit.setOpponent(null);
                                                }
                                                if (lastTrigger != -1) {
                                                    showMenu(lastTrigger, 0, pendingDialogText);
                                                    lastTrigger = -1;
                                                } else {
                                                    goToScreen(dialogReturnScreen);
                                                }
                                                goToScreen(dialogReturnScreen);
                                                break;
                                            case 23:
                                                scrollStep = titleY;
                                                attackingUnit = null;
                                                lastTrigger = 23;
                                                pendingDialogText = dialogText;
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
                                                scriptStates[dialogScriptLine][1] = scriptStates[dialogScriptLine][3];
                                                cancelIdleOrder(dialogScriptLine);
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
                updateCityScreen(phase);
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
                updatePolicyChoice(phase);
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
                        if (previousState == 8) {
                            zoomViewX = cameraX * 50 / 100;
                            zoomViewY = cameraY * 50 / 100;
                            zoomViewWidth = 120;
                            zoomViewHeight = 160;
                            savedCellWidth = cellWidth;
                            savedRowHeight = rowHeight;
                            cellWidth = cellWidth * 50 / 100;
                            rowHeight = rowHeight * 50 / 100;
                            cameraX = zoomViewX + zoomViewWidth / 2 - 120;
                            cameraY = zoomViewY + zoomViewHeight / 2 - 160;
                            Engine.setItemVisible(30, 0, false);
                            Engine.setItemVisible(30, 1, true);
                            Engine.selectItem(41, 0);
                            savedHudFrame = Engine.elementFrame;
                            Engine.elementFrame = 5;
                            Engine.applyElement(41, 0);
                            Engine.setItemEnabled(41, 0, false);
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
                                            tinted[row * width + col] = packArgb(getAlpha(pixel) * getAlpha(tint) / 255,
                                                    getRed(tint), getGreen(tint), getBlue(tint));
                                        }
                                    }
                                }
                                flagImages[i] = Image.createRGBImage(tinted, width, height, true);
                            }
                        }
                        break;
                    case 1:
                        if (pendingState == 8) {
                            unloadOverlays();
                            Engine.setItemVisible(30, 2, false);
                            Engine.setItemVisible(30, 0, true);
                            Engine.setItemVisible(30, 1, false);
                            Engine.setItemFrame(41, 0, savedHudFrame);
                            Engine.setItemEnabled(41, 0, savedHudFrame != 5);
                        }
                        break;
                    case 2: {
                        if (consumeActionPress()) {
                            saveCurrentStates();
                            playClick();
                            goToScreen(14);
                            break;
                        }
                        updateCursor(false);
                        updateScroll();
                        handleBackKey();
                        viewToWorld(cursorScreenX, cursorScreenY, softKeyLabels);
                        int worldX = softKeyLabels[0];
                        int worldY = softKeyLabels[1];
                        zoomViewX = worldX - zoomViewWidth / 2;
                        zoomViewY = worldY - zoomViewHeight / 2;
                        zoomViewX = MathUtil.min(zoomViewX, centerX * cellWidth - zoomViewWidth);
                        zoomViewX = MathUtil.max(zoomViewX, clipWidth * cellWidth);
                        zoomViewY = MathUtil.min(zoomViewY, centerY * rowHeight - zoomViewHeight);
                        zoomViewY = MathUtil.max(zoomViewY, clipHeight * rowHeight);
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
                updateCivList(phase);
                break;

            case 27:
                updateEncyclopedia(phase);
                break;

            case 28:
                updateTopicPage(phase);
                break;

            case 29:
                updateUnitPage(phase);
                break;

            case 30:
                handleTechState(phase);
                break;

            case 31:
                updateTerrainPage(phase);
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

    private static void setLevelData(int nextScreen, byte [] weights, boolean waitForKey) {
        waitAfterLoad = waitForKey;
        packWeights = weights;
        loadTarget = nextScreen;
        queueScreen(3, true, true);
    }
    private static void loadLevelData(int nextScreen, byte [] weights) {
        setLevelData(nextScreen, weights, false);
    }
    
    /**
     * Loads the bonus unit sprite for level modes 8 and 10.
     */
    private static final void setupLoadingUnit() {
        showLoadingAnim = false;
        if (loadTarget == 8 || loadTarget == 10) {
            showLoadingAnim = true;
            int unitLevel;
            if (playerEra < 3) {
                unitLevel = MathUtil.random(3, 12);
            } else {
                unitLevel = MathUtil.random(12, 21);
            }            
            MapUnit unit = createUnit(1, 4, unitLevel, false);
            loadingUnitType = unit.typeId;
            MathUtil.openPack("/6");
            try {
                buildSprite(parseIndex("/6"), iconSprites, loadingUnitType, 12, -1);
            } catch (Exception ex) {
                // the sprite failed to load: pick another unit
                int retryLevel;
                if (playerEra < 3) {
                    retryLevel = MathUtil.random(3, 12);
                } else {
                    retryLevel = MathUtil.random(12, 21);
                }
                unit = createUnit(1, 4, retryLevel, false);
                loadingUnitType = unit.typeId;
            }
            int frame = unit.getStat(36);
            loadingAnim = new Panel();
            loadingAnim.setSprite(iconSprites[loadingUnitType]);
            loadingAnim.setAnimation(frame, -1);
            Engine.selectItem(45, 5);
            loadingStartX = Engine.elementX;
            loadingStartY = Engine.elementY;
            Engine.selectItem(45, 6);
            loadingEndX = Engine.elementX;
            loadingEndY = Engine.elementY;
        }
    } 

    private static void updateProgress(int percent) {
        Engine.selectItem(45, 12);
        Engine.setWidth(45, 11,
                 Engine.itemWidth * percent / 100);
    }

    private static final boolean isAllowed(int id, int era) {
        for (int i = 0, j = era < 3 ? 0: 1; i < menuOrder[j].length; i++) {
            if (menuOrder[j][i] == id) {
                return true;
            }
        }
        return false;
    }
    
    private static void markResource(String path, int id, int flags, int layerMask) {
        markResourceFlags(path, id, flags, layerMask, false);
    }
    
    private static void markResourceFlags(String path, int id, int flags, int layerMask, boolean force) {
        int pack = Integer.parseInt(path.substring(1));
        int oldFlags = getLoadFlags(pack, id);
        if (force) {
            oldFlags = 0;
        }
        if ((oldFlags & 1) == 0) {
            if ((oldFlags & 4) != 0) {
                oldFlags &= ~2;
                packFlags[pack][id] = oldFlags;
            } else {
                packFlags[pack][id] = (flags | 1) & 0xfff | (layerMask & 0xffff) << 16;
                packNeeded[pack]++;
            }
        }
    }

    private static void propagateFlags() {
        for (int i = 0; i < packFlags.length; i++) {
            for (int j = 0; j < packFlags[i].length; j++) {
                if ((packFlags[i][j] & 4) != 0) {
                    packFlags[i][j] |= 2;
                }
            }
        }
    }

    private static int getLoadFlags(int pack, int id) {
        int flags = packFlags[pack][id] & 0xfff;
        return flags;
    }
    private static int setFlagBits(int pack, int id, int flags) {
        return packFlags[pack][id] = packFlags[pack][id] & ~0xfff | flags & 0xfff;
    }

    private static void loadResource(int resType) {
        for (int id = 0; id < packFlags[resType].length; id++) {
            int flags = getLoadFlags(resType, id);
            if ((flags & 1) != 0) {
                if (resourcePath(resType).equals("/3")) {
                    terrainData = MathUtil.readResource(id);
                    if (id == 0) {
                        readUnitTemplates(terrainData);
                    } else if (id == 1) {
                        loadTileData(terrainData);
                    } else if (id == 2) {
                        if (musicLooping) {
                            loadGame(3, false);
                        }else if( musicPlaying){
                            loadGame(gameMode, false);
                        } else {
                            readLevel(terrainData);
                            // 3 means a random choice
                            if (mapSize == 3) {
                                mapSize = MathUtil.random(0, 3);
                            }
                            mapCols = mapSizes[mapSize][0];
                            mapRows = mapSizes[mapSize][1];
                            civCount = mapSizes[mapSize][2];
                            specialCount= 1;
                            if (landType == 3) {
                                landType = MathUtil.random(0, 3);
                            } 
                            highThreshold = landLevels[landType][0];
                            lowThreshold = landLevels[landType][1];
                            if (polarOption == 3) {
                                polarOption = MathUtil.random(0, 3);
                            }
                            polarBand = polarBands[polarOption][2];
                            mutationOption = 1;
                            mutationChance = mutationChances[mutationOption];
                            placeSpecialTiles(tiles = buildTileGrid(generateNoiseGrid()));
                            assignTileTypes();
                            placeStartingUnits();
                            assignCivilizations();
                            finalizeGrid();
                        }
                    } else {
                        if (musicLooping) {
                            loadGame(3, false);
                        } else if(musicPlaying){
                            loadGame(gameMode, false);
                        } else {
                            readLevel(terrainData);
                            assignCivilizations();
                            finalizeGrid();
                        }
                    }
                }
                markLoaded(resType, id);
                return;
            }
        }
    }

    private static int parseIndex(String path) {
        return Integer.parseInt(path.substring(1));
    }

    private static String resourcePath(int pack) {
        return new StringBuffer().append("/").append(pack).toString();
    }

    private static void loadTextResources() {
        int pack = parseIndex("/8");
        for (int id = 0; id < packFlags[pack].length; id++) {
            int flags = getLoadFlags(pack, id);
            if ((flags & 1) != 0) {
                markLoaded(pack, id);
                MathUtil.loadText("/8", id);
            }
        }
    }
    private static void markLoaded(int pack, int id) {
        packFlags[pack][id] &= ~1;
        packFlags[pack][id] |= 4;
    }

    private static int loadFirstSprite(String path, Sprite [] sprites) {
        int pack = parseIndex(path);
        for (int id = 0; id < packFlags[pack].length; id++) {
            int flags = getLoadFlags(pack, id);
            if ((flags & 1) != 0) {
                buildSprite(pack,sprites, id, flags, packFlags[pack][id] >> 16 & 0xffff);
                return id;
            }
        }
        return -1;
    }

    private static final void buildSprite(int pack, Sprite [] sprites, int id, int flags, int layerMask) {
        sprites[id] = new Sprite();
        sprites[id].load(MathUtil.readResource(id), 0);
        if ((flags & 4) != 0) {
            if (layerMask == 0) {
                sprites[id].cacheFrames(0, 0, -1, -1);
            } else { // bit mask
                for (int bit = 0, layerCount = sprites[id].getPaletteCount(); layerMask >> bit != 0
                        && bit < layerCount; bit++) {
                    if (((layerMask >> bit) & 1) != 0) {
                        sprites[id].cacheFrames(bit, 0, -1, -1);
                    }
                }
            }
        }
        if ((flags & 128) != 0) {
            if (layerMask == 0) {
                sprites[id].prepareFrames(0, 0, -1);  
            } else { // bit mask
                for (int bit = 0, layerCount = sprites[id].getPaletteCount(); layerMask >> bit != 0
                        && bit < layerCount; bit++) {
                    if (((layerMask >> bit) & 1) != 0) {
                        sprites[id].prepareFrames(bit, 0, -1);
                    }
                }
            }
        }
        if ((flags & 256) != 0) {
            // half-size copy of frame 0 with a dark outline
            Sprite sprite = sprites[id];
            final int scale = 50;
            int frame = 0;
            int srcWidth = sprite.getFrameWidth(frame);
            int srcHeight = sprite.getFrameHeight(frame);
            int w = srcWidth * scale / 100;
            int h = srcHeight * scale / 100;
            sprite.setRgbMode(true);
            sprite.prepareFrames(frame, 0, 0);
            int [] srcPixels = sprite.getRgb(frame);
            int [] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int srcY = y * (100) / scale;
                    int srcX = x * 100 / scale;
                    if ((srcY < srcHeight) && (srcX < srcWidth)) {
                        pixels[y * w + x] = srcPixels[srcY * srcWidth + srcX];
                    }
                }
            }
            int alphaThreshold = 240;
            if (pixels != null) {
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int alpha = getAlpha(pixels[y * w + x]);
                        if (alpha > alphaThreshold) {
                            // count transparent or outside pixels above and to the left
                            int edges = 0;
                            for (int yy = y - 1; yy <= y; yy++) {
                                for (int xx = x - 1; xx < x; xx++) {
                                    if ((yy >= 0 && yy < h) && (xx >= 0 && xx < w)) {
                                        int neighborAlpha = getAlpha(pixels[yy * w + xx]);
                                        if (neighborAlpha < alphaThreshold) {
                                            edges++;
                                        }
                                    } else {
                                        edges++;
                                    }
                                }
                            }
                            if (edges > 0) {
                                pixels[y * w + x] = 0xff000000;
                            }
                        }
                    }
                }
            }
            Image outlined = Image.createRGBImage(pixels, w, h, true);
            sprite.releaseRgb();
            sprite.setRgbMode(false);
            iconImages[id] = outlined;            
        }
        if ((flags & 16) != 0) {
            Sprite sprite = sprites[id];
            if (pack == parseIndex("/4")) {
                switch (id) {
                    case 1:
                        sprite.cacheFrames(0, 0, -1, -1);
                        sprite.finish();
                        break;
                    case 6:
                        sprite.cacheFrames(0, 24, 27, -1);
                        sprite.keepFrame(0, 2);
                        sprite.keepFrame(0, 0);
                        if(Connection.isSoundEnabled()){
                            sprite.keepFrame(0, 32);
                        }
                        break;
                    case 11:
                        for (int j = 0; j < 24; j++) {
                            if (isAllowed(j, playerEra)) {
                                sprite.keepFrame(0, j);
                            }
                        }
                        sprite.keepFrame(0, 24);
                        sprite.keepFrame(0, 25);
                        sprite.keepFrame(0, 26);
                        sprite.keepFrame(0, 27);
                        sprite.finish();
                        break;

                    case 31:
                        sprite.cacheFrames(0, 0, sprite.getFrameCount(), -1);
                        for (int k = 1; k < sprite.getPaletteCount(); k++) {
                            sprite.keepFrame(k, 0);
                        }
                        sprite.finish();
                       break;
                    case 13:
                        sprite.cacheFrames(0, 0, -1, -1);
                        sprite.finish();
                        break;
                    case 14:
                        for (int j = 0; j < sprite.getFrameCount(); j++) {
                            if (hasSide(j)) {
                                sprite.prepareFrames(0, j, j);
                            }
                        }
                        sprite.finish();
                        break;
                    case 16:
                        for (int j = 0; j < sprite.getPaletteCount(); j++) {
                            if (hasSide(j)) {
                                for (int k = 0; k < 24; k++) {
                                    if (isAllowed(k, playerEra)) {
                                        sprite.cacheFrames(j, k << 1, (k << 1) + 2, -1);
                                    }
                                }
                            }
                        }
                        sprite.finish();
                        break;

                    default:
                        break;
                }
            } else if (pack == parseIndex("/6")) {
                switch (id) {
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 13:
                    case 16:
                        sprite.prepareFrames(0, 0, 2);
                        sprite.cacheFrames(0, 3, -1, -1);
                        break;
                    case 30:
                        sprite.cacheFrames(0, 0, -1, -1);
                        sprite.cacheFrames(1, 0, -1, -1);
                        sprite.finish();
                        break;
                    default:
                        break;
                }
            }
        }
        if ((flags & 8) != 0) {
            sprites[id].finish();
        } else if((flags & 32) != 0 && GameScreen.empireOpen){
            sprites[id].setLowMemory(true);
        }
        markLoaded(pack, id);
    }

    private static void markLayoutSprites(int layout) {
        int length = Engine.scriptLength(layout);
        for (int id = 0; Engine.scriptPos < length; id++) {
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

    private static void unloadSprites(int pack, Sprite [] sprites, Panel [] panels) {
        for (int id = 0; id < packFlags[pack].length && id < sprites.length; id++) {
            int flags = getLoadFlags(pack, id);
            if (((flags & 2) != 0) || releaseAll) {
                if (id != 33) {                    
                    releaseSprite(pack, sprites, id, panels, flags);
                }
            }
        }
    }

    private static void releaseSprite(int pack, Sprite [] sprites, int id, Panel [] panels, int flags) {
        if (sprites[id] != null) {
            for (int j = 0; panels != null && j < panels.length; j++) {
                if ((panels[j] != null) && (panels[j].getSprite() == sprites[id])) {
                    panels[j] = null;
                }
            }
            sprites[id].dispose();
            sprites[id] = null;
        }
        flags &= ~4;
        flags &= ~2;
        setFlagBits(pack, id, flags);
    }

    private static void keepGlyphs(Sprite font, String text, int unused) {
        for (int i = 0; i < text.length(); i++) {
            font.keepFrame(1, font.frameForChar(text.charAt(i)));
        }
    }

    private static Image loadImage(int id, boolean unused) {
        byte [] data = null;
        Image image = null;
        try {
            data = MathUtil.readResource(id);
            image = MathUtil.createImage(data, 0, data.length);
        } catch (Throwable ex) {

        }
        return image;
    }

    // resumeGame (the MIDlet started again): the texts of /1 that initGame loads and the /8
    // banks that the resource manager holds as loaded.
    private static void loadTexts() {
        try {
            MathUtil.loadText("/1", 1, 0);
        } catch (Exception ex) {}
        if (packFlags == null) {
            return;
        }
        int textPack = parseIndex("/8");
        for (int id = 0; id < packFlags[textPack].length; id++) {
            if ((getLoadFlags(textPack, id) & 4) != 0) {
                MathUtil.loadText("/8", id);
            }
        }
    }

    // resumeGame: the /7 image that the resource manager holds as loaded, into backgroundImage.
    // Not while loading (state 3), which has its own pack open.
    private static void loadImages() {
        if (packFlags == null || state == 3) {
            return;
        }
        int imagePack = parseIndex("/7");
        for (int i = 0; i < packFlags[imagePack].length; i++) {
            if ((getLoadFlags(imagePack, i) & 4) != 0) {
                MathUtil.openPack("/7");
                backgroundImage = loadImage(i, false);
                MathUtil.closePack();
                return;
            }
        }
    }

    private static void loadAiData() {
        aiScripts = new byte[15][];
        for (int id = 0; id < aiScripts.length; id++) {
            aiScripts[id] = MathUtil.readResource(id);
        }
    }

    private static void prepareFont(int id) {
        Sprite font = cursorSprites[id];
        switch (id) {
            case 0:
                font.cacheFrames(0, 0, -1, -1);
                font.cacheFrames(1, 0, -1, -1);
                font.cacheFrames(2, 0, -1, -1);
                font.finish();
                         break;
            case 1:
                font.cacheFrames(0, 0, -1, -1);
                if(Connection.isSoundEnabled()) {
                    keepGlyphs(font,
                        MathUtil.getText(7),
                        1);
                }
                if(Connection.isVibrationEnabled()) {
                    keepGlyphs(font,
                        MathUtil.getText(8),
                        1);
                }
                font.finish();
                break;
            default:
                break;
        }
    }

    private static final void readLevel(byte [] raw) {
        allUnits.clear();
        objectivesLeft = 0;
        beginRead(raw);
        try {
            mapCols = readUnsignedByte();
            tiles = new Tile[mapRows = readUnsignedByte()][mapCols];
            for (int j = 0; j < mapRows; j++) {
                for (int i = 0; i < mapCols; i++) {
                    int tileType = readShort();
                    Tile tile = createTile(tileType, true);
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
            int unitCount = readShort();
            for (int i = 0; i < unitCount; i++) {
                int unitX = readUnsignedByte();
                int unitY = readUnsignedByte();
                int category = readUnsignedByte();
                int unitType = readShort();
                int statCount = readUnsignedByte();
                MapUnit unit = new MapUnit(unitType, unitX, unitY, category);
                for(int y = 0;y < statCount; y++){
                    unit.setStat(readUnsignedByte(), (short) readShort());
                }
                if (unit.getStat(8) == 0) {
                    unit.setStat(8, unit.getStat(9));
                }
                allUnits.add(unit);
                markResource("/6", unitType, 12, -1);
                addSide(unit.getStat(0));
            }

            int markedCount = readShort();
            for (int i = 0; i < markedCount; i++) {
                Tile markedTile = getTile(readUnsignedByte(), readUnsignedByte());
                markedTile.marked = true;
            }

            int triggerCount;
            triggerTable = new short[triggerCount = readShort()][];
            for (int i = 0; i < triggerCount; i++) {
                byte size = readByte();
                triggerTable[i] = new short[size];
                byte trigger = readByte();
                byte conditionCount = readByte();
                int pos = 0;
                triggerTable[i][pos++] = (short) trigger;
                triggerTable[i][pos++] = (short) conditionCount;
                for (int j = 0; j < conditionCount; j++) {
                    triggerTable[i][pos++] = (short) readByte();
                    triggerTable[i][pos++] = (short) readShort();
                }
                byte action = readByte();
                byte argCount = readByte();
                triggerTable[i][pos++] = (short) action;
                int argStart = pos;
                triggerTable[i][pos++] = (short) argCount;
                for (int j = 0; j < argCount; j++) {
                    triggerTable[i][pos++] = (short) readByte();
                    triggerTable[i][pos++] = (short) readShort();
                }
                if (action == 3) {
                    if (getTriggerParam(16, i, argStart) == 0) {
                        objectivesLeft++;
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
        packData = null;
    }

    private static final void readUnitTemplates(byte [] raw) {
        beginRead(raw);
        try {
            unitTemplates.clear();
            int templateCount = readShort();
            for (int i = 0; i < templateCount; i++) {
                int category = readUnsignedByte();
                int unitType = readShort();
                int statCount = readUnsignedByte();
                MapUnit template = new MapUnit(unitType, 0, 0, category);
                for(int c = 0;c < statCount; c++){
                    template.setStat(readUnsignedByte(), (short) readShort());
                }
                 template.setStat(8, template.getStat(9));

                unitTemplates.add(template);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        packData = null;
    }

    // The pack-data reader of readLevel, readUnitTemplates, loadTileData and runCommand: bytes and
    // big-endian 16-bit values (unsigned: 0xFFFF, s:-1 in a pack, reads as 65535) at readPos.
    private static void beginRead(byte[] data) {
        packData = data;
        readPos = 0;
    }

    private static byte readByte() {
        return packData[readPos++];
    }

    private static int readUnsignedByte() {
        return readByte() & 0xFF;
    }

    private static int readShort() {
        return readUnsignedByte() << 8 | readUnsignedByte();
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
                tile.requiredTech = edgeUp;
                tile.actionId = edgeDown;
                tile.buildTime = edgeRight;
                tile.capacity = edgeLeft;
                tile.edgeFlags = edgeFlags;
                tile.defenseBonus = shapeIndex;
                tile.terrain = colorIndex;
                tile.overlay = overlay;
                tile.improvement = kind;
                tile.secondaryId = secondaryId;
                tile.baseTypeId = primaryId;
                tile.productionBonus = variantB;
                tile.foodBonus = variantA;
                tile.commerceBonus = variantC;
                tile.amount = extra;
                tile.row = 0;
                tile.col = 0;
                tile.level = level;
                tile.setFood(edgeA);
                tile.setShields(edgeB);
                tile.setTrade(edgeC);
                tile.moveCost = tileFlag;
                tile.altId = altId;
                tile.baseId = baseId;
                tile.special = special;
                tile.typeIndex = typeIdx;
                neighbourTiles[i] = tile;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        floatAnchors = null;
    }

    public static final int getCurrentStepValue() {
        return speedScales[gameSpeed];
    }

    private static byte[][] generateNoiseGrid() {
        byte[][] noise = new byte[mapRows][mapCols];
        for (int row = 0; row < noise.length; row++) {
            for (int col = 0; col < noise[row].length; col++) {
                noise[row][col] = (byte) MathUtil.random(0, 127);
            }
        }
        int minVal = Integer.MAX_VALUE;
        int maxVal = Integer.MIN_VALUE;
        // smooth each cell with its six neighbours
        for (int r = 0; r < mapRows; r++) {
            for (int c = 0; c < mapCols; c++) {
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
        for (int r = 0; r < mapRows; r++) {
            for (int c = 0; c < mapCols; c++) {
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
        Tile[][] grid = new Tile[mapRows][mapCols];
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                byte elevation = noise[row][col];
                Tile tile;
                if (elevation <= lowThreshold) {
                    int band = row * 127 / mapRows;
                    if (band < polarBand) {
                        int roll = MathUtil.random(0, 3);
                        if (roll == 0) {
                            tile = createTile(40, true);
                        } else {
                            tile = createTile(43, true);
                        }
                    } else {
                        tile = createTile(43, true);
                    }
                } else if (elevation <= highThreshold) {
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
                        || row == 1 && col == mapCols - 1 - 1
                        || row == mapRows - 1 - 1 && col == 1
                        || row == mapRows - 1 - 1 && col == mapCols - 1 - 1) {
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
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                Tile tile = grid[row][col];
                switch (tile.typeIndex) {
                    case 41:
                        setTile(row, col, createTile(40, true));
                        break;
                }
            }
        }
    }

    private static void markBestCells(int[][] scores, int maxCount, int startRow, int startCol, int cols, int rows) {
        int placed = 0;
        int area = cols * rows;
        int tried = 0;
        while (placed < maxCount && tried < area) {
            int best = 0;
            int bestRow = startRow;
            int bestCol = startCol;
            for (int r = startRow; r < startRow + rows; r++) {
                for (int c = startCol; c < startCol + cols; c++) {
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
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                int roll = MathUtil.random(0, 100);
                Tile tile = tiles[row][col];
                if (roll < mutationChance) {
                    if (tile.baseTypeId == 0) {
                        setTile(row, col, createTile(tile.baseTypeId, true));
                    }
                }
            }
        }
        if (mapSize == 2) {
            mapSize = 1;
        }
        for (int step = 0; step < 8; step++) {
            byte limit = specialCounts[mapSize][step];
            visibleUnits.clear();
            for (int r = 0; r < mapRows; r++) {
                for (int c = 0; c < mapCols; c++) {
                    Tile tile = tiles[r][c];
                    if (r > 2 && r < mapRows - 2 && c > 2 && c < mapCols - 2 && findMatchingTile(tile, step) != null) {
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
                collectNearby(tile.row, tile.col, visibleCities, 1);
                boolean blocked = false;
                for (int k = 0; k < nearbyCities.size; k++) {
                    Tile nearbyTile;
                    if ((nearbyTile = (Tile) nearbyCities.items[k]) != null && isOwnedTileFlag(nearbyTile, false) && !nearbyTile.isOccupied()) {
                        blocked = true;
                        break;
                    }
                }
                if (!blocked) {
                    setTile(tile.row, tile.col, findMatchingTile(tile, step));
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
                    setTile(tile.row, tile.col, findMatchingTile(tile, step));
                    visibleUnits.removeAt(pick);
                } while (++placed < limit);
            }
        }
        int[][] scores = new int[mapRows][mapCols];
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                Tile tile = getTile(row, col);
                if (inBounds(row, col) && tile.isFree() && !isOwnedTileFlag(tile, false)) {
                    int sum = 0;
                    collectNearby(row, col, visibleUnits, 1);
                    for (int k = 0; k < visibleUnits.size; k++) {
                        Tile neighbour = (Tile) visibleUnits.items[k];
                        int v = 0 + (neighbour.getFood() * 5 + neighbour.getShields() * 7 + neighbour.getTrade() * 10);
                        if (isOwnedTileFlag(neighbour, true)) {
                            v += 30;
                        } else if (isOwnedTileFlag(neighbour, false)) {
                            v += 10;
                        }
                        sum += v;
                    }
                    scores[row][col] = sum;
                }
            }
        }
        int third = mapCols / 3;
        int half = mapRows / 2;
        int total = mapCols * mapRows / 19;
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
            if (candidate.overlay == kind && tile.baseId == candidate.baseId && candidate.baseTypeId == -1) {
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

    private static void placeStartingUnits() {
        startSpots = new int[civCount << 1];
        int sideIndex = 0;
        outer:
        while (sideIndex < civCount) {
            int ownerId = sideIndex + 21;
            byte[] pattern = startUnits[playerEra];
            int total = 0;
            for (int k = 0; k < pattern.length; k += 2) {
                total += pattern[k + 1];
            }
            int radius = MathUtil.max(1, total / 3);
            spotTries = 0;
            while (true) {
                int spotRow = MathUtil.random(radius + 1, mapRows - 1 - radius);
                int spotCol = MathUtil.random(radius + 1, mapCols - 1 - radius);
                spotTries++;
                // for the first 100 tries, a spot whose units all stand 3 cells from the map's edge, where a city may be founded (isCitySite)
                if (getTile(spotRow, spotCol).level >= 0 && (spotTries >= 100 || spotRow >= radius + 3 && spotRow < mapRows - 3 - radius && spotCol >= radius + 3 && spotCol < mapCols - 3 - radius)) {
                    // the spot must be far from every stored position and reachable from it
                    boolean ok = true;
                    for (int slot = 0; slot < startSpots.length; slot += 2) {
                        int usedRow = startSpots[slot];
                        int usedCol = startSpots[slot + 1];
                        if (usedRow == 0 || usedCol == 0 || hexDistance(spotRow, spotCol, usedRow, usedCol) > 9
                                && (findPath(visibleCities, usedRow, usedCol, spotRow, spotCol, -1, 0, false, 0, false) || spotTries >= 100)) {
                            continue;
                        }
                        ok = false;
                        break;
                    }
                    if (!ok) {
                        continue;
                    }
                    for (int k = 0; k < startSpots.length; k += 2) {
                        int slotRow = startSpots[k];
                        int slotCol = startSpots[k + 1];
                        if (slotRow == 0 && slotCol == 0) {
                            startSpots[k] = spotRow;
                            startSpots[k + 1] = spotCol;
                            break;
                        }
                    }
                    collectNearby(spotRow, spotCol, visibleUnits, radius);
                    int index = 0;
                    Tile nearTile;
                    while (index < visibleUnits.size) {
                        if ((nearTile = (Tile) visibleUnits.items[index]).level < 0 || isBorderTile(nearTile.row, nearTile.col)) {
                            visibleUnits.removeAt(index);
                            index--;
                        }
                        index++;
                    }
                    for (int k = 0; k < pattern.length; k += 2) {
                        byte unitType = pattern[k];
                        int toPlace = pattern[k + 1];
                        MapUnit unit = createUnit(1, 4, unitType, false);
                        while (toPlace > 0 && visibleUnits.size > 0) {
                            int pickIdx = MathUtil.random(0, visibleUnits.size);
                            Tile spot = (Tile) visibleUnits.items[pickIdx];
                            boolean place;
                            if (!unit.isCombatant() || hasCombatUnit(spot)) {
                                place = false;
                                if (unit.isCivilian()) {
                                    // place only where no non-siege unit stands yet
                                    boolean found = false;
                                    MapUnit cur = spot.firstUnit();
                                    while (true) {
                                        if (cur != null && !cur.isCombatant()) {
                                            found = true;
                                            break;
                                        }
                                        if ((cur = spot.nextUnit()) == null) {
                                            break;
                                        }
                                    }
                                    place = !found;
                                }
                            } else {
                                place = true;
                            }
                            if (place) {
                                MapUnit placed;
                                (placed = createUnit(1, 4, unitType, true)).setStat(0, ownerId);
                                placed.posX = spot.row;
                                placed.posY = spot.col;
                                attachUnit(placed);
                                toPlace--;
                            }
                            if (spot.getUnitCount() == 2) {
                                visibleUnits.removeAt(pickIdx);
                            }
                        }
                    }
                    addSide(ownerId);
                    sideIndex++;
                    continue outer;
                }
            }
        }
    }

    private static void assignCivilizations() {
        int civ;
        for (int i = 21; i < 27; i++) {
            while ((civ = MathUtil.random(0, 21)) == 4 || hasSide(civ)) {
            }
            if (i == 21) {
                civ = playerCiv;
            }
            int k;
            for (k = 0; k < sideIds.length; k++) {
                if (sideIds[k] == i) {
                    sideIds[k] = (byte) civ;
                    break;
                }
            }
            MapUnit unit;
            for (k = 0; k < allUnits.size; k++) {
                if ((unit = (MapUnit) allUnits.items[k]).getStat(0) == i) {
                    unit.setStat(0, civ);
                }
            }
            if (triggerTable != null) {
                for (k = 0; k < triggerTable.length; k++) {
                    short[] trigger = triggerTable[k];
                    int pos = 1;
                    for (int part = 0; part < 2; part++) {
                        short pairCount = trigger[pos++];
                        for (int pair = pos; pair < pos + (pairCount << 1); pair += 2) {
                            if (trigger[pair] == 2 && trigger[pair + 1] == i) {
                                trigger[pair + 1] = (short) civ;
                            }
                        }
                        pos += pairCount * 2 + 1;
                    }
                }
            }
            replayYears[civ] = replayYears[i];
            replayScores[civ] = replayScores[i];
        }
        addSide(4);
        unitLosses = new short[27][];
        for (int i = 0; i < unitLosses.length; i++) {
            if (hasSide(i)) {
                unitLosses[i] = new short[24];
            }
        }
        MapUnit unit;
        for (int i = 0; i < allUnits.size; i++) {
            if ((unit = (MapUnit) allUnits.items[i]).category == 0 && unit.isCapital()) {
                unit.setStat(7, nextCityNameId(unit.getStat(0)));
                unit.setCapital(true);
            }
        }
        for (int i = 0; i < allUnits.size; i++) {
            if ((unit = (MapUnit) allUnits.items[i]).category == 0 && !unit.isCapital()) {
                unit.setStat(7, nextCityNameId(unit.getStat(0)));
                unit.setCapital(false);
            }
        }
    }

    private static final void finalizeGrid() {
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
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
        for (int i = 0; i < allUnits.size; i++) {
            unit = (MapUnit) allUnits.items[i];
            if (!soundEnabled || soundEnabled && !unit.isCivilian() && !unit.isCity()) {
                unit.startTurn(!leaderScreenOpen);
                if (isPlayerUnit(unit)) {
                    revealArea(unit.posX, unit.posY, unit.getVisionRange());
                }
            }
            getTile(unit.posX, unit.posY).addUnit(unit);
        }
        (selectedTile = new Tile()).setTerrain(24, 0);
        addEntry(3, false);
    }

    /**** Flow ****/
    private static void handleState(int phase) {
        boolean redraw;

        switch (phase) {
            case 0: // Game setup menu
                try {
                        Thread.sleep(50L);
                } catch (Exception ex) {}
                MathUtil.clearKey();
                if (previousState != 5) {
                        playerCiv = 0;
                        mapSize = 0;
                        landType = 0;
                        playerEra = 0;
                        gameSpeed = 1;
                        polarOption = 1;
                        setupRow = 5;
                }
                currentLevel = 2;
                setupRow = 5;
                layoutMenu();
                for (int itemIndex = 5; itemIndex <= 9; itemIndex++) {
                    cycleOption(itemIndex, 0, false);
                }
                setStateWith(6, 2);
                Engine.setItemVisible(6, 38, false);
                setupAnim = new Panel(unitSprites[33], 0, 0);
		Engine.selectItem(6, 38);
                if (Engine.itemAnim >= 0) {
			setupAnim.setAnimation(Engine.itemAnim, -1);
			setupAnim.setPosition(Engine.elementX, Engine.elementY);
                }
                break;
                
            case 1: 
                setupAnim = null;
                break;
                
            case 2:
                if (setupAnim != null) {
			setupAnim.update(MathUtil.frameDelta);
                }
                redraw = false;
                
                if (MathUtil.getKey() == 2) { // Next item
			playSound(31, 1);
			redraw = true;
                    
                        setupRow++;
                        if (setupRow > 9)
			setupRow = 5;
                } else if (MathUtil.getKey() == 1) { // Previous item
			playSound(31, 1);
			redraw = true;
                    
                        setupRow--;
			if (setupRow < 5) {
				setupRow = 9;
                        }
                } else if (MathUtil.getKey() == 3) { // Previous value
			playSound(31, 1);
			redraw = true;
			cycleOption(setupRow, -1, true);
                } else if (MathUtil.getKey() == 4) { // Next value
			playSound(31, 1);
			redraw = true;
			cycleOption(setupRow, 1, true);
                }
                
                if (redraw) {
			layoutMenu();
			Engine.refreshPanel(6);
                }

                if (MathUtil.getKey() == 19) { 
			playSound(31, 1);
			windowClosed = true;
			resetColumnState(6, false);
			setLevelData(4, defaultPackWeights, false);

                } else if (MathUtil.getKey() == 5 || MathUtil.getKey() == 18) { // Start the game, replacing random choices
			while (playerCiv == 21 || playerCiv == 4) {
				playerCiv = MathUtil.random(0, 21);
                        }
			if (playerEra == 7) {
				playerEra = MathUtil.random(0, 7);
                        }
			if (gameSpeed == 3) {
					gameSpeed = MathUtil.random(2, 3);
                        }
			pickConfirmed = false;
			playSound(31, 1);
			setLevelData(10, defaultPackWeights, true);

                } else if (MathUtil.getKey() == 6) { // Randomize all options
			playSound(31, 1);
                        int itemIndex = 5;
						
                        do {
				if (itemIndex <= 9) {
                                cycleOption(itemIndex, MathUtil.random(0, 21), false);
					itemIndex++;
                            } else {
					break;
                                }
                        } while (true);
                } else if (MathUtil.getKey() == 16 && playerCiv != 21) {
			queueScreen(5, true, true);
		}
                
                if (pickConfirmed) {
                        if (pickedItem == 35) {
                                while (playerCiv == 21 || playerCiv == 4) {
					playerCiv = MathUtil.random(0, 21);
                                }
				if (playerEra == 7) {
					playerEra = MathUtil.random(0, 7);
                                }
					if (gameSpeed == 3) {
						gameSpeed = MathUtil.random(0, 3);
                                }
					setLevelData(10, defaultPackWeights, true);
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
	Engine.selectItem(6, setupRow - 5 + 5);
	int top = Engine.elementY - 23;

	Engine.setItemY(6, 3, top);
	Engine.setItemY(6, 4, top);

	Engine.selectItem(6, 3);
	int bottom = top + (Engine.elementHeight >> 1);

	Engine.setItemY(6, 32, bottom);
	Engine.setItemY(6, 33, bottom);
    }

    private static void cycleOption(int itemIndex, int delta, boolean wrapAround) {
        int optionCount, step;
        
        int value = 0, nameTextId = 0, descTextId = 0;
        
        switch (itemIndex) {
            case 5:
                optionCount = 1 + (wrapAround ? 21 : 20);
                step = delta % optionCount;
                playerCiv = (optionCount + playerCiv + step) % optionCount;
                if (playerCiv == 4) {
                        playerCiv += (step > 0 ? 1 : -1);
                    }
                boolean isRandom = playerCiv == 21;
                value = playerCiv;
                nameTextId = (isRandom ? 99 : 139 + playerCiv);
                descTextId = (isRandom ? 99 : 161 + playerCiv);
                Engine.setItemVisible(6, 39, !isRandom);
                break;
                
            case 6:
                optionCount = 1 + (wrapAround ? 3 : 2);
                step = delta % optionCount;
                mapSize = (optionCount + mapSize + step) % optionCount;
                value = 1 + mapSize;
                nameTextId = (mapSize == 3 ? 99 : 101 + mapSize);
                descTextId = (mapSize == 3 ? 99 : 120 + mapSize);
                break;
                
            case 7:
                optionCount = 1 + (wrapAround ? 3 : 2);
                step = delta % optionCount;
                gameSpeed = (optionCount + gameSpeed + step) % optionCount;
                value = 21 + gameSpeed;
                nameTextId = (gameSpeed == 3 ? 99 : 104 + gameSpeed);
                descTextId = (gameSpeed == 3 ? 99 : 123 + gameSpeed);
                break;
                
            case 8:
                optionCount = 1 + (wrapAround ? 7 : 6);
                step = delta % optionCount;
                playerEra = (optionCount + playerEra + step) % optionCount;
                value = 13 + playerEra;
                nameTextId = (playerEra == 7 ? 99 : 107 + playerEra);
                descTextId = (playerEra == 7 ? 99 : 126 + playerEra);
                break;
                
            case 9:
                optionCount = 1 + (wrapAround ? 3 : 2);
                step = delta % optionCount;
                landType = (optionCount + landType + step) % optionCount;
                value = 5 + landType;
                nameTextId = (landType == 3 ? 99 : 114 + landType);
                descTextId = (landType == 3 ? 99 : 133 + landType);
                break;

            default:
                break;
        }
        
        int valueIndex = itemIndex - 5;
        Engine.setItemValue(6, valueIndex + 17, value);
        Engine.setElementTextId(6, valueIndex + 22, nameTextId);
        Engine.setElementTextId(6, valueIndex + 27, descTextId);
    }

    private static void processFrame(int phase) {
        if (optionResumed) {
		return;
        }
        if (phase == 2) {
                if (musicEnabled) {
                        for (int triggerIndex = 0; triggerIndex < triggerTable.length; triggerIndex++) {
                                if (triggerTable[triggerIndex] != null) {
                                        short triggerType = triggerTable[triggerIndex][0];
                                        short conditionCount = triggerTable[triggerIndex][1];
                                        
                                        boolean conditionMet = checkCondition(triggerIndex, triggerType);
                                        
                                        if (lastTrigger == 0) {
                                                Engine.setItemVisible(62, 5, false);
                                        }
                                        
                                        if ((lastTrigger == 71 || lastTrigger == 84 || lastTrigger == 123) && currentLevel == 4) {
                                                if (empireOpen) {
                                                        Engine.setItemVisible(62, 0, false);
                                                } else {
                                                        Engine.setItemVisible(62, 0, true);
                                                }
                                        }
                                        
                                        if (lastTrigger == 33 && currentLevel == 4) {
                                                Engine.setItemVisible(62, 0, false);
                                                Engine.setItemVisible(62, 3, false);
                                        }
                                        
                                        if (lastTrigger == 61 && currentLevel == 4) {
                                                if (empireOpen || isEnabled(30)) {
                                                        Engine.setItemVisible(62, 3, false);
                                                } else {
                                                        Engine.setItemVisible(62, 3, true);
                                                }
                                        }
                                        
                                        if (lastTrigger == 113 && currentLevel == 4) {
                                                if (empireOpen) {
                                                        Engine.setItemVisible(62, 3, false);
                                                } else {
                                                        Engine.setItemVisible(62, 3, true);
                                                }
                                        }
                                        
                                        if (lastTrigger == 50 && currentLevel == 4) {
                                                if (empireOpen) {
                                                        Engine.setItemVisible(62, 0, false);
                                                } else {
                                                        Engine.setItemVisible(62, 0, true);
                                                }
                                        }
                                        
                                        if (lastTrigger == 38 && currentLevel == 4) {
                                                if (empireOpen) {
                                                        Engine.setItemVisible(62, 5, false);
                                                } else {
                                                        Engine.setItemVisible(62, 5, true);
                                                }
                                        }
                                        
                                        if (lastTrigger == 98 && currentLevel == 4) {
                                                if (isEnabled(37)) {
                                                        Engine.setItemVisible(10, 35, false);
                                                } else {
                                                        Engine.setItemVisible(10, 35, true);
                                                }
                                        }
                                        
                                        if ((lastTrigger == 63 || lastTrigger == 116) && currentLevel == 4 && MathUtil.getKey() == 18) {
                                                Engine.setItemVisible(62, 4, false);
                                        }
                                        
                                        if ((lastTrigger == 38 || lastTrigger == 0) && currentLevel == 4) {
                                                Engine.setItemVisible(41, 0, false);
                                        }
                                        
                                        if ((lastTrigger == 45 || lastTrigger == 42 || lastTrigger == 61) && currentLevel == 4) {
                                                Engine.setItemVisible(41, 0, true);
                                        }
                                        
                                        if (lastTrigger == 118 && currentLevel == 5 && MathUtil.getKey() == 18) {
                                                Engine.setItemVisible(62, 4, false);
                                        }
                                        
                                        if (lastTrigger == 70 && currentLevel == 5) {
                                                Engine.setItemVisible(41, 0, false);
                                        }
                                        
                                        if (lastTrigger == 83 && currentLevel == 5) {
                                                Engine.setItemVisible(41, 0, true);
                                        }
                                        
                                        if (lastTrigger == 116 && currentLevel == 5) {
                                                if (empireOpen || isEnabled(30)) {
                                                        Engine.setItemVisible(62, 3, false);
                                                } else {
                                                        Engine.setItemVisible(62, 3, true);
                                                }
                                        }
                                        
                                        if (lastTrigger == 92 && currentLevel == 5) {
                                                if (empireOpen) {
                                                        Engine.setItemVisible(62, 0, false);
                                                } else {
                                                        Engine.setItemVisible(62, 0, true);
                                                }
                                        }
                                        
                                        if (conditionMet) {
                                                int argPos = 2 + conditionCount * 2;
                                                short action = triggerTable[triggerIndex][argPos++];
                                                
                                                executeTrigger(triggerIndex, action, argPos);
                                                
                                                lastTrigger = triggerIndex;
                                                
                                                if (triggerIndex == 59 || triggerIndex == 76 || triggerIndex == 81 || triggerIndex == 97 || triggerIndex == 71) {
                                                        Engine.setItemVisible(62, 0, false);
                                                }
                                                
                                                if (triggerIndex == 84 || triggerIndex == 82) {
                                                        Engine.setItemVisible(62, 6, false);
                                                }
                                                
                                                if (triggerIndex == 124) {
                                                        cursorScreenX = 89;
                                                        cursorScreenY = 131;
                                                }
                                                
                                                triggerTable[triggerIndex] = null;
                                                
                                        }
                                }
                        }
                        
                        if (state == 8) {
                                removeEntry(12);
                        }
                        
                        if (civProfile[118] == 1 && dialogX == -1 && musicNotLooping && !soundStarted && !isSoundPlaying(0)) {
                                playTrack(0, 0);
                        }
                
                }
                
                wonderIndex = -1;

                if (!MathUtil.onScreen || state == 3 || civProfile == null || civProfile[118] == 2) {
                        return;
                }

                if (pendingMusicTrack != -1) {
                        playTrack(pendingMusicTrack, 0);
                        return;
                }
        }
        else if (phase == 3) {
               if (aiDefending || showGrid) {
		paintFrame(MathUtil.graphics);
		aiDefending = false;
                }

                if (state != 4 && (!empireOpen || state != 8) && state != 21) {
			drawOverlays(MathUtil.graphics, true);
                }
                drawAnimations();
                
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

			cursorWidth = unitSprites[33].getFrameWidth(0);
			cursorHeight = unitSprites[33].getFrameHeight(0);

                        if (!empireOpen) {
                                if (pickConfirmed) {
                                        if (empireOpen && (focusedWindow == 25 || focusedWindow == 26)) {
						unitSprites[33].drawFrame(MathUtil.graphics, 0, cursorScreenX, cursorScreenY, 0);
                                        return;
                                    }
					unitSprites[33].drawFrame(MathUtil.graphics, 47, cursorScreenX, cursorScreenY, 0);
                                    return;
				}
				if (!empireOpen || focusedWindow == -1) {
				unitSprites[33].drawFrame(MathUtil.graphics, 0, cursorScreenX, cursorScreenY, 0);
                                    return;
                                }
                        } else if (focusedWindow != 39) {
				unitSprites[33].drawFrame(MathUtil.graphics, 0, cursorScreenX, cursorScreenY, 0);
                        return;
                    }

			unitSprites[33].drawFrame(MathUtil.graphics, 47, cursorScreenX, cursorScreenY, 0);
                }
        }

    }

    private static boolean hitTest(short[] bounds) {
        // a pointer that is down or let go this frame is tested where it is, else the map cursor
        int x = cursorScreenX;
        int y = cursorScreenY;
        if (MathUtil.isPointerIn(0, 0, 240, 320)) {
            x = MathUtil.pointerX;
            y = MathUtil.pointerY;
        }
        if (x > bounds[0] && 
            x < bounds[0] + bounds[2] && 
            y > bounds[1] && 
                y < bounds[1] + bounds[3]) {
            return true;
        }
        return false;
    }

    private static void saveClip() {
	savedClipX = MathUtil.getClipX();
	savedClipY = MathUtil.getClipY();
	savedClipWidth = MathUtil.getClipWidth();
	savedClipHeight = MathUtil.getClipHeight();
    }

    private static void restoreClip() {
	MathUtil.setClip(MathUtil.graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static void initGame() {
        short[] fontMetrics;
        MathUtil.startLoading();
        
        loadResources();
        
        MathUtil.resetLoader();
        MathUtil.openPack("/2");
        buildSprite(parseIndex("/2"), cursorSprites, 0, 0, -1);
        fontMetrics = (short[])MathUtil.getResource(2);
        cursorSprites[0].setMetrics(fontMetrics);
        prepareFont(0);
        MathUtil.closePack();
        Engine.uiSprites = unitSprites;
        Engine.fonts = cursorSprites;
        Engine.initLayouts();
        soundMuted = false;
        soundReady = true;
        soundQueueSize = 0;
        ambientSounds = new Panel[3];
        soundQueue = new byte[3];
        try {
                MathUtil.loadText("/1", 1, 0);
        } catch (Exception ex) {}
        
        MathUtil.openStore("/8", 0);
        byte[] sysBytes = MathUtil.readRecord("sys");
        if (sysBytes == null || sysBytes.length != 2) {
                sysRecord = new byte[2];
                sysRecord[0] = 80;
        } else {
                sysRecord = sysBytes;
                sysLoaded = true;
            }
        gameVolume = sysRecord[0];
        lastDeviceVolume = gameVolume;
        
        byte[] fileBytes = MathUtil.readRecord("civ");
        if (fileBytes == null || fileBytes.length != 137) {
                civProfile = new byte[137];
                resetSaves();
        } else {
                civProfile = fileBytes;
            }
        
        MathUtil.openPack("/10");
        
        cityXs = (short[])MathUtil.getResource(21);
        cityYs = (short[])MathUtil.getResource(0);
        techCosts = (short[])MathUtil.getResource(1);
        techTree = (int[][])MathUtil.getResource(2);
        policyTable = (int[])MathUtil.getResource(10);
        
        unitUpgrades = (int[])MathUtil.getResource(11);
        experienceTiers = (byte[])MathUtil.getResource(12);
        specialCounts = (byte[][])MathUtil.getResource(9);
        speedScales = (short[])MathUtil.getResource(13);
        mapSizes = (byte[][])MathUtil.getResource(3);
        
        landLevels = (byte[][])MathUtil.getResource(4);
        specialData = (byte[])MathUtil.getResource(7);
        polarBands = (byte[][])MathUtil.getResource(6);
        mutationChances = (byte[])MathUtil.getResource(5);
        tutorialPages = (byte[])MathUtil.getResource(8);
        
        tutorialLines = new byte[tutorialPages.length];
        startUnits = (byte[][])MathUtil.getResource(14);
        eventData = (short[][])MathUtil.getResource(15);
        terrainTable = (int[])MathUtil.getResource(16);
        tributeTable = (short[][])MathUtil.getResource(17);
        
        resourceData = (byte[][])MathUtil.getResource(18);
        aiTechOrder = (byte[])MathUtil.getResource(19);
        glyphMetrics = (int[][])MathUtil.getResource(20);
        
        MathUtil.closePack();
        
        byte rows = mapSizes[2][0];
        byte cols = mapSizes[2][1];
        
        openCells = new boolean[cols][rows];
        closedCells = new boolean[cols][rows];

        MathUtil.openPack("/4");
        buildSprite(parseIndex("/4"), unitSprites, 18, 12, -1);
        buildSprite(parseIndex("/4"), unitSprites, 32, 0, -1);
        MathUtil.closePack();
        
        replayYears = new short[81 / 3];
        replayScores = new short[81 / 3];
        
        Viewport.init(GloftCIVI.display, GloftCIVI.instance, 240, 320);
    }

    private static boolean isBlinkOn() { 
         return (MathUtil.elapsedMillis>>8)%5>1;
    }

	private static void updateMainMenu(int phase) {
        switch (phase) {
            case 0:
                encyclopediaRow = 0;
                mainMenuScroll = 0;
                boolean online = Connection.isOnline();
                setItemEnabled(0, 3, online);
                setItemEnabled(0, 12, online);
                boolean canDownload = Connection.isDownloadEnabled();
                setItemEnabled(0, 4, canDownload);
                setItemEnabled(0, 13, canDownload);
                setItemValue(0, 9, hasSlot(civProfile[0], 2) ? 9 : 1);
                if (previousState == 3 || previousState == 7 || previousState == 9) {
                    playTrack(1, 1);
                }
                if (previousState == 12 || (previousState == 9 && menuArrowUp)) {
                    cancelState(0);
                }
                setStateWith(0, 4);
                showScreen(2);
                MathUtil.graphics.setClip(0, 0, 240, 320);
                break;

            case 2:
                if (pickConfirmed) {
                    playSound(31, 1);
                    if (pickedItem == 8) {
                        setState(0, 8);
                        showMessageKey(1, 2, 66);
                    } else {
                        resetColumnState(0, false);
                    }
                }
                if (windowClosed) {
                    switch (pickedItem) {
                        case 0:
                            gameMode = 2;
                            if (loadGame(2, true)) {
                                musicPlaying = true;
                                setLevelData(8, defaultPackWeights, true);
                            } else {
                                currentLevel = 2;
                                do {
                                    playerCiv = MathUtil.random(0, 21);
                                } while (playerCiv == 4);
                                mapSize = 0;
                                gameSpeed = 0;
                                playerEra = 0;
                                landType = 0;
                                polarOption = 1;
                                setLevelData(8, defaultPackWeights, true);
                            }
                            break;
                        case 1:
                            gameMode = 1;
                            if (loadGame(1, true)) {
                                showMenu(7, 2, MathUtil.getText(69) + "\n(" + MathUtil.getText(139 + playerCiv) + ", " + MathUtil.getText(488 + currentLevel - 4) + ")");
                            } else if (civProfile[3] == 0) {
                                queueScreen(5, true, true);
                            } else {
                                queueScreen(7, true, true);
                            }
                            break;
                        case 2:
                            gameMode = 0;
                            if (loadGame(0, true)) {
                                showMenu(7, 2, MathUtil.getText(69) + "\n(" + MathUtil.getText(139 + playerCiv) + ", " + MathUtil.getText(107 + playerEra) + ")");
                            } else if (civProfile[1] == 0) {
                                civProfile[1] = 1;
                                saveCiv();
                                showMessageKey(5, 2, 63);
                            } else {
                                queueScreen(24, true, true);
                            }
                            break;
                        case 3:
                        case 4:
                            menuArrowUp = (pickedItem == 4);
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
                int hiddenRows = 0;
                if (mainMenuScroll > 3) {
                    if (!Connection.isOnline()) {
                        hiddenRows++;
                    }
                    if (!Connection.isDownloadEnabled()) {
                        hiddenRows++;
                    }
                }
                int rows = min(4, 9 - hiddenRows);
                int itemOffset = hiddenRows;
                cityViewOpen = false;
                for (int i = 0; i < rows; i++) {
                    selectItem(0, i);
                    int leftX = elementX;
                    int topY = elementY + 90;
                    selectItem(0, i + 9);
                    int rightX = elementX;
                    int rightY = elementY + 90;

                    // Skip hidden entries until the next visible one
                    for (; itemOffset < max(9, rows); itemOffset++) {
                        selectItem(0, itemOffset + mainMenuScroll);
                        if (elementVisible) break;
                    }
                    selectItem(0, itemOffset + mainMenuScroll);
                    if (itemOffset + mainMenuScroll == 3) {
                        cityViewOpen = true;
                        setItemY(0, 35, topY);
                    }
                    fonts[elementSprite].drawString(MathUtil.graphics, itemLabel, leftX, topY, 0);
                    selectItem(0, itemOffset + 9 + mainMenuScroll);
                    if (elementFrame != -1) {
                        if (elementFrame == 7 || elementFrame == 8) {
                            fonts[elementSprite].setPalette(1);
                        } else {
                            fonts[elementSprite].setPalette(0);
                        }
                        fonts[elementSprite].drawString(MathUtil.graphics, MathUtil.getText(elementFrame), rightX, rightY, alignH | alignV);
                    }
                    itemOffset++;
                }

                selectItem(0, 36);
                fonts[elementSprite].drawString(MathUtil.graphics, itemLabel, elementX, elementY, 0);
                if (mainMenuScroll != 0) {
                    unitSprites[33].drawFrame(MathUtil.graphics, 30, 137, 100, 17);
                }
                if (mainMenuItem < 8) {
                    unitSprites[33].drawFrame(MathUtil.graphics, 31, 137, 291, 17);
                }

                if (windowsSettled && Connection.isOnline()) {
                    if (sysRecord[1] == 0) {
                        if (isBlinkOn() && cityViewOpen) {
                            selectItem(0, 35);
                            int baseY = elementY;
                            int frameIndex = unitSprites[6].frameAt(32, 0);
                            int topY = baseY - (unitSprites[6].getFrameHeight(frameIndex) >> 1);
                            elementX -= unitSprites[6].getFrameWidth(frameIndex) >> 1;
                            unitSprites[6].drawFrame(MathUtil.graphics, frameIndex, elementX, topY, 0);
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
        civProfile[index + 119] = (byte) value;
    }

	private static int getSlotValue(int index) {
        return civProfile[index + 119];
    }

	private static void updateScenarioScreen(int phase) {
        switch (phase) {
            case 0:
                gameSpeed = 1;
                setStateWith(23, 4);
                currentLevel = 4;
                maxLevel = 4;
                playerCiv = civProfile[4];

                // Scan upward from slot 4 while the slot value is 2 or 1,
                // updating current and high indices.
                for (int i = 4; i < 18; i++) {
                    int slotValue = getSlotValue(i);
                    if (slotValue != 2 && slotValue != 1) {
                        break;
                    }
                    currentLevel = maxLevel = MathUtil.min(18, i);
                }

                setItemEnabled(23, 6, maxLevel != 4);
                setItemEnabled(23, 7, maxLevel != 4);
                buildPreview();
                playTrack(5, 1);
                break;
            case 1:
                resetStates(true);
                cityImage = null;
                break;
            case 2:
                if (MathUtil.getKey() == 4) {
                    playSound(31, 1);
                    if (++currentLevel > maxLevel) {
                        currentLevel = 4;
                    }
                    buildPreview();
                } else if (MathUtil.getKey() == 3) {
                    playSound(31, 1);
                    if (--currentLevel < 4) {
                        currentLevel = maxLevel;
                    }
                    buildPreview();
                } else if (MathUtil.getKey() == 5 || MathUtil.getKey() == 18) {
                    playSound(31, 1);
                    setLevelData(8, defaultPackWeights, true);
                } else if (MathUtil.getKey() == 19) {
                    playSound(31, 1);
                    setLevelData(4, defaultPackWeights, false);
                }
                break;
            case 3:
                selectItem(23, 1);
                int baseX = elementX;
                int baseY = elementY;

                for (int i = 4; i <= maxLevel; i++) {
					int index = i + 1 - 4;
					unitSprites[0].setPalette(0);
					unitSprites[0].drawFrame(MathUtil.graphics, index, baseX, baseY, 0);
				}

				int cursorIndex = 1 + currentLevel - 4;
				unitSprites[0].getBounds(softKeyLabels, cursorIndex, baseX, baseY, 0);
				int drawX = softKeyLabels[0] - 6;
				int drawY = softKeyLabels[1] - 6;
				MathUtil.drawImage(MathUtil.graphics, cityImage, drawX, drawY, 20, false);

                unitSprites[0].setPalette(0);
                unitSprites[0].drawFrame(MathUtil.graphics, cursorIndex, baseX, baseY, 0);
                int highlightIndex = 16 + maxLevel - 4;
                unitSprites[0].drawFrame(MathUtil.graphics, highlightIndex, baseX, baseY, 0);
                break;
        }
    }

	private static void buildPreview() {
        int spriteIndex = currentLevel - 4;
        setItemValue(23, 8, spriteIndex + 488);
        setItemValue(23, 9, spriteIndex + 502);
        setItemValue(23, 10, spriteIndex + 516);
        Sprite mapSprite = unitSprites[0];
        mapSprite.setRgbMode(true);
        int frameId = spriteIndex + 1;
        mapSprite.prepareFrames(0, frameId, frameId);
        int[] pixels = mapSprite.getRgb(frameId);
        int width = mapSprite.getFrameWidth(frameId);
        int height = mapSprite.getFrameHeight(frameId);
        mapSprite.releaseRgb();
        mapSprite.setRgbMode(false);
        Image image = blurImage(pixels, width, height, 3, 16772352, 200);
        cityImage = image;
        // Apply the effect a second time to the first result
        int glowWidth = image.getWidth();
        int glowHeight = image.getHeight();
        int[] glowPixels = new int[glowWidth * glowHeight];
        image.getRGB(glowPixels, 0, glowWidth, 0, 0, glowWidth, glowHeight);
        cityImage = blurImage(glowPixels, glowWidth, glowHeight, 3, 16772352, 200);
    }

    // 0 enters the game screen, 1 leaves it, 2 updates one frame, 3 paints it.
    private static void updateMapScreen(int phase) {
        switch (phase) {
            case 0:
                repaintMode = 0;
                if (!musicEnabled) {
                    if (musicPlaying && !musicLooping) {
                        deleteStore(getDataFileName(gameMode));
                        civProfile[0] = clearBit(civProfile[0], gameMode);
                        saveCiv();
                        hidden = true;
                    }
                    chainPending = false;
                    chartSelection = -1;
                    buildSelection = gameMode == 1 ? 10 : 13;
                    if (!soundEnabled) {
                        if (!musicPlaying) {
                            baseFood = eraBaseFood[playerEra];
                            startCitySize = currentLevel == 4 ? 4 : (int) eraCitySizes[playerEra];
                            baseProduction = eraBaseProduction[playerEra];
                            capitalTrade = eraCapitalTrade[playerEra];
                            startBuildings = eraBuildings[playerEra];
                            if (gameMode == 1) {
                                int scenarioIndex = currentLevel - 4;
                                gameYear = scenarioStartYears[scenarioIndex];
                            } else {
                                gameYear = eraStartYears[playerEra];
                            }
                            researchedCount[0] = 0;
                            researchedCount[1] = 0;
                        }
                        scrollStep = -1;
                        int terrain = getTile(0, 0).terrain;
                        cellWidth = iconSprites[terrain].getFrameWidth(0);
                        rowHeight = iconSprites[terrain].getFrameHeight(0) * 3 / 4;
                        worldWidth = mapCols * cellWidth;
                        worldHeight = mapRows * rowHeight;
                        if (!musicPlaying || gameMode != 1) {
                            for (int side = 0; side < 2; side++) {
                                for (int k = 0; k < 24; k++) {
                                    unitBlocked[side][k] = false;
                                }
                                for (int k = 0; k < 26; k++) {
                                    buildingBlocked[side][k] = false;
                                }
                            }
                            for (int i = 0; i < Engine.getItemCount(62); i++) {
                                Engine.setItemVisible(62, i, false);
                            }
                            chartVisible = true;
                            tutorialActive = true;
                            techChosen = true;
                        }
                        resourceCounts = new byte[27][16];
                    }
                    specialUnit = null;
                    canCommand = true;
                    loadedEra = playerEra;
                    // the units (level, save) were made while /3 loaded, before their /6 sheets
                    for (int i = 0; i < allUnits.size; i++) {
                        MapUnit unit = (MapUnit) allUnits.items[i];
                        if (unit.category == 1) {
                            unit.sprite.setSprite(iconSprites[unit.typeId]);
                            unit.refreshSprite();
                        }
                    }
                    floatTexts = new String[20];
                    floatStartXs = new short[20];
                    floatXs = new short[20];
                    floatYs = new short[20];
                    floatStartYs = new short[20];
                    floatAlphas = new short[20];
                    floatRepeats = new boolean[20];
                    floatAnchors = new byte[20];
                    floatPalettes = new byte[20];
                    floatDelays = new short[20];
                    floatNext = 0;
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
                    projectileStates = new int[130];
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
                    initSlots();
                    initSlots();
                    if (!airSlotsReady || airSlotTypes == null) {
                        airSlotTypes = new byte[2];
                        airSlotSelected = new byte[2];
                        airSlotsReady = true;
                    }
                    for (int i = 0; i < 2; i++) {
                        airSlotTypes[i] = -1;
                    }
                    holdState(22);
                    holdState(61);
                    setWindowVisible(41, !musicPlaying);
                    setWindowVisible(18, !musicPlaying);
                    holdState(62);
                    holdState(30);
                    setupHud();
                    if (gameMode == 1) {
                        yearSteps = yearStepsSlow;
                    } else if (gameSpeed == 0) {
                        yearSteps = yearStepsFast;
                    } else if (gameSpeed == 1) {
                        yearSteps = yearStepsNormal;
                    } else if (gameSpeed == 2) {
                        yearSteps = yearStepsSlow;
                    }
                    Engine.setItemEnabled(41, 0, true);
                    if (!musicPlaying) {
                        lastMessageIndex = -1;
                        messageLines = new String[10];
                        messageWindows = new byte[10];
                        messageOwners = new byte[10];
                        messageTypes = new byte[10];
                        messageTextIds = new short[10];
                        messageItems = new byte[10];
                        researchTech = -1;
                        boolean initialVisited = gameMode != 1;
                        for (int i = 0; i < tutorialShown.length; i++) {
                            tutorialShown[i] = initialVisited;
                        }
                        for (int i = 0; i < 55; i++) {
                            techStates[0][i] = 0;
                            techStates[1][i] = 0;
                        }
                        setItemState(0, true, false);
                        setItemState(0, false, false);
                        for (int i = 0; i < 55; i++) {
                            if (getItemLevel(i) < playerEra) {
                                setItemState(i, true, false);
                                setItemState(i, false, false);
                            }
                        }
                        if (playerEra == 3) {
                            setItemState(24, true, false);
                            setItemState(24, false, false);
                        }
                        if (!soundEnabled) {
                            System.arraycopy(tutorialPages, 0, tutorialLines, 0, tutorialPages.length);
                        }
                        for (int row = 0; row < mapRows; row++) {
                            for (int col = 0; col < mapCols; col++) {
                                Tile tile;
                                int civ;
                                if (isRevealable(tile = tiles[row][col], true) && (civ = getRevealTech(tile.improvement)) >= 0 && !isResearched(civ, true)) {
                                    byte[] entry;
                                    (entry = new byte[3])[0] = (byte) tile.typeIndex;
                                    entry[1] = (byte) row;
                                    entry[2] = (byte) col;
                                    tutorialQueue.add(entry);
                                    int candidateIndex = 0;
                                    while (true) {
                                        Tile replacement;
                                        if (candidateIndex < neighbourTiles.length) {
                                            Tile candidate = neighbourTiles[candidateIndex];
                                            if (tile.terrain != candidate.terrain || candidate.improvement != -1 || candidate.improvement != -1 && !candidate.isRuin()) {
                                                candidateIndex++;
                                                continue;
                                            }
                                            replacement = candidate.copy();
                                        } else {
                                            replacement = null;
                                        }
                                        setTile(row, col, replacement);
                                        break;
                                    }
                                }
                            }
                        }
                        revealResources(true);
                        revealResources(false);
                        if (soundEnabled) {
                            nearbyUnits.clear();
                            for (int i = 0; i < allUnits.size; i++) {
                                MapUnit unit;
                                if ((unit = (MapUnit) allUnits.get(i)).isCity()) {
                                    if (unit.currentBuild != null && unit.currentBuild.category == 1 && isObsolete(playerEra, unit.currentBuild.getStat(4))) {
                                        unit.currentBuild = null;
                                        unit.carryStatus = -2;
                                        unit.switchState(0);
                                    }
                                } else if (isObsolete(playerEra, unit.getStat(4))) {
                                    int type = unit.getStat(4);
                                    int k = 0;
                                    int upgrade;
                                    while (true) {
                                        if (k >= unitUpgrades.length) {
                                            upgrade = -1;
                                            break;
                                        }
                                        if (unitUpgrades[k] == playerEra && unitUpgrades[k + 1] == type) {
                                            upgrade = unitUpgrades[k + 2];
                                            break;
                                        }
                                        k += 3;
                                    }
                                    if (upgrade == -1) {
                                        nearbyUnits.add(unit);
                                        if (unit.garrisonLink != null) {
                                            unit.garrisonLink.garrisonLink = null;
                                            unit.garrisonLink = null;
                                        }
                                    } else {
                                        MapUnit replacement;
                                        (replacement = createUnit(1, 4, upgrade, true)).setStat(0, unit.getStat(0));
                                        int health = unit.getStat(8) * 100 / unit.getStat(9);
                                        replacement.setStat(8, replacement.getStat(9) * health / 100);
                                        replacement.posX = unit.posX;
                                        replacement.posY = unit.posY;
                                        replacement.setStat(38, unit.getStat(38));
                                        if (unit.garrisonLink != null) {
                                            unit.garrisonLink.garrisonLink = null;
                                            replacement.tryLoadInto(unit.garrisonLink, false);
                                        }
                                        allUnits.set(replacement, i);
                                    }
                                }
                            }
                            while (nearbyUnits.size > 0) {
                                MapUnit unit = (MapUnit) nearbyUnits.get(0);
                                nearbyUnits.removeAt(0);
                                allUnits.remove(unit);
                            }
                            updateVisibility(true);
                            updateVisibility(false);
                        } else {
                            turnCounter = 0;
                            unitCounter = 0;
                            cityCounter = 0;
                            happinessBonus = 0;
                            eventCounter = 0;
                            riverFrame = 9;
                            waveFrame = 4;
                            resourceError = false;
                            resourceBusy = false;
                            pendingTarget = -1;
                            treatyPending = true;
                            replayMode = true;
                            warMode = false;
                            turnCount = 1;
                            tradeCount = 0;
                            scriptStates = new byte[15][4];
                            scriptArgs = new byte[8];
                            sideFlags = new short[21];
                            sideCounters = new byte[21][3];
                            aiPersonality = new byte[7];
                            maxLevel = -1;
                            for (int i = 0; i < sideFlags.length; i++) {
                                sideFlags[i] = 0;
                            }
                            setFlag(4, 0);
                            setFlag(4, 1);
                            for (int i = 0; i < aiPersonality.length; i++) {
                                aiPersonality[i] = (byte) MathUtil.random(0, 4);
                            }
                            if (mapSize == 0) {
                                aiPersonality[1] = 0;
                            }
                            setAiStep(0, 0);
                            alertCount = 0;
                            policiesAdopted = new byte[10];
                            gameResult = 0;
                            unitsLost = new int[2];
                            while ((turnSide = nextSide()) != playerCiv) {}
                            cameraX = 0;
                            cameraY = 0;
                            happiness = 0;
                            luxuries = 0;
                            gold = eraStartGold[playerEra];
                            totalExpenses = 0;
                            culturePoints = eraStartCulture[playerEra] * 100 / getCurrentStepValue();
                            empireOpen = false;
                            drawRivers = true;
                            musicOn = false;
                            selectedWonder = -1;
                            for (int i = 0; i < movableTypes.length; i++) {
                                movableTypes[i] = true;
                            }
                            showHints = true;
                            reportTable = new short[2][20];
                        }
                        markMoveTargets();
                        updateFog(true, false);
                        updateBorders(false, false);
                        refreshHud();
                        if (!soundEnabled) {
                            int type = currentLevel;
                            playerEliminable = true;
                            showGrid = true;
                            eventStep = 0;
                            warDeclared = true;
                            coastDrawn = gameMode != 1;
                            cityMenuEnabled = true;
                            tradeEnabled = true;
                            baseHappiness = 10;
                            setAiEnabled(true);
                            availabilityReset = true;
                            advisorEnabled = true;
                            taxEnabled = true;
                            maxSpeed = 6;
                            if (gameMode == 1) {
                                for (int i = 0; i < sideIds.length; i++) {
                                    if (sideIds[i] != -1) {
                                        revealCity(sideIds[i]);
                                    }
                                }
                            }
                            switch (type) {
                                case 2:
                                    switch (mapSize) {
                                        case 0:
                                            baseHappiness = 10;
                                            break;
                                        case 1:
                                            baseHappiness = 15;
                                            break;
                                        case 2:
                                            baseHappiness = 20;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 3:
                                    resetIdleUnits();
                                    advisorEnabled = false;
                                    break;
                                case 4:
                                    setAiEnabled(false);
                                    warDeclared = false;
                                    researchTech = -2;
                                    availabilityReset = false;
                                    for (int i = 0; i < allUnits.size; i++) {
                                        MapUnit unit;
                                        (unit = (MapUnit) allUnits.get(i)).movePoints = unit.getStat(32);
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
                                    baseHappiness = 0;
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
                                    resetIdleUnits();
                                    cityMenuEnabled = false;
                                    break;
                                case 16:
                                    resetIdleUnits();
                                    cityMenuEnabled = false;
                                    advisorEnabled = false;
                                    break;
                                default:
                                    setAiEnabled(true);
                                    break;
                            }
                            fireTriggers(64, (int[]) null);
                        }
                        policyThreshold = findBestRate();
                        for (int i = 0; i < allUnits.size; i++) {
                            MapUnit unit;
                            if ((unit = (MapUnit) allUnits.get(i)).isCity()) {
                                unit.updateCityStats(false);
                            }
                        }
                        updateBorders(true, true);
                        refreshUnitFlags();
                        for (int i = 0; i < sideIds.length; i++) {
                            updatePlayer(i, true);
                        }
                        hintY = 10;
                        researchLeft = 0;
                        inputDelay = 0;
                        tooltipVisible = false;
                    } else {
                        if (!returningFromMenu && state == 8) {
                            restoreView();
                        }
                        markMoveTargets();
                        for (int i = 0; i < allUnits.size; i++) {
                            MapUnit unit;
                            if ((unit = (MapUnit) allUnits.get(i)).category == 1) {
                                if (unit.isSpecialUnit()) {
                                    specialUnit = unit;
                                    specialUnitAnimation.setSprite(iconSprites[17]);
                                    specialUnitAnimation.setAnimation(24, -1);
                                    if (gameMode != 1) {
                                        addEntry(35, true);
                                    }
                                }
                                if (unit.hasMoved) {
                                    deselectUnit();
                                    selectUnit(unit);
                                    openCommandBar();
                                    unit.hasMoved = false;
                                }
                                unit.refreshSprite();
                            } else if (unit.isCity()) {
                                unit.switchState(unit.getIdleState());
                                if (unit.hasMoved) {
                                    unit.hasMoved = false;
                                    clearHighlight();
                                    deselectUnit();
                                }
                            }
                        }
                        for (int i = 0; i < unitStack.size; i++) {
                            MapUnit unit;
                            (unit = (MapUnit) unitStack.get(i)).startTurn(false);
                        }
                        for (int i = 0; i < unitPath.size; i++) {
                            MapUnit unit;
                            (unit = (MapUnit) unitPath.get(i)).startTurn(false);
                        }
                        for (int i = 0; i < channelPriorities.length; i++) {
                            if (channelPriorities[i] > 0) {
                                initEffect(i, channelPriorities[i]);
                            }
                        }
                        if (sentry) {
                            putSlot(9, null);
                        }
                        if (fortified) {
                            putSlot(11, null);
                        }
                        Engine.setItemVisible(62, 1, false);
                        Engine.setItemVisible(62, 2, false);
                        restoreStates();
                        musicOn = musicPreference;
                        if (hasMessages() && getLowBits(messageWindows[0]) != 4) {
                            windowBlocked = true;
                        }
                        if (empireOpen) {
                            closeMenus();
                            cancelState(39);
                            holdState(39);
                            updateMenuState();
                        }
                        Engine.setWindowY(39, 0);
                    }
                    refreshStatus();
                    if (!musicPlaying) {
                        int panelState = 5;
                        if (isStateActive(41)) {
                            panelState = empireOpen ? 6 : 3;
                        }
                        Engine.setItemValue(41, 0, panelState);
                    }
                    if (gameMode == 1 && civProfile[1] == 0) {
                        civProfile[1] = 1;
                        saveCiv();
                    }
                    updateMap();
                    updateHudValues();
                    addEntry(24);
                    updateInfoPanel();
                    if (!musicPlaying && !returningFromMenu && !soundEnabled) {
                        startMusic(3);
                        MathUtil.anyKeyPressed = false;
                        hidden = true;
                        // a new game: its restart snapshot (dialogs 11 and 12 load it)
                        saveGame(3);
                    }
                    musicPlaying = false;
                    returningFromMenu = false;
                    soundEnabled = false;
                    refreshHud();
                    if (civProfile[118] == 1) {
                        playTrack(0, 0);
                    }
                    musicEnabled = true;
                    if (lastTrigger == 42 && currentLevel == 4) {
                        showMessage(-1, 1206, true);
                    }
                    musicLooping = false;
                    saveStates(8);
                } else {
                    restoreView();
                    if (hasMessages()) {
                        holdState(messageWindows[0]);
                    }
                    if (reloadPending) {
                        setStateActive(37);
                    }
                    if (activeUnit != null && !activeUnit.isCity() && !activeUnit.isAirUnit() && !hasEntry(9)) {
                        openCommandBar();
                    }
                }
                updateScroll();
                refreshTiles();
                refreshViewport(true);
                needsRepaint = true;
                return;
            case 1:
                inputEnabled = true;
                pendingPath = null;
                reloadPending = false;
                activeUnit = null;
                musicEnabled = false;
                resetLevelData();
                if (!soundEnabled) {
                    resetBuffers();
                }
                break;
            case 2:
                {
                    if (hidden && (MathUtil.anyKeyPressed || MathUtil.isPointerPressed())) {
                        hidden = false;
                        MathUtil.anyKeyPressed = false;
                    }
                    if (consumeActionPress()) {
                        saveCurrentStates();
                        playSound(31, 1);
                        queueScreen(14, false, true);
                    } else {
                        if (pickConfirmed) {
                            if (pickedWindow == 41 && pickedItem == 0) {
                                if (empireOpen) {
                                    Engine.setItemValue(41, 0, 3);
                                    setStateActive(62);
                                    resetState(39);
                                    Panel.clearLayer(0);
                                    mapDirty = true;
                                } else {
                                    Engine.setItemValue(41, 0, 6);
                                    Engine.selectItem(62, 6);
                                    Engine.setItemText(39, 62, MathUtil.getText(1803));
                                    if (!Engine.touchMode) {
                                        setStateDone(62);
                                    }
                                    closeMenus();
                                    updateInfoPanel();
                                    holdState(39);
                                    showScreen(4);
                                }
                                playSound(58, 1);
                                empireOpen = !empireOpen;
                            } else if (pickedWindow == 39) {
                                saveCurrentStates();
                                switch (pickedItem) {
                                    case 2:
                                        {
                                            int unitCount;
                                            if ((unitCount = totalItemCount()) != 0) {
                                                queueScreen(22, false, true);
                                                break;
                                            }
                                            setStatusText(MathUtil.getText(1782), 8, false, true, 0);
                                            break;
                                        }
                                    case 3:
                                        queueScreen(26, false, true);
                                        break;
                                    case 4:
                                        if (--empirePage < 0) {
                                            empirePage = 0;
                                            showEdgePage(true);
                                            break;
                                        }
                                        shiftPage(true);
                                        break;
                                    case 5:
                                        if (++empirePage > 3) {
                                            empirePage = 3;
                                            showEdgePage(false);
                                            break;
                                        }
                                        shiftPage(false);
                                        break;
                                    case 53:
                                        queueScreen(20, false, true);
                                        break;
                                    default:
                                        break;
                                }
                                playSound(31, 1);
                            }
                            justShown = true;
                        }
                        if (empireOpen) {
                            Engine.setItemVisible(62, 6, false);
                        } else if (empirePage > 0) {
                            showEdgePage(false);
                        }
                    }
                    if ((playerEra >= 3 && loadedEra < 3 && gameMode != 1 ? 1 : 0) != 0) {
                        deselectUnit();
                        setLevelData(8, defaultPackWeights, true);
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
                    updateScroll();
                    if (!hasMessages() && !empireOpen) {
                        scrollToCursor();
                    }
                    Panel.setLayerOrigin(0, cameraX, cameraY);
                    Panel.updateLayer(0);
                    for (int i = 0; i < channelPriorities.length; i++) {
                        if (channelPriorities[i] != 0) {
                            channelSounds[i].update(frameTime);
                            if (channelSounds[i].isFinished()) {
                                removeEffect(i);
                            }
                        }
                    }
                    if (floatTexts != null) {
                        for (int i = 0; i < 20; i++) {
                            if (floatTexts[i] != null) {
                                if (floatDelays[i] > 0) {
                                    floatDelays[i] -= frameTime;
                                } else {
                                    floatYs[i] -= 2;
                                    if (MathUtil.abs(floatYs[i] - floatStartYs[i]) > 50) {
                                        floatAlphas[i] -= 8;
                                    }
                                    if (floatAlphas[i] <= 0) {
                                        if (floatRepeats[i]) {
                                            floatYs[i] = floatStartYs[i];
                                        } else {
                                            for (int k = i; k < 19; k++) {
                                                floatTexts[k] = floatTexts[k + 1];
                                                floatStartXs[k] = floatStartXs[k + 1];
                                                floatXs[k] = floatXs[k + 1];
                                                floatYs[k] = floatYs[k + 1];
                                                floatStartYs[k] = floatStartYs[k + 1];
                                                floatAlphas[k] = floatAlphas[k + 1];
                                                floatRepeats[k] = floatRepeats[k + 1];
                                                floatAnchors[k] = floatAnchors[k + 1];
                                                floatPalettes[k] = floatPalettes[k + 1];
                                                floatDelays[k] = floatDelays[k + 1];
                                            }
                                            if (--floatNext < 0) {
                                                floatNext = 19;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if ((!isEnabled(29) && !isEnabled(19) && !isEnabled(59) && !isEnabled(60) && (activeUnit == null || activeUnit.isAirUnit()) ? 1 : 0) != 0) {
                        setStateActive(30);
                        if (!airPanelOpen && hintsEnabled) {
                            if (airPanelShown) {
                                setStateActive(38);
                                airPanelOpen = true;
                            } else {
                                if (refreshSlots() > 0) {
                                    holdState(38);
                                    airPanelOpen = true;
                                }
                            }
                        }
                    } else {
                        setStateDone(30);
                        closeSlotPanel(false);
                    }
                    setStateActive(18);
                    setStateActive(22);
                    if (!hasMessages()) {
                        setStateActive(62);
                    }
                    if (turnSide != playerCiv && airPanelOpen) {
                        closeSlotPanel(true);
                    }
                    if (!hasMessages() && !empireOpen) {
                        if (centerRequested && isCursorOnSelection()) {
                            if (activeUnit != null && activeUnit.category == 0 && activeUnit.getStat(0) == playerCiv && !activeUnit.isInCombat()) {
                                saveCurrentStates();
                                queueScreen(18, false, true);
                                MathUtil.clearKey();
                            }
                            centerRequested = false;
                        }
                        int hovered;
                        findHover: {
                            if (turnSide == playerCiv && !focusHeld) {
                                for (int i = 0; i < allUnits.size; i++) {
                                    MapUnit unit;
                                    if ((unit = (MapUnit) allUnits.get(i)).category == 0 && isPlayerUnit(unit) && unit.canAttack) {
                                        int screenX = unit.screenX - cameraX;
                                        int screenY = unit.screenY - cameraY;
                                        getElementRect(20, 7, softKeyIcons, screenX, screenY);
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
                        if (hovered != 0) {
                            if (!tooltipVisible) {
                                addEntry(38);
                                clearHighlight();
                                deselectUnit();
                                selectUnit(targetUnit);
                            }
                        } else if (!isMenuOpen(59)) {
                            if (!isMenuOpen(27) && !isMenuOpen(26) && !isMenuOpen(28)) {
                                dragging = false;
                            }
                            if (!dragging && !focusHeld) {
                                if (skipClick) {
                                    skipClick = false;
                                } else if (turnSide == playerCiv) {
                                    if (inputEnabled && inputDelay <= 0) {
                                        for (int i = 0; i < allUnits.size; i++) {
                                            MapUnit unit;
                                            (unit = (MapUnit) allUnits.get(i)).getScreenRect(softKeyIcons, unit.screenX - cameraX, unit.screenY - cameraY);
                                            if (hitTest(softKeyIcons) && MathUtil.getKey() == 5) {
                                                int unitX = unit.posX;
                                                int unitY;
                                                focusY = unitY = unit.posY;
                                                focusX = unitX;
                                                if (isPlayerUnit(unit)) {
                                                    int count = fillCellList(unitX, unitY, nearbyUnits);
                                                    if (activeUnit != null) {
                                                        int sameTile;
                                                        if ((sameTile = unitX == activeUnit.posX && unitY == activeUnit.posY && !activeUnit.isAirUnit() ? 1 : 0)
                                                                != 0 && (getLowBits(29) == 4 || getLowBits(29) == 0)) {
                                                            deselectUnit();
                                                        }
                                                        break;
                                                    }
                                                    boolean landUnits = hasMultipleUnits(unitX, unitY, true);
                                                    boolean navalUnits = hasMultipleUnits(unitX, unitY, false);
                                                    if (count == 1) {
                                                        activateUnit(unitX, unitY, unit.isCombatant(), unit.category);
                                                        break;
                                                    }
                                                    if (!landUnits && !navalUnits) {
                                                        for (int k = 0; k < count; k++) {
                                                            MapUnit other;
                                                            if (isPlayerUnit(other = (MapUnit) nearbyUnits.get(k))) {
                                                                if (other.isCity()) {
                                                                    reserveSlot(24, 2);
                                                                } else {
                                                                    reserveSlot(other.getStat(4), 2);
                                                                }
                                                            }
                                                        }
                                                        break;
                                                    }
                                                    for (int k = 0; k < count; k++) {
                                                        MapUnit other;
                                                        if (isPlayerUnit(other = (MapUnit) nearbyUnits.get(k)) && (landUnits && other.isCombatant()
                                                                && !other.isCity() || navalUnits && other.isCivilian())) {
                                                            reserveSlot(other.getStat(4), 2);
                                                        }
                                                    }
                                                    break;
                                                }
                                                if (unit.isCity() && activeUnit == null && getTile(unit.posX, unit.posY).hasCity()) {
                                                    if (cityMenuEnabled) {
                                                        reserveSlot(11, 1);
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if (activeUnit != null && inputDelay == 0) {
                                        boolean firePressed = MathUtil.isKeyDown(5);
                                        if (firePressed) {
                                            // a tap pressed and let go in this frame: the target is the cell under it
                                            updateCursor();
                                        }
                                        switch (activeUnit.category) {
                                            case 0:
                                                if (firePressed && !hasEntry(1)) {
                                                    screenToTile(cursorScreenX, cursorScreenY, softKeyLabels);
                                                    int cellX = softKeyLabels[0];
                                                    int cellY = softKeyLabels[1];
                                                    if (!hasForeignUnit(cellX, cellY, true) && !hasForeignUnit(cellX, cellY, false)
                                                            || getDirection(activeUnit.posX, activeUnit.posY, cellX, cellY) > activeUnit.getStat(10) || activeUnit.movePoints <= 0) {
                                                        break;
                                                    }
                                                    focusX = cellX;
                                                    focusY = cellY;
                                                    reserveSlot(9, 1);
                                                }
                                                break;
                                            case 1:
                                                if (firePressed && !hasEntry(1) && !activeUnit.isAnimating() && canCommand) {
                                                    screenToTile(cursorScreenX, cursorScreenY, softKeyLabels);
                                                    int cellX = softKeyLabels[0];
                                                    int cellY = softKeyLabels[1];
                                                    Tile tile = getTile(cellX, cellY);
                                                    if (activeUnit.isAirUnit()) {
                                                        if (!fortifyPending) { // a popup cleared the reach marks
                                                            highlightReachableTiles(activeUnit, false);
                                                        }
                                                        if (isTileSelectable(tile)) {
                                                            reserveSlot(activeUnit.isWorker() ? 12 : 10, 1);
                                                            focusX = cellX;
                                                            focusY = cellY;
                                                        }
                                                        break;
                                                    }
                                                    if (activeUnit.posX == cellX && activeUnit.posY == cellY) {
                                                        break;
                                                    }
                                                    int count = tile.collectUnits(nearbyUnits);
                                                    for (int k = 0; k < count; k++) {
                                                        MapUnit other;
                                                        if (isPlayerUnit(other = (MapUnit) nearbyUnits.get(k)) && count == 1 && (activeUnit.isCombatant()
                                                                && other.isCombatant() && !other.isCity() || activeUnit.isCivilian() && other.isCivilian())) {
                                                            deselectUnit();
                                                            selectUnit(other);
                                                            openCommandBar();
                                                            break;
                                                        }
                                                    }
                                                    if (!hasEntry(1)) {
                                                        if (gameMode == 1 && !movableTypes[activeUnit.getStat(4)]) {
                                                            break;
                                                        }
                                                        Tile destination;
                                                        int owner = (destination = getTile(cellX, cellY)).getOwner();
                                                        boolean reachable = false;
                                                        int attackFlag = activeUnit.isCombatant() ? 16 : 8;
                                                        if (owner != -1 && owner != playerCiv && !isOpposing(playerCiv, owner)) {
                                                            if (destination.hasCity() && (reachable = findPath(visibleCities, activeUnit.posX, activeUnit.posY, cellX, cellY, playerCiv,
                                                                    0, true, 7, false)) && !activeUnit.selectTargets(visibleCities)) {
                                                                reachable = findPath(visibleCities, activeUnit.posX, activeUnit.posY, cellX, cellY, playerCiv, 0, true,
                                                                        7 | attackFlag, false);
                                                            }
                                                        } else if ((reachable = findPath(visibleCities, activeUnit.posX, activeUnit.posY, cellX, cellY, playerCiv, 0, true,
                                                                71, false)) && !activeUnit.selectTargets(visibleCities)) {
                                                            reachable = findPath(visibleCities, activeUnit.posX, activeUnit.posY, cellX, cellY, playerCiv, 0, true, 0x47 | attackFlag,
                                                                    false);
                                                        }
                                                        MapUnit enemy = null;
                                                        int landEnemy = 0;
                                                        int navalEnemy = 0;
                                                        int defeated = 0;
                                                        int occupants = fillCellList(cellX, cellY, nearbyUnits);
                                                        for (int k = 0; k < occupants; k++) {
                                                            MapUnit other;
                                                            if (isPlayerUnit(other = (MapUnit) nearbyUnits.get(k))) {
                                                                if (!other.isCity() && (other.isCombatant() && activeUnit.isCombatant()
                                                                        || other.isCivilian() && activeUnit.isCivilian())) {
                                                                    reachable = false;
                                                                }
                                                            } else {
                                                                if (other.isCombatant()) {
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
                                                                reserveSlot(0, 1);
                                                            } else if (!hasMultipleUnits(activeUnit.posX, activeUnit.posY, true)
                                                                    && !hasMultipleUnits(activeUnit.posX, activeUnit.posY, false) && activeUnit.hasMovesFor(visibleCities)
                                                                    && activeUnit.isCombatant() && !activeUnit.hasAttacked && defeated == 0) {
                                                                if (navalEnemy != 0 && landEnemy == 0) {
                                                                    reserveSlot(8, 1);
                                                                }
                                                                if (!activeUnit.isArtillery() && !activeUnit.isRanged() && landEnemy != 0) {
                                                                    reserveSlot(9, 1);
                                                                }
                                                            }
                                                        }
                                                        if (defeated == 0 && (activeUnit.isArtillery() || activeUnit.isRanged())
                                                                && activeUnit.movePoints > 0 && landEnemy != 0 && !hasMultipleUnits(activeUnit.posX, activeUnit.posY, true)
                                                                && unitDistance(activeUnit, enemy) <= activeUnit.getStat(10) && !activeUnit.hasAttacked && landEnemy != 0) {
                                                            reserveSlot(9, 1);
                                                            visibleCities.clear();
                                                            reachable = true;
                                                        }
                                                        focusX = cellX;
                                                        focusY = cellY;
                                                        if (reachable && countOptions(1) != 0) {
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
                                    if (MathUtil.getKey() == 5 && !hasEntry(1) && countOptions(1) == 0) {
                                        clearHighlight();
                                        cancelSelection();
                                    }
                                    if (countOptions(1) > 0) {
                                        clearHighlight();
                                        int optionCount;
                                        if ((optionCount = countOptions(1)) == 1 && getOption(1, 0) == 0) {
                                            popupWindow = 25;
                                            int nameId = 1760;
                                            if (getTile(focusX, focusY).hasCity()) {
                                                nameId = findCityAt(focusX, focusY).getStat(7);
                                            }
                                            textBuffer.setLength(0);
                                            textBuffer.append(MathUtil.getText(nameId));
                                        } else {
                                            popupWindow = optionCount + 26 - 1;
                                            textBuffer.setLength(0);
                                            for (int k = 0; k < optionCount; k++) {
                                                Engine.setItemValue(popupWindow, optionCount + k + 1, getOption(1, k));
                                                textBuffer.append(MathUtil.getText(1485 + getOption(1, optionCount - 1 - k)));
                                                if (k < optionCount - 1) {
                                                    textBuffer.append("/");
                                                }
                                            }
                                        }
                                        clearOptions(1);
                                        tileToScreen(focusX, focusY, softKeyLabels);
                                        Engine.setWindowPosition(popupWindow, softKeyLabels[0], softKeyLabels[1]);
                                        holdState(popupWindow);
                                        Engine.setItemText(31, 1, textBuffer.toString());
                                        holdState(31);
                                    }
                                    if (countOptions(2) > 0) {
                                        closeTapPopup();
                                        int optionCount = countOptions(2);
                                        for (int k = 0; k < 3; k++) {
                                            if (k < optionCount) {
                                                Engine.setItemVisible(19, k + 11, true);
                                                Engine.setItemVisible(19, k + 8, true);
                                                Engine.setItemVisible(19, k + 1, true);
                                                Engine.setItemVisible(19, k + 4, true);
                                                int option;
                                                String label;
                                                if ((option = getOption(2, k)) == 24) {
                                                    label = MathUtil.getText(1491).toUpperCase();
                                                } else {
                                                    label = MathUtil.getText(getSpriteIndex(1, option, true)).toUpperCase();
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
                                        clearOptions(2);
                                        holdState(19);
                                    }
                                }
                            }
                        }
                        updateCursor();
                        handleBackKey();
                        if (drawRivers && (isMenuOpen(18) && !isMenuOpen(59) && !isMenuOpen(60) && MathUtil.getKey() == 19 || focusedWindow == 18 && MathUtil.getKey() == 5)) {
                            canCommand = true;
                            if (focusedWindow != 18 || MathUtil.getKey() != 5) {
                                lastShortcut = 19;
                                setFocus(29, lastShortcut, true);
                            }
                            Engine.selectItem(25, 1);
                            Engine.elementFrame = 21;
                            Engine.applyElement(25, 1);
                            focusHeld = false;
                            focusedWindow = -1;
                            closeTapPopup();
                            clearHighlight();
                            Engine.selectItem(18, 0);
                            if (Engine.elementFrame == 4) {
                                MapUnit unit;
                                if ((unit = findIdleCity()) != null) {
                                    deselectUnit();
                                    selectUnit(unit);
                                    centerOn(unit, false);
                                    saveCurrentStates();
                                    queueScreen(18, false, true);
                                }
                                playSound(31, 1);
                            } else if (Engine.elementFrame == 6) {
                                centerOnSelection();
                                playSound(31, 1);
                            } else if (Engine.elementFrame == 2) {
                                saveCurrentStates();
                                queueScreen(20, false, true);
                                playSound(31, 1);
                            } else if (Engine.elementFrame == 10) {
                                saveCurrentStates();
                                queueScreen(23, false, true);
                                playSound(31, 1);
                            } else if (Engine.elementFrame == 8) {
                                finishTurn();
                                advanceTurn();
                                deselectUnit();
                                updateMenuState();
                                playSound(31, 1);
                            }
                        }
                        // Each projectile uses 13 ints: start x/y, end x/y, timing, state, position and animation data.
                        for (int i = 0; i < 10; i++) {
                            int base = i * 13;
                            if (projectileAnims[i] != null) {
                                switch (projectileStates[base + 7]) {
                                    case 1:
                                        projectileAnims[i].update(frameTime);
                                        if (projectileAnims[i].isFinished()) {
                                            projectileStates[base + 7]++;
                                            projectileAnims[i].setAnimation(projectileStates[base + 10] + 1, -1);
                                        }
                                        break;
                                    case 2:
                                        {
                                            projectileAnims[i].update(frameTime);
                                            projectileStates[base + 8] = lerp(projectileStates[base], projectileStates[base + 2], projectileStates[base + 6] - projectileStates[base + 5],
                                                    projectileStates[base + 6], false);
                                            projectileStates[base + 9] = lerp(projectileStates[base + 1], projectileStates[base + 3], projectileStates[base + 6] - projectileStates[base + 5],
                                                    projectileStates[base + 6], false);
                                            int offset = MathUtil.abs(projectileStates[base + 5] - projectileStates[base + 6] / 2);
                                            int half;
                                            int fromMiddle = MathUtil.abs((half = projectileStates[base + 6] / 2) - offset);
                                            int halfSquared = half * half;
                                            int progress = half - fromMiddle;
                                            int deltaX;
                                            int deltaY;
                                            int arcHeight = MathUtil.sqrt((deltaX = projectileStates[base] - projectileStates[base + 2]) * deltaX
                                                    + (deltaY = projectileStates[base + 1] - projectileStates[base + 3]) * deltaY) / 16;
                                            projectileStates[base + 9] -= arcHeight * (halfSquared - progress * progress) / halfSquared;
                                            projectileStates[base + 5] -= frameTime;
                                            if (projectileStates[base + 5] < 0) {
                                                projectileStates[base + 7]++;
                                                projectileAnims[i].setAnimation(projectileStates[base + 10] + 2, 1);
                                                projectileStates[base + 8] = projectileStates[base + 2];
                                                projectileStates[base + 9] = projectileStates[base + 3];
                                                int impactSound;
                                                switch (impactSound = projectileStates[base + 12]) {
                                                    case 28:
                                                        playSound(28, 1);
                                                        break;
                                                    case 41:
                                                        queueAnimation(iconSprites[17], 0, 26, 0, 0, 1);
                                                        playSound(41, 1);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            break;
                                        }
                                    case 3:
                                        projectileAnims[i].update(frameTime);
                                        if (projectileAnims[i].isFinished()) {
                                            projectileStates[base + 7] = 0;
                                            projectileImages[i] = null;
                                            addEntry(22);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        tickUnits(frameTime);
                        updateAnimations(frameTime);
                        if (pickedWindow == popupWindow && popupWindow != -1 && MathUtil.getKey() == 5 && focusHeld && focusedWindow != -1) {
                            focusedWindow = -1;
                            if (popupWindow == 25) {
                                clearHighlight();
                                closeTapPopup();
                                if (visibleCities.size != 0) {
                                    Tile tile;
                                    if ((tile = (Tile) visibleCities.get(visibleCities.size - 1)).getOwner() != -1 && tile.getOwner() != playerCiv && !isOpposing(playerCiv, tile.getOwner())) {
                                        scrollStep = tile.getOwner();
                                        attackingUnit = null;
                                        saveCurrentStates();
                                        showMessageNoText(20, 4);
                                    } else {
                                        resetLastTile();
                                    }
                                }
                            } else {
                                Engine.selectItem(pickedWindow, pickedItem);
                                int action = Engine.elementFrame;
                                clearHighlight();
                                if (activeUnit != null || action == 11) {
                                    switch (action) {
                                        case 8:
                                            selectTargetAt(focusX, focusY);
                                            break;
                                        case 9:
                                            chooseMoveTarget(focusX, focusY);
                                            focusHeld = false;
                                            break;
                                        case 10:
                                            tryLaunchStrike(focusX, focusY);
                                            break;
                                        case 11:
                                            {
                                                Tile tile;
                                                setCurrentTurn((tile = getTile(focusX, focusY)).getOwner());
                                                runCommand(riverFrame, actionArgument(riverFrame));
                                                addEntry(27);
                                                break;
                                            }
                                        case 12:
                                            tryLaunchStrike(focusX, focusY);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        removeDefeatedSides();
                        checkGameOver();
                        handleUnitPanels();
                        tickSlots();
                        runAiStep();
                        refreshTiles();
                        if (textWrap) {
                            refreshViewport(false);
                        }
                        updateMessages();
                        updateMenuState();
                        if (hasEntry(12)) {
                            refreshUnitFlags();
                        }
                        updateMenuState();
                        for (int i = 0; i < 3; i++) {
                            runSlotAction(i);
                        }
                        if (paused) {
                            paused = false;
                            showMessageNoText(21, 4);
                            playSound(55, 1);
                            return;
                        }
                        if (hasEntry(35)) {
                            queueScreen(32, false, true);
                            return;
                        }
                        break;
                    }
                    refreshViewport(false);
                    if (hasMessages()) {
                        setStateDone(18);
                    }
                    return;
                }
            case 3:
                if (!empireOpen) {
                    paintGame(MathUtil.graphics);
                }
                if (empireOpen) {
                    if (!Engine.windowsReady) {
                        Engine.draw(MathUtil.graphics, 39, 0, 0);
                    } else if (justShown) {
                        saveClip();
                        Engine.draw(MathUtil.graphics, 39, 0, 0);
                        Engine.draw(MathUtil.graphics, 61, 0, 0);
                        Engine.draw(MathUtil.graphics, 40, 0, 0);
                        restoreClip();
                        justShown = false;
                    }
                    if (Engine.windowsReady && !justShown) {
                        drawOverlay();
                        if (isCursorVisible() && !hasMessages()) {
                            Engine.selectItem(39, 60);
                            if (Engine.elementFrame >= 0) {
                                int frame = unitSprites[Engine.elementSprite].frameAt(Engine.elementFrame, 0);
                                unitSprites[Engine.elementSprite].drawFrame(MathUtil.graphics, frame, Engine.elementX, Engine.elementY, 0);
                                return;
                            }
                            break;
                        }
                        if (hasMessages()) {
                            Engine.draw(MathUtil.graphics, messageWindows[0], 0, 0);
                            return;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void resetLevelData() {
        floatTexts = null;
        floatXs = null;
        floatStartXs = null;
        floatStartYs = null;
        floatYs = null;
        floatAlphas = null;
        floatRepeats = null;
        floatAnchors = null;
        floatPalettes = null;
        floatDelays = null;
        floatNext = -1;
        releaseUnits(true);
        projectileAnims = null;
        projectileStates = null;
        unitStack.clear();
        unitPath.clear();
        resetSlots();

        soundEffects[2] = null;
        soundEffects[3] = null;
        soundEffects[4] = null;

        messageLines = null;
        messageWindows = null;
        messageOwners = null;
        messageTypes = null;
        messageTextIds = null;
        messageItems = null;

        Panel.setOffsets(0, 0, 0);
        Panel.clearPending(0);

        for(int i = 0; i < channelPriorities.length; i++) {
            removeEffect(i);
        }

        commitPending(true);
    }

    private static void resetBuffers() {
        showGrid = false;
        scriptArgs = null;
        sideFlags = null;
        aiPersonality = null;
        sideCounters = null;
        resourceCounts = null;
        tutorialQueue.clear();
        resetNoticeSlots();
        policiesAdopted = new byte[10];

        int i;
        for(i = 0; i < replayYears.length; i++) {
            replayYears[i] = 0;
        }

        for(i = 0; i < replayScores.length; i++) {
            replayScores[i] = 0;
        }

        reportTable = null;
        unloadOverlays();
    }

    // Level teardown: drops the units that the map screen holds beside the unit list (the
    // selection target, the combat pair, the focused unit) and, with lists, the per-side and
    // scratch lists. The unit list itself stays: the loader frees it with its level, and an
    // era change keeps it.
    private static void releaseUnits(boolean lists) {
        targetUnit = null;
        attackingUnit = null;
        defendingUnit = null;
        focusedUnit = null;
        if (lists) {
            playerUnits.clear();
            enemyUnits.clear();
            playerCities.clear();
            enemyCities.clear();
            visibleUnits.clear();
            visibleCities.clear();
            nearbyUnits.clear();
            nearbyCities.clear();
            threatUnits.clear();
            escortUnits.clear();
        }
    }

    private static void handleBackKey() {
        if (MathUtil.getKey() == 16 && focusedWindow != 18
                && isEnabled(30) || pickConfirmed && pickedWindow == 30) {
            playSound(31, 1);

            switch (state) {
                case 8:
                    closeTapPopup();
                    saveStates(state);
                    queueScreen(25, false, true);
                    break;
                case 25:
                    queueScreen(8, true, true);
                    break;
            }
        }
    }

    public static void recalcAllResources() {
        for (int i = 0; i < sideIds.length; i++) {
            if (sideIds[i] != -1) {
                recalcResources(sideIds[i]);
            }
        }
    }

    // When a game starts, for each civ id: a side in play gets its loss counters by unit type (unitLosses, which
    // MapUnit counts when a unit dies and trigger 8 and sumRivalLosses read; a scenario map has none yet) and,
    // with resources, its resource totals (recalcResources).
    private static void updatePlayer(int side, boolean resources) {
        if (!hasSide(side)) {
            return;
        }
        if (unitLosses == null) {
            unitLosses = new short[sideIds.length][];
        }
        if (unitLosses[side] == null) {
            unitLosses[side] = new short[24];
        }
        if (resources) {
            recalcResources(side);
        }
    }

    // Each side keeps its values at [index] and a second copy at [index + 8] that units then reduce.
    public static void recalcResources(int side) {
        for (int i = 0; i < resourceCounts[side].length; i++) {
            resourceCounts[side][i] = 0;
        }

        countTiles(side);

        for (int i = 0; i < visibleUnits.size; i++) {
            Tile tile = (Tile) visibleUnits.items[i];
            int group = tile.improvement;

            if (group != -1) {
                int idx = getMappedIndex(group);
                if (idx == -1 || isResearched(idx, side == playerCiv)) {
                    int value = tile.amount;
                    resourceCounts[side][group] += value;
                    resourceCounts[side][group + 8] += value;
                }
            }
        }

        int terrainBonus = 0;
        if (side == playerCiv && isMarked(6)) {
            terrainBonus += 30;
        }
        if (side == 18) {
            terrainBonus += 25;
        }
        if (terrainBonus > 0) {
            for (int i = 0; i < 5; i++) {
                resourceCounts[side][i] += resourceCounts[side][i] * terrainBonus / 100;
                resourceCounts[side][i + 8] = resourceCounts[side][i];
            }
        }

        for (int i = 0; i < allUnits.size; i++) {
            MapUnit unit = (MapUnit) allUnits.items[i];
            if (unit.getStat(0) != side) {
                continue;
            }
            if (unit.isCity()
                    && unit.currentBuild != null
                    && unit.currentBuild.getStat(35) != -1) {
                if (unit.currentBuild.isSpecialBuilding()) {
                    resourceCounts[side][unit.currentBuild.getStat(35) + 8] -= 4;
                } else {
                    resourceCounts[side][unit.currentBuild.getStat(35) + 8] -= 1;
                }
            } else if (unit.getStat(35) != -1) {
                resourceCounts[side][unit.getStat(35) + 8] -= 1;
            }
        }

        if (side == playerCiv) {
            for (int i = 0; i < unitStack.size; i++) {
                MapUnit unit = (MapUnit) unitStack.items[i];
                resourceCounts[side][unit.getStat(35) + 8] -= 1;
            }
        } else {
            for (int i = 0; i < unitPath.size; i++) {
                MapUnit unit = (MapUnit) unitPath.items[i];
                resourceCounts[side][unit.getStat(35) + 8] -= 1;
            }
        }

        collectUnits(side, visibleUnits);

        for (int i = 0; i < visibleUnits.size; i++) {
            MapUnit unit = (MapUnit) visibleUnits.items[i];
            for (int k = 0; k < unit.upgradeFlags.length; k++) {
                MapUnit upgrade = createUnit(3, 4, k, false);
                if (unit.hasUpgrade(k) && upgrade.getStat(35) != -1) {
                    resourceCounts[side][upgrade.getStat(35) + 8] -= 1;
                }
            }
        }
    }

    private static int getResourceCount(int side, int resource, boolean remaining) {
        int offset = remaining ? 8 : 0;
        return resourceCounts[side][resource + offset];
    }

    private static int computeWeightedScore(int side) {
        int score = 0;
        int bonus = isMarked(4) ? 1 : 0;

        for(int index = 5; index < 8; ++index) {
            Tile tile = null;

            int j=0;

            // first tile of this group that still has an amount
            while (true) {
                if(j >= neighbourTiles.length) {
                    tile = null;
                    break;
                }else if (neighbourTiles[j].amount > 0 && index == neighbourTiles[j].improvement) {
                    tile = neighbourTiles[j];
                    break;
                }
                j++;
            }
            int amount =  tile == null ? 0 : tile.amount;

            if (resourceCounts[side][index] > 0 && amount != 0) {
                score += resourceCounts[side][index] + resourceCounts[side][index] * bonus / amount;
            }
        }

        return score;
    }

    private static boolean hasRequirement(int minEra, int unitType) {
        for(int i = 0; i < unitUpgrades.length; i += 3) {
            if (unitUpgrades[i] >= minEra && unitUpgrades[i + 1] == unitType) {
                return true;
            }
        }

        return false;
    }

    private static void updateCityTypes(boolean player) {
        for(int index = 0; index < allUnits.size; ++index) {
            MapUnit unit = (MapUnit)allUnits.items[index];
            if (unit.isCity() && (player ? isPlayerUnit(unit) : !isPlayerUnit(unit))) {
                unit.updateType();
            }
        }

    }

    private static void updateCityScreen(int phase) {
        int hasCarried;

        switch(phase) {
            case 0:
                hasCarried = 0;
                if (activeUnit.currentBuild != null) {
                    hasCarried = 1;
                }

                if (hasCarried == 0) {
                    unitItemIndex = 0;
                    buildingItemIndex = 0;
                    specialItemIndex = 0;
                    productionTab = 0;
                    productionRow = 0;
                    unitItemCount = 0;
                    buildingItemCount = 0;
                    specialItemCount = 0;
                }

                restoreStates();
                showScreen(5);
                setStateWith(10, 4);
                setStateWith(61, 2);
                setStateWith(62, 2);
                boolean hasCarry = activeUnit.currentBuild != null;
                Engine.setItemVisible(10, 34, hasCarry);
                Engine.setItemVisible(10, 36, hasCarry);
                Engine.setItemVisible(10, 37, hasCarry);
                Engine.setItemVisible(10, 41, hasCarry);
                Engine.setItemVisible(10, 43, hasCarry);
                Engine.setItemVisible(10, 44, hasCarry);
                Engine.setItemVisible(10, 42, hasCarry);
                Engine.setItemVisible(10, 40, hasCarry);
                Engine.setItemVisible(10, 33, !hasCarry);
                int level;
                if (hasCarry) {
                    Engine.setElementTextId(10, 36, getUnitSprite(activeUnit.currentBuild, true));
                    level = getBuildTurns(activeUnit);
                    Engine.setItemText(10, 37, formatWithArg(MathUtil.getText(82), String.valueOf(level)));
                    int percent = activeUnit.getCarriedPercent();
                    Engine.selectItem(10, 41);
                    Engine.color = 58256;
                    Engine.arcStart = 90;
                    Engine.arcSweep = -(percent * 360) / 100;
                    Engine.applyElement(10, 41);
                    Engine.selectItem(10, 43);
                    Engine.elementSprite = activeUnit.currentBuild.category == 1 ? 8 : 2;
                    Engine.elementFrame = activeUnit.currentBuild.getStat(4);
                    Engine.applyElement(10, 43);
                }

                Engine.setItemText(10, 7, MathUtil.getText(activeUnit.getStat(7)));
                Engine.setItemText(10, 8, formatIntArg(73, String.valueOf(activeUnit.getStat(1))));
                level = activeUnit.getTurnsToGrow();
                Engine.setItemText(10, 9, formatIntArg(74, level > 0 ? String.valueOf(level) : level == 0 ? "1" : "-"));
                Engine.setItemText(10, 11, String.valueOf(activeUnit.getGrowthRate()));
                Engine.setItemText(10, 12, String.valueOf(activeUnit.getStat(14)));
                Engine.setItemText(10, 13, String.valueOf(activeUnit.getStat(15)));
                Engine.setItemText(10, 14, String.valueOf(activeUnit.getStat(23)));
                Engine.setItemText(10, 15, String.valueOf(activeUnit.getStat(19)));
                collectTilesInRange(activeUnit.posX, activeUnit.posY, visibleUnits, 2, true);
                int freeTiles = 0;

                for(int i = 0; i < visibleUnits.size; ++i) {
                    Tile tile = (Tile)visibleUnits.items[i];
                    if (tile.ownerCity == null || tile.ownerCity == activeUnit) {
                        ++freeTiles;
                    }
                }

                int turns;
                if (activeUnit.getStat(19) != 0 && activeUnit.getStat(27) < freeTiles) {
                    if (activeUnit.getUpgradeThreshold() <= activeUnit.getStat(20)) {
                        turns = 1;
                    } else {
                        turns = ceilDiv(activeUnit.getUpgradeThreshold() - activeUnit.getStat(20), activeUnit.getStat(19));
                    }
                } else {
                    turns = 0;
                }

                Engine.setItemText(10, 10, turns == 0 ? "-" : formatIntArg(74, String.valueOf(turns)));
                buildingTopRow = 0;
                Engine.selectItem(24, 2);
                buildingRowHeight = Engine.elementHeight;
                buildingScrollY = 0;
                buildingScrollMax = 0;

                int upgradeCount = 0;
                for(int i = 0; i < activeUnit.upgradeFlags.length; ++i) {
                    if (activeUnit.hasUpgrade(i)) {
                        ++upgradeCount;
                    }
                }

                Engine.selectItem(10, 39);
                int listHeight;
                if ((listHeight = upgradeCount * buildingRowHeight) > Engine.elementHeight) {
                    buildingScrollMax = listHeight - Engine.elementHeight;
                }

                Engine.setItemVisible(10, 1, false);
                Engine.setItemVisible(10, 3, false);
                Engine.setItemVisible(10, 4, buildingScrollMax != 0);
                Engine.setItemVisible(10, 35, true);
                break;
            case 1:
                centerOn(activeUnit, true);
                resetColumnState(10, false);
                holdState(11);
                if (pendingState == 8) {
                    deselectUnit();
                }
                break;
            case 2:
                if (MathUtil.isKeyPressed(18)) {
                    playSound(31, 1);
                    saveStates(state);
                    queueScreen(14, true, true);
                    return;
                }

                if (MathUtil.isKeyPressed(19)) {
                    playSound(31, 1);
                    buildingTopRow = 0;
                    buildingScrollY = 0;
                    if (techCount == 3) {
                        techCount = 0;
                        Engine.startAnimation(10, 3, false);
                        return;
                    }

                    if (techCount == 2) {
                        techCount = 0;
                        return;
                    }
                }

                if (MathUtil.isKeyPressed(1) && techCount == 0) {
                    playSound(31, 1);
                    --techLevel;
                    if (techLevel < 1) {
                        techLevel = 3;
                    }
                }

                if (MathUtil.isKeyPressed(2) && techCount == 0) {
                    playSound(31, 1);
                    ++techLevel;
                    if (techLevel > 3) {
                        techLevel = 1;
                    }
                }

                if (MathUtil.isKeyPressed(5)) {
                    playSound(31, 1);
                    if (techLevel == 3) {
                        techCount = 3;
                        needsRedraw = true;
                    }

                    if (techLevel == 2) {
                        techCount = 2;
                        needsRedraw = true;
                    }
                }

                if (consumeActionPress()) {
                    saveStates(state);
                    playClick();
                    queueScreen(14, true, true);
                    state = 14;
                    return;
                }

                pollInput();
                if (pickedWindow == 10) {
                    int previousAction = pickedItem;
                    if (pickConfirmed) {
                        releaseState(10);
                        resetColumnState(10, false);
                    }

                    if (windowClosed) {
                        switch(previousAction) {
                            case 33:
                            case 34:
                                queueScreen(18, true, true);
                                playSound(31, 1);
                                break;
                            case 35:
                                queueScreen(8, true, true);
                                playSound(31, 1);
                        }
                    }
                }

                if (buildingScrollMax > 0 && MathUtil.isPointerDragged()) {
                    Engine.selectItem(10, 39);
                    if (MathUtil.isPointerIn(Engine.elementX, Engine.elementY, Engine.itemWidth, Engine.elementHeight)) {
                        buildingScrollY += MathUtil.pointerY - MathUtil.lastPointerY;
                        if (buildingScrollY < -buildingScrollMax) {
                            buildingScrollY = -buildingScrollMax;
                        } else if (buildingScrollY > 0) {
                            buildingScrollY = 0;
                        }
                    }
                }

                if (techCount == 0) {
                    cursorScreenX = 145;
                    cursorScreenY = 70;
                    Engine.setItemVisible(10, 23, false);
                } else if (cursorScreenX == 145 && cursorScreenY == 70) {
                    Engine.setItemVisible(10, 23, false);
                }

                screenToTile(cursorScreenX, cursorScreenY, softKeyLabels);
                Tile tile;
                if ((tile = getTile(softKeyLabels[0], softKeyLabels[1])) != null && tile.ownerCity == activeUnit) {
                    Engine.setItemVisible(10, 23, true);
                    if (homeTile != tile) {
                        int trade = tile.getTrade();
                        int food = tile.getFood();
                        int shields = tile.getShields();
                        if (tile.requiredTech > -1 && isResearched(tile.requiredTech, true)) {
                            trade += tile.commerceBonus;
                            food += tile.foodBonus;
                            shields += tile.productionBonus;
                        }

                        if (tile.hasBonusResource()) {
                            ++shields;
                            food += 2;
                        }

                        Engine.setItemText(10, 27, String.valueOf(food));
                        Engine.setItemText(10, 29, String.valueOf(trade));
                        Engine.setItemText(10, 28, String.valueOf(shields));
                        Engine.setItemFrame(10, 30, food == 0 ? 8 : 9);
                        Engine.setItemFrame(10, 32, trade == 0 ? 22 : 23);
                        Engine.setItemFrame(10, 31, shields == 0 ? 15 : 16);
                        homeTile = tile;
                    }

                    if (!techScreenOpen) {
                        Engine.startAnimation(10, 2, false);
                        techScreenOpen = true;
                    }
                } else if (techScreenOpen) {
                    Engine.setItemVisible(10, 23, true);
                    Engine.startAnimation(10, 3, false);
                    techScreenOpen = false;
                }
                break;
            case 3:
                if (techCount == 0) {
                    Engine.uiSprites[33].drawFrame(MathUtil.graphics, 27, 0, 62, 0);
                    Engine.fonts[1].drawString(MathUtil.graphics, MathUtil.getText(1812), 10, 66, 0);

                    for(hasCarried = 1; hasCarried < 4; ++hasCarried) {
                        if (hasCarried != techLevel) {
                            unitSprites[33].drawFrame(MathUtil.graphics, 37, 0, 110 + hasCarried * 30, 0);
                        }
                    }

                    unitSprites[33].drawFrame(MathUtil.graphics, 38, 0, 110 + techLevel * 30, 0);
                    Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1815), 3, 147, 0);
                    Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1813), 3, 177, 0);
                    Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1814), 3, 207, 0);
                } else if (techCount == 2) {
                    drawBuildingList();
                } else if (techCount == 3) {
                    drawBuildingList();
                } else {
                    drawBuildingList();
                }
        }

    }

    private static void drawBuildingList() {
        Engine.selectItem(10, 39);
        int listX = Engine.elementX;
        int listY = Engine.elementY;
        saveClip();
        Engine.prepareItem(10, 39);
        int row;
        int count;
        if (techCount == 2) {
            MathUtil.graphics.setClip(0, 0, 240, 320);
            Engine.uiSprites[33].drawFrame(MathUtil.graphics, 27, 0, 62, 0);
            Engine.fonts[1].drawString(MathUtil.graphics, MathUtil.getText(1813), 10, 66, 0);
            MathUtil.graphics.setColor(16777215);
            MathUtil.graphics.fillRect(0, 88, 150, 205);
            MathUtil.graphics.setColor(77891);
            MathUtil.graphics.fillRect(0, 90, 148, 201);

            row = 0;
            count = 0;
            for (int i = 0; i < activeUnit.upgradeFlags.length; ++i) {
                if (activeUnit.hasUpgrade(i)) {
                    ++count;
                }
            }

            MathUtil.graphics.setClip(0, 113, 150, 150);
            // five rows fit; keys page the list a row at a time
            if (count > 5) {
                if (MathUtil.getKey() == 2) {
                    ++buildingTopRow;
                    if (buildingTopRow <= count - 5) {
                        buildingScrollY -= 30;
                    } else {
                        buildingTopRow = count - 5;
                    }
                }

                if (MathUtil.getKey() == 1) {
                    --buildingTopRow;
                    if (buildingTopRow >= 0) {
                        buildingScrollY += 30;
                    } else {
                        buildingTopRow = 0;
                    }
                }
            }

            if (count == 0) {
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1810), 70, 185, 17);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1811), 70, 200, 17);
            }

            for(int i = 0; i < activeUnit.upgradeFlags.length; ++i) {
                if (activeUnit.hasUpgrade(i)) {
                    Engine.setItemFrame(24, 0, i);
                    Engine.setElementTextId(24, 3, i + 1026);
                    Engine.draw(MathUtil.graphics, 24, listX + 20, listY + row * buildingRowHeight + buildingScrollY);
                    ++row;
                }
            }

            if (count > 5) {
                MathUtil.graphics.setClip(0, 0, 240, 320);
                if (count - buildingTopRow > 5) {
                    Engine.uiSprites[33].drawFrame(MathUtil.graphics, 4, 65, 270, 0);
                }

                if (buildingTopRow >= 1) {
                    Engine.uiSprites[33].drawFrame(MathUtil.graphics, 2, 65, 105, 0);
                }
            }
        }

        if (techCount == 3) {
            MathUtil.graphics.setClip(0, 0, 240, 320);
            Engine.uiSprites[33].drawFrame(MathUtil.graphics, 27, 0, 62, 0);
            Engine.fonts[1].drawString(MathUtil.graphics, MathUtil.getText(1814), 10, 66, 0);
        }

        restoreClip();
    }

    public static int getBuildTurns(MapUnit unit) {
        if (unit != null && unit.currentBuild != null) {
            int production = unit.getStat(14);
            int remaining = unit.currentBuild.getRemainingCost();

            return ceilDiv(remaining, production);
        }
        return -1;
    }

    private static int getUnitCost(MapUnit unit) {
        return 3 * unit.getRemainingCost();
    }

    private static void showEntryInfo() {
        byte entryType = productionItems[productionIndex][0];
        byte entryId = productionItems[productionIndex][1];
        boolean isCarried = activeUnit.currentBuild != null && activeUnit.currentBuild.category == entryType && entryId == activeUnit.currentBuild.getStat(4);
        boolean noCostUnit = entryType == 1 && entryId == 23;
        boolean noCostUpgrade = entryType == 3 && entryId == 25;
        Engine.selectItem(12, 26);
        Engine.elementSprite = 33;
        Engine.elementFrame = isCarried ? 40 : 39;
        messagesEnabled = isCarried;
        Engine.elementEnabled = !isCarried || !noCostUnit && !noCostUpgrade;
        Engine.applyElement(12, 26);
        Engine.setItemVisible(12, 28, isCarried && !noCostUnit && !noCostUpgrade);
        if (isCarried && !noCostUnit && !noCostUpgrade) {
            Engine.setItemText(12, 28, String.valueOf(3 * activeUnit.currentBuild.getRemainingCost()));
        }

        // clear the six info rows before filling them
        entryInfoLines = 0;
        for(int row = 0; row < 6; ++row) {
            addRow(-1, -1);
        }

        entryInfoLines = 0;
        if (entryType != 4) {
            Engine.setItemVisible(12, 8, true);
            Engine.elementEnabled = true;
            MapUnit unit = isCarried ? activeUnit.currentBuild : createUnit(entryType, 4, entryId, false);
            MathUtil.getText(getUnitSprite(unit, false));
            Engine.setItemVisible(12, 8, !noCostUnit && !noCostUpgrade);
            Engine.setItemVisible(12, 23, !noCostUnit && !noCostUpgrade);
            if (!noCostUnit) {
                Engine.setItemText(12, 23, String.valueOf(3 * unit.getRemainingCost()));
            }

            Engine.setElementTextId(12, 6, getUnitSprite(unit, false));
            Engine.setElementTextId(12, 15, entryId + (entryType == 1 ? 1154 : 1128));
            int attack = unit.getStat(12);
            int rangedAttack = unit.getStat(31);
            int range = unit.getStat(10);
            int moves = unit.getStat(32);
            int resource = unit.getStat(35);
            int capacity = unit.getStat(17);
            if (unit.isCombatant()) {
                int owner = activeUnit.getStat(0);
                attack += attack * getTypeValue(entryId, owner) / 100;
                rangedAttack += rangedAttack * getTypeValue(entryId, owner) / 100;
                if (attack != 0) {
                    addRow(1182, attack);
                }

                if (rangedAttack != 0) {
                    addRow(1181, rangedAttack);
                }
            }

            if (moves != 0) {
                addRow(1180, moves / 10);
            }

            if (range > 1) {
                addRow(1183, range);
            }

            if (capacity > 0) {
                int labelId;
                if (unit.isSpecialBuilding()) {
                    labelId = 1186;
                } else {
                    labelId = 1185;
                }

                addRow(labelId, capacity);
            }

            if (resource != -1) {
                boolean alreadyOwned = activeUnit.isFlagLocked(entryType, entryId);
                int count = unit.getStat(56);
                String countStr = count > 1 ? new StringBuffer().append(count).append(" ").toString() : "";
                addItem(1187, new StringBuffer().append(countStr).append(MathUtil.getText(resource + 1658)).toString(), alreadyOwned);
            }
        } else {
            Engine.setItemVisible(12, 8, false);
            Engine.setItemVisible(12, 23, false);
            Engine.setElementTextId(12, 6, entryId + 1122);
            Engine.setElementTextId(12, 15, entryId + 1125);
        }

    }

    private static void addRow(int labelId, int value) {
        addItem(labelId, value == -1 ? "" : String.valueOf(value), false);
    }

    private static void addItem(int labelId, String text, boolean highlighted) {
        Engine.setItemStyle(12, 9 + entryInfoLines, highlighted ? 1 : 0);
        Engine.setItemStyle(12, 17 + entryInfoLines, highlighted ? 1 : 0);
        Engine.setElementTextId(12, 9 + entryInfoLines, labelId);
        Engine.setItemText(12, 17 + entryInfoLines, text);
        ++entryInfoLines;
    }

    private static void updateBuildOptions(MapUnit unit) {
        boolean isPlayer = isPlayerUnit(unit);
        int side = isPlayer ? 0 : 1;

        for(int index = 0; index < unit.upgradeFlags.length; ++index) {
            MapUnit upgrade = createUnit(3, 4, index, false);
            boolean unlocked = !buildingBlocked[side][index] && !unit.hasUpgrade(index);
            int requiredUpgrade = upgrade.getStat(28);
            int requiredTech = upgrade.getStat(29);
            boolean available = unlocked && !unit.hasUpgrade(index) && (requiredUpgrade == -1 || unit.hasUpgrade(requiredUpgrade)) && (requiredTech == -1 || isResearched(requiredTech, true));
            if (upgrade.isSpaceport() || upgrade.isSpecialBuilding()) {
                available = available && unit.isCapital();
            }

            if (upgrade.isSpecialBuilding() && gameMode == 1) {
                available = false;
            }

            int flagState;
            if (available) {
                int costType = upgrade.getStat(35);
                int amount = upgrade.getStat(56);
                flagState = costType != -1 && getResourceCount(unit.getStat(0), costType, true) < amount ? 3 : 1;
            } else {
                flagState = unit.hasUpgrade(index) ? 2 : 0;
            }

            unit.setUpgradeFlag(index, flagState);
        }

        int index;
        for(index = 0; index < unit.unitFlags.length; ++index) {
            MapUnit candidate = createUnit(1, 4, index, false);
            boolean unblocked = !unitBlocked[side][index];
            int requiredTech = candidate.getStat(29);
            boolean available = unblocked && (requiredTech == -1 || isResearched(requiredTech, isPlayerUnit(unit))) && iconSprites[candidate.typeId] != null;
            if (candidate.isSpecialUnit()) {
                available = available && unit.isCapital() && unit.hasUpgrade(24);
            }

            if (turnSide == playerCiv && candidate.isSettler() && happinessTier == 3) {
                available = false;
            }

            int flagState;
            if (available) {
                int costType = candidate.getStat(35);
                if (unit.currentBuild != null && unit.currentBuild.getStat(4) == candidate.getStat(4)) {
                    costType = -1;
                }

                flagState = costType != -1 && getResourceCount(unit.getStat(0), costType, true) <= 0 ? 3 : 1;
            } else {
                flagState = 0;
            }

            unit.setUnitFlag(index, flagState);
        }

        nearbyUnits.clear();

        // collect units whose own state or successor state blocks them
        for(index = 0; index < unit.unitFlags.length; ++index) {
            MapUnit candidate = createUnit(1, 4, index, false);
            int ownedState = unit.getUnitFlag(candidate);
            MapUnit successor = createUnit(1, 4, candidate.getStat(37), false);
            int successorState = successor == null ? 0 : unit.getUnitFlag(successor);
            boolean keep = (ownedState == 1 || ownedState == 3) && successorState == 0;
            if (!keep) {
                nearbyUnits.add(candidate);
            }
        }

        while(nearbyUnits.size > 0) {
            MapUnit removed = (MapUnit)nearbyUnits.items[0];
            nearbyUnits.removeAt(0);
            unit.setUnitFlag(removed.getStat(4), 0);
        }

        int owner = unit.getOwner();
        int transportCount = 0;

        for(int i = 0; i < allUnits.size; ++i) {
            MapUnit other = (MapUnit)allUnits.items[i];
            if (other.getStat(0) == owner && other.isSettler()) {
                ++transportCount;
            } else if (other.isCity()) {
                int cityId = other.getStat(7);
                int firstId = 246 + owner * 10;
                boolean inRange = false;

                for(int offset = 0; offset < 10; ++offset) {
                    if (firstId + offset == cityId) {
                        inRange = true;
                        break;
                    }
                }

                if (inRange) {
                    ++transportCount;
                }

                if (other.getStat(0) == owner && other.currentBuild != null && other.currentBuild.isSettler()) {
                    ++transportCount;
                }
            }
        }

        if (!(transportCount < 10) && (unit.currentBuild == null || !unit.currentBuild.isSettler())) {
            unit.setUnitFlag(0, 0);
        }

    }

    private static void runState(int phase) {
        switch(phase) {
            case 0:
                restoreStates();
                showScreen(8);
                setStateWith(61, 2);
                setStateWith(62, 2);
                setStateWith(12, 4);
                needsRedraw = true;
                unitItemCount = 0;
                buildingItemCount = 0;
                specialItemCount = 0;
                unitItemIndex = 0;
                buildingItemIndex = 0;
                specialItemIndex = 0;
                productionTab = 0;
                Engine.setItemVisible(12, 27, chartVisible);
                Engine.selectItem(32, 2);
                chartY = Engine.elementHeight;
                Engine.selectItem(33, 5);
                chartX = Engine.elementHeight;
                updateBuildOptions(activeUnit);
                productionItems = new byte[activeUnit.unitFlags.length + activeUnit.upgradeFlags.length][2];
                productionCount = 0;
                productionIndex = 0;
                chartHeight = 0;
                chartWidth = 0;
                int carriedCategory = -1;
                int carriedId = -1;
                if (activeUnit.currentBuild != null) {
                    carriedCategory = activeUnit.currentBuild.category;
                    carriedId = activeUnit.currentBuild.getStat(4);
                }

                int index;
                for(index = 0; index < activeUnit.unitFlags.length; ++index) {
                    if (activeUnit.isUnitAvailable(index) || activeUnit.isFlagLocked(1, index)) {
                        productionItems[productionCount][0] = 1;
                        productionItems[productionCount][1] = (byte)index;

                        if (carriedId == index && carriedCategory == 1) {
                            productionIndex = productionCount;
                        }

                        ++productionCount;
                    }
                }

                unitItemCount = productionCount;
                columnWidths[0] = (byte)productionCount;

                for(index = 0; index < activeUnit.upgradeFlags.length; ++index) {
                    if (activeUnit.isUpgradeAvailable(index) || activeUnit.isFlagLocked(3, index)) {
                        productionItems[productionCount][0] = 3;
                        productionItems[productionCount][1] = (byte)index;
                        if (carriedId == index && carriedCategory == 3) {
                            productionIndex = productionCount;
                        }

                        ++productionCount;
                    }
                }

                buildingItemCount = productionCount - unitItemCount;
                columnWidths[columnShields] = (byte)(productionCount - columnWidths[0]);
                columnWidths[columnTrade] = 0;
                if (edgesDirty) {
                    productionItems[productionCount][0] = 4;
                    productionItems[productionCount][1] = 0;
                    ++productionCount;
                    if (isResearched(18, true)) {
                        productionItems[productionCount][0] = 4;
                        productionItems[productionCount][1] = 1;
                        ++productionCount;
                    }

                    if (isResearched(20, true)) {
                        productionItems[productionCount][0] = 4;
                        productionItems[productionCount][1] = 2;
                        ++productionCount;
                    }

                    specialItemCount = productionCount - unitItemCount - buildingItemCount;
                    columnWidths[columnTrade] = (byte)(productionCount - columnWidths[0] - columnWidths[columnShields]);
                }

                Engine.selectItem(12, 29);
                chartMax = -(chartY * 3 + productionCount * chartX - Engine.elementHeight);
                if (chartMax > 0) {
                    chartMax = 0;
                }

                for(index = 0; index < columnCount; ++index) {
                    columnTotals[index] = 0;
                    if (columnWidths[index] > 0) {
                        columnTotals[index] = chartY + columnWidths[index] * chartX;
                    }
                }

                // scroll so that the carried unit's entry is visible
                if (chartMax != 0 && carriedCategory != -1) {
                    chartWidth = -(productionIndex * chartX + chartY);
                    int afterFirstSection = productionIndex >= columnWidths[columnShields] ? 1 : 0;
                    chartWidth -= afterFirstSection * chartY;
                    if (chartWidth < chartMax) {
                        chartWidth = chartMax;
                    } else if (chartWidth > 0) {
                        chartWidth = 0;
                    }

                    chartHeight = chartWidth;
                }

                for(index = 0; index < productionCount; ++index) {
                    byte type = productionItems[index][0];
                    byte id = productionItems[index][1];
                    boolean isCarried = activeUnit.currentBuild != null && activeUnit.currentBuild.category == type && id == activeUnit.currentBuild.getStat(4);
                    if (isCarried) {
                        productionIndex = index;
                        if (productionIndex < unitItemCount) {
                            productionTab = 0;
                            unitItemIndex = productionIndex;
                        } else if (productionIndex < unitItemCount + buildingItemCount) {
                            productionTab = 1;
                            buildingItemIndex = productionIndex - unitItemCount;
                        }
                        break;
                    }
                }

                Engine.setItemVisible(12, 7, chartMax != 0);
                Engine.setItemVisible(12, 24, chartMax != 0);
                showEntryInfo();
                return;
            case 1:
                setState(12, 8);
                if (pendingState == 8) {
                    clearMenuItems();
                }
                break;
            case 2:
                ++rowStart;
                if (rowStart == 10000) {
                    rowStart = 0;
                }

                if (MathUtil.getKey() == 3 && !reportDirty) {
                    if (productionRow == 0) {
                        playSound(31, 1);
                        --productionTab;
                        if (productionTab < 0) {
                            productionTab = 2;
                        }
                    } else if (productionTab == 0) {
                        if (unitItemCount > 1) {
                            playSound(31, 1);
                        }

                        if (unitItemCount != 1) {
                            --unitItemIndex;
                            if (unitItemIndex < 0) {
                                unitItemIndex = unitItemCount - 1;
                            }
                        }
                    } else if (productionTab == 1) {
                        if (buildingItemCount > 1) {
                            playSound(31, 1);
                        }

                        if (buildingItemCount != 1) {
                            --buildingItemIndex;
                            if (buildingItemIndex < 0) {
                                buildingItemIndex = buildingItemCount - 1;
                            }
                        }
                    } else {
                        if (specialItemCount > 1) {
                            playSound(31, 1);
                        }

                        if (specialItemCount != 1) {
                            --specialItemIndex;
                            if (specialItemIndex < 0) {
                                specialItemIndex = specialItemCount - 1;
                            }
                        }
                    }
                }

                if (MathUtil.getKey() == 4 && !reportDirty) {
                    if (productionRow == 0) {
                        playSound(31, 1);
                        ++productionTab;
                        if (productionTab >= 3) {
                            productionTab = 0;
                        }
                    } else if (productionTab == 0) {
                        if (unitItemCount > 1) {
                            playSound(31, 1);
                        }

                        if (unitItemCount != 1) {
                            ++unitItemIndex;
                            if (unitItemIndex >= unitItemCount) {
                                unitItemIndex = 0;
                            }
                        }
                    } else if (productionTab == 1) {
                        if (buildingItemCount > 1) {
                            playSound(31, 1);
                        }

                        if (buildingItemCount != 1) {
                            ++buildingItemIndex;
                            if (buildingItemIndex >= buildingItemCount) {
                                buildingItemIndex = 0;
                            }
                        }
                    } else {
                        if (specialItemCount > 1) {
                            playSound(31, 1);
                        }

                        if (specialItemCount != 1) {
                            ++specialItemIndex;
                            if (specialItemIndex > specialItemCount - 1) {
                                specialItemIndex = 0;
                            }
                        }
                    }
                }

                if ((MathUtil.getKey() == 2 || MathUtil.getKey() == 1) && !reportDirty) {
                    productionRow = (productionRow + 1) % 2;
                    if (!(productionTab == 0 && (unitItemCount == 0 || unitItemCount == 1) || productionTab == 1 && (buildingItemCount == 0 || buildingItemCount == 1)) && (productionTab != 2 || specialItemCount != 0 && specialItemCount != 1)) {
                        playSound(31, 1);
                    } else {
                        productionRow = 0;
                    }
                }

                pollInput();
                if (MathUtil.getKey() == 18) {
                    playSound(31, 1);
                    saveStates(state);
                    setAllStatesDone();
                    queueScreen(14, true, true);
                }

                if (MathUtil.getKey() == 19) {
                    playSound(31, 1);
                    Engine.selectItem(12, 27);
                    if (Engine.elementEnabled && Engine.elementVisible) {
                        saveStates(state);
                        queueScreen(17, true, true);
                    }
                }

                if (MathUtil.getKey() == 5 || MathUtil.getKey() == 11) {
                    byte type = productionItems[productionIndex][0];
                    byte id = productionItems[productionIndex][1];
                    boolean noCostUnit = type == 1 && id == 23;
                    boolean noCostUpgrade = type == 3 && id == 25;
                    if ((!noCostUnit && !noCostUpgrade || !messagesEnabled) && (productionTab != 1 || buildingItemCount != 0) && (productionTab != 2 || specialItemCount != 0)) {
                        setFocus(12, 26, true);
                        windowClosed = true;
                        setFocus(-1, -1, false);
                        pickConfirmed = false;
                        focusedWindow = -1;
                        focusedItem = -1;
                    }
                }

                if (consumeActionPress()) {
                    saveStates(state);
                    playClick();
                    queueScreen(14, true, true);
                    return;
                }

                pollInput();
                if (windowClosed && pickedWindow == 12) {
                    switch(pickedItem) {
                        case 26:
                            byte type = productionItems[productionIndex][0];
                            byte id = productionItems[productionIndex][1];
                            boolean hasFlag = activeUnit.isFlagLocked(type, id);
                            String costText = null;
                            if (hasFlag) {
                                MapUnit unit = createUnit(type, 4, id, false);
                                costText = formatIntArg(43, MathUtil.getText(unit.getStat(35) + 1658));
                            }

                            Engine.selectItem(12, 26);
                            if (activeUnit.currentBuild != null) {
                                String carriedName = MathUtil.getText(getUnitSprite(activeUnit.currentBuild, false));
                                boolean affordable;
                                if (Engine.elementFrame == 40) {
                                    affordable = gold >= 3 * activeUnit.currentBuild.getRemainingCost();
                                    if (affordable) {
                                        showMenu(15, 7, formatKey(58, new String[]{carriedName, String.valueOf(3 * activeUnit.currentBuild.getRemainingCost())}));
                                    } else {
                                        setStatusText(MathUtil.getText(42), 18, true, true, 7);
                                    }
                                } else if (hasFlag) {
                                    setStatusText(costText, 18, true, true, 7);
                                } else {
                                    showMenu(16, 7, formatIntArg(59, carriedName));
                                }
                            } else if (hasFlag) {
                                setStatusText(costText, 18, true, true, 7);
                            } else {
                                selectEntry();
                                queueScreen(8, true, true);
                            }

                            playSound(31, 1);
                            break;
                        case 27:
                            playSound(31, 1);
                            resetColumnState(12, false);
                            break;
                        default:
                    }

                    if (pointerHeld && pickedItem == 27) {
                        saveStates(state);
                        queueScreen(17, true, true);
                    }
                } else {
                    Engine.selectItem(12, 29);
                    if (productionTab == 0) {
                        productionIndex = unitItemIndex;
                    } else if (productionTab == 1) {
                        productionIndex = buildingItemIndex + unitItemCount;
                    } else {
                        productionIndex = buildingItemCount + unitItemCount + specialItemIndex;
                    }

                    showEntryInfo();
                    Engine.refreshPanel(12);
                }
                break;
            case 3:
                saveClip();
                Engine.prepareItem(12, 29);
                drawMenuRows();
                restoreClip();
                Engine.setItemVisible(12, 26, false);
                Engine.selectItem(12, 26);
                if (!messagesEnabled) {
                    unitSprites[33].drawFrame(MathUtil.graphics, 39, Engine.elementX, Engine.elementY, 0);
                    Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1806), 120, 309, 17);
                } else {
                    byte type = productionItems[productionIndex][0];
                    byte id = productionItems[productionIndex][1];
                    boolean noCostUnit = type == 1 && id == 23;
                    boolean noCostUpgrade = type == 3 && id == 25;
                    if (!noCostUnit && !noCostUpgrade) {
                        unitSprites[33].drawFrame(MathUtil.graphics, 40, Engine.elementX, Engine.elementY, 0);
                        Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1807), 120, 309, 17);
                        Engine.selectItem(12, 28);
                        Engine.fonts[0].setPalette(0);
                        Engine.fonts[0].drawString(MathUtil.graphics, String.valueOf(3 * activeUnit.currentBuild.getRemainingCost()), Engine.elementX, Engine.elementY, 36);
                    }
                }

                if (productionTab == 1 && buildingItemCount == 0) {
                    MathUtil.graphics.setColor(0);
                    MathUtil.graphics.fillRect(0, 45, 240, 320);
                    MathUtil.graphics.setClip(0, 45, 240, 300);
                    unitSprites[26].drawFrame(MathUtil.graphics, 0, 120, 160, 0);
                    Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1808), 120, 125, 17);
                    Engine.selectItem(12, 27);
                    if (Engine.elementEnabled) {
                        unitSprites[9].drawFrame(MathUtil.graphics, Engine.elementFrame, Engine.elementX, Engine.elementY, 0);
                    }
                }

                if (productionTab == 2 && specialItemCount == 0) {
                    MathUtil.graphics.setColor(0);
                    MathUtil.graphics.fillRect(0, 45, 240, 320);
                    MathUtil.graphics.setClip(0, 45, 240, 300);
                    unitSprites[26].drawFrame(MathUtil.graphics, 0, 120, 160, 0);
                    Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1809), 120, 125, 17);
                    Engine.selectItem(12, 27);
                    if (Engine.elementEnabled) {
                        unitSprites[9].drawFrame(MathUtil.graphics, Engine.elementFrame, Engine.elementX, Engine.elementY, 0);
                    }
                }

                if (reportDirty) {
                    setStateWith(37, 2);
                }

            default:
        }
    }

    private static void drawMenuRows() {
        int production = activeUnit.getStat(14);
        Engine.selectItem(12, 29);
        int x = Engine.elementX;
        int top = Engine.elementY;
        int y = chartWidth + top;
        Engine.setElementTextId(32, 1, 71);
        Engine.draw(MathUtil.graphics, 32, x, y);
        y += chartY;
        for (int row = 0; row < productionCount; row++) {
            if (row == productionIndex) {
                if (row == columnWidths[0] && columnWidths[columnShields] > 0) {
                    Engine.setElementTextId(32, 1, 72);
                    Engine.draw(MathUtil.graphics, 32, x, y);
                    y += chartY;
                }
                if (row == columnWidths[0] + columnWidths[columnShields]) {
                    Engine.setElementTextId(32, 1, 1121);
                    Engine.draw(MathUtil.graphics, 32, x, y);
                    y += chartY;
                }
                Engine.setItemVisible(33, 4, false);
                byte category = productionItems[row][0];
                byte id = productionItems[row][1];
                boolean flagged;
                boolean isCurrent;
                String label;
                if (category != 4) {
                    flagged = activeUnit.isFlagLocked(category, id);
                    isCurrent = activeUnit.currentBuild != null && category == activeUnit.currentBuild.category
                            && id == activeUnit.currentBuild.getStat(4);
                    // the item already in progress is shown instead of a fresh one
                    MapUnit unit = isCurrent ? activeUnit.currentBuild : createUnit(category, 4, id, false);
                    int turns = ceilDiv(unit.getRemainingCost(), production);
                    label = turns + " " + MathUtil.getText(1178);
                } else {
                    isCurrent = false;
                    flagged = false;
                    label = "";
                }

                Engine.setItemVisible(33, 1, false);
                Engine.setElementTextId(33, 0, getSpriteIndex(category, id, false));
                Engine.setItemStyle(33, 0, flagged ? 1 : 0);
                Engine.setItemVisible(33, 3, true);
                if (!isCurrent) {
                    Engine.setItemText(33, 3, label);
                } else {
                    Engine.setItemStyle(33, 3, 2);
                    Engine.setItemText(33, 3, getBuildTurns(activeUnit) + " " + MathUtil.getText(1805));
                }

                if (!isCurrent) {
                    Engine.setItemStyle(33, 3, flagged ? 1 : 0);
                }

                Engine.draw(MathUtil.graphics, 33, x, 0);
                y += chartX;
            }
        }

        Engine.fonts[0].setPalette(0);
        if (productionRow == 0) {
            if (productionTab == 0) {
                unitSprites[33].drawFrame(MathUtil.graphics, 33, 1, 18, 0);
                Engine.fonts[0].setPalette(2);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(71), 40, 25, Graphics.TOP | Graphics.HCENTER);
                Engine.fonts[0].setPalette(0);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(72), 120, 25, Graphics.TOP | Graphics.HCENTER);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1121), 200, 25, Graphics.TOP | Graphics.HCENTER);
            } else if (productionTab == 1) {
                unitSprites[33].drawFrame(MathUtil.graphics, 33, 82, 18, 0);
                Engine.fonts[0].setPalette(2);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(72), 120, 25, Graphics.TOP | Graphics.HCENTER);
                Engine.fonts[0].setPalette(0);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(71), 40, 25, Graphics.TOP | Graphics.HCENTER);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1121), 200, 25, Graphics.TOP | Graphics.HCENTER);
            } else {
                unitSprites[33].drawFrame(MathUtil.graphics, 33, 163, 18, 0);
                Engine.fonts[0].setPalette(2);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1121), 200, 25, Graphics.TOP | Graphics.HCENTER);
                Engine.fonts[0].setPalette(0);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(71), 40, 25, Graphics.TOP | Graphics.HCENTER);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(72), 120, 25, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            if (productionTab == 0) {
                if (unitItemCount > 1) {
                    unitSprites[33].drawFrame(MathUtil.graphics, 34, 0, 60, 0);
                    unitSprites[33].drawFrame(MathUtil.graphics, 35, 223, 60, 0);
                }

                unitSprites[33].drawFrame(MathUtil.graphics, 33, 1, 18, 0);
            } else if (productionTab == 1) {
                if (buildingItemCount > 1) {
                    unitSprites[33].drawFrame(MathUtil.graphics, 34, 0, 60, 0);
                    unitSprites[33].drawFrame(MathUtil.graphics, 35, 223, 60, 0);
                }

                unitSprites[33].drawFrame(MathUtil.graphics, 33, 82, 18, 0);
            } else {
                if (specialItemCount > 1) {
                    unitSprites[33].drawFrame(MathUtil.graphics, 34, 0, 60, 0);
                    unitSprites[33].drawFrame(MathUtil.graphics, 35, 223, 60, 0);
                }

                unitSprites[33].drawFrame(MathUtil.graphics, 33, 163, 18, 0);
            }

            Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(71), 40, 25, Graphics.TOP | Graphics.HCENTER);
            Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(72), 120, 25, Graphics.TOP | Graphics.HCENTER);
            Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1121), 200, 25, Graphics.TOP | Graphics.HCENTER);
        }

        unitSprites[33].drawFrame(MathUtil.graphics, 36, -1, 39, 0);
    }

    private static void drawProgressBar(int screen, int element, int percent) {
        Engine.selectItem(screen, element);
        if (Engine.elementFound) {
            int knobHeight = unitSprites[18].getFrameHeight(12) * 5 / 4;
            int track = unitSprites[Engine.elementSprite].getFrameHeight(Engine.elementFrame) - knobHeight;
            int knobY = Engine.elementY + (knobHeight >> 1) + track * percent / 100;
            unitSprites[18].drawFrame(MathUtil.graphics, 12, Engine.elementX, knobY, 0);
        }
    }

    private static void selectEntry() {
        byte category = productionItems[productionIndex][0];
        byte id = productionItems[productionIndex][1];
        if (category == 4) {
            activeUnit.carryStatus = id;
            activeUnit.currentBuild = null;
        } else {
            activeUnit.startProduction(category, id);
        }

        refreshTotals(false, false);
        updateStatusPanel(true);
    }

    private static void clearMenuItems() {
        if (productionItems != null) {
            for (int i = 0; i < productionItems.length; ++i) {
                productionItems[i] = null;
            }
        }

        productionItems = null;
        deselectUnit();
    }

    private static boolean consumeActionPress() {
        boolean pressed = musicEnabled && (optionResumed || (pickConfirmed && pickedWindow == 61 && pickedItem == 0));
        if (optionResumed) optionResumed = false;
        return pressed;
    }

    private static void updateScreen(int phase) {
        switch (phase) {
            case 0:
                pageTitleId = 0;
                chartOffset = 0;
                chartSelection = 0;
                Panel.stopAll();
                pendingMusicTrack = -1;
                pendingMusicTrack = -1;
                pendingMusicTrack = -1;
                if (MathUtil.isSuspended() || (isSoundPlaying(0) && Panel.getCurrentTrack(0) != 31)) {
                    Panel.stopAll();
                    pendingMusicTrack = -1;
                }
                if (previousState != 15 && previousState != 27) {
                    // remember where to go back to on resume
                    if (previousState != 12 && previousState != 13 && previousState != 27) {
                        dialogX = previousState;
                    }
                    setAllStatesDone();
                }
                dialogY = gameMode == 1 ? 2 : 1;
                if (dialogOpen) {
                    cancelState(dialogY);
                    dialogOpen = false;
                }

                showScreen(16);
                setStateWith(dialogY, 2);
                Engine.selectItem(dialogY, 0);
                if (Engine.elementFrame != 18) {
                    Engine.setItemFrame(dialogY, 0, 18);
                }
                break;
            case 1:
                resetColumnState(1, false);
                justShown = true;
                break;
            case 2:
                // a tap picks the row under it (the row frames are the window's first elements); a tap
                // beside the rows, off the chosen one, picks nothing
                for (int row = 0; MathUtil.isPointerReleased() && row <= dialogY + 4; ++row) {
                    if (hitTest(getElementRect(dialogY, row, null, windowXs[dialogY], windowYs[dialogY]))) {
                        if (dialogY == 2) {
                            chartOffset = row;
                        } else {
                            chartSelection = row;
                        }
                    }
                }
                if (MathUtil.isPointerReleased() && !hitTest(getElementRect(dialogY, dialogY == 2 ? chartOffset : chartSelection, null, windowXs[dialogY], windowYs[dialogY]))) {
                    MathUtil.clearKey();
                }
                if (dialogY == 2) {
                    if (MathUtil.getKey() == 2) {
                        playSound(31, 1);
                        ++chartOffset;
                        if (chartOffset > 6) {
                            chartOffset = 0;
                        }
                    }

                    if (MathUtil.getKey() == 1) {
                        playSound(31, 1);
                        --chartOffset;
                        if (chartOffset < 0) {
                            chartOffset = 6;
                        }
                    }

                    for (int row = 0; row <= 6; ++row) {
                        if (row != chartOffset) {
                            Engine.setItemFrame(2, row, 18);
                        }
                    }

                    Engine.setItemFrame(2, chartOffset, 19);
                    if (MathUtil.getKey() == 5 || MathUtil.getKey() == 18) {
                        playSound(31, 1);
                        switch (chartOffset) {
                            case 0:
                                if (civProfile[118] == 1) playTrack(0, 0);
                                focusHeld = false;
                                if (dialogX == 12) {
                                    flushMessage();
                                    return;
                                }

                                queueScreen(dialogX, true, true);
                                break;
                            case 1:
                                showMessageKey(12, 0, 55);
                                break;
                            case 2:
                                setState(dialogY, 8);
                                queueScreen(15, true, true);
                                break;
                            case 3:
                                setState(dialogY, 8);
                                queueScreen(27, true, true);
                                break;
                            case 4:
                                setState(dialogY, 8);
                                showMessageKey(13, 0, 53);
                                break;
                            case 5:
                                setState(dialogY, 8);
                                showMessageKey(8, 0, 52);
                                break;
                            case 6:
                                setState(dialogY, 8);
                                showMessageKey(10, 0, 67);
                        }
                    }
                } else {
                    if (MathUtil.getKey() == 2) {
                        playSound(31, 1);
                        ++chartSelection;
                        if (chartSelection > 5) {
                            chartSelection = 0;
                        }
                    }

                    if (MathUtil.getKey() == 1) {
                        playSound(31, 1);
                        --chartSelection;
                        if (chartSelection < 0) {
                            chartSelection = 5;
                        }
                    }

                    for (int row = 0; row <= 5; ++row) {
                        if (row != chartSelection) {
                            Engine.setItemFrame(1, row, 18);
                        }
                    }

                    Engine.setItemFrame(1, chartSelection, 19);
                    if (MathUtil.getKey() == 5 || MathUtil.getKey() == 18) {
                        playSound(31, 1);
                        switch (chartSelection) {
                            case 0:
                                if (civProfile[118] == 1) {
                                    playTrack(0, 0);
                                }

                                if (dialogX == 12) {
                                    flushMessage();
                                    return;
                                }

                                queueScreen(dialogX, true, true);
                                break;
                            case 1:
                                showMessageKey(12, 0, 55);
                                break;
                            case 2:
                                setState(dialogY, 8);
                                queueScreen(15, true, true);
                                break;
                            case 3:
                                queueScreen(27, true, true);
                                break;
                            case 4:
                                setState(dialogY, 8);
                                showMessageKey(8, 0, 52);
                                break;
                            case 5:
                                setState(dialogY, 8);
                                showMessageKey(10, 0, 67);
                                break;
                        }
                    }
                }
                break;
            case 3:
            default:
                break;
        }
    }

    private static void updateSettingsScreen(int phase) {
        switch (phase) {
            case 0:
                setShortRectFromDefault(bufferRegions = new short[8], 0, 4, 12);
                setShortRectFromDefault(bufferRegions, 1, 4, 13);

                bufferHeight = 1;
                bufferWidth = 0;

                for (int i = 1; i < 8; ++i) {
                    bufferHeight *= 10;
                }

                Engine.selectItem(4, 4);
                int firstRowY = Engine.elementY;
                Engine.selectItem(4, 5);
                int rowGap = Engine.elementY - firstRowY;
                boolean showExtra = !musicEnabled && hasProgress();

                if (!musicEnabled) {
                    showScreen(2);
                }

                int offset = showExtra ? 0 : rowGap >> 1;
                if (musicEnabled) {
                    offset -= 15;
                }

                Engine.setWindowY(4, offset);
                Engine.selectItem(4, 3);
                int titleY = Engine.elementY;
                Engine.setItemY(4, 14, 320);
                Engine.setItemY(4, 1, 0);
                Engine.setItemY(4, 8, 7);
                Engine.setItemY(4, 15, 320);
                unitSprites[Engine.elementSprite].getFrameHeight(Engine.elementFrame);
                Engine.setItemVisible(4, 6, showExtra);
                Engine.setItemVisible(4, 11, showExtra);
                if (previousState == 12) {
                    cancelState(4);
                }

                if (!musicEnabled) {
                    showScreen(18);
                }

                setStateWith(4, 2);
                Engine.setItemY(4, 0, titleY - offset);
                refreshToggleLabels();
                break;
            case 2:
                Engine.setItemVisible(4, 6, !musicEnabled && hasProgress());
                Engine.setItemVisible(4, 11, !musicEnabled && hasProgress());
                int key = MathUtil.getKey();
                if (!musicEnabled) {
                    if (key == 2) {
                        ++settingsRow;
                        if (settingsRow > (!musicEnabled && hasProgress() ? 6 : 5)) {
                            settingsRow = 4;
                        }
                    }

                    if (key == 1) {
                        --settingsRow;
                        if (settingsRow < 4) {
                            settingsRow = !musicEnabled && hasProgress() ? 6 : 5;
                        }
                    }
                } else {
                    if (key == 2) {
                        ++settingsRow;
                        if (settingsRow > 5) {
                            settingsRow = 4;
                        }
                    }

                    if (key == 1) {
                        --settingsRow;
                        if (settingsRow < 4) {
                            settingsRow = 5;
                        }
                    }
                }

                for (int row = 4; row <= 6; ++row) {
                    if (row != settingsRow) {
                        Engine.setItemFrame(4, row, 18);
                    }
                }

                Engine.setItemFrame(4, settingsRow, 19);
                if (key == 5 || key == 18) {
                    switch (settingsRow) {
                        case 0:
                            setState(4, 8);
                            queueScreen(16, true, true);
                            break;
                        case 4:
                            ++civProfile[118];
                            if (civProfile[118] > 2) {
                                civProfile[118] = 0;
                            }

                            refreshToggleLabels();
                            if (civProfile[118] == 2) {
                                Panel.stopAll();
                                pendingMusicTrack = -1;
                                return;
                            }

                            if (civProfile[118] == 1) {
                                if (musicEnabled) {
                                    civProfile[118] = 0;
                                    playSound(31, 1);
                                    civProfile[118] = 1;
                                } else {
                                    playTrack(1, 1);
                                }
                            } else if (civProfile[118] == 0) {
                                if (musicEnabled) {
                                    playSound(31, 1);
                                } else {
                                    playTrack(1, 1);
                                }
                            }
                            break;
                        case 5:
                            if (civProfile[118] == 0) {
                                playSound(31, 1);
                            }

                            civProfile[5] = (byte) (1 - civProfile[5]);
                            refreshToggleLabels();
                            saveCiv();
                            break;
                        case 6:
                            if (civProfile[118] == 0) {
                                playSound(31, 1);
                            }

                            setState(4, 8);
                            showMessageKey(2, 0, 56);
                            break;
                        case 14:
                            resetColumnState(4, false);
                            break;
                    }
                } else if (key == 19) {
                    if (civProfile[118] == 0) {
                        playSound(31, 1);
                    }

                    resetColumnState(4, false);
                    if (!musicEnabled) {
                        queueScreen(4, true, true);
                    } else {
                        queueScreen(14, true, true);
                    }
                } else if (key == 17 && debugCodeEntered) {
                    setState(4, 8);
                    queueScreen(16, true, true);
                }

                if (pointerHeld) {
                    queueScreen(musicEnabled ? 14 : 4, true, true);
                }

                // a hidden key sequence unlocks extra entries
                if (!debugCodeEntered && bufferHeight != 0) {
                    if (MathUtil.getKey() == 3) {
                        pushDigit(1);
                    } else if (MathUtil.getKey() == 4) {
                        pushDigit(2);
                    }

                    if (bufferWidth == 21221121) {
                        debugCodeEntered = true;
                        Engine.setItemVisible(4, 0, true);
                        Engine.setItemVisible(4, 2, true);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void refreshToggleLabels() {
        Engine.setItemText(4, 7, formatTextArg(23, 29 + civProfile[118]));
        Engine.setItemText(4, 10, formatTextArg(24, civProfile[5] == 0 ? 27 : 31));
    }

    private static void drawInfoPanel() {
        Engine.setItemText(8, 4, formatTextArg(92, 139 + civChoice));
        Engine.setItemText(8, 5, formatTextArg(160, 161 + civChoice));
        Engine.setElementTextId(8, 6, 182 + civChoice);
        Engine.setItemFrame(8, 1, civChoice);
        String[] args = new String[2];
        args[0] = MathUtil.getText(204 + civChoice);
        args[1] = MathUtil.getText(844 + eventData[civChoice][0]);
        Engine.setItemText(8, 7, formatKey(203, args));
    }

    private static final void paintCameraView(Graphics graphics) {
        saveClip();
        MathUtil.setClip(0, 15, 240, 305);

        for (int row = 0; row < mapRows; ++row) {
            for (int col = 0; col < mapCols; ++col) {
                int screenX = tileScreenX(row, col);
                int screenY = tileScreenY(row, col);
                if (isNearRect(screenX, screenY, 0, 0, 240, 320)) {
                    Tile tile = tiles[row][col];
                    tile.draw(graphics, screenX, screenY);
                }
            }
        }

        int left = zoomViewX - cameraX;
        int top = zoomViewY - cameraY;
        MathUtil.setColor(10066329);
        MathUtil.fillRect(left, top, zoomViewWidth, zoomViewHeight);
        MathUtil.setColor(0);
        MathUtil.fillRect(left + 1, top + 1, zoomViewWidth - 2, zoomViewHeight - 2);
        // dim everything outside the view frame
        MathUtil.setAlphaColor(1140850688);
        if (left > 0) {
            MathUtil.fillAlphaRect(graphics, 0, 0, left, 320);
        }

        if (left + zoomViewWidth < 240) {
            MathUtil.fillAlphaRect(graphics, left + zoomViewWidth, 0, 240 - left - zoomViewWidth, 320);
        }

        if (top > 0) {
            MathUtil.fillAlphaRect(graphics, left, 0, zoomViewWidth, top);
        }

        if (top + zoomViewHeight < 320) {
            MathUtil.fillAlphaRect(graphics, left, top + zoomViewHeight, zoomViewWidth, 320 - top - zoomViewHeight);
        }

        restoreClip();
    }

    private static void unloadOverlays() {
        cellWidth = savedCellWidth;
        rowHeight = savedRowHeight;
        cameraX = zoomViewX * 100 / 50;
        cameraY = zoomViewY * 100 / 50;
        computeBounds(true);
        updateScroll();
        if (flagImages != null) {
            for (int i = 0; i < flagImages.length; ++i) {
                flagImages[i] = null;
            }
        }

        flagImages = null;
    }

    private static void runPanelState(int phase) {
        switch (phase) {
            case 0:
                if (!vibrationEnabled) {
                    setStateWith(61, 2);
                }
                setStateWith(14, 2);
                setStateWith(15, 2);
                setStateWith(16, 2);
                if (previousState != 14) {
                    loadStep = 0;
                    setPanelX(15, 0);
                    selectItem(15, 0);
                    loadTimer = elementX;
                    loadTotal = loadTimer - itemWidth + 240;
                    selectItem(15, techList[techIndex] + 50);
                    // center the selected entry, clamped between the list edges
                    loadStep = -elementX + 120 - fonts[elementSprite].getTextWidth(elementFrame) / 2;
                    loadStep = MathUtil.max(loadStep, loadTotal);
                    loadStep = MathUtil.min(loadStep, loadTimer);
                    setPanelX(15, loadStep);
                }
                int layoutY = 0;
                for (; layoutY < 55; layoutY++) {
                    byte style;
                    if (vibrationEnabled) {
                        style = 2;
                    } else {
                        style = techStates[0][layoutY];
                    }
                    setItemStyle(15, layoutY + 50, style);

                    if (layoutY == researchTech && !vibrationEnabled) {
                        setItemStyle(15, layoutY + 50, 3);
                    }
                    setElementTextId(15, layoutY + 105, layoutY + 734);

                    String text = MathUtil.getText(glyphMetrics[layoutY][0]);
                    for (int j = 1; j < glyphMetrics[layoutY].length; j++) {
                        if (glyphMetrics[layoutY][j] != 846
                                && glyphMetrics[layoutY][j] != 79
                                && glyphMetrics[layoutY][j] != 77
                                && glyphMetrics[layoutY][j] != 86
                                && glyphMetrics[layoutY][j] != 87) {
                            text = new StringBuffer().append(text).append(", ").append(MathUtil.getText(glyphMetrics[layoutY][j])).toString();
                        } else {
                            text = new StringBuffer().append(text).append(" ").append(MathUtil.getText(glyphMetrics[layoutY][j])).toString();
                        }
                    }
                    setItemText(15, layoutY + 161, text);
                }
                justShown = false;
                fullRepaint = true;
                return;
            case 1:
                resetColumnState(15, false);
                if (musicEnabled) {
                    updateInfoPanel();
                }
                break;
            case 2:

                if (MathUtil.getKey() == 19) {
                    queueScreen(vibrationEnabled ? 30 : 20, true, true);
                    playSound(31, 1);
                }
                if (consumeActionPress()) {
                    saveStates(state);
                    playClick();
                    queueScreen(14, true, true);
                    return;
                }
                if (pickConfirmed && pickedItem == 0) {
                    queueScreen(vibrationEnabled ? 30 : 20, true, true);
                    playSound(31, 1);
                    return;
                }
                repaintFlags = 0;
                loadProgress = 0;

                if (MathUtil.isKeyDown(4)) {
                    if ((loadStep <= loadTimer && loadStep > loadTimer - 25) || (loadStep <= loadTotal + 40 && loadStep > loadTotal)) {
                        loadStep -= 4;
                        loadProgress = -4;
                    } else {
                        loadStep -= lineHeight;
                        loadProgress = -lineHeight;
                    }

                    if (loadStep < loadTotal + lineHeight) {
                        loadStep = loadTimer;
                        fullRepaint = true;
                    }
                    if (fullRepaint) {
                        justShown = false;
                    } else {
                        justShown = true;
                    }

                    repaintFlags = 4;
                } else if (MathUtil.isKeyDown(3)) {
                    if ((loadStep <= loadTimer && loadStep > -75) || (loadStep >= loadTotal && loadStep <= loadTotal + 75)) {
                        loadStep += 4;
                        loadProgress = 4;
                    } else {
                        loadStep += lineHeight;
                        loadProgress = lineHeight;
                    }

                    if (loadStep > loadTimer - lineHeight) {
                        loadStep = loadTotal;
                        fullRepaint = true;
                    }
                    if (fullRepaint) {
                        justShown = false;
                    } else {
                        justShown = true;
                    }
                    repaintFlags = 3;
                }
                setWindowPosition(15, loadStep, 0);
                return;
            case 3:

                if (fullRepaint) {
                    beginOffscreen();

                    MathUtil.setClip(0, 0, 240, 320);
                    MathUtil.setColor(0x0C1828);
                    MathUtil.fillRect(0, 0, 240, 320);
                    draw(MathUtil.graphics, 15, 0, 0);
                    fullRepaint = false;

                    endOffscreen();
                } else if (justShown) {
                    int savedColor = MathUtil.getColor();

                    beginOffscreen();

                    // only the strip uncovered by the scroll is repainted
                    int stripWidth = MathUtil.abs(loadProgress);
                    MathUtil.setColor(0x0C1828);
                    if (repaintFlags == 4) {
                        MathUtil.graphics.copyArea(stripWidth, 0, 240 - stripWidth, 320, 0, 0, Graphics.TOP | Graphics.LEFT);
                        MathUtil.setClip(240 - stripWidth, 0, stripWidth, 320);
                        MathUtil.fillRect(240 - stripWidth, 0, stripWidth, 320);
                        draw(MathUtil.graphics, 15, 0, 0);
                    } else if (repaintFlags == 3) {
                        MathUtil.graphics.copyArea(0, 0, 240 - stripWidth, 320, loadProgress, 0, Graphics.TOP | Graphics.LEFT);
                        MathUtil.setClip(0, 0, stripWidth, 320);
                        MathUtil.fillRect(0, 0, stripWidth, 320);
                        draw(MathUtil.graphics, 15, 0, 0);
                    }

                    endOffscreen();
                    MathUtil.setColor(savedColor);
                    fullRepaint = false;
                    justShown = false;
                }
                blitOffscreen();

                selectItem(14, 2);
                String caption = MathUtil.getText(elementFrame);
                int rectx = elementX;
                int rectY = elementY;

                if ((alignH & 8) != 0) {
                    rectx += itemWidth;
                } else if ((alignH & 1) != 0) {
                    rectx += itemWidth >> 1;
                }
                if ((alignV & 0x20) != 0) {
                    rectY += elementHeight;
                } else if ((alignV & 2) != 0) {
                    rectY += elementHeight >> 1;
                }

                short[] lines = fonts[elementSprite].wrapText(caption, itemWidth, true);
                int savedStyle = fonts[elementSprite].getPalette();
                fonts[elementSprite].setPalette(2);
                fonts[elementSprite].drawWrapped(MathUtil.graphics, caption, lines, rectx, rectY, color, outlineColor, alignH | alignV, textEffect);
                fonts[elementSprite].setPalette(savedStyle);
                draw(MathUtil.graphics, 16, 0, 0);
                if (musicEnabled && isEnabled(61)) {
                    draw(MathUtil.graphics, 61, 0, 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static int computeCost(int item) {
        int cost = (techCosts[item] * 100) / speedScales[landType];
        if ((item == 54) && (turnSide == playerCiv)) {
            cost = (cost * hintY) / 10;
        }
        return cost;
    }

    private static void selectCurrentItem() {
        researchTech = techList[techIndex];
        researchLeft = computeCost(researchTech);
        updateInfoPanel();
        queueScreen(8, true, true);
        playSound(57, 1);
    }

    private static void handleTechState(int state) {
        switch (state) {
            case 0:
                restoreStates();
                textLength = 57;

                setState(61, 8);
                setStateWith(textLength, 4);

                if (previousState == 21 || previousState == 12 || previousState == 13) {
                } else {
                    setItemVisible(12, 27, true);
                    tutorialIndex = techIndex;
                    refreshItemList(true);
                }

                showTechInfo();

                break;
            case 2:

                if (MathUtil.getKey() == 19) {
                    queueScreen(vibrationEnabled ? 27 : 8, true, true);
                    return;
                }
                if (MathUtil.getKey() == 6) {
                    playSound(31, 1);
                    queueScreen(21, true, true);
                }
                if (MathUtil.getKey() == 5) {
                    return;
                }

                if (MathUtil.getKey() == 18) {
                    return;
                }
                handleNavigation();
                break;
            case 1:

                if (pendingState != 21) {
                    techIndex = tutorialIndex;
                }
                resetStates(false);
                break;
            case 3:

                drawItemDetails();
        }
    }

    private static void handleResearchState(int phase) {
        switch (phase) {
            case 0:
                restoreStates();
                textLength = 13;
                showScreen(8);
                setStateWith(61, 2);
                setStateWith(textLength, 4);
                boolean resetCursor = previousState != 14 && previousState != 21;
                refreshItemList(resetCursor);
                if (resetCursor) {
                    setItemVisible(13, 16, tutorialActive);
                }
                showTechInfo();
                setItemVisible(13, 21, fontWidth > 1);
                setItemVisible(13, 20, fontWidth > 1);
                return;
            case 1:
                resetStates(false);
                if (pendingState == 8) {
                    techList = null;
                    focusHeld = false;
                }
                if (musicEnabled) {
                    updateInfoPanel();
                }
                break;
            case 2:
                if (consumeActionPress()) {
                    saveStates(state);
                    playClick();
                    queueScreen(14, true, true);
                    return;
                }
                handleNavigation();
                selectItem(62, 1);
                if (elementVisible) {
                    if (!isResearched(techList[techIndex], true) && !vibrationEnabled) {
                        setStateWith(62, 2);
                        return;
                    }
                    resetColumnState(62, false);
                }
                break;
            case 3:
                drawItemDetails();
                return;
            default:
                break;
        }
    }

    private static void drawItemDetails() {
        restoreClip();

        int panelId = vibrationEnabled ? 58 : 17;
        int index = techIndex;
        int item = techList[index];
        boolean researched = isResearched(item, true);
        boolean researchable = isAvailable(item, true);

        if (researched || researchable || vibrationEnabled) {
            setItemVisible(panelId, 4, false);

            setItemVisible(panelId, 5, item == researchTech && !vibrationEnabled);

            boolean showCost = (item != researchTech) && !researched && !vibrationEnabled;
            setItemVisible(panelId, 3, showCost);

            setItemVisible(panelId, 3, true);
            if (techList[index] == researchTech) {
                int turns = ceilDiv(researchLeft, researchRate);
                formatIntArg(1633, String.valueOf(turns));
                setItemVisible(panelId, 3, true);
                setItemStyle(panelId, 3, 2);
                setItemText(panelId, 3, " " + turns + " " + MathUtil.getText(1805));
            } else {
                setItemStyle(panelId, 3, 0);
            }
            if (researched && !vibrationEnabled) {
                setItemStyle(panelId, 3, 2);
                setItemText(panelId, 3, MathUtil.getText(1819));
            }
            if (showCost) {
                int turns = ceilDiv(computeCost(item), researchRate);
                setItemText(panelId, 3, formatIntArg(74, String.valueOf(turns)));
            }

            setItemVisible(panelId, 6, false);

            setElementTextId(panelId, 2, item + 734);

            if (index == techIndex && state != 30) {
                draw(MathUtil.graphics, panelId, 0, 0);
            }
        }

        releaseClip();
        drawProgressBar(textLength, 5, 0);

        if (!isResearched(techList[techIndex], true) || vibrationEnabled) {
            if (techList[techIndex] != researchTech && !vibrationEnabled) {
                cursorSprites[0].drawString(MathUtil.graphics, MathUtil.getText(1816), 120, 278, 0x11);
            }
        }

        if (vibrationEnabled) {
            int savedStyle = cursorSprites[0].getPalette();
            cursorSprites[0].setPalette(2);
            cursorSprites[0].drawString(MathUtil.graphics, new StringBuffer().append(techIndex + 1).append("/").append(fontWidth).toString(), 120, 282, 0x3);
            cursorSprites[0].setPalette(savedStyle);
        }
    }

    private static void handleNavigation() {
        if (MathUtil.getKey() == 3 && !isEnabled(37)) {
            techIndex--;
            if (techIndex < 0) {
                techIndex = fontWidth - 1;
            }
            playSound(31, 1);
            showTechInfo();
            refreshPanel(textLength);
        } else if (MathUtil.getKey() == 4 && !isEnabled(37)) {
            techIndex++;
            if (techIndex >= fontWidth) {
                techIndex = 0;
            }
            playSound(31, 1);
            showTechInfo();
            refreshPanel(textLength);
        } else if (MathUtil.getKey() == 5 && !vibrationEnabled) {
            cursorScreenX = 95;
            cursorScreenY = 80;

            if (isResearched(techList[techIndex], true)) {
                return;
            }
            if (techList[techIndex] == researchTech) {
                return;
            }
            if (researchTech == -1) {
                selectCurrentItem();
            } else {
                String prompt = formatIntArg(60, MathUtil.getText(researchTech + 734));
                showMenu(19, 9, prompt);
            }
            pickedWindow = 13;
            pickedItem = 19;
        } else if (MathUtil.getKey() == 19) {
            cursorScreenX = 95;
            cursorScreenY = 80;
            if (tutorialActive) {
                if (Engine.actionDone) {
                    queueScreen(vibrationEnabled ? 27 : 8, true, true);
                }
            }
        } else if (MathUtil.getKey() == 6) {
            queueScreen(21, true, true);
        } else if (MathUtil.getKey() == 18) {
            saveStates(state);
            playClick();
            queueScreen(14, true, true);
        }
    }

    private static void showTechInfo() {
        int item = techList[techIndex];
        int titleId = item + 789;
        textBuffer.setLength(0);
        // list every item that needs the selected one
        for (int i = 0; i < techTree.length; i++) {
            for (int j = 2; j < techTree[i].length; j++) {
                if (techTree[i][j] == item) {
                    if (textBuffer.length() != 0) {
                        textBuffer.append(", ");
                    }
                    textBuffer.append(MathUtil.getText(734 + techTree[i][0]));
                    j = techTree[i].length;
                }
            }

        }
        String unlocksText = textBuffer.toString();
        setItemText(textLength, 9, unlocksText);
        setItemVisible(textLength, 7, !unlocksText.equals(""));
        setItemVisible(textLength, 11, !unlocksText.equals(""));
        setElementTextId(textLength, 6, item + 734);
        setElementTextId(textLength, 8, titleId);
        setItemVisible(textLength, 19, false);
    }

    static void refreshItemList(boolean resetCursor) {
        setElementTextId(textLength, 4, vibrationEnabled ? 19 : 84);

        fontWidth = 0;
        for (int i = 0; i < 55; i++) {
            if (isAvailable(i, true) || isResearched(i, true) || vibrationEnabled) {
                fontWidth++;
            }
        }
        techList = new int[fontWidth];
        fontWidth = 0;
        selectItem(17, 1);
        fontHeight = elementHeight;

        for (int i = 0; i < 55; i++) {
            if (isAvailable(i, true) || isResearched(i, true) || vibrationEnabled) {
                techList[fontWidth++] = i;
            }
        }

        if (resetCursor) {
            techIndex = 0;
            for (int i = 0; i < techList.length; i++) {
                if (isAvailable(techList[i], true) || researchTech == techList[i] || vibrationEnabled) {
                    techIndex = i;
                    break;
                }
            }
        }
        chartWidth = -fontHeight * techIndex;
        if (chartWidth < chartMax) {
            chartWidth = chartMax;
        } else if (chartWidth > 0) {
            chartWidth = 0;
        }
        chartHeight = chartWidth;
    }

    public static final boolean isResearched(int item, boolean playerTurn) {
        int side = playerTurn ? 0 : 1;
        return techStates[side][item] == 2;
    }

    // A unit heals fastest in a city on its own land (MapUnit.healTurn).
    static boolean isCityTile(Tile tile) {
        return tile.hasCity();
    }

    private static boolean isAvailable(int item, boolean playerTurn) {
        int side = playerTurn ? 0 : 1;
        return techStates[side][item] == 1;
    }

    private static void markPrerequisites(int item) {
        for (int i = 0; i < techTree.length; i++) {
            if (techTree[i][0] == item) {
                for (int j = 2; j < techTree[i].length; j++) {
                    int required = techTree[i][j];
                    if (!tutorialShown[required]) {
                        setItemState(required, true, true);
                        setItemState(required, false, true);
                        markPrerequisites(required);
                    }
                }
                return;
            }
        }
    }

    private static void setItemState(int item, boolean playerTurn, boolean applyToMap) {
        int side = playerTurn ? 0 : 1;
        techStates[side][item] = 2;
        if (playerTurn) {
            tutorialShown[item] = true;
        }
        int level = techTree[item][1];
        if (level > (playerTurn ? playerEra : aiEra)) {
            if (playerTurn) {
                if (turnCount > 1) {
                    playerEra = level - 1;
                    showMenu(21, 4, null);
                    playSound(55, 1);
                } else {
                    playerEra = level;
                }
            } else {
                aiEra = level;
            }
            if (level == 5) {
                updateCityTypes(playerTurn);
            }
        }
        updateAvailability(playerTurn);
        if (applyToMap) {
            for (int x = 0; x < mapRows; x++) {
                for (int y = 0; y < mapCols; y++) {
                    Tile tile = tiles[x][y];
                    if (isOwnedTileFlag(tile, false)) {
                        markTile(x, y);
                    }
                }
            }
            revealResources(playerTurn);
            recalcAllResources();
        }
        if (item == 54) {
            techStates[side][item] = 1;
            hintY += 5;
            if (hintY > 255) {
                hintY = 255;
            }
            gold += 256;
        } else {
            researchedCount[side]++;
        }
        if (item == 51 && playerTurn) {
            for (int xx = 0; xx < mapRows; xx++) {
                for (int yy = 0; yy < mapCols; yy++) {
                    if (!isBorderTile(xx, yy)) {
                        Tile tile = getTile(xx, yy);
                        tile.setExplored(1);
                        tile.needsUpdate = true;
                    }
                }
            }
            advisorEnabled = true;
            computeBounds(true);
        }
        if (playerTurn && item == 38) {
            for (int i = 0; i < allUnits.size; i++) {
                MapUnit unit;
                if ((unit = (MapUnit) allUnits.items[i]).isCity()) {
                    Tile tile = getTile(unit.posX, unit.posY);
                    if (tile.isHidden()) {
                        tile.terrain = 1;
                    }
                }
            }
        }
    }

    private static void updateAvailability(boolean playerTurn) {
        int side = playerTurn ? 0 : 1;
        for (int i = 0; i < techTree.length; i++) {
            if (!isResearched(techTree[i][0], playerTurn)) {
                boolean ok = true;
                for (int j = 2; j < techTree[i].length; j++) {
                    ok &= isResearched(techTree[i][j], playerTurn);
                }
                if (ok) {
                    if ((tutorialShown[techTree[i][0]] && gameMode == 1) || gameMode != 1) {
                        techStates[side][techTree[i][0]] = 1;
                    }
                }
            }
        }
    }

    private static int getItemLevel(int item) {
        return techTree[item][1];
    }

    private static int getRevealTech(int resourceKind) {
        return tutorialLines[resourceKind];
    }

    // True if unit type `type` is out of the roster of era `era` (isAllowed's era groups): an era restart upgrades
    // such units through unitUpgrades or removes them, and a city stops building them
    private static boolean isObsolete(int era, int type) {
        return !isAllowed(type, era);
    }

    // True if the tile's type is one a tech reveals: its improvement kind (0..7) indexes tutorialLines (kind -> tech, -1 none,
    // -2 revealed, see revealResources). With pending, only while that kind still waits.
    private static boolean isRevealable(Tile tile, boolean pending) {
        int slot = tile.improvement;
        if (slot < 0 || slot >= tutorialLines.length) {
            return false;
        }
        return !pending || tutorialLines[slot] != -2;
    }

    public static int getMappedIndex(int item) {
        if (item == -1) {
            return -1;
        }
        return tutorialPages[item];
    }

    private static void revealResources(boolean playerTurn) {
        for (int resourceKind = 0; resourceKind < 8; resourceKind++) {
            byte id = tutorialLines[resourceKind];
            if (id != (byte) -2) {
                if ((id == (byte) -1) || isResearched(id, playerTurn)) {
                    tutorialLines[resourceKind] = (byte) -2;
                } else {
                    continue;
                }
            } else {
                continue;
            }

            for (int i = 0; i < tutorialQueue.size; i++) {
                byte[] entry = (byte[]) tutorialQueue.items[i];
                Tile tile = createTile(entry[0], true);
                if (resourceKind == tile.improvement) {
                    byte newX = entry[1];
                    byte newY = entry[2];
                    Tile target = getTile(newX, newY);

                    if (target.isBuilt()) {
                        tile = pickRandomTile(tile, false);
                    }
                    setTile(newX, newY, tile);

                    ObjectList units = target.units;
                    for (int n = 0; n < units.size; n++) {
                        MapUnit unit;
                        if ((unit = (MapUnit) units.items[n]).isWorker()) {
                            if ((unit.state == 11) || (unit.state == 13)) {
                                unit.clearTarget();
                            }
                        }
                    }
                    if (playerTurn) {
                        if (tile.explored && (turnCount > 1)) {
                            if (musicEnabled) {
                                putSlot(1, tile);
                            }
                        }
                    }
                }
            }
        }
    }

    private static boolean isFullyResearched(boolean playerTurn) {
        for (int i = 0; i < 55; i++) {
            if (!isResearched(i, playerTurn) && tutorialShown[i] == true) {
                return false;
            }
        }
        return true;
    }

// Renders the given screen's background into the offscreen image.
private static void showScreen(int screen) {
	if ((screen != -1) && (screen != 0)) {
		Graphics oldG = MathUtil.graphics;
		MathUtil.setGraphics(advisorImage.getGraphics());

		switch (screen) {
			case 1:
				textWrap = false;
				updateMapScreen(3);
				textWrap = true;

				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xC8000000, 0xC8000000, 8);
				break;

			case 2:
				MathUtil.drawImage(MathUtil.graphics, backgroundImage, 0, 0, 20, false);
				break;

			case 3:
				MathUtil.setColor(0);
				MathUtil.fillRect(0, 0, 240, 320);
				MathUtil.drawImage(MathUtil.graphics, backgroundImage, 120, 160, 3, false);
				break;

			case 4:
			case 20:
				textWrap = false;
				updateMapScreen(3);
				textWrap = true;

				if (empireOpen) {
					Engine.draw(MathUtil.graphics, 39, 0, 0);
				}

				if (screen == 20)
				{
					paintFrame(MathUtil.graphics);
				}

				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0x96000000, 0x96000000, 8);

				if (screen == 4)
				{
					paintFrame(MathUtil.graphics);
				}
				break;

			case 5:
				Engine.selectItem(10, 38);
				scrollTo(activeUnit, Engine.elementX, Engine.elementY, true, false);
				addEntry(11);
				textWrap = false;

				updateMapScreen(3);
				paintFrame(MathUtil.graphics);
				textWrap = true;
				break;

			case 6:
				if (advisorIndex != 5) {
					showScreen(5);
					Engine.resetLayout(10);
					Engine.setRangeVisible(10, 33, 44, false);
					Engine.draw(MathUtil.graphics, 10, 0, 0);
				}

				updateCityScreen(3);
				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xB4000000, 0xB4000000, 8);
				break;

			case 7:
				if (previousState != 18) {
					Engine.setRangeVisible(12, 26, 27, false);

					Engine.resetLayout(12);

					Engine.draw(MathUtil.graphics, 12, 0, 0);

					Engine.setRangeVisible(12, 26, 27, true);
				}

				runState(3);
				paintFrame(MathUtil.graphics);
				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xB4000000, 0xB4000000, 8);
				break;

			case 8:
				paintFrame(MathUtil.graphics);
				break;

			case 9:
				if (previousState != 20) {
					Engine.setRangeVisible(13, 16, 19, false);

					Engine.resetLayout(13);

					Engine.draw(MathUtil.graphics, 13, 0, 0);

					Engine.setRangeVisible(13, 16, 19, true);
				}

				handleResearchState(3);
				paintFrame(MathUtil.graphics);
				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xB4000000, 0xB4000000, 8);
				break;

			case 10:
				textWrap = false;
				updateMapScreen(3);
				textWrap = true;
				paintFrame(MathUtil.graphics);
				break;

			case 11:
				if (previousState != 22) {
					Engine.setItemVisible(42, 11, false);
					Engine.resetLayout(42);
					Engine.draw(MathUtil.graphics, 42, 0, 0);
					Engine.setItemVisible(42, 11, true);
				}

				handleItemScreen(3);
				paintFrame(MathUtil.graphics);

				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xB4000000, 0xB4000000, 8);
				break;

			case 12:
				paintFrame(MathUtil.graphics);
				paintCameraView(MathUtil.graphics);
				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xB4000000, 0xB4000000, 8);
				break;

			case 13:
				drawSprite(MathUtil.graphics, unitSprites[26], 0, 0, 0, 0);
				Engine.draw(MathUtil.graphics, 15, 0, 0);
				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xB4000000, 0xB4000000, 8);
				break;

			case 14:
				MathUtil.drawImage(MathUtil.graphics, backgroundImage, 0, 0, 20, false);

				Engine.draw(MathUtil.graphics, 47, 0, 0);
				break;

			case 15:
				if (previousState != 26) {
					Engine.setRangeVisible(34, 10, 11, false);

					Engine.resetLayout(34);

					Engine.draw(MathUtil.graphics, 34, 0, 0);
					Engine.setRangeVisible(34, 10, 11, true);
				}

				updateCivList(3);
				paintFrame(MathUtil.graphics);
				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xB4000000, 0xB4000000, 8);
				break;

			case 16:
				unitSprites[26].drawFrame(MathUtil.graphics, 0, 120, 160, 0);
				break;

			case 17:
				MathUtil.setColor(0);
				MathUtil.fillRect(0, 0, 240, 320);
				break;

			case 18:
				MathUtil.drawImage(MathUtil.graphics, backgroundImage, 0, 0, 20, false);
				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xC8000000, 0xC8000000, 8);
				break;

			case 19:
				MathUtil.setColor(0);
				MathUtil.fillRect(0, 0, 240, 320);

				MathUtil.setColor(0xFFFFFF);

				for (int i = 0; i < 300; i++) {
					int x = MathUtil.random(0, 240);
					int y = MathUtil.random(0, 320);
					MathUtil.drawLine(x, y, x, y);
				}

				break;

			default:
				break;
		}

		advisorIndex = screen;
		MathUtil.setGraphics(oldG);
	}
}

public static final void refreshViewport(boolean needClearRegion) {
	if (needClearRegion) {
		Panel.resetRegion(0);
		Panel.addRegion(0, cameraX - 30, cameraY - 30, advisorImage.getWidth() + 30, advisorImage.getHeight() + 30);
	}

	softKeyLabels[0] = Integer.MIN_VALUE;

	Panel.getRegionBounds(0, softKeyLabels);

	if (softKeyLabels[0] != Integer.MIN_VALUE) {
		paintMap(null, softKeyLabels[0], softKeyLabels[1], softKeyLabels[2] - softKeyLabels[0], softKeyLabels[3] - softKeyLabels[1], false);
	}

	if (advisorEnabled) {
		paintMap(null, cameraX - 30, cameraY - 30, 270, 350, true);

		for (int row = 0; row < mapRows; row++) {
			for (int col = 0; col < mapCols; col++) {
				tiles[row][col].needsUpdate = false;
			}
		}

		advisorEnabled = false;
	}

}

private static void beginOffscreen() {
	if ((advisorImage == null) || (advisorImage.getGraphics() == null)) {
		advisorImage = Image.createImage(240, 320);
	}

	bufferGraphics = MathUtil.graphics;
	MathUtil.graphics = advisorImage.getGraphics();
}

private static void endOffscreen() {
	MathUtil.graphics = bufferGraphics;
	bufferGraphics = null;
}

private static void blitOffscreen() {
	if (advisorImage != null) {
		MathUtil.graphics.drawImage(advisorImage, 0, 0, 0);
	}
}

private static void pushDigit(int digit) {
	bufferWidth %= bufferHeight;
	bufferWidth = (bufferWidth * 10) + digit;
}

private static void drawStatus() {
	if (musicEnabled) {
		Engine.setItemText(5, 7, MathUtil.getText(32) + " " + getText(playerCiv));
	}
}

private static void updateMenu(int actionId) {
	switch (actionId) {
		case 0:
			bufferScale = 0x1;
			Engine.setItemFrame(5, bufferScale, 19);
			Engine.setItemVisible(5, 1, true);
			Engine.setItemVisible(5, 2, musicEnabled);
			Engine.setItemVisible(5, 3, false);
			Engine.setItemVisible(5, 4, musicEnabled);
			Engine.setItemVisible(5, 5, musicEnabled);
			Engine.setItemVisible(5, 6, musicEnabled);
			Engine.setElementTextId(5, 0x7, musicEnabled ? 32 : 36);
			Engine.setElementTextId(5, 0x8, musicEnabled ? 1918 : -1);
			Engine.setElementTextId(5, 0x9, musicEnabled ? 35 : -1);
			Engine.setElementTextId(5, 0xA, musicEnabled ? 37 : -1);
			Engine.setElementTextId(5, 0xB, musicEnabled ? 38 : -1);
			Engine.setElementTextId(5, 0xC, musicEnabled ? 39 : -1);

			if (musicEnabled) {
				boolean canPlace = (activeUnit != null)
						   && isPlayerUnit(activeUnit) && (activeUnit.category == 0);
				Engine.setItemVisible(5, 3, canPlace);
				Engine.setItemVisible(5, 9, canPlace);
			}

			drawStatus();
			setStateWith(5, 2);
			break;

		case 1:
			bufferRegions = null;

			Engine.setItemFrame(5, bufferScale, 18);
			break;

		case 2:

			int key;

			if ((key = MathUtil.getKey()) == 2) {
				if (musicEnabled) {
					Engine.setItemFrame(5, bufferScale, 18);
					do {
						bufferScale += 1;

						if (bufferScale > 6) {
							bufferScale = 1;
						}
						Engine.selectItem(5, bufferScale);
					} while (!Engine.elementVisible);

					Engine.setItemFrame(5, bufferScale, 19);
				}
			} else if (key == 1) {
				if (musicEnabled) {
					Engine.setItemFrame(5, bufferScale, 18);
					do {
						bufferScale -= 1;

						if (bufferScale < 1) {
							bufferScale = 6;
						}
						Engine.selectItem(5, bufferScale);
					} while (!Engine.elementVisible);

					Engine.setItemFrame(5, bufferScale, 19);
				}
			} else if (key == 19) {
				setState(5, 8);
				queueScreen(15, true, true);
			}

			Engine.setItemStyle(4, bufferScale, 19);
			pointerClaimed = true;
			focusHeld = true;

			switch (key) {
				case 5:

					switch (bufferScale) {
						case 1:
							if (musicEnabled) {
								do {
									playerCiv = nextSide();
								} while (playerCiv == 4);
							} else {
								for (int i = 0; i < 18; i++) {
									setSlotValue(i, 1);
								}

								setState(5, 8);
								queueScreen(15, true, true);
							}

							drawStatus();
							break;

						case 2:
							if (musicEnabled) {
								gold += 1000;
								updateStatusPanel(false);
							}

							break;

						case 3:
							if (musicEnabled) {
								for (int i = 0; i < activeUnit.upgradeFlags.length; i++) {
									activeUnit.setUpgradeFlag(i, 1);
								}
							}

							break;

						case 4:
							if (musicEnabled) {
								if (currentLevel == 17) {
									MapUnit u = findCapital(playerCiv);

									if (u != null) {
										u.finishProduction(createUnit(1, 4, 23, true));

										addEntry(35, true);
									}

									queueScreen(8, true, true);
									break;
								}

								gameResult = 0x1;
								queueScreen(19, true, true);
								break;
							}

							break;

						case 5:
							if (musicEnabled) {
								gameResult = 0x2;
								queueScreen(19, true, true);
								break;
							}

							break;

						case 6:
							if (musicEnabled) {
								researchedCount[0] = 0;
								for (int slot = 0; slot < techStates[0].length; slot++) {
									techStates[0][slot] = (byte)2;
									researchedCount[0] += 1;
								}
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

		case 3:
			return;

		default:
			break;
	}

	return;
}

private static void setTimer(int slotIndex, long time, int value) {
	timers[slotIndex] = time;

	timerDurations[slotIndex] = value;
	timerActive[slotIndex] = true;
	timerRepeat[slotIndex] = false;
}

private static boolean isTimerExpired(int slotIndex) {
	return timers[slotIndex] <= 0L;
}

public static void addEffect(int tileX, int tileY, int type, boolean facingRight) {
	int slot = -1;

	for (int i = 0; i < channelPriorities.length; i++) {
		if (channelPriorities[i] == 0) {
			slot = i;
			break;
		}
	}

	if (slot != -1) {
		channelVolumes[slot] = (byte)tileX;
		channelTracks[slot] = (byte)tileY;
		channelPriorities[slot] = (byte)type;

		channelPlaying[slot] = facingRight;

		initEffect(slot, type);
	}
}

private static void initEffect(int slot, int type) {
	int startAnim = 0;

	Sprite spr = null;

	switch (type) {
		case 1:
			spr = unitSprites[28];
			startAnim = hasUnitAt(channelVolumes[slot], channelTracks[slot]) ?
				(hasCityAt(channelVolumes[slot], channelTracks[slot]) ?
					6 : 1) : 0;
			break;

		case 6:
			spr = iconSprites[29];
			startAnim = 0;
			break;

		default:
			break;
	}

	if (spr == null) {
		channelPriorities[slot] = 0;
		return;
	}

	channelLooping[slot] = true;

	if (channelSounds[slot] == null) {
		channelSounds[slot] = new Panel();
	}

	int dirFactor = channelPlaying[slot] ? 1 : -1;

	channelSounds[slot].setSprite(spr);
	channelSounds[slot].setAnimation(startAnim, dirFactor);
	channelSounds[slot].setFrame(0);
}

private static void updateEffects(boolean behind) {
	for (int slot = 0; slot < channelPriorities.length; slot++) {
		if (channelPriorities[slot] == 0) {
			continue;
		}

		if ((behind && channelLooping[slot]) || (!behind && !channelLooping[slot])) {
			tileToScreen(channelVolumes[slot], channelTracks[slot], softKeyLabels);

			int x = softKeyLabels[0];
			int y = softKeyLabels[1];
			channelSounds[slot].setPosition(x, y);
			channelSounds[slot].render();
		}
	}
}

private static void removeEffect(int animEffect) {
	if (animEffect == -1) {
		return;
	}

	channelVolumes[animEffect] = -1;
	channelTracks[animEffect] = -1;
	channelPriorities[animEffect] = 0;
}

private static void queueAnimation(Sprite sprite, int actType, int animIdx, int x, int y, int dirFactor) {
	soundReady = false;
	soundQueue[soundQueueSize] = 0;
	ambientSounds[soundQueueSize] = new Panel(sprite, x, y);
	ambientSounds[soundQueueSize].setAnimation(animIdx, 1, true);

	ambientSounds[soundQueueSize].setPosition(x, y);

	if ((++soundQueueSize) >= 3) {
		soundQueueSize = 0;
	}
}

// Per frame on the map: the animation marking the special unit (specialUnitAnimation, which setTarget puts on
// it and its unit draws) goes on.
private static void updateAnimations(int delta) {
	specialUnitAnimation.update(delta);
}

private static void drawAnimations() {

	saveClip();

	if (state == 8) {
		MathUtil.setClip(0, 15, 240, 305);
	} else {
		MathUtil.setClip(0, 0, 240, 320);
	}

	if (!soundReady) {
		for (int i = 0; i < ambientSounds.length; i++) {
			if ((ambientSounds[i] != null) && (!ambientSounds[i].isFinished())) {
				ambientSounds[i].animation.setDelay(soundQueue[i]);

				try {
					ambientSounds[i].render();
				} catch (Exception e) {
				}
			}
		}
	}

	restoreClip();
}

private static String lookupText(int key, int side) {
	for (int i = 0; i < eventTable.length; i += 3) {
		if ((eventTable[i] == key) && (side == eventTable[i + 2])) {
			return MathUtil.getText(eventTable[i + 1]);
		}
	}

	return MathUtil.getText(key);
}

private static String formatWithArg(String fmt, String arg) {
	String[] params;
	(params = new String[1])[0] = arg;

	return format(fmt, params);
}

private static String formatIntArg(int formatTxtId, String arg) {
	String[] params;
	(params = new String[1])[0] = arg;

	return format(MathUtil.getText(formatTxtId), params);
}

private static String formatTextArg(int formatStrId, int argTextId) {
	String[] args;
	(args = new String[1])[0] = MathUtil.getText(argTextId);

	return format(MathUtil.getText(formatStrId), args);
}

private static String formatKey(int textId, Object[] args) {
	return format(MathUtil.getText(textId), args);
}

// Replaces each %d or %s with the next element of params.
private static String format(String str, Object[] params) {
	textBuffer.setLength(0);

	int current = -1;
	final int length = str.length();

	for (int i = 0; i < length; i++) {
		char c = str.charAt(i);

		boolean argReplace = ((c == '%') && (i != (length - 1)));

		if (argReplace) {
			i++;
			c = str.charAt(i);
			current++;

			if (current >= params.length) {
				throw new RuntimeException("In format string more pointer to arguments than elements in arguments array");
			}

			switch (c) {
				case 's':
				case 'd':
					textBuffer.append(params[current]);
					break;

				default:
					throw new RuntimeException("Unsupported type %" + c);
			}
		} else {
			textBuffer.append(c);
		}
	}

	return textBuffer.toString();
}

private static void setShortRect(short[] arr, int idx, int x1, int y1, int x2, int y2) {
	arr[idx] = (short)x1;
	arr[idx + 1] = (short)y1;
	arr[idx + 2] = (short)x2;
	arr[idx + 3] = (short)y2;
}

private static void setShortRectFromDefault(short[] arr, int index, int slot, int rectId) {
	Engine.selectItem(4, rectId);

	index <<= 2;
	setShortRect(arr, index, Engine.elementX, Engine.elementY, Engine.itemWidth, Engine.elementHeight);
}

private static final void commitPending(boolean force) {

	if (replayIndex == 0) {
		return;
	}

	int value = -1;

	if (replayIndex == 1) {
		value = 1;
	} else if (replayIndex == 2) {
		int lastOption = countOptions(0) - 1;
		value = lastOption * 3 + 4;
	}

	windowCloseAnims[29] = value;
	if ((getLowBits(29) != 4) || force) {
		releaseState(29);
	}

	resetColumnState(29, false);
	replayIndex = 0;
}

private static final void beginPending() {
	int lastOption = countOptions(0) - 1;
	Engine.startAnimation(29, lastOption * 3 + 3, false);
	replayIndex = 1;
}

// Collects the actions available to the selected unit and fills the action panel.
private static void updateUnitActions() {
	clearOptions(0);

	Tile tile = getTile(activeUnit.posX, activeUnit.posY);
	boolean isTransported = (activeUnit.garrisonLink != null);
	MapUnit unitOnTile = tile.getOccupant();
	boolean isEmptyTile = !tile.isOccupied();
	boolean hasUnit = (unitOnTile != null);
	boolean isTransporter = (hasUnit && (unitOnTile.garrisonLink == null));
	boolean hasEnemyAdjacent = hasMultipleUnits(activeUnit.posX, activeUnit.posY, true);
	boolean hasUnitOnPath = hasMultipleUnits(activeUnit.posX, activeUnit.posY, false);

	boolean hasTarget = false;

	if (activeUnit.isCombatant()) {
		if (!hasEnemyAdjacent) {
			if (activeUnit.hasPendingOrders()) {
				reserveSlot(18, 0);
			}

			if (activeUnit.movePoints > 0) {
				if (!isTransported) {
					if ((isEmptyTile || !hasUnit) || isTransporter) {
						if ((activeUnit.state != 10) && (activeUnit.state != 5) && (activeUnit.state != 3)) {
							if (isTransporter) {
								reserveSlot(32, 0);
								hasTarget = true;
							} else if (activeUnit.getStat(8) < activeUnit.getStat(9)) {
								reserveSlot(30, 0);
								hasTarget = true;
							} else if (!activeUnit.isMounted() && !activeUnit.isArtillery()) {
								reserveSlot(4, 0);
								hasTarget = true;
							}
						}
					}
				}

				if (!hasTarget &&
					   ((activeUnit.state != 10) && (activeUnit.state != 5) && (activeUnit.state != 3))) {
					reserveSlot(2, 0);
				}

				if (isBlockedAt(activeUnit, true)) {
					reserveSlot(26, 0);
				}
			}
		}

		reserveSlot(0, 0);
	} else {
		int unitType = activeUnit.getStat(4);

		if (!hasUnitOnPath) {
			if (unitType == 0) {
				if (activeUnit.movePoints > 0) {
					if (canFoundCity(activeUnit)) {
						reserveSlot(8, 0);
					}
				}
			} else if (unitType == 1) {
				if (activeUnit.orderPending) {
					reserveSlot(18, 0);
				} else {
					reserveSlot(14, 0);
				}
			}

			if (activeUnit.hasPendingOrders()) {
				reserveSlot(18, 0);
			}

			if (activeUnit.state != 3) {
				reserveSlot(2, 0);
			}

			if (unitType == 1) {
				if (activeUnit.movePoints > 0) {
					if (tile.locked) {
						reserveSlot(40, 0);
					} else {
						if (isSafeMove(tile, activeUnit))
							{
							for (int i = 0; i < neighbourTiles.length; i++) {
								if ((neighbourTiles[i].baseTypeId == tile.typeIndex)) {
									Tile option = neighbourTiles[i];

									if ((option.requiredTech == -1) || isResearched(option.requiredTech, true)) {
										if ((activeUnit.targetCell == null)
											|| ((activeUnit.targetCell != null)
											&& (activeUnit.targetCell.typeIndex != option.typeIndex))) {
											reserveSlot(neighbourTiles[i].actionId, 0);
										}
									}
								}
							}
						}

						if (isResearched(38, true) && ((tile.improvement == 0) || (tile.improvement == -1))) {
							reserveSlot(22, 0);
						} else if (isResearched(7, true) && (tile.improvement == -1)) {
							reserveSlot(20, 0);
						}
					}
				}
			}
		}

		reserveSlot(0, 0);
	}

	for (int i = 0; i < 6; i++) {
		Engine.selectItem(29, i + 19);

		int code = resourceOffsets[0][i];

		if (code >= 0) {
			Engine.elementFrame = code;
		}

		Engine.elementVisible = code >= 0;

		Engine.applyElement(29, i + 19);

		if (code >= 0) {
			Engine.setElementTextId(29, i + 12, 1498 + (code / 2));
		}
	}
}

private static void clearOptions(int slot) {
	for (int j = 0; j < resourceOffsets[slot].length; j++) {
		resourceOffsets[slot][j] = -1;
	}
}

// A unit's move is cancelled: the path planned for it (findPath's buffer) is dropped.
static void clearPath() {
	visibleCities.clear();
}

private static int countOptions(int slot) {
	int count = 0;

	for (int j = 0; j < resourceOffsets[slot].length; j++) {
		if (resourceOffsets[slot][j] != -1) {
			count += 1;
		}
	}

	return count;
}

private static int getOption(int slot, int idx) {
	return resourceOffsets[slot][idx];
}

    private static void reserveSlot(int code, int listIndex) {
        int target = code;
        byte mapped = -1;

        for(int i = 0; i < resourcePairs.length; i += 2) {
            if (resourcePairs[i + 1] == target) {
                mapped = resourcePairs[i];
                break;
            }
        }

        target = mapped;
        if (listIndex == 0 && target != -1 && resourceLoaded[target]) {
            return;
        } else {
            for(int slot = 0; slot < resourceOffsets[listIndex].length; ++slot) {
                if (resourceOffsets[listIndex][slot] == code && listIndex != 2) {
                    break;
                }

                if (resourceOffsets[listIndex][slot] == -1) {
                    resourceOffsets[listIndex][slot] = code;
                    break;
                }
            }

        }
    }
    
    // The player ends the turn (soft-key action 8), before advanceTurn hands it on: the stack chooser and the tap popup
    // close, and this turn's aircraft reminders (window 38) go; checkIdleUnits sets them again on the next turn
    private static void finishTurn() {
        closeUnitChooser();
        closeTapPopup();
        resetSlots();
    }

    // Level rule set when a game starts: the computer sides are live (false in the tutorial levels 4 and 5). The
    // saved flag eliminationOn holds it; removeDefeatedSides then drops the sides that lost everything.
    private static void setAiEnabled(boolean enabled) {
        eliminationOn = enabled;
    }

    private static void advanceTurn() {
        if(turnSide == playerCiv) {
           happinessTier = computeBalanceTier();
        }
        
        Engine.setItemFrame(41, 0, 5);
        Engine.setItemEnabled(41, 0, false);
        paintFrame(MathUtil.graphics);
        setState(62, 8);
        int previousSide = turnSide;
        turnSide = nextSide();
        targetUnit = null;
        visibleCities.clear();

        int index;
        for(index = 0; index < allUnits.size; ++index) {
           MapUnit unit = (MapUnit)allUnits.items[index];
           if(unit.getStat(0) == turnSide) {
              unit.beginTurn();
           } else if(unit.getStat(0) == previousSide) {
              unit.healTurn();
           }
        }

        refreshUnitFlags();
        if(turnSide == playerCiv) {
           short step = -1;

           for(int i = 0; i < yearSteps.length; i += 3) {
              if(yearSteps[i] <= gameYear && yearSteps[i + 1] > gameYear) {
                 step = yearSteps[i + 2];
                 break;
              }
           }

           gameYear += step;
           if(gameMode == 1 && currentLevel == 4) {
              try {
                 Thread.sleep(500L);
              } catch (Exception e) {
              }
           }

           Engine.setItemFrame(41, 0, 3);
           Engine.setItemEnabled(41, 0, true);
           ++turnCount;
           aiResearchDone = false;
           refreshTotals(true, true);
           updateStatusPanel(true);
           nearbyUnits.clear();

           MapUnit unit;
           for(index = 0; index < allUnits.size; ++index) {
              unit = (MapUnit)allUnits.items[index];
              if(unit.category == 0 && isPlayerUnit(unit)) {
                 collectNearby(unit.posX, unit.posY, visibleUnits, unit.getStat(21));

                 for(int t = 0; t < visibleUnits.size; ++t) {
                    Tile tile = (Tile)visibleUnits.items[t];
                    tile.collectUnits(nearbyUnits);

                    for(int c = 0; c < nearbyUnits.size; ++c) {
                       MapUnit other = (MapUnit)nearbyUnits.items[c];
                       if(!other.sightReported && !other.isCity() && !isPlayerUnit(other) && isOpposing(unit.getStat(0), other.getStat(0))) {
                          putSlot(0, other);
                          other.sightReported = true;
                       }
                    }
                 }
              }
           }

           for(index = 0; index < allUnits.size; ++index) {
              unit = (MapUnit)allUnits.items[index];
              if(isPlayerUnit(unit)) {
                 int range = unit.getVisionRange();

                 for(int o = 0; o < allUnits.size; ++o) {
                    MapUnit other = (MapUnit)allUnits.items[o];
                    int side;
                    if((side = other.getStat(0)) != 4 && !isPlayerUnit(other) && !hasFlag(side, 2) && unitDistance(unit, other) <= range) {
                       setFlag(side, 2);
                       setupStage(23, -1, side);
                    }
                 }
              }
           }

           aiReady = false;
           aiDone = false;
           checkIdleUnits();
           refreshSlots();
           setStateActive(62);
           addEntry(24, false);
           if(happinessTier == 4 && countCombatUnits(4) == 0 && MathUtil.random(0, 100) < 20 && (unit = findCapital(playerCiv)) != null) {
              int x = unit.posX;
              int y = unit.posY;
              spawnUnitNear(pickRandomUnitType(), 4, x, y, 3, true);
           }

           if(gameMode != 1 && MathUtil.random(0, 100) < 5) {
              int type = pickRandomUnitType();
              softKeyLabels[0] = -1;
              softKeyLabels[1] = -1;
              int attempt = 0;
              int maxAttempts = mapCols * mapRows;

              // Try random positions until an empty tile is found
              while(attempt < maxAttempts) {
                 attempt++;
                 int x = MathUtil.random(1, mapRows);
                 int y = MathUtil.random(1, mapCols);
                 Tile tile = getTile(x, y);
                 if(tile.terrain == 0 && tile.ownerCity == null) {
                    softKeyLabels[0] = x;
                    softKeyLabels[1] = y;
                    break;
                 }
              }

              if(softKeyLabels[0] != -1) {
                 spawnUnitNear(type, 4, softKeyLabels[0], softKeyLabels[1], 3, false);
              }
           }

           if(totalExpenses - grossIncome > gold && MathUtil.random(0, 100) < 30) {
              nearbyUnits.clear();

              for(index = 0; index < allUnits.size; ++index) {
                 unit = (MapUnit)allUnits.items[index];
                 if(unit.category == 1 && isPlayerUnit(unit) && unit.isCombatant()) {
                    nearbyUnits.add(unit);
                 }
              }

              if(nearbyUnits.size != 0) {
                 MapUnit victim = (MapUnit)nearbyUnits.items[MathUtil.random(0, nearbyUnits.size)];
                 if(victim == activeUnit) {
                    deselectUnit();
                 }

                 addEffect(victim.posX, victim.posY, 5, true);
                 putSlot(10, victim);
                 removeUnit(victim, true, true);
                 computeRates();
                 updateStatusPanel(true);
                 addEntry(10, true);
              }
           }

           centerOnIdleUnit(false, true);
           if(researchTech > -1) {
              researchLeft -= researchRate;
              if(researchLeft <= 0) {
                 setItemState(researchTech, true, true);
                 researchTech = -1;
              }
           }

           // the start of the player's turn: its restart snapshot (dialogs 11 and 12 load it)
           saveGame(3);
           updateInfoPanel();
        }
    }
    
    private static int pickRandomUnitType() {
        int index = MathUtil.random(0, resourceData[playerEra].length);
        return resourceData[playerEra][index];
     }
    
    private static void updateMenuState() {
        MapUnit unit = findIdleCity();
        boolean myTurn = turnSide == playerCiv;
        Engine.setItemEnabled(18, 0, false);
        
        int buttonFrame;
        int enabled;
        if(myTurn && unitCount <= 0) {
            boolean hasGoal = coastDrawn && policyThreshold != -1 && culturePoints >= policyThreshold;
            if (hasGoal) {
                buttonFrame = 10;
                enabled = 0;
                aiExpanding = false;
            } else if (needsResearchChoice()) {
                buttonFrame = 2;
                enabled = 0;
                aiExpanding = false;
            } else if (unit != null && !resourceError) {
                buttonFrame = 4;
                enabled = drawRivers ? 0 : 1;
                aiExpanding = false;
            } else {
                MapUnit city = findIdleUnit(playerCiv, 1);
                updateSelectedFlag();
                if (city == null && (hasAnimatingUnit(playerCiv) || unitCount != 0)) {
                    buttonFrame = 0;
                    enabled = 1;
                    aiExpanding = true;
                } else {
                    buttonFrame = city == null && !resourceDone ? 8 : 6;
                    enabled = 0;
                    if (!drawRivers) {
                        enabled = 1;
                    }
                    aiExpanding = false;
                }
            }
        } else {
            buttonFrame = 0;
            enabled = 1;
            aiExpanding = true;
        }
        
        Engine.setItemFrame(18, 0, buttonFrame);
        Engine.setItemState(18, 0, enabled == 1 ? enabled : -1);
        unitSprites[1].setActive(enabled == 1);
        Engine.setItemEnabled(18, 0, enabled != 1);
        Engine.setItemMode(18, 1, enabled == 1 ? 2 : 0);
        Engine.setItemVisible(18, 1, buttonFrame == 0 || enabled != 1);
    }
    
    private static void updateSelectedFlag() {
       for(int index = 0; index < allUnits.size; ++index) {
          MapUnit unit = (MapUnit)allUnits.items[index];
          if(unit.isCity() && isPlayerUnit(unit) && (hasMultipleUnits(unit.posX, unit.posY, true) || hasMultipleUnits(unit.posX, unit.posY, false))) {
             resourceDone = true;
             return;
          }
       }

       resourceDone = false;
    }
    
    private static boolean needsResearchChoice() {
        return researchTech == -1 && !isFullyResearched(true) && researchRate > 0;
    }
    
    private static void shiftPage(boolean forward) {
       for(int i = 0; i < unitStringIds.length; ++i) {
          Engine.selectItem(39, unitStringIds[i]);
          if(forward) {
             Engine.setItemY(39, unitStringIds[i], Engine.elementY + 240);
          } else {
             Engine.setItemY(39, unitStringIds[i], Engine.elementY - 240);
          }
       }

    }
    
    private static void showEdgePage(boolean open) {
        int i;
        if(open) {
           while(empirePage < 3) {
              for(i = 0; i < unitStringIds.length; ++i) {
                 Engine.selectItem(39, unitStringIds[i]);
                 Engine.setItemY(39, unitStringIds[i], Engine.elementY - 240);
              }

              ++empirePage;
           }
        } else {
           while(empirePage > 0) {
              for(i = 0; i < unitStringIds.length; ++i) {
                 Engine.selectItem(39, unitStringIds[i]);
                 Engine.setItemY(39, unitStringIds[i], Engine.elementY + 240);
              }

              --empirePage;
           }
        }

     }
    
    private static void updateInfoPanel() {
        boolean hasItem = researchTech > -1;
        boolean pending = needsResearchChoice();
        boolean hasAvail = false;
        Engine.setItemState(39, 2, availabilityReset ? 0 : 1);
        Engine.setItemEnabled(39, 2, availabilityReset);
        Engine.setItemState(39, 3, warDeclared ? 0 : 1);
        Engine.setItemEnabled(39, 3, warDeclared);
        if(hasItem) {
           int costValue = ceilDiv(researchLeft, researchRate);
           int base = computeCost(researchTech);
           Engine.setItemText(39, 18, (new StringBuffer()).append(costValue).append(" ").append(MathUtil.getText(1805)).toString());
           Engine.setElementTextId(39, 17, 734 + researchTech);
           Engine.setItemVisible(39, 51, true);
           Engine.setItemFrame(39, 51, researchTech);
           int percent = (base - researchLeft) * 100 / base;
           // Progress arc: full circle scaled by the completed percentage
           Engine.selectItem(39, 49);
           Engine.color = 58256;
           Engine.arcStart = 90;
           Engine.arcSweep = -(percent * 360) / 100;
           Engine.applyElement(39, 49);
        } else {
           Engine.setItemVisible(39, 51, false);
           if(hasAvail = isFullyResearched(true)) {
              Engine.setElementTextId(39, 17, 1657);
           } else {
              Engine.setElementTextId(39, 17, 1656);
           }
        }
      
        Engine.setItemEnabled(39, 53, hasItem || pending || hasAvail);
        Engine.setItemVisible(39, 52, !hasItem);
        Engine.setItemVisible(39, 16, hasItem);
        Engine.setItemVisible(39, 18, hasItem);
        Engine.setItemVisible(39, 49, hasItem);
        Engine.setItemText(39, 19, formatIntArg(1632, MathUtil.getText(107 + playerEra)));
        Engine.setItemText(39, 20, formatIntArg(1634, (researchRate > 0 ? (new StringBuffer()).append("+").append(researchRate) : (new StringBuffer()).append("").append(researchRate)).toString()));
        Engine.setItemText(39, 23, formatIntArg(1643, String.valueOf(grossIncome)));
        Engine.setItemText(39, 24, formatIntArg(1637, String.valueOf(sumField(playerCiv, 15))));
        Engine.setItemText(39, 25, formatIntArg(1642, String.valueOf(sumField(playerCiv, 16))));
        Engine.setItemText(39, 27, formatIntArg(1644, String.valueOf(-totalExpenses)));
        Engine.setItemText(39, 28, formatIntArg(1645, String.valueOf(-computeRepairCost())));
        Engine.setItemText(39, 29, formatIntArg(1640, String.valueOf(-computeUpkeep())));
        Engine.setItemText(39, 30, formatIntArg(1646, String.valueOf(-computeLevelScore() / 10)));
        Engine.setItemText(39, 34, formatIntArg(1647, String.valueOf(baseHappiness)));
        luxuries = computeWeightedScore(playerCiv);
        int fieldIncome = sumField(playerCiv, 2);
        Engine.setItemText(39, 31, formatIntArg(1648, String.valueOf(luxuries + fieldIncome + baseHappiness)));
        Engine.setItemText(39, 32, formatIntArg(1650, String.valueOf(luxuries)));
        Engine.setItemText(39, 33, formatIntArg(1639, String.valueOf(fieldIncome)));
        int expenses = -computeExpenses();
        int revenue = happinessBonus - sumRevenue(playerCiv);
        Engine.setItemText(39, 35, formatIntArg(1649, String.valueOf(expenses + revenue)));
        Engine.setItemText(39, 36, formatIntArg(1638, String.valueOf(expenses)));
        Engine.setItemText(39, 37, formatIntArg(1651, String.valueOf(revenue)));
        Engine.setItemVisible(39, 22, coastDrawn);
        Engine.setItemVisible(39, 21, policyThreshold != -1);
        Engine.setItemVisible(39, 59, coastDrawn);
        Engine.setItemVisible(39, 60, false);
        if(policyThreshold != -1) {
           int rate;
           int turnsLeft;
           if((rate = sumField(playerCiv, 19)) != 0) {
              turnsLeft = ceilDiv(policyThreshold - culturePoints, rate);
           } else {
              turnsLeft = 0;
           }

           Engine.setItemVisible(39, 22, turnsLeft != 0 && culturePoints < policyThreshold);
           Engine.setItemText(39, 22, formatIntArg(1653, String.valueOf(turnsLeft)));
           Engine.setItemText(39, 21, formatIntArg(1652, (new StringBuffer()).append(culturePoints).append("(").append("+").append(rate).append(")").append("/").append(policyThreshold).toString()));
        } else {
           Engine.setElementTextId(39, 22, playerEra >= 5 ? 1655 : 1654);
        }

        for(int i = 0; i < 5; ++i) {
           String score = String.valueOf(getResourceCount(playerCiv, i, true));
           Engine.setItemText(39, i + 39, formatIntArg(1636, (new StringBuffer()).append(score).append(" ").append(MathUtil.getText(i + 1658)).toString()));
        }

     }
    
    private static int computeLevelScore() {
        int score = 0;

        Tile tile;
        for(int x = 0; x < mapRows; ++x) {
           for(int y = 0; y < mapCols; ++y) {
              tile = getTile(x, y);
              if(tile.ownerId == playerCiv && tile.improvement != -1) {
                 score += tile.improvement == 0?5:10;
              }
           }
        }

        if(isMarked(9)) {
           score -= score * 20 / 100;
        }

        return score;
     }
    
    private static int computeRepairCost() {
      int cost = sumField(playerCiv, 17);
      if(isMarked(6)) {
         cost -= cost * 30 / 100;
      }

      return cost;
   }
    
    private static int computeUpkeep() {
        int upkeep = 0;

        for(int index = 0; index < allUnits.size; ++index) {
           MapUnit unit;
           if((unit = (MapUnit)allUnits.items[index]).isCity() && isPlayerUnit(unit)) {
              for(int slot = 0; slot < unit.upgradeFlags.length; ++slot) {
                 if(unit.hasUpgrade(slot)) {
                    upkeep += createUnit(3, 4, slot, false).getStat(17);
                 }
              }

              if(unit.currentBuild != null && unit.currentBuild.isSpecialBuilding()) {
                 upkeep += unit.currentBuild.getStat(17);
              }
           }
        }

        if(isMarked(8)) {
           upkeep -= upkeep * 20 / 100;
        }

        return upkeep;
     }
    
    public static final boolean isTypeAt(int type, int side) {
        return eventData[side][0] == type;
     }

     public static final int getTypeValue(int type, int side) {
        return isTypeAt(type, side)?eventData[side][1]:0;
     }

    private static int getSpriteIndex(int category, int type, boolean alternate) {
        if(category == 3) {
           int index = type + (alternate?1073:1026);
           if(type == 25) {
              index += playerCiv + 1;
           }

           return index;
        } else if(category == 4) {
           return type + 1122;
        } else if(isTypeAt(type, playerCiv)) {
           short special = eventData[playerCiv][2];
           if(alternate) {
              return special + 21;
           }
           return special;
        } else {
           return type + (alternate?868:844);
        }
     }
    
    private static int getUnitSprite(MapUnit unit, boolean alternate) {
        return getSpriteIndex(unit.category, unit.getStat(4), alternate);
     }
    
    private static int findBestRate() {
        int rate = -1;

        // bonusTable holds four ints per entry: min era, value, and two blocking marks
        for(int i = 0; i < 5; ++i) {
           if(coastDrawn && playerEra >= policyTable[i << 2] && !isMarked(policyTable[(i << 2) + 2]) && !isMarked(policyTable[(i << 2) + 3])) {
              rate = policyTable[(i << 2) + 1] * 100 / speedScales[landType];
              if(playerCiv == 16) {
                 rate >>= 1;
              }
              break;
           }
        }

        return rate;
     }
    
    static void refreshStatus() {
      updateStatusPanel(true);
   }

    // A game's HUD before its first frame: the empire panel back on its first page, the idle-unit hint
    // not shown yet in this game.
    private static void setupHud() {
        showEdgePage(false);
        airPanelOpen = false;
    }

    // The HUD shows the game as it is now: the status bar (marked for repaint) and, when the research in
    // progress can be counted in turns, the empire panel.
    private static void refreshHud() {
        updateStatusPanel(true);
        if (researchTech < 0 || researchRate > 0) {
            updateInfoPanel();
        }
    }

    // The numbers of the HUD counted again when the map screen opens and when the player founds a city: income
    // and costs, science, the balance, and the balance tier that refreshTotals compares with.
    static void updateHudValues() {
        computeRates();
        refreshTotals(false, false);
        updateBalanceTier();
    }
    
    private static void updateStatusPanel(boolean markDirty) {
      Engine.setItemVisible(40, 4, coastDrawn);
      Engine.setItemVisible(40, 10, coastDrawn);
      if(policyThreshold != -1 && coastDrawn) {
         Engine.setItemText(40, 4, (new StringBuffer()).append("").append(culturePoints).toString());
      } else {
         Engine.setItemText(40, 4, "-");
      }

      int net;
      if((net = grossIncome - totalExpenses) < 0) {
         Engine.setItemText(40, 2, (new StringBuffer()).append(gold).append("\\").append(1).append("(").append(net < 0?"-":"+").append(MathUtil.min(MathUtil.abs(net), 999)).append(")").append("\\").append(2).toString());
      } else {
         Engine.setItemText(40, 2, (new StringBuffer()).append(gold).append("\\").append(2).append("(").append(net < 0?"-":"+").append(MathUtil.min(MathUtil.abs(net), 999)).append(")").append("\\").append(2).toString());
      }

      int turn = turnCount - 1;
      Engine.setItemText(40, 5, formatIntArg(1630, String.valueOf(turn)));
      Engine.setItemText(40, 1, String.valueOf(researchRate));
      String progressText;
      if(gameYear < 0) {
         progressText = formatIntArg(1628, (new StringBuffer()).append("").append(MathUtil.abs(gameYear)).toString());
      } else {
         progressText = formatIntArg(1629, (new StringBuffer()).append("").append(MathUtil.abs(gameYear)).toString());
      }

      Engine.setItemText(40, 6, progressText);
      Engine.setItemText(40, 3, happiness < 0?(new StringBuffer()).append("\\").append(1).append(String.valueOf(happiness)).append("\\").append(2).toString():(new StringBuffer()).append("\\").append(2).append(String.valueOf(happiness)).append("\\").append(2).toString());
      int frame = 2;
      int tier;
      if((tier = computeBalanceTier()) == 2) {
         frame = 3;
      } else if(tier == 3 || tier == 4) {
         frame = 4;
      }

      Engine.setItemFrame(40, 9, frame);
      if(markDirty) {
         aiDefending = true;
      }

   }
    
    private static void queueText(int textId, int type, int owner) {
      String text = lookupText(textId, playerCiv);
      int panel = 59;
      int style = 3;
      switch(type) {
      case 1:
         panel = 60;
         style = 2;
         break;
      case 4:
         panel = 9;
         style = 3;
         break;
      default:
         break;
      }

      // Lines of the text are separated by '|'
      int start = 0;
      int separator;
      do {
         separator = text.indexOf(124, start);
         String line = separator != -1 ? text.substring(start, separator) : text.substring(start);
         start = separator + 1;
         if(lastMessageIndex < messageLines.length - 1) {
            lastMessageIndex++;
            messageTypes[lastMessageIndex] = (byte) type;
            messageTextIds[lastMessageIndex] = (short) textId;
            messageLines[lastMessageIndex] = line;
            messageWindows[lastMessageIndex] = (byte) panel;
            messageOwners[lastMessageIndex] = (byte) owner;
            messageItems[lastMessageIndex] = (byte) style;
            if(lastMessageIndex == 0) {
               firstMessagePending = true;
               holdStateFlag(18, true);
               holdStateFlag(62, true);
            }
         }
      } while(separator != -1);
   }

   private static void drawLabel(String text, int panel, int item, int owner) {
      if(panel == 60) {
         Engine.setElementTextId(60, 1, owner == playerCiv?162:owner + 161);
      } else if(panel == 59) {
         Engine.setElementTextId(59, 2, 1817);
      }

      Engine.setItemText(panel, item, text);
   }

    private static void updateMessages() {
        if (gameMode != 1) {
            return;
        }
        if (hasMessages()) {
            if (firstMessagePending) {
                setTimer(2, 8000L, state);
                drawLabel(messageLines[0], messageWindows[0], messageItems[0], messageOwners[0]);
                setStateWith(messageWindows[0], 2);
                timerActive[1] = false;
                playSoundIfIdle(60, 1, false);
                Engine.selectItem(41, 0);
                endTurnButtonHeld = Engine.elementFrame == 3 || Engine.elementFrame == 6;
                if (endTurnButtonHeld) {
                    Engine.setItemEnabled(41, 0, false);
                    Engine.setItemValue(41, 0, Engine.elementFrame + 2);
                }
                firstMessagePending = false;
                return;
            }
            if (pointerHeld && pickedWindow == messageWindows[0]) {
                closedMessageTextId = messageTextIds[0];
                if (--lastMessageIndex >= 0) {
                    byte oldFocus = messageWindows[0];
                    // drop the shown message from the front of the queue
                    for (int k = 0; k < messageLines.length - 1; k++) {
                        messageLines[k] = messageLines[k + 1];
                        messageWindows[k] = messageWindows[k + 1];
                        messageOwners[k] = messageOwners[k + 1];
                        messageTypes[k] = messageTypes[k + 1];
                        messageTextIds[k] = messageTextIds[k + 1];
                        messageItems[k] = messageItems[k + 1];
                    }
                    drawLabel(messageLines[0], messageWindows[0], messageItems[0], messageOwners[0]);
                    if (oldFocus != messageTypes[0]) {
                        if (oldFocus == messageWindows[0]) {
                            releaseState(oldFocus);
                        }
                        resetColumnState(oldFocus, false);
                        setStateWith(messageWindows[0], 2);
                        playSound(60, 1);
                    }
                    setTimer(2, 8000L, state);
                    return;
                }
                resetColumnState(messageWindows[0], false);
                timerActive[1] = true;
                playJingle(62);
                if (endTurnButtonHeld) {
                    Engine.setItemEnabled(41, 0, true);
                    Engine.setItemValue(41, 0, Engine.elementFrame - 2);
                }
            }
        }
    }

    private static boolean hasMessages() {
        return gameMode == 1 && (lastMessageIndex >= 0 || Engine.isMenuOpen(59));
    }

    private static void highlightReachableTiles(MapUnit unit, boolean dimOthers) {
        fortifyPending = true;
        for (int x = 0; x < mapRows; x++) {
            for (int y = 0; y < mapCols; y++) {
                Tile tile = getTile(x, y);
                tile.dimmed = tile.dimmed || dimOthers;
                tile.reachable = false;
            }
        }
        int range = unit.getStat(10);
        for (int k = 0; k < allUnits.size; k++) {
            MapUnit city = (MapUnit) allUnits.items[k];
            if (city.isCity() && sameSide(city, unit)) {
                collectTilesInRange(city.posX, city.posY, visibleUnits, range, true);
                for (int t = 0; t < visibleUnits.size; t++) {
                    Tile tile = (Tile) visibleUnits.items[t];
                    tile.reachable = true;
                    tile.dimmed = false;
                }
            }
        }
        hidden = true;
        advisorEnabled = true;
    }

    public static final void collectTilesInRange(int col, int row, ObjectList list, int radius, boolean highlight) {
        list.clear();
        list.add(getTile(col, row));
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
                if (!isBorderTile(col, y)) {
                    list.add(getTile(col, y));
                }
            }
            direction++;
        }
    }

    private static void clearHighlight() {
        fortifyPending = false;
        for (int x = 0; x < mapRows; x++) {
            for (int y = 0; y < mapCols; y++) {
                Tile tile = getTile(x, y);
                tile.reachable = true;
            }
        }
    }

    private static boolean isTileSelectable(Tile tile) {
        if (!tile.explored || isBorderTile(tile.row, tile.col)) {
            return false;
        }
        return tile.reachable;
    }

    private static void tryLaunchStrike(int col, int row) {
        Tile tile = getTile(col, row);
        tile.collectUnits(nearbyUnits);
        int owner = -1;
        for (int k = 0; k < nearbyUnits.size; k++) {
            MapUnit unit = (MapUnit) nearbyUnits.items[k];
            int unitOwner = unit.getOwner();
            if (unitOwner != playerCiv && !isOpposing(playerCiv, unitOwner)) {
                owner = unitOwner;
                break;
            }
        }
        if (owner == -1) {
            owner = tile.getOwner();
        }
        if (owner != -1 && owner != playerCiv && !isOpposing(playerCiv, owner)) {
            scrollStep = owner;
            hoverTile = tile;
            attackingUnit = null;
            addEntry(34, true);
            showMenu(20, 4, null);
            return;
        }
        launchStrike(tile);
    }

    private static void launchStrike(Tile tile) {
        boolean special = activeUnit.getStat(4) == 21;
        int slot = special ? 1 : 0;
        for (int k = 0; k < 2; k++) {
            if (airSlotTypes[k] == slot) {
                airSlotTypes[k] = -1;
                airSlotSelected[k] = 0;
                k = 1;
            }
        }
        refreshSlots();
        for (int k = 0; k < 1; k++) {
            if (airSlotTypes[0] == -1 && airSlotTypes[1] != -1) {
                Engine.setItemVisible(38, 3, false);
            }
        }
        if (special) {
            aiReady = true;
        } else {
            aiDone = true;
        }
        activeUnit.startAirstrike(tile);
        deselectUnit();
    }

    public static void attackTile(Tile tile, MapUnit attacker) {
        boolean blast = attacker.getStat(4) == 21;
        if (blast) {
            // area attack: the target tile and its neighbours
            collectNearby(tile.row, tile.col, visibleUnits, 1);
            for (int k = 0; k < visibleUnits.size; k++) {
                Tile hit = (Tile) visibleUnits.items[k];
                updateTile(hit, false);
                Tile target = getTile(hit.row, hit.col);
                target.locked = true;
                markTile(hit.row, hit.col);
            }
            refreshTiles();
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
                        victim.setStat(25, victim.getGrowthTarget());
                        addEntry(33, false);
                        int lost = oldSize - victim.getStat(1);
                        int side = isPlayerUnit(victim) ? 0 : 1;
                        unitsLost[side] += lost;
                    } else {
                        damage = estimateDamage(attacker, victim);
                    }
                    int remaining = victim.getStat(8) - damage;
                    victim.setStat(8, MathUtil.max(remaining, 0));
                    if (remaining > 0) {
                        victim.getScreenRect(softKeyIcons, victim.screenX, victim.screenY);
                        String text = new StringBuffer().append("-").append(damage).toString();
                        addMessage(text, victim.screenX, victim.screenY - softKeyIcons[3], 3, 255, 1, 0, false);
                    } else if (victim.category == 0) {
                        razeCity(victim);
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
            if (!isPlayerUnit(attacker)) {
                addEntry(32, false);
                return;
            }
            addEntry(31, false);
            playerBlastCount++;
        } else {
            attackUnitsOnTile(tile, attacker);
            if (tile.hasCity()) {
                updateTile(tile, true);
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
        boolean own = unit.getStat(0) == playerCiv;
        if (own) {
            unitStack.add(unit);
        } else {
            unitPath.add(unit);
        }
        recalcResources(unit.getOwner());
    }

    // An air strike other than the blast spares a unit loaded into a city or a transport (tryLoadInto links the two);
    // the city takes the hit
    private static boolean isImmune(MapUnit unit) {
        return unit.garrisonLink != null;
    }

    // An aircraft whose strike is over (MapUnit, attack mode in state 9, which has already lowered unitCount) leaves
    // its side's off-map list, where placeUnit put it, and the game: it flies once
    public static void removeAircraft(MapUnit unit) {
        if (unit.getOwner() == playerCiv) {
            unitStack.remove(unit);
        } else {
            unitPath.remove(unit);
        }
        removeUnit(unit, false, true);
    }

    private static void checkIdleUnits() {
        airPanelShown = false;
        for (int k = 0; k < unitStack.size; k++) {
            MapUnit unit = (MapUnit) unitStack.items[k];
            if (unit.state == 0) {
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
                scrollTo(specialUnit, 120, 270, false, true);
                setTimer(1, 1800L, 32);
                refreshViewport(true);
                airPanelOpen = true;
                introStep = 0;
                return;
            case 1:
                removeEntry(35);
                return;
            case 2:
                switch (introStep) {
                    case 0:
                        updateScroll();
                        if (isScrollIdle()) {
                            introStep = 1;
                            setTimer(6, 3000L, -1);
                        }
                        break;
                    case 1:
                        if (isTimerExpired(6)) {
                            specialUnitAnimation.setAnimation(25, 1);
                            introStep = 2;
                            specialUnit.startLiftoff();
                            playSound(45, 1);
                        }
                        break;
                    case 2:
                        if (hasEntry(36)) {
                            removeEntry(36);
                            gameResult = 1;
                            queueScreen(19, true, true);
                        }
                        break;
                    default:
                        break;
                }
                Panel.setLayerOrigin(0, cameraX, cameraY);
                Panel.updateLayer(0);
                refreshViewport(false);
                tickUnits(frameTime);
                specialUnitAnimation.update(frameTime);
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
                starData = new short[96];
                for (int k = 0; k < 32; k++) {
                    int starX = MathUtil.random(0, 240);
                    int starY = MathUtil.random(0, 320);
                    int starFrame = MathUtil.random(0, 2);
                    starData[k * 3] = (short) starX;
                    starData[(k * 3) + 1] = (short) starY;
                    starData[(k * 3) + 2] = (short) starFrame;
                }
                starAnimation = new Panel();
                starAnimation.setSprite(iconSprites[29]);
                starAnimation.setAnimation(4, 1);
                specialUnit.startSpaceFlight();
                twinklingStar = 0;
                Engine.selectItem(45, 14);
                promptX = Engine.elementX;
                promptY = Engine.elementY;
                promptText = MathUtil.getText(40);
                endingText = MathUtil.getText(1781);
                endingLines = cursorSprites[1].wrapText(endingText, 240, false);
                endingStage = 0;
                playTrack(3, 1);
                return;
            case 1:
                civProfile[2] = 1;
                saveCiv();
                deleteStore(getDataFileName(gameMode));
                return;
            case 2:
                starAnimation.update(frameTime);
                specialUnit.tick(frameTime);
                specialUnitAnimation.update(frameTime);
                if (starAnimation.isFinished()) {
                    starAnimation.setAnimation(4, 1);
                    twinklingStar = (twinklingStar + 1) % 32;
                }
                // stars drift down and wrap around to the top
                for (int k = 0; k < 32; k++) {
                    int starY = starData[(k * 3) + 1] + 1;
                    if (starY > 330) {
                        starY = -10;
                    }
                    starData[(k * 3) + 1] = (short) starY;
                }
                switch (endingStage) {
                    case 0:
                        if (hasEntry(37)) {
                            endingStage = 1;
                            return;
                        }
                        return;
                    case 1:
                        if (MathUtil.getKey() == 5) {
                            menuArrowUp = true;
                            setLevelData(11, defaultPackWeights, false);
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
                        if (k != twinklingStar) {
                            short starX = starData[k * 3];
                            short starY = starData[(k * 3) + 1];
                            short starFrame = starData[(k * 3) + 2];
                            iconSprites[29].setFrame(starFrame);
                            iconSprites[29].drawFrame(MathUtil.graphics, 103, starX, starY, 0);
                        }
                        next = k + 1;
                    } else {
                        short starX = starData[twinklingStar * 3];
                        short starY = starData[(twinklingStar * 3) + 1];
                        short starFrame = starData[(twinklingStar * 3) + 2];
                        starAnimation.setFrame(starFrame);
                        starAnimation.setPosition(starX, starY);
                        starAnimation.render();
                        switch (endingStage) {
                            case 0:
                                specialUnit.draw(MathUtil.graphics, false);
                                return;
                            case 1:
                                cursorSprites[1].drawWrappedText(MathUtil.graphics, endingText, endingLines, 120, 160, 0, -1, 3);
                                if (isBlinkOn()) {
                                    cursorSprites[0].drawString(MathUtil.graphics, promptText, promptX, promptY, 3);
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
        if (aiPersonality[slot] != 0 && aiPersonality[slot] != 2) {
            return false;
        }
        return true;
    }

    private static boolean canSaveSlot(int slot) {
        if (aiPersonality[slot] != 0 && aiPersonality[slot] != 1) {
            return false;
        }
        return true;
    }

    private static void setAiStep(int phase, int phaseStep) {
        aiTurnPhase = phase;
        aiTurnStep = phaseStep;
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
        setStateWith(state, 2);
    }

	// Runs one step of the computer side's turn, driven by phaseIndex and cursorY2.
	private static void runAiStep() {
		if (turnSide == playerCiv) {
			return;
		}
		if (!aiResearchDone) {
			switch (aiResearchState) {
				case 0: {
					byte chosen = -1;
					for (int i = 0; i < aiTechOrder.length; i++) {
						byte candidate = aiTechOrder[i];
						if (isAvailable(candidate, false)) {
							chosen = candidate;
							break;
						}
					}
					if (chosen != -1 && (chosen != 24 || isResearched(chosen, true))) {
						aiResearchTech = chosen;
						aiResearchLeft = computeCost(chosen);
						aiResearchState = 1;
						tickTurn();
					}
				}
				break;
				case 1:
					tickTurn();
					break;
			}
			aiResearchDone = true;
		}
		switch (aiTurnPhase) {
			case 0:
				if (!hasAnimatingUnit(turnSide)) {
					setAiStep(1, 0);
				}
				break;
			case 1:
				switch (aiTurnStep) {
					case 0:
						aiSide = turnSide;
						if (turnSide == 4) {
							aiUnitScan = allUnits.size;
							setAiStep(1, 6);
						} else {
							for (int k = 0; k < 3; k++) {
								if (sideCounters[turnSide][k] > 0) {
									sideCounters[turnSide][k]--;
								}
							}
							runCommand(waveFrame, aiScripts[waveFrame][1]);
							setAiStep(1, 1);
						}
						break;
					case 1:
						if (aiStep > 0) {
							aiStep--;
							for (int s = 0; s < allUnits.size; s++) {
								MapUnit unit = (MapUnit) allUnits.items[s];
								if (unit.getOwner() == turnSide
										&& unit.isCombatant()
										&& !unit.hasAttacked
										&& unit.isFullHealth()
										&& !unit.isCity()
										&& unit.garrisonLink == null
										&& !unit.isBusy()
										&& findPath(
												unit.route,
												unit.posX,
												unit.posY,
												GameScreen.aiUnit.posX,
												GameScreen.aiUnit.posY,
												turnSide,
												0,
												true,
												87,
												false)) {
									unit.setOpponent(GameScreen.aiUnit);
									unit.approachAndAttack();
									return;
								}
							}
							aiStep = 0;
							return;
						}
						setAiStep(1, 2);
						break;
					case 2: {
						runCommand(6, aiScripts[6][1]);
						if (isAtPeace(turnSide) && !canRetreat(turnSide)) {
							visibleUnits.clear();
							MapUnit reference = findCapital(turnSide);
							if (reference != null) {
								updateBuildOptions(reference);
								for (int s = 0; s < allUnits.size; s++) {
									MapUnit unit = (MapUnit) allUnits.items[s];
									if (unit.getOwner() == turnSide
											&& !unit.isCity()
											&& unit.getStat(37) != -1
											&& reference.isUnitAvailable(unit.getStat(37))) {
										visibleUnits.add(unit);
									}
								}
							}
							if (visibleUnits.size > 0) {
								MapUnit disbanded = (MapUnit) visibleUnits.items[MathUtil.random(0, visibleUnits.size)];
								removeUnit(disbanded, false, true);
							}
						}
						clearMarks(turnSide);
						GameScreen.buildQueued = true;
						setAiStep(1, 3);
						break;
					}
					case 3:
						if (!(turnSide == 4 || isAtPeace(turnSide))) {
							MapUnit striker = GameScreen.buildQueued ? findUnit(turnSide, 21) : findUnit(turnSide, 22);
							if (striker != null) {
								highlightFor(striker, nearbyUnits);
								MapUnit target = striker.getStat(4) == 21 ? GameScreen.findBestMatch(striker, nearbyUnits) : findBestPiece(striker, nearbyUnits);
								if (target != null) {
									Tile targetTile = getTile(target.posX, target.posY);
									scrollToTile(targetTile.row, targetTile.col, false);
									striker.startAirstrike(targetTile);
								}
							}
						}
						setAiStep(1, 5);
						break;
					case 5:
						if (!hasCommander(turnSide)) {
							if (buildQueued) {
								buildQueued = false;
								setAiStep(1, 3);
							} else {
								aiUnitScan = allUnits.size;
								setAiStep(1, 6);
							}
						}
						break;
					case 6:
						while (aiUnitScan > 0) {
							MapUnit source;
							aiUnitScan--;
							if ((source = (MapUnit) allUnits.items[aiUnitScan]) == null || source.getOwner() != turnSide) {
								continue;
							}
							if (source.category == 0) {
								if (!source.isBusy()) {
									scriptCity = source;
									updateBuildOptions(source);
									runCommand(5, aiScripts[5][1]);
									scriptCity = null;
								}
								if (collectTargets(source, 1, nearbyUnits)) {
									applyRule(source);
									MapUnit target = (MapUnit) nearbyUnits.items[0];
									source.setAttackTarget(target);
									MapUnit carrier = source.garrisonLink;
									MapUnit freeNeighbor = findFreeNeighbor(source);
									if (target.isCombatant() && freeNeighbor == null && carrier != null && (carrier.isArtillery() || carrier.isRanged())) {
										carrier.garrisonLink = null;
										source.garrisonLink = null;
										carrier.setAttackTarget(target);
									}
								}
								return;
							}
							if (source.category == 1 && !source.isBusy()) {
								scriptUnit = source;
								if (source.isSettler()) {
									runCommand(0, aiScripts[0][1]);
								} else if (source.isWorker()) {
									if (turnSide == 4) {
										moveRandomly(source);
									} else {
										runCommand(1, aiScripts[1][1]);
									}
								} else if (source.isCombatant()) {
									runCommand(buildSelection, aiScripts[buildSelection][1]);
								}
								scriptUnit = null;
							}
							return;
						}
						setAiStep(2, 0);
						break;
				}
				break;
			case 2:
				if (!hasAnimatingUnit(turnSide)) {
					setAiStep(0, 0);
					advanceTurn();
				}
				break;
		}
	}

	// Second entry of the action's row in actionTable.
	static final int actionArgument(int action) {
		return aiScripts[action][1];
	}

	public static void setCurrentTurn(int value) {
		GameScreen.aiSide = value;
	}

	private static void cancelIdleOrder(int side) {
		if ((scriptStates[side][0]) == 2) {
			runCommand(side, 0);
		}
	}

    static final void runCommand(int line, int row) {
        if (line == -1 || row == -1) {
            return;
        }
        try {
            scriptLine = line;
            switch (scriptStates[scriptLine][0]) {
                case 0:
                    scriptStates[scriptLine][0] = 1;
                case 1:
                    scriptStates[scriptLine][1] = (byte) row;
                    break;
                case 2:
                    scriptStates[scriptLine][0] = 1;
                    row = scriptStates[scriptLine][1];
                    break;
                default:
                    break;
            }
            beginRead(aiScripts[scriptLine]);
            // skip forward to the record for the requested row
            byte prev = readByte();
            for (byte op = readByte(); op != row; op = readByte()) {
                readPos += prev - 2;
                prev = readByte();
            }

            short cmd = (short) readShort();
            byte count = readByte();
            for (int i = 0; i < count; i++) {
                scriptArgs[i] = readByte();
            }

            byte trueJump = readByte();
            byte falseJump = readByte();
            scriptStates[scriptLine][2] = trueJump;
            scriptStates[scriptLine][3] = falseJump;

            boolean result;
            dispatch:
            switch (cmd) {
                case 0:
                    result = hasFlag(aiSide, 0);
                    break;

                case 1: {
                    boolean addOwnBest = scriptArgs[0] == 1;
                    boolean addEnemyBest = scriptArgs[1] == 1;
                    byte factor = scriptArgs[2];
                    int localPower = scoreSide(aiSide, false, true, true, true, true, true, false);
                    int enemyPower = scoreSide(playerCiv, false, true, true, true, true, true, true);
                    MapUnit unit;
                    if (addOwnBest && (unit = findBestUnit(turnSide)) != null) {
                        localPower += unit.getCombatValue();
                    }
                    if (addEnemyBest && (unit = findBestUnit(playerCiv)) != null) {
                        enemyPower += unit.getCombatValue();
                    }
                    result = localPower > enemyPower * factor / 10;
                    break;
                }

                case 2:
                    flagIfEnabled(aiSide);
                    result = true;
                    break;

                case 3:
                    clearFlag(aiSide, 1);
                    result = true;
                    break;

                case 4:
                    result = hasFlag(aiSide, 1);
                    break;

                case 5:
                    clearMarks(aiSide);
                    result = true;
                    break;

                case 6: {
                    MapUnit best = findNearestPlayerCity(aiSide);
                    aiUnit = best;
                    if (best != null) {
                        aiStep = aiLevel;
                    }
                    result = true;
                    break;
                }

                case 7:
                    result = warDeclared;
                    break;

                case 8:
                    result = treatyPending;
                    break;

                case 9:
                    ensureWar(aiSide);
                    result = true;
                    break;

                case 10:
                    setCell(aiSide, 0, 10);
                    clearFlag(aiSide, 0);
                    wonderIndex = aiSide;
                    peaceTimer++;
                    refreshUnitFlags();
                    moveOpenTiles(aiSide);
                    moveOpenTiles(playerCiv);
                    result = true;
                    break;

                case 11:
                    runCommand(8, aiScripts[8][1]);
                    result = true;
                    break;

                case 12:
                    runCommand(7, aiScripts[7][1]);
                    result = true;
                    break;

                case 13:
                    setFlag(aiSide, scriptArgs[0]);
                    result = true;
                    break;

                case 14:
                    clearFlag(aiSide, scriptArgs[0]);
                    result = true;
                    break;

                case 15:
                    result = hasFlag(aiSide, scriptArgs[0]);
                    break;

                case 16:
                    setCell(aiSide, scriptArgs[0], scriptArgs[1]);
                    result = true;
                    break;

                case 17:
                    result = sideCounters[aiSide][scriptArgs[0]] == 0;
                    break;

                case 18: {
                    int stage = scriptArgs[0] + 23;
                    byte mark = scriptArgs[1];
                    dialogScriptLine = scriptLine;
                    if (scriptLine != -1) {
                        scriptStates[scriptLine][0] = 2;
                    }
                    setupStage(stage, mark, aiSide);
                    result = true;
                    break;
                }

                case 19:
                    result = hasFlag(aiSide, 2);
                    break;

                case 20:
                    queueScreen(dialogReturnScreen, true, true);
                    result = true;
                    break;

                case 21:
                    gold += dialogAmount;
                    updateStatusPanel(false);
                    result = true;
                    break;

                case 22:
                    if (gold >= dialogAmount) {
                        gold -= dialogAmount;
                        updateStatusPanel(true);
                        result = true;
                    } else {
                        result = false;
                    }
                    break;

                case 23:
                    result = countCities(aiSide) >= 10;
                    break;

                case 24:
                    result = scriptCity.garrisonLink != null;
                    break;

                case 25:
                    runCommand(2, aiScripts[2][1]);
                    result = true;
                    break;

                case 26:
                    runCommand(3, aiScripts[3][1]);
                    result = true;
                    break;

                case 27: {
                    int cost = countCities(aiSide);
                    int artillery = countCombatUnits(aiSide);
                    boolean higher = canLoadSlot(combatRound);
                    result = higher ? artillery >= cost * 3 : artillery >= cost << 1;
                    break;
                }

                case 28: {
                    if (unitBlocked[1][0]) {
                        result = false;
                        break;
                    } else {
                        int cellType = aiSide;
                        int slots = 0;

                        for (int i = 0; i < allUnits.size; i++) {
                            MapUnit u = (MapUnit) allUnits.items[i];
                            if (u.isSettler() && u.getStat(0) == cellType) {
                                slots++;
                            }
                        }
                        slots += countCitiesProducing(cellType, 0, false);
                        if (slots > 0) {
                            result = false;
                            break;
                        } else {
                            int prio = 0;

                            for (int i = 0; i < allUnits.size; i++) {
                                MapUnit c = (MapUnit) allUnits.items[i];
                                if (c.isCity() && c.getStat(0) == aiSide) {
                                    int needed = c.getStat(1) - c.getStat(27);
                                    int level = c.getStat(27) - 7 + 1;
                                    if (canSaveSlot(combatRound)) {
                                        prio += (level * 10) + (needed << 1);
                                    } else {
                                        prio += (level * 10) + (needed * 5);
                                    }
                                }
                            }
                            result = prio >= 0;
                            break;
                        }
                    }
                }

                case 29: {
                    // Carriers
                    int cellType = aiSide;
                    int slots = 0;

                    for (int i = 0; i < allUnits.size; i++) {
                        MapUnit u = (MapUnit) allUnits.items[i];
                        if (u.isWorker() && u.getStat(0) == cellType) {
                            slots++;
                        }
                    }

                    slots += countCitiesProducing(cellType, 1, false);
                    int total = countTiles(aiSide);
                    int free = total;
                    visibleUnits.clear();

                    for (int gx = 0; gx < mapRows; gx++) {
                        for (int gy = 0; gy < mapCols; gy++) {
                            Tile tile = tiles[gx][gy];
                            if (tile.getOwner() == cellType && tile.isBuilt()) {
                                visibleUnits.add(tile);
                            }
                        }
                    }

                    free -= visibleUnits.size;
                    int weight = (countCities(cellType) * 19 - total) / 2;
                    weight += free;

                    int required;
                    if (canSaveSlot(combatRound)) {
                        required = ((weight + 7) / 15);
                    } else {
                        required = ((weight + 5) / 10);
                    }

                    result = slots < required;
                    break;
                }

                case 30:
                    if (scriptCity.isUnitAvailable(0)) {
                        scriptCity.startProduction(1, 0);
                    }
                    result = true;
                    break;

                case 31:
                    if (scriptCity.isUnitAvailable(1)) {
                        scriptCity.startProduction(1, 1);
                    }
                    result = true;
                    break;

                case 32: {
                    byte[][] groups = new byte[civilizationGroups.length][];
                    byte[] weights = new byte[7];
                    boolean preferStrong = canSaveSlot(combatRound);
                    weights[0] = (byte) (preferStrong ? 2 : 4);
                    weights[1] = (byte) (preferStrong ? 5 : 2);
                    weights[2] = 3;
                    weights[3] = (byte) (preferStrong ? 4 : 5);
                    weights[4] = 1;
                    weights[5] = 1;
                    weights[6] = -1;

                    // order the recipe groups by descending weight
                    for (int slot = 0; slot < groups.length; slot++) {
                        byte best = weights[0];
                        int bestIdx = 0;

                        for (int i = 1; i < weights.length; i++) {
                            if (weights[i] > best) {
                                best = weights[i];
                                bestIdx = i;
                            }
                        }

                        weights[bestIdx] = -1;
                        groups[slot] = civilizationGroups[bestIdx];
                    }

                    for (int gr = 0; gr < groups.length; gr++) {
                        for (int ur = 0; ur < groups[gr].length; ur++) {
                            if (scriptCity.isUpgradeAvailable(groups[gr][ur])) {
                                scriptCity.startProduction(3, groups[gr][ur]);
                                result = true;
                                break dispatch;
                            }
                        }
                    }
                    result = false;
                    break;
                }

                case 33: {
                    for (int ur = 0; ur < civilizationGroups[6].length; ur++) {
                        byte upgradeId = civilizationGroups[6][ur];
                        if (scriptCity.isUpgradeAvailable(upgradeId)) {
                            scriptCity.startProduction(3, upgradeId);
                            result = true;
                            break dispatch;
                        }
                    }
                    result = false;
                    break;
                }

                case 34:
                    result = false;
                    break;

                case 35:
                    result = canRetreat(aiSide);
                    break;

                case 36: {
                    if (isResearched(20, scriptCity.getOwner() == playerCiv)) {
                        scriptCity.carryStatus = 2;
                    } else {
                        scriptCity.carryStatus = 0;
                    }
                    result = true;
                    break;
                }

                case 37: {
                    int defense = scoreSide(scriptCity.getOwner(), false, false, true, false, false, true, true);
                    int magic = scoreSide(scriptCity.getOwner(), false, true, false, false, false, true, true);
                    result = defense <= magic;
                    break;
                }

                case 38: {
                    int myPower = scoreSide(scriptCity.getOwner(), false, true, false, false, false, true, true);
                    int enemyPower = scoreSide(scriptCity.getOwner(), false, false, false, true, false, true, true);
                    boolean checkHigh = canLoadSlot(combatRound);
                    result = checkHigh ? enemyPower < myPower / 4 : enemyPower < myPower / 6;
                    break;
                }

                case 39: {
                    int selfScore = scoreSide(scriptCity.getOwner(), false, true, false, false, false, true, true);
                    int otherScore = scoreSide(scriptCity.getOwner(), false, false, false, false, true, true, true);
                    boolean bigMap = canLoadSlot(combatRound);
                    result = bigMap ? otherScore < selfScore / 2 : otherScore < selfScore / 3;
                    break;
                }

                case 40: {
                    MapUnit cargo = findBestTarget(scriptCity, 1);
                    if (cargo != null) {
                        scriptCity.setCarried(cargo);
                        result = true;
                    } else {
                        result = false;
                    }
                    break;
                }

                case 41: {
                    MapUnit cargo = findBestTarget(scriptCity, 2);
                    if (cargo != null) {
                        scriptCity.setCarried(cargo);
                        result = true;
                    } else {
                        result = false;
                    }
                    break;
                }

                case 42: {
                    MapUnit cargo = findBestTarget(scriptCity, 4);
                    if (cargo != null) {
                        scriptCity.setCarried(cargo);
                        result = true;
                    } else {
                        result = false;
                    }
                    break;
                }

                case 43: {
                    MapUnit cargo = findBestTarget(scriptCity, 3);
                    if (cargo != null) {
                        scriptCity.setCarried(cargo);
                        result = true;
                    } else {
                        result = false;
                    }
                    break;
                }

                case 44: {
                    MapUnit cargo;
                    do {
                        int check = MathUtil.random(1, 7);
                        cargo = findBestTarget(scriptCity, check);
                    } while (cargo == null);

                    scriptCity.setCarried(cargo);
                    result = true;
                    break;
                }

                case 45: {
                    result = trySwap(scriptCity, 21);

                    if (!result) {
                        result = trySwap(scriptCity, 22);
                    }
                    break;
                }

                case 46:
                    runCommand(3, aiScripts[3][1]);
                    result = true;
                    break;

                case 47:
                    result = tryAdvance(scriptUnit, true, true);
                    break;

                case 48:
                    result = tryAdvance(scriptUnit, true, false);
                    break;

                case 49:
                    result = tryAdvance(scriptUnit, false, false);
                    break;

                case 50:
                    result = tryBuildRoad(scriptUnit);
                    break;

                case 51:
                    result = tryBuildRailroad(scriptUnit);
                    break;

                case 52: {
                    scriptUnit.orderPending = false;
                    scriptUnit.originY = -1;
                    scriptUnit.originX = -1;
                    result = true;
                    break;
                }

                case 53: {
                    Tile tile = getTile(scriptUnit.posX, scriptUnit.posY);
                    result = isCitySite(scriptUnit, tile);
                    break;
                }

                case 54:
                    result = canFoundCity(scriptUnit);
                    break;

                case 55: {
                    visibleUnits.clear();

                    for (int gx = 0; gx < mapRows; gx++) {
                        for (int gy = 0; gy < mapCols; gy++) {
                            Tile tile = getTile(gx, gy);
                            if (tile.marked && !tile.visited) {
                                visibleUnits.add(tile);
                            }
                        }
                    }

                    // try the nearest candidate tiles first until a route works
                    while (visibleUnits.size > 0) {
                        int bestIdx = -1;
                        int bestDist = Integer.MAX_VALUE;

                        for (int i = 0; i < visibleUnits.size; i++) {
                            Tile tile = (Tile) visibleUnits.items[i];
                            int dist = unitDistanceToTile(scriptUnit, tile);
                            if (dist < bestDist) {
                                bestDist = dist;
                                bestIdx = i;
                            }
                        }

                        Tile chosen = (Tile) visibleUnits.items[bestIdx];

                        if (findPath(scriptUnit.route, scriptUnit.posX, scriptUnit.posY, chosen.row, chosen.col, aiSide, 0, true, 79, true)
                                && scriptUnit.resumeMove()) {
                            break;
                        }

                        visibleUnits.removeAt(bestIdx);
                    }
                    result = true;
                    break;
                }

                case 56: {
                    scriptUnit.foundCity();
                    result = true;
                    break;
                }

                case 57:
                    result = canMove(scriptUnit);
                    break;

                case 58:
                    scriptUnit.switchState(4);
                    result = true;
                    break;

                case 59: {
                    result = scriptUnit.getStat(0) == playerCiv;
                    break;
                }

                case 60: {
                    MapUnit target = findCityAt(scriptUnit.posX, scriptUnit.posY);
                    if (target == null) {
                        result = false;
                        break;
                    } else if (target.garrisonLink != null) {
                        if (tryBestMove(target.garrisonLink)) {
                            target.garrisonLink.garrisonLink = null;
                            target.garrisonLink = null;
                            scriptUnit.tryLoadInto(target, false);
                            result = true;
                            break;
                        } else {
                            result = false;
                            break;
                        }
                    } else {
                        scriptUnit.tryLoadInto(target, false);
                        result = true;
                        break;
                    }
                }

                case 61: {
                    scriptUnit.startWander();
                    result = true;
                    break;
                }

                case 62: {
                    if (!scriptUnit.isMelee() && !scriptUnit.isRanged()) {
                        scriptUnit.switchState(3);
                    } else {
                        scriptUnit.switchState(5);
                    }

                    result = true;
                    break;
                }

                case 63:
                    result = tryPlace(scriptUnit);
                    break;

                case 64: {
                    MapUnit enemy = findNearestCity(scriptUnit, playerCiv, true, false, false);
                    if (enemy == null || !findPath(scriptUnit.route, scriptUnit.posX, scriptUnit.posY, enemy.posX, enemy.posY, scriptUnit.getOwner(), 0, true, 63, true)) {
                        result = false;
                        break;
                    } else {
                        scriptUnit.resumeMove();
                        result = true;
                        break;
                    }
                }

                case 65: {
                    Tile tile = getTile(scriptUnit.posX, scriptUnit.posY);
                    boolean goOn = scriptUnit.getOwner() == 4 ? true : MathUtil.random(0, 3) == 0;

                    if (goOn && scriptUnit.movePoints > 0 && tile.isBuilt() && isOpposing(scriptUnit.getOwner(), tile.getOwner())) {
                        scriptUnit.collectBounty();
                    }

                    result = goOn;
                    break;
                }

                case 66: {
                    if (scriptUnit.getOwner() == 4) {
                        result = false;
                        break;
                    } else {
                        byte limit = scriptArgs[0];
                        result = scriptUnit.getStat(8) < limit;
                        break;
                    }
                }

                case 67: {
                    MapUnit enemy = findNearestCity(scriptUnit, turnSide, true, false, false);
                    if (enemy == null || !findPath(scriptUnit.route, scriptUnit.posX, scriptUnit.posY, enemy.posX, enemy.posY, scriptUnit.getOwner(), 0, true, 127, false)) {
                        result = false;
                        break;
                    } else {
                        scriptUnit.route.removeAt(scriptUnit.route.size - 1);
                        scriptUnit.resumeMove();
                        result = true;
                        break;
                    }
                }

                case 68: {
                    Tile unitTile = getTile(scriptUnit.posX, scriptUnit.posY);
                    result = scriptUnit.getOwner() == unitTile.getOwner();
                    break;
                }

                case 69: {
                    result = scriptUnit.isRanged() || scriptUnit.isArtillery();
                    break;
                }

                case 70:
                    result = tryCapture(scriptUnit);
                    break;

                case 71:
                    result = true;
                    break;

                default:
                    throw new Exception(new StringBuffer().append("AI COMMAND IS NOT DEF: ").append(cmd).toString());
            }

            if (scriptStates[scriptLine][0] != 2) {
                if (result) {
                    runCommand(line, trueJump);
                } else {
                    runCommand(line, falseJump);
                }
            }

            saveBuffer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

   private static void tickTurn() {
      if (aiResearchTech != -1) {
         int index = 0;
         int maxCost = 0;

         // Highest cost among the other sides listed, up to the -1 terminator
         byte side;
         do {
            int cost;
            if ((side = sideIds[index++]) != playerCiv && side != 4 && side != -1 && (cost = sumField(side, 23)) > maxCost) {
               maxCost = cost;
            }
         } while (side != -1 && index < sideIds.length);

         if ((aiResearchLeft -= maxCost) <= 0) {
            setItemState(aiResearchTech, false, true);
            if (!isFullyResearched(false)) {
               aiResearchTech = -1;
               aiResearchState = 0;
            } else if (tutorialShown[54]) {
               aiResearchTech = 54;
               aiResearchLeft = computeCost(54);
            } else {
               aiResearchTech = -1;
               aiResearchState = 2;
            }

         }
      }
   }

   private static MapUnit findFreeNeighbor(MapUnit unit) {
      getTile(unit.posX, unit.posY).collectUnits(visibleUnits);

      for (int i = 0; i < visibleUnits.size; ++i) {
         MapUnit neighbor;
         if ((neighbor = (MapUnit)visibleUnits.items[i]) != unit && neighbor.garrisonLink == null) {
            return neighbor;
         }
      }

      return null;
   }

   private static void moveRandomly(MapUnit unit) {
      int x = unit.posX;
      int y = unit.posY;
      boolean onEdge;
      if (!(onEdge = x == 1 || x == mapRows - 2 || y == 1 || y == mapCols - 2)) {
         boolean found = false;

         // Head for a random cell on the top or bottom row
         for (int attempt = 0; !found && attempt < mapCols; ++attempt) {
            int side = MathUtil.random(0, 2);
            int targetY = 1;
            if (side == 1) {
               targetY = mapCols - 2;
            }

            int targetX = MathUtil.random(1, mapRows - 1);
            found = findPath(unit.route, unit.posX, unit.posY, targetX, targetY, unit.getOwner(), 0, true, 63, true);
         }

         if (found) {
            unit.resumeMove();
            return;
         }
      }

      removeUnit(unit, false, true);
   }

   private static boolean trySwap(MapUnit unit, int unitType) {
      MapUnit created = createUnit(1, 4, unitType, false);
      int total;
      if ((total = getResourceCount(unit.getOwner(), created.getStat(35), false)) == 0) {
         return false;
      } else {
         int percent = 100 * getResourceCount(unit.getOwner(), created.getStat(35), true) / total;
         if (60 > percent) {
            return false;
         } else if (unit.getUnitFlag(created) == 1) {
            unit.setCarried(created);
            return true;
         } else {
            return false;
         }
      }
   }

   private static void ensureWar(int side) {
      if (!isOpposing(playerCiv, side)) {
         startWar(side);
      }
   }

   private static void startWar(int side) {
      if (!hasFlag(side, 2)) {
         setFlag(side, 2);
      }

      setCell(side, 0, 10);
      setFlag(side, 0);
      clearFlag(side, 3);
      clearFlag(side, 4);
      clearFlag(side, 5);
      clearFlag(side, 6);
      ++warTarget;

      for (int i = 0; i < allUnits.size; ++i) {
         MapUnit unit;
         if ((unit = (MapUnit)allUnits.items[i]).getOwner() == side && unit.isAirUnit() && !unit.isCity() && unit.garrisonLink == null && unit.state != 6) {
            unit.stopPath();
            unit.clearTarget();
         }
      }

      addEntry(28, false);
   }

   private static void moveOpenTiles(int side) {
      countTiles(side);

      for (int i = 0; i < visibleUnits.size; ++i) {
         evictUnits((Tile)visibleUnits.items[i]);
      }

   }

   private static boolean isAtPeace(int side) {
      return !hasFlag(side, 0);
   }

   private static void flagIfEnabled(int side) {
      if (!treatyPending) {
         return;
      }

      setFlag(side, 1);
   }

   private static void setFlag(int side, int bit) {
      sideFlags[side] |= 1 << bit;
   }

   private static void clearFlag(int side, int bit) {
      sideFlags[side] = (short)(sideFlags[side] & ~(1 << bit));
   }

   private static boolean hasFlag(int side, int bit) {
      return (sideFlags[side] & 1 << bit) != 0;
   }

   private static void setCell(int side, int index, int value) {
      sideCounters[side][index] = (byte)value;
   }

   private static void setupStage(int eventType, int variant, int otherSide) {
      boolean special = false;
      boolean useTextId = true;
      int reverseRatio = 0;
      short tileId = -1;
      short slotId = -1;
      // Most events pick one of three text variants at random
      int textId = MathUtil.random(0, 3);
      String text = null;
      String[] params;
      switch(eventType) {
      case 23:
         textId += 1519;
         tileId = 36;
         slotId = 32;
         break;
      case 24:
         textId += 1525;
         tileId = 38;
         slotId = 32;
         break;
      case 25:
         textId += 1522;
         tileId = 38;
         slotId = 42;
         break;
      case 26:
         slotId = 40;
         switch(variant) {
         case 0:
            textId += 1528;
            break;
         case 1:
            textId += 1531;
            break;
         case 2:
            textId += 1534;
            break;
         case 3:
            textId += 1537;
            break;
         case 4:
            textId += 1540;
            special = true;
            break;
         case 5:
            textId += 1543;
            break;
         case 6:
            textId += 1546;
            break;
         case 7:
            textId += 1549;
            break;
         case 8:
            textId += 1552;
         }
         break;
      case 27:
         tileId = 52;
         switch(variant) {
         case 0:
            slotId = 32;
            textId += 1555;
            break;
         case 1:
            special = true;
            slotId = 48;
            textId += 1540;
         }
         break;
      case 28:
         special = true;
         reverseRatio = 1;
         tileId = 52;
         slotId = 42;
         switch(variant) {
         case 0:
            textId += 1558;
            break;
         case 1:
            textId += 1564;
            break;
         case 2:
            textId += 1567;
            break;
         case 3:
            textId += 1561;
         }
         break;
      case 29:
         textId = 65;
         tileId = 22;
         slotId = 24;
         break;
      case 30:
         tileId = 22;
         slotId = 24;
         useTextId = false;
         params = new String[]{"" + dialogAmount, MathUtil.getText(otherSide + 139)};
         switch(variant) {
         case 0:
            text = formatKey(1573, params);
            break;
         case 1:
            text = formatKey(1574, params);
            break;
         case 2:
            params[0] = params[1];
            text = formatKey(1575, params);
            break;
         case 3:
            params[0] = params[1];
            text = formatKey(1576, params);
         }
         break;
      case 31:
         slotId = 41;
         switch(variant) {
         case 0:
            textId = 1571;
            break;
         case 1:
            textId = 1572;
         }
      }

      if (useTextId) {
         showMessage(eventType, otherSide, MathUtil.getText(textId));
      } else {
         showMessage(eventType, otherSide, text);
      }

      yesItemFrame = tileId;
      noItemFrame = slotId;
      dialogShowsAmount = special;
      if (special) {
         // Scale the base value by the strength ratio of the two sides, clamped to 1..10
         boolean reversed = reverseRatio != 0;
         int otherScore = scoreSide(otherSide, true, true, true, true, true, true, true) + 1;
         int playerScore = scoreSide(playerCiv, true, true, true, true, true, true, true) + 1;
         int value = tributeTable[reversed ? 1 : 0][playerEra];
         int ratio;
         if ((ratio = reversed ? otherScore / playerScore : playerScore / otherScore) == 0) {
            ratio = 1;
         } else if (ratio > 10) {
            ratio = 10;
         }

         value *= ratio;
         if (reversed && playerCiv == 10) {
            value -= value / 4;
         }

         dialogAmount = value;
      }

   }

   private static boolean canRetreat(int side) {
      int strength = sumField(side, 1);
      int cities = countCities(side);
      int needed = 0;
      if (cities > 0) {
         needed = strength / cities + cities * 3;
      }

      int artillery = countCombatUnits(side);
      return artillery < needed;
   }

   public static boolean isOpposing(int first, int second) {
      if (first == second) {
         return false;
      } else if (first != 4 && second != 4) {
         if (first == playerCiv || second == playerCiv) {
            if (!isAtPeace(first == playerCiv ? second : first)) {
               return true;
            }

            return false;
         }

         return false;
      } else {
         return true;
      }
   }

   private static boolean tryCapture(MapUnit unit) {
      MapUnit city = null;

      for (int i = 0; i < allUnits.size; ++i) {
         MapUnit other;
         if ((other = (MapUnit)allUnits.items[i]).isCity() && isEnemy(unit, other) && unitDistance(unit, other) <= 2) {
            city = other;
            break;
         }
      }

      if (city != null && city.isCity() && unit.getOwner() != 4) {
         // Give up if the city is guarded close by
         for (int i = 0; i < allUnits.size; ++i) {
            MapUnit defender = (MapUnit)allUnits.items[i];
            if (defender.opponent == city && (defender.isRanged() || defender.isMounted()) && unitDistance(defender, city) <= 2) {
               return false;
            }
         }

         ObjectList ring;
         (ring = nearbyCities).clear();
         collectRing(city.posX, city.posY, ring, 3);

         while (ring.size > 0) {
            int bestIndex = -1;
            int bestDistance = 2147483647;

            for (int i = 0; i < ring.size; ++i) {
               int distance;
               if ((distance = unitDistanceToTile(unit, (Tile)ring.items[i])) < bestDistance) {
                  bestDistance = distance;
                  bestIndex = i;
               }
            }

            if (bestIndex == -1) {
               return false;
            }

            Tile target = (Tile)ring.items[bestIndex];
            if (findPath(unit.route, unit.posX, unit.posY, target.row, target.col, unit.getOwner(), 0, true, 79, true) && unit.resumeMove()) {
               unit.queuedState = 18;
               return true;
            }

            ring.removeAt(bestIndex);
         }

         return false;
      } else {
         return false;
      }
   }

   private static boolean canMove(MapUnit unit) {
      int maxDistance = scriptArgs[0];

      for (int i = 0; i < allUnits.size; ++i) {
         MapUnit other;
         if (isEnemy(unit, other = (MapUnit)allUnits.items[i]) && unitDistance(unit, other) <= maxDistance) {
            return true;
         }
      }

      return false;
   }

   private static boolean canFoundCity(MapUnit unit) {
      return isCitySite(unit, getTile(unit.posX, unit.posY));
   }

   private static boolean isCitySite(MapUnit unit, Tile tile) {
      if (tile.blocked) {
         return false;
      } else {
         int x = tile.row;
         int y = tile.col;
         // Keep three cells away from the map border
         if (x < 3 || x >= mapRows - 3 || y < 3 || y >= mapCols - 3) {
            return false;
         } else {
            for (int i = 0; i < allUnits.size; ++i) {
               MapUnit other;
               if ((other = (MapUnit)allUnits.items[i]).isCity() && unitDistanceToTile(other, tile) <= 2) {
                  return false;
               }
            }

            if (tile.getOwner() != -1 && !isTileOwnedBy(tile, unit)) {
               return false;
            } else {
               return true;
            }
         }
      }
   }

   private static boolean tryBestMove(MapUnit unit) {
      MapUnit target;
      if ((target = findCityAt(unit.posX, unit.posY)) == null) {
         return false;
      } else {
         collectNearby(target.posX, target.posY, visibleUnits, 1);
         visibleUnits.removeAt(0);

         for (int i = 0; i < visibleUnits.size; ++i) {
            Tile tile = (Tile)visibleUnits.items[i];
            if (findPath(unit.route, unit.posX, unit.posY, tile.row, tile.col, unit.getOwner(), 0, true, 23, true) && unit.resumeMove()) {
               return true;
            }
         }

         return false;
      }
   }

   private static boolean tryAdvance(MapUnit unit, boolean ownedOnly, boolean ownedFlag) {
      Tile currentTile;
      Tile target;
      if ((target = pickRandomTile(currentTile = getTile(unit.posX, unit.posY), true)) != null && isSafeMove(currentTile, unit)) {
         if (currentTile.blocked) {
            unit.startDemolish();
         } else {
            unit.startImprovement(target);
         }

         return true;
      } else {
         int maxDistance = scriptArgs[0];
         collectUnits(unit.getStat(0), nearbyUnits);

         for (int i = 0; i < nearbyUnits.size; ++i) {
            ((MapUnit)nearbyUnits.items[i]).collectCityTiles(visibleUnits);

            // Keep only tiles that are safe, optionally owned, and within range
            int index = 0;
            while (index < visibleUnits.size) {
               if (pickRandomTile((Tile)visibleUnits.items[index], true) != null && isSafeMove((Tile)visibleUnits.items[index], unit) && (!ownedOnly || isOwnedTileFlag((Tile)visibleUnits.items[index], ownedFlag)) && (maxDistance == -1 || unitDistanceToTile(unit, (Tile)visibleUnits.items[index]) <= maxDistance)) {
                  ++index;
               } else {
                  visibleUnits.removeAt(index);
               }
            }

            if (visibleUnits.size >= 1 && findPath(unit.route, unit.posX, unit.posY, ((Tile)visibleUnits.items[0]).row, ((Tile)visibleUnits.items[0]).col, unit.getOwner(), 0, true, 79, true) && unit.resumeMove()) {
               return true;
            }
         }

         return false;
      }
   }

   private static boolean tryBuildRoad(MapUnit unit) {
      boolean playerUnit = isPlayerUnit(unit);
      byte orderMode;
      if (isResearched(38, playerUnit)) {
         orderMode = 1;
      } else {
         if (!isResearched(7, playerUnit)) {
            return false;
         }

         orderMode = 0;
      }

      MapUnit target;
      if ((target = findCapital(aiSide)) == null) {
         return false;
      } else {
         visibleUnits.clear();
         nearbyUnits.clear();
         MapUnit nearest = null;

         for (int i = 0; i < allUnits.size; ++i) {
            MapUnit city;
            if ((city = (MapUnit)allUnits.items[i]).isCity() && city.getOwner() == aiSide && !city.hasLinkedCapital() && !city.isCapital()) {
               nearbyUnits.add(city);
            }
         }

         if (nearbyUnits.size == 0) {
            return false;
         } else {
            // Take cities nearest first until one has a path to the target
            do {
               int bestDistance = 2147483647;

               for (int i = 0; i < nearbyUnits.size; ++i) {
                  MapUnit city = (MapUnit)nearbyUnits.items[i];
                  int distance;
                  if ((distance = unitDistance(unit, city)) < bestDistance) {
                     bestDistance = distance;
                     nearest = city;
                  }
               }

               nearbyUnits.remove(nearest);
            } while (nearbyUnits.size != 0 && !findPath(threatUnits, nearest.posX, nearest.posY, target.posX, target.posY, unit.getOwner(), 0, true, 64, false));

            if (threatUnits.size > 0) {
               int index = 0;

               Tile step;
               while (true) {
                  if (index >= threatUnits.size) {
                     step = null;
                     break;
                  }

                  if (!(step = (Tile)threatUnits.items[index]).isOccupied()) {
                     break;
                  }

                  ++index;
               }

               if (step != null && findPath(unit.route, unit.posX, unit.posY, step.row, step.col, unit.getStat(0), 0, true, 127, true)) {
                  unit.setMoveOrder(step.row, step.col, target.posX, target.posY, orderMode);
                  return true;
               } else {
                  return false;
               }
            } else {
               return false;
            }
         }
      }
   }

   private static boolean tryBuildRailroad(MapUnit unit) {
      if (!isResearched(38, isPlayerUnit(unit))) {
         return false;
      } else {
         boolean ordered;
         if (getTile(unit.posX, unit.posY).allowsImprovement(0)) {
            unit.setMoveOrder(unit.posX, unit.posY, unit.posX, unit.posY, 1);
            ordered = true;
         } else {
            ordered = false;
         }

         if (ordered) {
            return true;
         } else {
            MapUnit home;
            if ((home = findCapital(unit.getOwner())) == null) {
               return false;
            } else {
               collectReachableTiles(visibleUnits, getTile(home.posX, home.posY), -1, true);

               while (visibleUnits.size > 0) {
                  Tile nearest = null;
                  int bestDistance = 2147483647;

                  for (int i = 0; i < visibleUnits.size; ++i) {
                     int distance;
                     if (((Tile)visibleUnits.items[i]).improvement == 0 && (distance = unitDistanceToTile(unit, (Tile)visibleUnits.items[i])) < bestDistance) {
                        bestDistance = distance;
                        nearest = (Tile)visibleUnits.items[i];
                     }
                  }

                  if (nearest == null) {
                     return false;
                  }

                  if (findPath(unit.route, unit.posX, unit.posY, nearest.row, nearest.col, unit.getOwner(), 0, true, 79, true) && unit.resumeMove()) {
                     return true;
                  }

                  visibleUnits.remove(nearest);
               }

               return false;
            }
         }
      }
   }

   private static boolean isSafeMove(Tile tile, MapUnit unit) {
      if (isTileOwnedBy(tile, unit) && !tile.hasDefaultTile() && !hasOtherWorker(tile, unit) && !tile.locked) {
         return true;
      } else {
         return false;
      }
   }

   private static void highlightFor(MapUnit unit, ObjectList result) {
      result.clear();
      highlightReachableTiles(unit, false);

      for (int i = 0; i < allUnits.size; ++i) {
         MapUnit other;
         int owner = (other = (MapUnit)allUnits.items[i]).getOwner();
         if (isOpposing(unit.getOwner(), owner) && isTileSelectable(getTile(other.posX, other.posY))) {
            result.add(other);
         }
      }

      clearHighlight();
   }

   private static MapUnit findBestPiece(MapUnit unit, ObjectList pieces) {
      MapUnit best = null;
      int bestScore = 0;

      for (int i = 0; i < pieces.size; ++i) {
         MapUnit piece;
         getTile((piece = (MapUnit)pieces.items[i]).posX, piece.posY).collectUnits(visibleUnits);
         int score = 0;

         // Friendly neighbours lower the score, others raise it
         for (int j = 0; j < visibleUnits.size; ++j) {
            MapUnit neighbor = (MapUnit)visibleUnits.items[j];
            if (sameSide(unit, neighbor)) {
               score -= expectedDamage(unit, neighbor);
            } else {
               score += expectedDamage(unit, neighbor);
            }
         }

         if (score > bestScore && piece.isAirUnit()) {
            bestScore = score;
            best = piece;
         }
      }

      if (bestScore >= 5) {
         return best;
      } else {
         return null;
      }
   }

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
                        score -= expectedDamage(unit, other);
                        continue;
                    }
                    score += expectedDamage(unit, other);
                }
            }
            if (score > bestScore && u.isCombatant()) {
                bestScore = score;
                best = u;
            }
        }
        return bestScore >= 12 ? best : null;
    }

    private static int expectedDamage(MapUnit unit, MapUnit other) {
        int damage;
        if (unit.isNuke() && other.isCity()) {
            damage = other.getStat(8) / 2;
        } else {
            damage = MathUtil.min(estimateDamage(unit, other), other.getStat(8));
        }
        return damage;
    }

    private static void clearMarks(int owner) {
        for (int i = 0; i < allUnits.size; i++) {
            MapUnit u = (MapUnit) allUnits.items[i];
            if (u.isCity() && u.getOwner() == owner && u.carryStatus != -1) {
                u.carryStatus = -2;
            }
        }
    }

    private static boolean tryPlace(MapUnit unit) {
        MapUnit target = null;
        if (unit.hasAttacked) {
            return false;
        }
        int[] distances = new int[allUnits.size];
        for (int i = 0; i < allUnits.size; i++) {
            MapUnit other = (MapUnit) allUnits.items[i];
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
            nearbyUnits.add(allUnits.items[k]);
            ++i;
        }
        if (i == 0) {
            // nothing in range: head for the nearest target that can be reached
            boolean moved = false;
            do {
                int minDist = distances[0];
                int minIdx = 0;
                for (int m = 1; m < distances.length; ++m) {
                    if (minDist >= 0 && (distances[m] >= minDist || distances[m] < 0)) continue;
                    minDist = distances[m];
                    minIdx = m;
                }
                if (minDist < 0) {
                    minIdx = -1;
                }
                if ((i = minIdx) == -1) break;
                target = (MapUnit) allUnits.items[i];
                distances[i] = -1;
                if (target.isCivilian()) {
                    hasCombatUnit(getTile(target.posX, target.posY));
                }
            } while (!findPath(unit.route, unit.posX, unit.posY, target.posX, target.posY, unit.getOwner(), 0, true, 87, false));
            if (i != -1) {
                unit.setOpponent(target);
                if (target.isCivilian()) {
                    unit.approachAndCapture();
                } else {
                    unit.approachAndAttack();
                }
                moved = true;
            }
            return moved;
        }
        applyRule(unit);
        if (unit.getOwner() != 4) {
            for (i = 0; i < nearbyUnits.size; i++) {
                if (rateAttack(unit, (MapUnit) nearbyUnits.items[i]) != Integer.MIN_VALUE) continue;
                nearbyUnits.removeAt(i);
                --i;
            }
        }
        for (i = 0; i < nearbyUnits.size; i++) {
            target = (MapUnit) nearbyUnits.items[i];
            if (target.isCivilian() && hasCombatUnit(getTile(target.posX, target.posY))) {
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
        if (cost <= range) {
            if (target.isCivilian()) {
                unit.setOpponent(target);
                unit.approachAndCapture();
            } else {
                unit.setAttackTarget(target);
            }
            return true;
        }
        return false;
    }

    private static boolean isPlaceable(MapUnit unit) {
        if (unit.garrisonLink != null) {
            return true;
        }
        Tile tile = getTile(unit.posX, unit.posY);
        return tile.isFree();
    }

    // Orders the candidates by the priorities of the unit's category.
    private static void applyRule(MapUnit unit) {
        if (unit.category == 0) {
            partitionMelee(partitionPatrolling(partitionRanged(partitionArtillery(0))));
        } else if (unit.category == 1) {
            switch (unit.getStat(34)) {
                case 1: {
                    partitionPatrolling(partitionMelee(partitionRanged(partitionArtillery(partitionCities(0)))));
                    break;
                }
                case 2: {
                    partitionCities(partitionArtillery(partitionRanged(partitionMelee(partitionPatrolling(0)))));
                    break;
                }
                case 3: {
                    partitionMelee(partitionPatrolling(partitionCities(partitionArtillery(partitionRanged(0)))));
                    break;
                }
                case 4: {
                    partitionArtillery(partitionRanged(partitionMelee(partitionPatrolling(partitionCities(0)))));
                }
            }
        }
    }

    private static final int partitionCities(int pi) {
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

    private static final int partitionRanged(int pi) {
        for (int j = pi + 1; j < nearbyUnits.size; ++j) {
            MapUnit u = (MapUnit) nearbyUnits.items[j];
            if (j == pi || u.category != 1 || !u.isRanged()) continue;
            MapUnit tmp = (MapUnit) nearbyUnits.items[pi];
            nearbyUnits.set(u, pi);
            nearbyUnits.set(tmp, j);
            pi++;
        }
        return pi;
    }

    private static final int partitionMelee(int pi) {
        for (int j = pi + 1; j < nearbyUnits.size; ++j) {
            MapUnit u = (MapUnit) nearbyUnits.items[j];
            if (j == pi || u.category != 1 || !u.isMelee()) continue;
            MapUnit tmp = (MapUnit) nearbyUnits.items[pi];
            nearbyUnits.set(u, pi);
            nearbyUnits.set(tmp, j);
            pi++;
        }
        return pi;
    }

    private static final int partitionPatrolling(int pi) {
        for (int j = pi; j < nearbyUnits.size; ++j) {
            MapUnit u = (MapUnit) nearbyUnits.items[j];
            if (j == pi || u.category != 1 || !u.isMounted()) continue;
            MapUnit tmp = (MapUnit) nearbyUnits.items[pi];
            nearbyUnits.set(u, pi);
            nearbyUnits.set(tmp, j);
            pi++;
        }
        return pi;
    }

    private static final int partitionArtillery(int pi) {
        for (int j = pi; j < nearbyUnits.size; ++j) {
            MapUnit u = (MapUnit) nearbyUnits.items[j];
            if (u.category != 1 || !u.isArtillery()) continue;
            MapUnit tmp = (MapUnit) nearbyUnits.items[pi];
            nearbyUnits.set(u, pi);
            nearbyUnits.set(tmp, j);
            pi++;
        }
        return pi;
    }

    private static MapUnit findNearestPlayerCity(int side) {
        MapUnit nearest = null;
        MapUnit capital = findCapital(side);
        if (capital == null) {
            return null;
        }
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < allUnits.size; i++) {
            MapUnit u = (MapUnit) allUnits.items[i];
            if (!u.isCity() || !isPlayerUnit(u)) continue;
            int dist = unitDistance(capital, u);
            if (dist >= bestDist) continue;
            bestDist = dist;
            nearest = u;
        }
        return nearest;
    }

    private static void initSlots() {
        if (notifyReady) {
            resetNoticeSlots();
            return;
        }
        notifyTypes = new byte[10];
        notifyStates = new byte[10];
        notifyLists = new ObjectList[10];
        notifySlotPositions = new short[8];
        for (int i = 0; i < 10; ++i) {
            notifyLists[i] = new ObjectList(5);
            notifyTypes[i] = -1;
        }
        for (int i = 0; i < 4; ++i) {
            Engine.selectItem(22, i + 12);
            notifySlotPositions[i << 1] = (short) Engine.elementX;
            notifySlotPositions[(i << 1) + 1] = (short) Engine.elementY;
        }
        Engine.selectItem(22, 8);
        notifyBarFrom = Engine.elementX;
        Engine.selectItem(22, 7);
        notifyBarTo = Engine.elementX;
        Engine.selectItem(22, 9);
        notifyLabelFrom = Engine.elementX;
        Engine.selectItem(22, 10);
        notifyLabelTo = Engine.elementX;
        Engine.selectItem(22, 15);
        notifyStartY = Engine.elementY;
        notifyReady = true;
    }

    public static final void putSlot(int type, Object data) {
        int idx = freeSlotIndex(type);
        boolean wasListed = containsSlot(type);
        if (idx == -1) {
            return;
        }
        if (notifyLists[idx].indexOf(data, 0) == -1) {
            notifyLists[idx].add(data);
        }
        notifyTypes[idx] = (byte) type;
        if (type == 9 && !wasListed) {
            int tmp = notifyTypes[0];
            notifyTypes[0] = notifyTypes[idx];
            notifyTypes[idx] = (byte) tmp;
            tmp = notifyStates[0];
            notifyStates[0] = notifyStates[idx];
            notifyStates[idx] = (byte) tmp;
            ObjectList group = notifyLists[0];
            notifyLists[0] = notifyLists[idx];
            notifyLists[idx] = group;
        }
        if (playerCiv == turnSide) {
            if (type == 9 && !wasListed) {
                for (int i = 0; i < notifyStates.length; ++i) {
                    notifyStates[i] = 0;
                    if (i >= 3) continue;
                    Engine.setItemVisible(22, i + 12, false);
                    Engine.setItemVisible(22, i + 4, false);
                    Engine.setItemVisible(22, i + 1, false);
                }
            }
            refreshNoticeSlots();
        }
    }

    private static void refreshNoticeSlots() {
        int shown = 0;
        int iconValue = -1;
        for (int i = 0; i < 3; ++i) {
            boolean occupied = false;
            if (notifyTypes[i] != -1) {
                ++shown;
                occupied = true;
                iconValue = (notifyTypes[i] << 1) + 1;
            }
            Engine.setItemVisible(22, i + 12, occupied);
            if (!occupied) {
                Engine.setItemVisible(22, i + 4, occupied);
                Engine.setItemVisible(22, i + 1, occupied);
            }
            Engine.setItemValue(22, i + 12, iconValue);
            Engine.setElementTextId(22, i + 4, 1189 + notifyTypes[i]);
            if (!occupied || notifyStates[i] != 0) continue;
            notifyStates[i] = 1;
            setTimer(i + 3, 300L, -1);
            Engine.setItemVisible(22, i + 1, false);
            runSlotAction(i);
        }
        if (shown > 0) {
            playSoundIfIdle(40, 1, false);
        }
    }

    private static final void runSlotAction(int idx) {
        int barFrom = notifyBarFrom;
        int barTo = notifyBarTo;
        int labelFrom = notifyLabelFrom;
        int labelTo = notifyLabelTo;
        int slideTarget = notifyStartY;
        boolean fade = false;
        boolean slide = false;
        boolean advance = false;
        int timer = (int) timers[idx + 3];
        int duration = 0;
        byte nextState = 0;
        int nextDelay = 0;
        if (notifyStates[idx] == 2) {
            Engine.setItemVisible(22, idx + 4, false);
            Engine.setItemVisible(22, idx + 1, false);
            slideTarget = notifySlotPositions[(idx + 1 << 1) + 1];
            duration = 300;
            nextDelay = -1;
            nextState = 6;
            advance = true;
            slide = true;
        } else if (notifyStates[idx] == 1) {
            slide = true;
            nextState = 3;
            duration = 300;
            nextDelay = 300;
            fade = false;
            advance = true;
        } else if (notifyStates[idx] == 3) {
            Engine.setItemVisible(22, idx + 4, true);
            Engine.setItemVisible(22, idx + 1, true);
            duration = 300;
            nextState = 4;
            nextDelay = 3000;
            fade = true;
            advance = true;
        } else if (notifyStates[idx] == 4) {
            duration = 3000;
            nextState = 5;
            nextDelay = 300;
            advance = true;
        } else if (notifyStates[idx] == 5) {
            duration = 300;
            timer = 300 - timer;
            nextState = 6;
            nextDelay = -1;
            fade = true;
            advance = true;
        }
        if (fade) {
            Engine.setItemX(22, idx + 1, lerp(barFrom, barTo, timer, duration, false));
            Engine.setItemX(22, idx + 4, lerp(labelFrom, labelTo, timer, duration, false));
        } else if (slide) {
            Engine.setItemY(22, idx + 12, lerp(notifySlotPositions[(idx << 1) + 1], slideTarget, timer, duration, false));
        }
        if (!(advance && timer <= 0)) {
            return;
        }
        notifyStates[idx] = nextState;
        setTimer(idx + 3, nextDelay, -1);
    }

    private static void releaseSlot(int releasedType) {
        int released;
        if ((released = indexOfSlot(releasedType)) < 3) {
            notifyStates[released] = 0;
        }
        notifyTypes[released] = -1;
        for (int i = 0; i < notifyTypes.length; ++i) {
            int idx;
            if (notifyTypes[i] == -1) continue;
            if ((idx = freeSlotIndex(-1)) == -1) break;
            int tmp = notifyTypes[i];
            notifyTypes[i] = notifyTypes[idx];
            notifyTypes[idx] = (byte) tmp;
            tmp = notifyStates[i];
            notifyStates[i] = notifyStates[idx];
            notifyStates[idx] = (byte) tmp;
            ObjectList group = notifyLists[i];
            notifyLists[i] = notifyLists[idx];
            notifyLists[idx] = group;
        }
        refreshNoticeSlots();
        if (released < notifyStates.length - 1) {
            for (int i = released; i < 3; ++i) {
                if (notifyStates[i] != 0) {
                    notifyStates[i] = 2;
                }
                setTimer(i + 3, 300L, -1);
            }
        }
    }

    private static void tickSlots() {
        if (pickedWindow == 22 && (pickConfirmed || MathUtil.getKey() == 17)) {
            if (MathUtil.getKey() == 17) {
                pickedItem = 12;
            }
            playSound(31, 1);
            boolean release = false;
            boolean activate = false;
            boolean endTurn = false;
            Engine.selectItem(pickedWindow, pickedItem);
            int resultType = Engine.elementFrame;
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
                closeTapPopup();
                int idx = indexOfSlot(slotType);
                int objectCount = notifyLists[idx].size;
                if (slotType == 1) {
                    Tile tile;
                    if ((tile = (Tile) notifyLists[idx].items[objectCount - 1]) != null) {
                        scrollToTile(tile.row, tile.col, false);
                        notifyLists[idx].remove(tile);
                        if (objectCount == 1) {
                            release = true;
                        }
                    } else {
                        release = true;
                    }
                } else {
                    MapUnit unit;
                    if ((unit = (MapUnit) notifyLists[idx].items[objectCount - 1]) != null) {
                        scrollToPoint(unit.posX, unit.posY, 120, 160, false, true, false);
                        notifyLists[idx].remove(unit);
                        if (objectCount == 1) {
                            release = true;
                        }
                        if (endTurn) {
                            deselectUnit();
                            selectUnit(unit);
                            openCommandBar();
                        }
                    } else {
                        release = true;
                    }
                }
            }
            if (release) {
                Engine.selectItem(pickedWindow, pickedItem);
                queueAnimation(iconSprites[29], 0, 1, Engine.elementX, Engine.elementY, 1);
                releaseSlot(slotType);
            }
            focusedWindow = -1;
        }
    }

    private static int indexOfSlot(int type) {
        for (int i = 0; i < notifyTypes.length; ++i) {
            if (notifyTypes[i] != type) continue;
            return i;
        }
        return -1;
    }

    private static int freeSlotIndex(int type) {
        for (int i = 0; i < notifyTypes.length; ++i) {
            if (notifyTypes[i] != -1 && notifyTypes[i] != type) continue;
            return i;
        }
        return -1;
    }

    private static boolean containsSlot(int type) {
        for (int i = 0; i < notifyTypes.length; ++i) {
            if (notifyTypes[i] != type) continue;
            return true;
        }
        return false;
    }

    private static final void resetNoticeSlots() {
        for (int i = 0; i < notifyTypes.length; ++i) {
            notifyTypes[i] = -1;
            notifyLists[i].clear();
            notifyStates[i] = 0;
            if (i >= 3) continue;
            Engine.setItemVisible(22, i + 12, false);
            Engine.setItemVisible(22, i + 4, false);
            Engine.setItemVisible(22, i + 1, false);
        }
    }

    private static void addPending(int action) {
        for (int i = 0; i < 2; ++i) {
            if (airSlotTypes[i] == action) {
                return;
            }
            if (airSlotTypes[i] != -1) continue;
            airSlotTypes[i] = (byte) action;
            airSlotSelected[i] = 0;
            aiDefending = true;
            return;
        }
    }

    private static void updateSlotPanel() {
        if (!airPanelShown && getLowBits(38) == 4) {
            airPanelShown = true;
            Engine.setItemVisible(38, 2, false);
        }
        if (pickConfirmed && pickedWindow == 38) {
            switch (pickedItem) {
                case 6:
                case 7:
                    {
                        int slot = pickedItem - 6;
                        airSlotSelected[slot] = (byte) (1 - airSlotSelected[slot]);
                        if (airSlotSelected[slot] == 1) {
                            Engine.selectItem(38, slot + 6);
                            Engine.elementFrame += 2;
                            Engine.applyElement(38, slot + 6);
                            // only one slot may be selected at a time
                            for (int other = 0; other < 2; other++) {
                                if (other != slot && airSlotSelected[other] == 1) {
                                    airSlotSelected[other] = 0;
                                    Engine.selectItem(38, other + 6);
                                    Engine.elementFrame -= 2;
                                    Engine.applyElement(38, other + 6);
                                }
                            }
                        } else {
                            Engine.selectItem(38, slot + 6);
                            Engine.elementFrame -= 2;
                            Engine.applyElement(38, slot + 6);
                        }
                        refreshSelection();
                        if (airSlotSelected[slot] == 1) {
                            if (airSlotTypes[slot] == 1) {
                                activeUnit = findUnit(playerCiv, 21);
                            } else {
                                activeUnit = findUnit(playerCiv, 22);
                            }
                            selectUnit(activeUnit);
                            centerOn(activeUnit, true);
                            return;
                        }
                        deselectUnit();
                        hideReachMarks();
                        break;
                    }
                default:
                    break;
            }
        }
    }

    public static void hideReachMarks() {
        if (fortifyPending) {
            clearHighlight();
            refreshViewport(true);
        }
    }

    // The idle-unit panel (window 38) changed its choice: the unit selected before is let go.
    // A map unit is deselected (its command menu closes); a strike unit from the panel is only
    // replaced, since deselecting it would untoggle the panel's buttons. Its marks go.
    private static void refreshSelection() {
        if (activeUnit != null && !activeUnit.isAirUnit()) {
            deselectUnit();
        }
        hideReachMarks();
    }

    private static MapUnit findUnit(int owner, int type) {
        ObjectList list = owner == playerCiv ? unitStack : unitPath;
        for (int n = 0; n < list.size; n++) {
            MapUnit unit = (MapUnit) list.items[n];
            if (unit.getOwner() == owner && unit.getStat(4) == type) {
                return unit;
            }
        }
        return null;
    }

    private static int refreshSlots() {
        int used = 0;
        for (int slot = 0; slot < 2; slot++) {
            if (airSlotTypes[slot] != -1) {
                used++;
                Engine.setItemFrame(38, slot + 6, 25 + (airSlotTypes[slot] << 2));
                Engine.setElementTextId(38, slot + 3, 1201 + airSlotTypes[slot]);
                Engine.setItemVisible(38, slot + 6, true);
                Engine.setItemVisible(38, slot + 1, true);
                Engine.setItemVisible(38, slot + 3, true);
                Engine.setItemVisible(38, slot + 8, true);
                Engine.setItemVisible(38, slot + 10, true);
                int countItem = slot + 10;
                byte type = airSlotTypes[slot];
                int count = 0;
                for (int n = 0; n < unitStack.size; n++) {
                    MapUnit unit = (MapUnit) unitStack.items[n];
                    switch (type) {
                        case 0:
                            if (!unit.isNuke()) {
                                count++;
                            }
                            break;
                        case 1:
                            if (unit.isNuke()) {
                                count++;
                            }
                            break;
                        default:
                            break;
                    }
                }
                Engine.setItemText(38, countItem, String.valueOf(count));
            } else {
                Engine.setItemVisible(38, slot + 6, false);
                Engine.setItemVisible(38, slot + 1, false);
                Engine.setItemVisible(38, slot + 3, false);
                Engine.setItemVisible(38, slot + 8, false);
                Engine.setItemVisible(38, slot + 10, false);
            }
        }
        return used;
    }

    private static void closeSlotPanel(boolean reset) {
        if (reset) {
            hideReachMarks();
        }
        setState(38, 8);
        airPanelOpen = false;
    }

    private static void resetSlots() {
        hideReachMarks();
        for (int slot = 0; slot < 2; slot++) {
            airSlotTypes[slot] = -1;
            airSlotSelected[slot] = 0;
        }
        resetState(38);
        resetColumnState(38, true);
        airPanelOpen = false;
        aiDefending = false;
        airPanelShown = false;
    }

    // 0 opens the item list, 1 closes it, 2 handles input, 3 paints it
    private static void handleItemScreen(int phase) {
        switch (phase) {
            case 0:
                {
                    restoreStates();
                    Engine.scrollOffset = 0;
                    resetScroll();
                    showScreen(8);
                    if (pendingState != 14) {
                        setStateWith(61, 2);
                    }
                    if (titleVisible) {
                        setStateWith(62, 2);
                    }
                    setStateWith(42, 4);
                    reportOpen = false;
                    endTurnCity = totalItemCount();
                    Engine.selectItem(43, 4);
                    endTurnStep = Engine.elementHeight;
                    Engine.selectItem(32, 2);
                    endTurnPhase = Engine.elementHeight;
                    Engine.selectItem(42, 12);
                    chartSelection = endTurnTimer = Engine.elementHeight;
                    for (int row = 0; row < 2; row++) {
                        int count = rowItemCount(row);
                        reportCursor[row] = 0;
                        if (count > 0) {
                            reportCursor[row] = endTurnPhase + endTurnStep * count;
                            chartSelection -= reportCursor[row];
                        }
                    }
                    int space = MathUtil.max(chartSelection, 0);
                    chartSelection = space;
                    chartOffset = space;
                    chartMax = space;
                    Engine.setItemVisible(42, 5, chartSelection != 0);
                    Engine.setItemVisible(42, 9, chartSelection != 0);
                    // start on the first newly added item
                    endTurnUnit = 0;
                    boolean found = false;
                    for (int row = 0; row < reportTable.length && !found; row++) {
                        for (int col = 0; col < reportTable[row].length; col++) {
                            if (reportTable[row][col] < 0) {
                                endTurnUnit = col;
                                found = true;
                                break;
                            }
                        }
                    }
                    updateItemDescription();
                    return;
                }
            case 1:
                {
                    resetColumnState(12, false);
                    justShown = true;
                    if (empireOpen) {
                        focusAction(focusedWindow, focusedItem);
                    }
                    break;
                }
            case 2:
                {
                    int key;
                    if ((key = MathUtil.getKey()) == 19) {
                        cursorScreenX = 95;
                        cursorScreenY = 80;
                        pickedWindow = 42;
                        pickedItem = 11;
                        queueScreen(8, true, true);
                        if (lastTrigger == 42 && currentLevel == 4 && !empireOpen) {
                            showMessage(-1, 1206, true);
                            return;
                        }
                        break;
                    }
                    if (key == 18) {
                        saveStates(state);
                        setAllStatesDone();
                        queueScreen(14, true, true);
                        return;
                    }
                    if (consumeActionPress()) {
                        saveStates(state);
                        playClick();
                        queueScreen(14, true, true);
                        return;
                    }
                    Engine.selectItem(42, 12);
                    if (MathUtil.getKey() == 1 && endTurnUnit > 0) {
                        endTurnUnit--;
                        Engine.scrollOffset = 0;
                        playSound(31, 1);
                    }
                    if (MathUtil.getKey() == 2 && endTurnUnit < endTurnCity - 1) {
                        endTurnUnit++;
                        Engine.scrollOffset = 0;
                        playSound(31, 1);
                    }
                    // description text scrolls by pages of 9 lines
                    if (MathUtil.getKey() == 3) {
                        if (Engine.scrollOffset - 9 >= 0) {
                            Engine.scrollOffset -= 9;
                        } else if (Engine.lineCount > 9) {
                            Engine.scrollOffset = (Engine.lineCount - 1) / 9 * 9;
                        }
                    }
                    if (MathUtil.getKey() == 4) {
                        if (Engine.scrollOffset + 9 < Engine.lineCount) {
                            Engine.scrollOffset += 9;
                        } else {
                            Engine.scrollOffset = 0;
                        }
                    }
                    updateItemDescription();
                    Engine.refreshPanel(42);
                    return;
                }
            case 3:
                {
                    saveClip();
                    Engine.prepareItem(42, 12);
                    Engine.draw(MathUtil.graphics, 42, 0, 0);
                    Engine.selectItem(42, 12);
                    int x = Engine.elementX;
                    int y = Engine.elementY + 15;
                    for (int row = 0; row < reportTable.length; row++) {
                        for (int col = 0; col < reportTable[row].length && reportTable[row][col] != 0; col++) {
                            int textId = MathUtil.abs(reportTable[row][col]);
                            Engine.setItemVisible(43, 2, reportTable[row][col] > 0);
                            Engine.setItemVisible(43, 3, col + row * rowItemCount(0) == endTurnUnit);
                            Engine.setItemText(43, 1, lookupText(textId, playerCiv));
                            if (endTurnCity <= 3) {
                                Engine.draw(MathUtil.graphics, 43, x, y + (col + row * rowItemCount(0)) * (endTurnStep - 5));
                            } else if (endTurnUnit <= 2) {
                                Engine.draw(MathUtil.graphics, 43, x, y + (col + row * rowItemCount(0)) * (endTurnStep - 5));
                            } else if (col + row * rowItemCount(0) >= endTurnUnit - 2) {
                                Engine.draw(MathUtil.graphics, 43, x, y + (col + row * rowItemCount(0) - (endTurnUnit - 2)) * (endTurnStep - 5));
                            }
                        }
                    }
                    restoreClip();
                    if (endTurnCity > 2 && endTurnUnit < endTurnCity - 1 && endTurnCity > 3) {
                        unitSprites[33].drawFrame(MathUtil.graphics, 4, 123, 130, 17);
                    }
                    if (endTurnUnit >= 1 && endTurnCity > 3) {
                        unitSprites[33].drawFrame(MathUtil.graphics, 2, 123, 45, 17);
                    }
                    if (endTurnCity == 2 && endTurnUnit == 0 && endTurnCity > 3) {
                        unitSprites[33].drawFrame(MathUtil.graphics, 4, 123, 112, 17);
                    }
                    drawProgressBar(42, 5, 0);
                    return;
                }
            default:
                break;
        }
    }

    private static int rowItemCount(int row) {
        for (int col = 0; col < reportTable[row].length; col++) {
            if (reportTable[row][col] == 0) {
                return col;
            }
        }
        return 0;
    }

    private static int totalItemCount() {
        return rowItemCount(0) + rowItemCount(1);
    }

    private static void updateItemDescription() {
        int textId = MathUtil.abs(reportTable[endTurnUnit / rowItemCount(0)][endTurnUnit % rowItemCount(0)]);
        Engine.setItemText(42, 6, lookupText(textId, playerCiv).toUpperCase());
        // description texts follow the name texts at a fixed offset
        int descriptionId = textId - 1377 + 1431;
        String description;
        switch (textId) {
            case 1422:
                {
                    String[] values;
                    (values = new String[2])[0] = String.valueOf(unitsLost[0]);
                    values[1] = String.valueOf(unitsLost[1]);
                    description = format(lookupText(descriptionId, playerCiv), values);
                    break;
                }
            case 1423:
                description = formatWithArg(lookupText(descriptionId, playerCiv), String.valueOf(unitsLost[0]));
                break;
            case 1425:
                description = formatWithArg(MathUtil.getText(descriptionId), new StringBuffer().append("").append(waveTimer).toString());
                break;
            default:
                description = formatWithArg(lookupText(descriptionId, playerCiv), new StringBuffer().append("").append(sumRivalLosses()).toString());
                break;
        }
        Engine.setItemText(42, 7, description);
    }

    private static void addItem(int itemId, int row) {
        for (int col = 0; col < reportTable[row].length; col++) {
            if (MathUtil.abs(reportTable[row][col]) == itemId) {
                return;
            }
            if (reportTable[row][col] == 0) {
                // stored negated to mark it as newly added
                reportTable[row][col] = (short) -itemId;
                playSoundIfIdle(39, 1, false);
                putSlot(9, null);
                return;
            }
        }
    }

    private static void showMessage(int titleId, int textId, boolean prefixed) {
        reportBuffer.setLength(0);
        if (prefixed) {
            reportBuffer.append(MathUtil.getText(1376));
            reportBuffer.append(" ");
        }
        if (titleId != -1) {
            reportBuffer.append("\\");
            reportBuffer.append(2);
            reportBuffer.append(MathUtil.getText(titleId));
            reportBuffer.append("\n");
        }
        reportBuffer.append("\\");
        reportBuffer.append(0);
        reportBuffer.append(lookupText(textId, playerCiv));
        reportPage = textId;
        Engine.setItemText(37, 2, reportBuffer.toString());
        reportDirty = true;
        setStateWith(37, 2);
        if (!empireOpen) {
            playSoundIfIdle(43, 1, false);
            Engine.selectItem(37, 0);
            queueAnimation(unitSprites[20], 0, 0, Engine.elementX, Engine.elementY, 1);
        }
    }

    private static void hideMessage(boolean unused) {
        reportDirty = false;
        resetColumnState(37, true);
        Sprite sprite = unitSprites[20];
        for (int n = 0; n < ambientSounds.length; n++) {
            if (ambientSounds[n] != null && ambientSounds[n].getSprite() == sprite) {
                ambientSounds[n] = null;
            }
        }
    }

    private static void paintGame(Graphics graphics) {
        if (empireOpen) {
            return;
        }
        saveClip();
        if (state != 8 && state != 32) {
            MathUtil.setClip(0, 0, 240, 320);
        } else {
            MathUtil.setClip(0, 15, 240, 305);
        }
        if (textWrap) {
            Panel.drawOverlay(graphics, 0);
        } else {
            paintMap(graphics, 0, 0, 240, 320, false);
        }
        if (activeUnit != null) {
            if (isEnabled(25) || isEnabled(26) || isEnabled(27) || isEnabled(28)) {
                if (visibleCities.size > 0) {
                    drawPath(graphics, visibleCities);
                }
            } else {
                if (activeUnit.route.size > 0 && !activeUnit.isStepping()) {
                    drawPath(graphics, activeUnit.route);
                }
            }
        }
        if (!hasEntry(11)) {
            updateEffects(false);
            drawUnits(graphics, false);
            // each projectile takes 13 ints in projectileData
            for (int n = 0; n < 10; n++) {
                int base = n * 13;
                if (projectileStates[base + 7] != 0) {
                    int x = projectileStates[base + 8] - cameraX;
                    int y = projectileStates[base + 9] - cameraY;
                    if (projectileStates[base + 11] == 1 && projectileStates[base + 7] == 2) {
                        MathUtil.drawImage(projectileImages[n], x, y, 3);
                    } else {
                        projectileAnims[n].setPosition(x, y);
                        projectileAnims[n].render();
                    }
                }
            }
            if (!hasEntry(35)) {
                drawUnits(graphics, true);
            }
            updateEffects(true);
            if (floatTexts != null) {
                if (Config.effectsSupported) {
                    MathUtil.beginEffect(12);
                    MathUtil.setEffectParam(12, 0, -1);
                }
                for (int n = 0; n < 20; n++) {
                    if (floatTexts[n] != null && floatDelays[n] <= 0) {
                        softKeyLabels[0] = floatXs[n] - cameraX;
                        softKeyLabels[1] = floatYs[n] - cameraY;
                        if (Config.effectsSupported) {
                            MathUtil.setEffectParam(12, 1, floatAlphas[n]);
                        }
                        int color = cursorSprites[0].getPalette();
                        cursorSprites[0].setPalette(floatPalettes[n]);
                        cursorSprites[0].drawString(graphics, floatTexts[n], softKeyLabels[0], softKeyLabels[1], floatAnchors[n]);
                        cursorSprites[0].setPalette(color);
                    }
                }
                if (Config.effectsSupported) {
                    MathUtil.endEffect();
                }
            }
        }
        if (state == 8 && !isScrollBlocked() && !hasEntry(35)) {
            unitSprites[7].drawFrame(graphics, 67, 177, 14, 0);
            Engine.fonts[0].drawString(MathUtil.graphics, new StringBuffer().append(MathUtil.getText(1804)).append(" ").append(turnCount - 1).toString(), 166, 18, 0);
        }
        restoreClip();
    }

    private static void paintMap(Graphics graphics, int x, int y, int width, int height, boolean onlyMarked) {
        drawTiles(graphics, x, y, width, height, false, false, true, onlyMarked);
        drawTiles(graphics, x, y, width, height, false, true, false, onlyMarked);
        drawTiles(graphics, x, y, width, height, true, false, false, onlyMarked);
        if (hasEntry(11)) {
            // border around the map
            for (int col = -6; col < mapRows + 6; col++) {
                for (int row = -6; row < mapCols + 6; row++) {
                    if (!isInBounds(col, row)) {
                        int screenX;
                        int screenY;
                        if (graphics != null) {
                            tileToScreen(col, row, softKeyLabels);
                            screenX = softKeyLabels[0];
                            screenY = softKeyLabels[1];
                        } else {
                            screenX = tileScreenX(col, row);
                            screenY = col * rowHeight;
                        }
                        if (isNearRect(screenX, screenY, x, y, width, height)) {
                            drawSprite(graphics, iconSprites[13], MathUtil.abs(row % 3), screenX, screenY, 0);
                        }
                    }
                }
            }
            // shade every tile that does not belong to the selection
            for (int col = -6; col < mapRows + 6; col++) {
                for (int row = -6; row < mapCols + 6; row++) {
                    int screenX;
                    int screenY;
                    if (graphics != null) {
                        tileToScreen(col, row, softKeyLabels);
                        screenX = softKeyLabels[0];
                        screenY = softKeyLabels[1];
                    } else {
                        screenX = tileScreenX(col, row);
                        screenY = col * rowHeight;
                    }
                    Tile tile = getTile(col, row);
                    if (isNearRect(screenX, screenY, x, y, width, height) && (tile == null || tile.ownerCity != activeUnit)) {
                        if (state == 8) {
                            drawSprite(graphics, iconSprites[32], 0, screenX, screenY, 0);
                        } else {
                            drawSprite(graphics, iconSprites[32], 1, screenX, screenY, 0);
                        }
                    }
                }
            }
            activeUnit.draw(graphics, false);
            // yield icons on the selection's tiles
            for (int col = 0; col < mapRows; col++) {
                for (int row = 0; row < mapCols; row++) {
                    tileToScreen(col, row, softKeyLabels);
                    int screenX = softKeyLabels[0];
                    int screenY = softKeyLabels[1];
                    Tile tile = getTile(col, row);
                    if (isNearRect(screenX, screenY, x, y, width, height) && (tile == null || tile.ownerCity == activeUnit) && tile != null) {
                        int trade = tile.getTrade();
                        int food = tile.getFood();
                        int shields = tile.getShields();
                        if (tile.requiredTech > -1 && isResearched(tile.requiredTech, true)) {
                            trade += tile.commerceBonus;
                            food += tile.foodBonus;
                            shields += tile.productionBonus;
                        }
                        if (tile.firstUnit() != null) {
                            shields++;
                            food += 2;
                        }
                        int kinds = signum(food) + signum(trade) + signum(shields);
                        for (int n = 0; n <= 5; n++) {
                            Engine.setItemVisible(11, n, false);
                        }
                        int slot = 0;
                        if (kinds == 2) {
                            slot = 1;
                        } else if (kinds == 3) {
                            slot = 3;
                        }
                        if (food > 0) {
                            Engine.setItemVisible(11, slot, true);
                            Engine.setItemFrame(11, slot, 8 + food);
                            slot++;
                        }
                        if (shields > 0) {
                            Engine.setItemVisible(11, slot, true);
                            Engine.setItemFrame(11, slot, 15 + shields);
                            slot++;
                        }
                        if (trade > 0) {
                            Engine.setItemVisible(11, slot, true);
                            Engine.setItemFrame(11, slot, 22 + trade);
                        }
                        Engine.draw(graphics, 11, screenX, screenY);
                    }
                }
            }
        }
    }

    private static void drawPath(Graphics graphics, ObjectList path) {
        if (path.size < 1) {
            return;
        }
        cursorSprites[0].setPalette(0);
        Tile first = (Tile) path.items[0];
        int unitX = tileScreenX(activeUnit.posX, activeUnit.posY);
        int unitY = tileScreenY(activeUnit.posX, activeUnit.posY);
        int x = tileScreenX(first.row, first.col);
        int y = tileScreenY(first.row, first.col);
        drawDottedLine(graphics, x, y, unitX, unitY, 20);
        int cost = ((Tile) path.items[0]).moveCost;
        int turn = activeUnit.movePoints > 0 ? 1 : 2;
        if (path.size == 1) {
            drawStepMarker(graphics, x, y, turn);
        }
        for (int k = 0; k < path.size - 1; k++) {
            int points = turn == 1 ? activeUnit.movePoints : activeUnit.getStat(32);
            // out of move points: the rest of the path belongs to the next turn
            if (points - cost <= 0) {
                cursorSprites[0].drawString(graphics, String.valueOf(turn), x, y, 3);
                cost = 0;
                turn++;
            }
            Tile next = (Tile) path.items[k + 1];
            x = tileScreenX(next.row, next.col);
            y = tileScreenY(next.row, next.col);
            cost += next.moveCost;
            Tile previous = (Tile) path.items[k];
            drawDottedLine(graphics, x, y, tileScreenX(previous.row, previous.col), tileScreenY(previous.row, previous.col), 20);
            if (k == path.size - 2) {
                drawStepMarker(graphics, x, y, turn);
            }
        }
    }

    private static void drawStepMarker(Graphics graphics, int x, int y, int turn) {
        unitSprites[15].setPalette(0);
        unitSprites[15].drawFrame(graphics, 0, x, y, 0);
        if (isStateActive(25)) {
            int frame = 23;
            if (windowClosed && pickedWindow == 25) {
                frame = 24;
            }
            unitSprites[22].drawFrame(graphics, frame, x, y, 0);
        }
        unitSprites[25].drawFrame(graphics, 2, x, y, 0);
        cursorSprites[0].drawString(graphics, String.valueOf(turn), x, y, 3);
    }

    private static final void drawTiles(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight, boolean drawCoast,
            boolean drawBorders, boolean drawTerrain, boolean onlyMarked) {
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                Tile tile;
                if ((tile = tiles[row][col]) != null && (!onlyMarked || tile.inSight || tile.selectable)) {
                    int x;
                    int y;
                    if (graphics != null) {
                        tileToScreen(row, col, softKeyLabels);
                        x = softKeyLabels[0];
                        y = softKeyLabels[1];
                    } else {
                        x = tileColumnX(row, col);
                        y = row * rowHeight;
                    }
                    if (isNearRect(x, y, clipX, clipY, clipWidth, clipHeight)) {
                        if (drawTerrain && !isBorderTile(tile.row, tile.col) && tile.isLand()) {
                            tile.draw(graphics, x, y);
                            if (tile.selectable && activeUnit != null && activeUnit.isSettler()) {
                                drawSprite(graphics, iconSprites[33], 0, x, y, 0);
                            }
                            if (civProfile[5] == 0) {
                                selectedTile.draw(graphics, x, y);
                            }
                            if (!tile.explored) {
                                if (state == 8) {
                                    drawSprite(graphics, iconSprites[32], 0, x, y, 0);
                                } else {
                                    drawSprite(graphics, iconSprites[32], 1, x, y, 0);
                                }
                            }
                        }
                        if (drawBorders) {
                            for (int side = 0; side < 6; side++) {
                                if (tile.ownerCity != null) {
                                    int ownerId = tile.ownerCity.getStat(0);
                                    int neighborId = -1;
                                    int leftId = -1;
                                    int rightId = -1;
                                    if (ownerId != -1) {
                                        int tileX;
                                        int tileY;
                                        if (graphics != null) {
                                            tileToScreen(tile.row, tile.col, softKeyLabels);
                                            tileX = softKeyLabels[0];
                                            tileY = softKeyLabels[1];
                                        } else {
                                            tileX = tileColumnX(tile.row, tile.col);
                                            tileY = tile.row * rowHeight;
                                        }
                                        getNeighborOffset(tile.row, tile.col, side, softKeyLabels);
                                        Tile neighbor;
                                        if ((neighbor = getTile(softKeyLabels[0], softKeyLabels[1])) != null && neighbor.ownerCity != null) {
                                            neighborId = neighbor.ownerCity.getStat(0);
                                        }
                                        // a border is drawn only on sides facing another owner
                                        if (neighborId != ownerId) {
                                            int leftSide = (side + 6 - 1) % 6;
                                            int rightSide = (side + 6 + 1) % 6;
                                            getNeighborOffset(tile.row, tile.col, leftSide, softKeyLabels);
                                            Tile leftTile = getTile(softKeyLabels[0], softKeyLabels[1]);
                                            getNeighborOffset(tile.row, tile.col, rightSide, softKeyLabels);
                                            Tile rightTile = getTile(softKeyLabels[0], softKeyLabels[1]);
                                            if (leftTile != null && leftTile.ownerCity != null) {
                                                leftId = leftTile.ownerCity.getStat(0);
                                            }
                                            if (rightTile != null && rightTile.ownerCity != null) {
                                                rightId = rightTile.ownerCity.getStat(0);
                                            }
                                            int leftFrame = (side << 2) + (leftId == ownerId ? 1 : 0);
                                            int rightFrame = (side << 2) + (rightId == ownerId ? 3 : 2);
                                            if (ownerId != playerCiv) {
                                                iconSprites[30].setPalette(1);
                                            } else {
                                                iconSprites[30].setPalette(0);
                                            }
                                            drawSprite(graphics, iconSprites[30], leftFrame, tileX, tileY, 0);
                                            drawSprite(graphics, iconSprites[30], rightFrame, tileX, tileY, 0);
                                        }
                                    }
                                }
                            }
                        }
                        if (drawCoast) {
                            if (!tile.isLand() || isBorderTile(tile.row, tile.col)) {
                                drawSprite(graphics, iconSprites[13], tile.waterFrame(0), x, y, 0);
                            }
                            if (tile.isLand() && !isBorderTile(tile.row, tile.col)) {
                                for (int side = 0; side < 6; side++) {
                                    getNeighborOffset(tile.row, tile.col, side, softKeyLabels);
                                    int neighborRow = softKeyLabels[0];
                                    int neighborCol = softKeyLabels[1];
                                    Tile neighbor;
                                    if (isInBounds(neighborRow, neighborCol) && (neighbor = tiles[neighborRow][neighborCol]) != null
                                            && (!neighbor.isLand() || isBorderTile(neighbor.row, neighbor.col))) {
                                        drawSprite(graphics, iconSprites[13], side + 3, x, y, 0);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static void drawSprite(Graphics graphics, Sprite sprite, int frame, int x, int y, int anchor) {
        if (graphics == null) {
            Panel.queueSprite(0, sprite, frame, x, y, 0, bufferDirty);
        } else {
            sprite.drawFrame(graphics, frame, x, y, 0);
        }
    }

    public static final void markVisible(int row, int col, int range) {
        collectNearby(row, col, visibleUnits, range);
        for (int i = 0; i < visibleUnits.size; i++) {
            ((Tile) visibleUnits.items[i]).inSight = true;
        }
        bufferDirty = true;
    }

    public static final void markTile(int row, int col) {
        Tile tile;
        tile = getTile(row, col);
        tile.needsUpdate = true;
        fillNeighbors(row, col, adjacentTiles);
        for (int i = 0; i < adjacentTiles.length; i++) {
            if (adjacentTiles[i] != null) {
                adjacentTiles[i].needsUpdate = true;
            }
        }
        addEntry(8, true);
    }

    private static final void refreshTiles() {
        if (!hasEntry(8)) {
            return;
        }
        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                if (tiles[i][j].needsUpdate) {
                    tiles[i][j].needsUpdate = false;
                    fillNeighbors(i, j, adjacentTiles);
                    tiles[i][j].updateNeighbors(adjacentTiles);
                    markVisible(i, j, 1);
                }
            }
        }
        removeEntry(8);
    }

    // Makes the map ready when the map screen opens: each cell's graphics from its neighbours (the
    // outer ring is border water), and every unit and city on its cell (a loaded game reads the cells
    // after the units, so they are put on them here).
    private static void updateMap() {
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                Tile tile;
                if ((tile = tiles[row][col]) != null) {
                    fillNeighbors(row, col, adjacentTiles);
                    tile.updateNeighbors(adjacentTiles);
                    tile.refresh();
                    if (isBorderTile(row, col)) {
                        tile.level = -1;
                        tile.setLayer(1);
                    }
                }
            }
        }
        for (int i = 0; i < allUnits.size; i++) {
            MapUnit unit = (MapUnit) allUnits.items[i];
            getTile(unit.posX, unit.posY).addUnit(unit);
        }
    }

    // The fog of war when a game is built: with reveal the player's units and cities clear it as far as
    // they see; the explored bounds follow. With redraw the whole map layer is drawn again.
    private static void updateFog(boolean reveal, boolean redraw) {
        if (reveal) {
            for (int i = 0; i < allUnits.size; i++) {
                MapUnit unit = (MapUnit) allUnits.items[i];
                if (isPlayerUnit(unit)) {
                    revealArea(unit.posX, unit.posY, unit.getVisionRange());
                }
            }
        }
        computeBounds(true);
        if (redraw) {
            Panel.clearLayer(0);
        }
    }

    // The civ borders follow the cities' territories: each cell's owner becomes the civ of the city that
    // works it (-1 none). With mark the territories' cells are drawn again at the next redraw of the
    // marked cells; with redraw the whole map layer is.
    private static void updateBorders(boolean mark, boolean redraw) {
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                Tile tile = tiles[row][col];
                tile.setOwner(tile.ownerCity == null ? -1 : tile.ownerCity.getStat(0));
                if (mark && tile.ownerCity != null) {
                    tile.inSight = true;
                }
            }
        }
        if (mark) {
            advisorEnabled = true;
        }
        if (redraw) {
            Panel.clearLayer(0);
        }
    }

    // After an era change (new sprites loaded, obsolete units upgraded or removed), for the player's
    // side or the others: the cells drop the units that left the game, the units take the new sprites
    // (an upgraded unit starts as a new one) and stand on their cells.
    private static void updateVisibility(boolean player) {
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                ObjectList units = tiles[row][col].units;
                for (int k = units.size - 1; k >= 0; k--) {
                    MapUnit unit = (MapUnit) units.items[k];
                    if (isPlayerUnit(unit) == player && allUnits.indexOf(unit, 0) == -1) {
                        tiles[row][col].removeUnit(unit);
                    }
                }
            }
        }
        for (int i = 0; i < allUnits.size; i++) {
            MapUnit unit = (MapUnit) allUnits.items[i];
            if (isPlayerUnit(unit) != player) {
                continue;
            }
            if (unit.isCity()) {
                unit.startTurn(false);
            } else if (unit.sprite == null) {
                unit.startTurn(true);
            } else {
                unit.sprite.setSprite(iconSprites[unit.typeId]);
                unit.refreshSprite();
            }
            getTile(unit.posX, unit.posY).addUnit(unit);
        }
    }

    // The cities of a side are known from the start (campaign games): the fog clears on each city of
    // the side and the cells around it.
    private static void revealCity(byte side) {
        for (int i = 0; i < allUnits.size; i++) {
            MapUnit unit = (MapUnit) allUnits.items[i];
            if (unit.isCity() && unit.getStat(0) == side) {
                revealArea(unit.posX, unit.posY, 1);
            }
        }
    }

    // A new city of the player has cleared the fog around it: the cells it sees are drawn again at the
    // next redraw of the marked cells.
    static void markUnitVisible(MapUnit unit) {
        markVisible(unit.posX, unit.posY, unit.getVisionRange());
        advisorEnabled = true;
    }

    private static void drawDottedLine(Graphics graphics, int fromX, int fromY, int toX, int toY, int spacing) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        int steps = MathUtil.sqrt(dx * dx + dy * dy) / 20;
        for (int k = 0; k < steps; k++) {
            int x = fromX + k * dx / steps;
            int y = fromY + k * dy / steps;
            int frame = k == 0 ? k : 1;
            unitSprites[25].drawFrame(graphics, frame, x, y, 0);
        }
    }

    private static void drawUnits(Graphics graphics, boolean citiesLast) {
        if (hasEntry(3)) {
            // bubble sort by row, then column, so nearer units are drawn on top
            for (int last = allUnits.size - 1; last > 0; last--) {
                for (int k = 0; k < last; k++) {
                    MapUnit unitA = (MapUnit) allUnits.items[k];
                    MapUnit unitB = (MapUnit) allUnits.items[k + 1];
                    if (unitA.posX > unitB.posX || unitA.posX == unitB.posX && unitA.posY > unitB.posY || unitA.posX == unitB.posX && unitA.posY == unitB.posY
                            && (unitA.category == 1 && unitB.category == 0 || !unitA.isCity() && unitA == activeUnit && !unitB.isCity())) {
                        allUnits.set(unitA, k + 1);
                        allUnits.set(unitB, k);
                    }
                }
            }
        }
        if (citiesLast) {
            for (int k = 0; k < allUnits.size; k++) {
                MapUnit unit;
                if (isTileOnScreen((unit = (MapUnit) allUnits.items[k]).posX, unit.posY) && !unit.isCity()) {
                    unit.draw(graphics, citiesLast);
                }
            }
            for (int k = 0; k < allUnits.size; k++) {
                MapUnit unit;
                if (isTileOnScreen((unit = (MapUnit) allUnits.items[k]).posX, unit.posY) && unit.isCity()) {
                    unit.draw(graphics, citiesLast);
                }
            }
        } else {
            for (int k = 0; k < allUnits.size; k++) {
                MapUnit unit;
                if (isTileOnScreen((unit = (MapUnit) allUnits.items[k]).posX, unit.posY)) {
                    unit.draw(graphics, citiesLast);
                }
            }
        }
        for (int i = 0; i < unitStack.size; i++) {
            MapUnit unit;
            if ((unit = (MapUnit) unitStack.items[i]).isAnimating()) {
                unit.draw(MathUtil.graphics, false);
            }
        }
        for (int j = 0; j < unitPath.size; j++) {
            MapUnit unit;
            if ((unit = (MapUnit) unitPath.items[j]).isAnimating()) {
                unit.draw(MathUtil.graphics, false);
            }
        }
    }

    private static void drawOverlays(Graphics graphics, boolean upperLayer) {
        for (int i = 0; i < windowStates.length; i++) {
            boolean visible = false;
            if (isEnabled(i) && (upperLayer && (getHighBits(i) & 2) != 0 || !upperLayer && (getHighBits(i) & 4) != 0)) {
                visible = true;
            }
            if (state == 8 && (isScrollBlocked() || hasEntry(35))) {
                visible = false;
            }
            if (visible && (!isEnabled(19) && !isEnabled(59) && !isEnabled(60) && !isEnabled(37)
                    || i != 18 && i != 22 && i != 41 && i != 62 && i != 30) && (focusedWindow != 38 || i != 26)) {
                if ((noItemFrame != 2 || i != 41 && i != 22) && (focusedWindow != 26 || i != 22)
                        && (focusedWindow != 18 && focusedWindow != 38 || i != 22 && i != 29 && i != 30 && i != 41)
                        && (focusedWindow != 30 && focusedWindow != 25 && focusedWindow != 29 || i != 22 && i != 41)
                        && (focusedWindow != 22 || i != 41 && i != 30 && i != 29)) {
                    Engine.draw(graphics, i, windowXs[i], windowYs[i]);
                }
                if (Engine.hintsEnabled && noItemFrame == 2 && state == 8) {
                    Engine.prepareItem(29, minimapSize);
                    unitSprites[33].drawFrame(graphics, 47, 150, Engine.elementY, 0);
                }
            }
        }
    }

    public static final void setRedrawPending() {
        needsRedraw = true;
    }

    private static void paintFrame(Graphics graphics) {
        saveClip();
        MathUtil.setClip(0, 0, 240, 320);
        Engine.draw(graphics, 40, 0, 0);
        restoreClip();
    }

    // The panel view (the map is not drawn under it): each frame the empire panel, the menu button and the
    // Empire button that closes it are drawn again over what the cursor and closed popups left on them.
    private static void drawOverlay() {
        saveClip();
        Engine.draw(MathUtil.graphics, 39, 0, 0);
        Engine.draw(MathUtil.graphics, 61, 0, 0);
        Engine.draw(MathUtil.graphics, 41, 0, 0);
        restoreClip();
    }

    private static void handleCursorKeys() {
        if (showTerrain && techCount != 2) {
            if (!isEnabled(59) && !isEnabled(37) && !isEnabled(60) && !minimapOpen) {
                // the cursor speeds up after the key has been held for 20 frames
                if (MathUtil.isKeyDown(3)) {
                    if (++cursorHoldFrames < 20) {
                        cursorScreenX -= 7;
                    } else {
                        cursorScreenX -= 14;
                    }
                    if (cursorScreenX < 3) {
                        cursorScreenX = 1;
                        cursorDirection = 1;
                    }
                } else if (MathUtil.isKeyDown(4)) {
                    if (++cursorHoldFrames < 20) {
                        cursorScreenX += 7;
                    } else {
                        cursorScreenX += 14;
                    }
                    if (cursorScreenX >= 240 - cursorWidth - 1) {
                        cursorScreenX = 240 - cursorWidth;
                        cursorDirection = 2;
                    }
                } else if (MathUtil.isKeyDown(1)) {
                    if (++cursorHoldFrames < 20) {
                        cursorScreenY -= 7;
                    } else {
                        cursorScreenY -= 14;
                    }
                    if (cursorScreenY < 19) {
                        cursorScreenY = 20;
                        cursorDirection = 0;
                    }
                } else if (MathUtil.isKeyDown(2)) {
                    if (++cursorHoldFrames < 20) {
                        cursorScreenY += 7;
                    } else {
                        cursorScreenY += 14;
                    }
                    if (cursorScreenY > 320 - cursorHeight - 1) {
                        cursorScreenY = 320 - cursorHeight;
                        cursorDirection = 3;
                    }
                } else {
                    cursorHoldFrames = 0;
                }
                if (cursorDirection != -1) {
                    windowClosed = false;
                }
            }
        }
    }

    private static void setFlagBits(int index, int value) {
        windowStates[index] |= value << 16;
    }

    private static int getHighBits(int index) {
        return windowStates[index] >> 16 & 65535;
    }

    private static int getLowBits(int index) {
        return windowStates[index] & 65535;
    }

    private static boolean isStateActive(int index) {
        int state;

        return (state = windowStates[index] & 65535) > 0 && state < 8;
    }

    private static void setState(int index, int state) {
        if (state == 2) {
            windowsSettled = false;
            int animation = windowOpenAnims[index];
            windowOpenAnims[index] = -1;
            Engine.startAnimation(index, animation == -1 ? 0 : animation, false);
            state = 3;
        } else if (state == 5) {
            windowsSettled = false;
            int animation = windowCloseAnims[index];
            windowCloseAnims[index] = -1;
            int frame = animation == -1 ? 1 : animation;
            if (!Engine.hasAnimation(index, frame)) {
                state = 7;
                windowClosed = true;
            } else {
                state = 6;
                Engine.startAnimation(index, frame, false);
            }
        }
        windowStates[index] = getHighBits(index) << 16 | state;
        if (state == 0 || state == 8) {
            Engine.stopAnimation(index);
        }
    }

    private static void holdState(int index) {
        setStateWith(index, 2);
    }

    private static void holdStateFlag(int index, boolean pin) {
        applyState(index, 0, 0, 2, pin);
    }

    private static void setStateWith(int index, int flags) {
        applyState(index, 0, 0, flags, true);
    }

    private static void applyState(int index, int ignoredA, int ignoredB, int flags, boolean pin) {
        if ((index == 59 || index == 60) && !Engine.keepTimer) {
            Engine.timer = 0;
        }
        if (getLowBits(index) == 1) {
            windowXs[index] = 0;
            windowYs[index] = 0;
            setState(index, 4);
            setFlagBits(index, flags);
        } else {
            windowXs[index] = 0;
            windowYs[index] = 0;
            setState(index, 2);
            setFlagBits(index, flags);
        }
        if (pin) {
            windowPinned[index] = true;
        }
        Engine.onStateChanged(index);
    }

    private static void resetState(int index) {
        resetColumnState(index, false);
    }

    private static void resetColumnState(int index, boolean columnOnly) {
        if (columnOnly) {
            for (int i = 0; i < savedWindowStates.length; i++) {
                savedWindowStates[i][index] = getHighBits(index) << 16;
            }
            setState(index, 0);
            return;
        }
        if (getLowBits(index) == 4) {
            setState(index, 5);
        }
    }

    private static void resetAllStates() {
        resetStates(true);
    }

    private static void resetStates(boolean resetAll) {
        if (resetAll) {
            for (int i = 0; i < savedWindowStates.length; i++) {
                for (int j = 0; j < windowStates.length; j++) {
                    savedWindowStates[i][j] = getHighBits(j) << 16;
                    setState(j, 0);
                }
            }
            return;
        }
        for (int k = 0; k < windowStates.length; k++) {
            setState(k, 0);
        }
    }

    private static void setStateActive(int index) {
        setState(index, 4);
        if (getHighBits(index) == 0) {
            setFlagBits(index, 2);
        }
    }

    private static void setStateDone(int index) {
        setState(index, 8);
    }

    // Opens window index as a HUD window that takes the keys, shown now or else left hidden
    // (a resumed game: restoreStates then brings back the state it was saved in).
    private static void setWindowVisible(int index, boolean visible) {
        holdState(index);
        if (!visible) {
            setStateDone(index);
        }
    }

    private static void setAllStatesDone() {
        for (int i = 0; i < windowStates.length; i++) {
            setState(i, 8);
        }
    }

    private static void releaseState(int index) {
        if (getLowBits(index) == 0) {
            return;
        }
        setState(index, 7);
        windowClosed = true;
        int frame = windowCloseAnims[index] == -1 ? 1 : windowCloseAnims[index];
        windowCloseAnims[index] = -1;
        if (!Engine.hasAnimation(index, frame)) {
            return;
        }
        Engine.startAnimation(index, frame, false);
        boolean done = false;
        while (!done) {
            done = Engine.stepAnimation(index);
        }
    }

    private static void cancelState(int index) {
        setState(index, 1);
        int frame = windowOpenAnims[index] == -1 ? 0 : windowOpenAnims[index];
        windowOpenAnims[index] = -1;
        if (!Engine.hasAnimation(index, frame)) {
            return;
        }
        Engine.startAnimation(index, frame, false);
        boolean done = false;
        while (!done) {
            done = Engine.stepAnimation(index);
        }
    }

    private static void saveCurrentStates() {
        saveStates(state);
    }

    private static void saveStates(int targetScreen) {
        System.arraycopy(windowStates, 0, savedWindowStates[targetScreen], 0, windowStates.length);
        if (targetScreen == 8 && activeUnit == null) {
            setState(29, 0);
        }
    }

    private static void restoreStates() {
        System.arraycopy(savedWindowStates[state], 0, windowStates, 0, windowStates.length);
    }

    private static boolean isEnabled(int index) {
        return getLowBits(index) != 0 && getLowBits(index) != 2 && getLowBits(index) != 8;
    }

    private static boolean isFlagged(int index) {
        return windowPinned[index];
    }

    private static void setFlagged(int index, boolean value) {
        windowPinned[index] = value;
    }

    private static short[] getElementRect(int screen, int index, short[] rect, int offsetX, int offsetY) {
        short[] bounds = rect;
        if (rect == null) {
            bounds = new short[4];
        }
        selectItem(screen, index);

        int frameHeight = 0;
        int frameWidth = 0;
        if (elementType == 1) {
            frameHeight = elementHeight;
            frameWidth = itemWidth;
        } else if (elementType == 12) {
            int spriteFrame;
            if ((spriteFrame = elementFrame) == -1) {
                bounds[0] = 0;
                bounds[1] = 0;
                bounds[2] = 0;
                bounds[3] = 0;
                return bounds;
            }
            if (unitSprites[elementSprite].getRectCount(spriteFrame) > 0) {
                unitSprites[elementSprite].getFrameRect(spriteFrame, 0, softKeyLabels, 0);

                frameWidth = softKeyLabels[2];
                frameHeight = softKeyLabels[3];
                elementX += softKeyLabels[0];
                elementY += softKeyLabels[1];
            } else {
                elementX += unitSprites[elementSprite].offsetX(spriteFrame);
                elementY += unitSprites[elementSprite].offsetY(spriteFrame);
                frameHeight = unitSprites[elementSprite].getFrameHeight(spriteFrame);
                frameWidth = unitSprites[elementSprite].getFrameWidth(spriteFrame);
            }
        }

        if (screen == 29 && index >= 19 && index <= 24) {
            frameWidth = 0;
            frameHeight = 0;
        }

        setShortRect(bounds, 0, elementX + offsetX, elementY + offsetY, frameWidth, frameHeight);
        if (screen == 26 && index == 1) {
            setShortRect(bounds, 0, elementX + offsetX, elementY + offsetY, frameWidth, frameHeight + 20);
        }

        return bounds;
    }

    private final static void clearFocus(int screen, int index) {
        if (screen == -1) {
            return;
        }
        if (state == 4
                || state == 15
                || state == 27) {
            selectItem(screen, index);
            if (itemAnim != -1) {
                setAnimationFocus(screen, index, false);
            } else {
                if (elementSubFrame >= 0) {
                    elementSubFrame--;
                    refreshPanel(screen);
                } else {
                    elementFrame--;
                }
            }
            applyElement(screen, index);
            repaintElement(screen, index);
            return;
        }
        setElementFocus(screen, index, false);
    }

    private static void handleKey(int window) {
        int maxIndex = getItemCount(window);
        short x = windowXs[window];
        short y = windowYs[window];

        if (lastKey != window) {
            settingsRow = 4;
            mainMenuItem = 0;
            mainMenuScroll = 0;
        }

        lastKey = window;
        int command = MathUtil.getKey();

        if (MathUtil.getKey() == 19
                && state == 8) {
            selectItem(18, 0);
            if (elementFrame == 0) {
                if (!isEnabled(37) && !isEnabled(59) && !isEnabled(60)) {
                    MathUtil.clearKey();
                    return;
                }
            }
        }

        if ((focusedWindow == 18
                || focusedWindow == 38)
                && (MathUtil.getKey() == 17
                || MathUtil.getKey() == 6
                || MathUtil.getKey() == 16)) {
            MathUtil.clearKey();
            return;
        }

        if ((focusedWindow == 30 || focusedWindow == 29)
                && (MathUtil.getKey() == 17
                || MathUtil.getKey() == 6 && focusHeld)) {
            MathUtil.clearKey();
            return;
        }

        if (focusedWindow == 22) {
            if (MathUtil.getKey() == 16
                    || MathUtil.getKey() == 6) {
                MathUtil.clearKey();
                return;
            }
        }

        if (focusedWindow == 25) {
            if (MathUtil.getKey() == 17
                    || MathUtil.getKey() == 6) {
                MathUtil.clearKey();
                return;
            }
        }

        if (MathUtil.getKey() == 17
                && empireOpen) {
            MathUtil.clearKey();
            return;
        }

        if (replayIndex == 2
                && (command == 6
                || command == 17)) {
            return;
        }

        if (state == 22) {
            hideMessage(false);
            setState(37, 0);
        }
        if (isEnabled(37)
                && (lastTrigger == 78
                || lastTrigger == 98
                || lastTrigger == 103)
                && state == 8) {
            hideMessage(false);
            setState(37, 0);
        }
        if (isEnabled(37)
                && currentLevel == 5
                && lastTrigger == 99
                && state == 8) {
            hideMessage(false);
            setState(37, 0);
        }

        if (isEnabled(37)) {
            if (command == 5) {
                if ((scrollOffset + 3) < lineCount) {
                    if (lineCount == 4) {
                        scrollOffset += 2;
                    } else {
                        scrollOffset += 3;
                    }
                } else {
                    if (!isEnabled(59)) {
                        hideMessage(false);
                        setState(37, 0);
                        MathUtil.clearKey();
                        return;
                    }
                }
                if (!isEnabled(59)) {
                    MathUtil.clearKey();
                }
            }

            if (isEnabled(37) && command != 5
                    && command != 18 && command != 1 && command != 2 && command != 3 && command != 4
                    && !MathUtil.isKeyPressed(3) && !MathUtil.isKeyPressed(4) && !MathUtil.isKeyPressed(2) && !MathUtil.isKeyPressed(1)) {
                MathUtil.clearKey();
                return;
            }
        }

        goToMode = 0;
        if (window == 35) {
            for (int i = maxIndex - 1; i >= 0; i--) {
                selectItem(window, i);
                if (elementVisible && elementEnabled) {
                    goToMode++;
                }
            }
        }

        if (isEnabled(19) && window == 19) {
            needsRedraw = false;
            zoomLevel = 0;
            for (int i = maxIndex - 1; i >= 0; i--) {
                selectItem(window, i);
                if (elementVisible && elementEnabled) {
                    zoomLevel++;
                }
            }
            if (zoomLevel >= 2) {

                if (command != 2
                        && command != 1
                        && command != 18
                        && command != 5) {
                    MathUtil.clearKey();
                }
            }
        }

        for (int i = maxIndex - 1; i >= 0; i--) {
            boolean usable;
            selectItem(window, i);
            usable = elementVisible && elementEnabled;
            if (usable) {
                getElementRect(window, i, softKeyIcons, x, y);

                if (window == 0) {
                    needsRedraw = true;

                    if (mainMenuItem == 0) {
                        setFocus(window, mainMenuItem, true);
                    }
                    int focusedCount = min(9, 4);
                    // entries 3 and 4 are skipped when their option is unavailable
                    int hiddenCount = 0;

                    if (command == 2) {

                        if (mainMenuItem < 8) {
                            playSound(31, 1);
                        }
                        mainMenuItem++;

                        if (mainMenuItem >= 3) {
                            if (!Connection.isAvailable()) {
                                hiddenCount++;
                            }
                            if (!Connection.isReady()) {
                                hiddenCount++;
                            }
                        }
                        if (mainMenuItem == 3) {
                            if (!Connection.isAvailable()) {
                                mainMenuItem++;
                            } else {
                                if (hiddenCount > 0) {
                                    hiddenCount--;
                                }
                            }
                        }
                        if (mainMenuItem == 4) {
                            if (!Connection.isReady()) {
                                mainMenuItem++;
                            }
                        }

                        if (mainMenuItem >= 9) {
                            mainMenuItem = 8;
                            return;
                        }

                        if (mainMenuItem > mainMenuScroll + focusedCount + hiddenCount - 1) {
                            mainMenuScroll++;
                        }

                        if (mainMenuItem == 9) {
                            mainMenuItem = 0;
                            mainMenuScroll = 0;
                        }

                        setFocus(window, mainMenuItem, true);

                    }
                    if (command == 1) {
                        if (mainMenuItem > 0) {
                            playSound(31, 1);
                        }
                        mainMenuItem--;
                        if (mainMenuItem < 0) {
                            mainMenuItem = 0;
                            return;
                        }

                        int firstRow = mainMenuScroll;

                        if (mainMenuItem == 4) {
                            if (!Connection.isReady()) {
                                mainMenuItem--;
                            }
                        }

                        if (mainMenuItem == 3) {
                            if (!Connection.isAvailable()) {
                                mainMenuItem--;
                            }
                        }

                        if (mainMenuItem > 3) {
                            if (!Connection.isAvailable()) {
                                hiddenCount++;
                            }
                            if (!Connection.isReady()) {
                                hiddenCount++;
                            }
                        }

                        if (mainMenuItem < firstRow + hiddenCount && firstRow > 0) {
                            mainMenuScroll--;
                        }

                        if (mainMenuItem < 0) {
                            mainMenuItem = 8;
                            int startCount = 9 - focusedCount;

                            if (!Connection.isAvailable()) {
                                startCount--;
                            }
                            if (!Connection.isReady()) {
                                startCount--;
                            }
                            mainMenuScroll = max(0, startCount);
                        }
                        setFocus(window, mainMenuItem, true);

                    }
                    if (command == 5 && MathUtil.isPointerReleased()) {
                        // a tap picks the row under it: updateMainMenu paints screen row k at element k's y + 90;
                        // a tap beside the rows picks nothing
                        command = -1;
                        for (int k = 0; k < focusedCount; k++) {
                            selectItem(window, k);
                            if (MathUtil.isPointerIn(0, elementY + 80, 240, 40)) {
                                mainMenuItem = mainMenuScroll + k;
                                setFocus(window, mainMenuItem, true);
                                command = 5;
                            }
                        }
                    }
                    if (command == 5 || command == 18) {
                        pickConfirmed = true;

                        setFocus(-1, -1, false);
                        focusHeld = false;
                        focusedWindow = -1;
                        focusedItem = -1;
                        try {
                            Thread.sleep(200L);
                        } catch (Exception e) {
                        }
                        MathUtil.clearKey();
                        return;
                    }
                    return;
                }
                if (window == 1 || window == 5) {
                    return;
                }

                if (window == 19) {
                    if (command == 1) {
                        zoomTileSize++;
                        if (zoomTileSize > 8 + zoomLevel - 1) {
                            zoomTileSize = 8;
                        }
                    }
                    if (command == 2) {
                        zoomTileSize--;
                        if (zoomTileSize < 8) {
                            zoomTileSize = 8 + zoomLevel - 1;
                        }
                    }
                    setFocus(window, zoomTileSize, true);
                    if (command == 5) {
                        pickConfirmed = true;
                        setFocus(-1, -1, false);
                        focusHeld = false;
                        focusedWindow = -1;
                        focusedItem = -1;
                        needsRedraw = true;

                        if (activeUnit != null) {

                            resetColumnState(19, false);
                        }
                        zoomTileSize = 8;
                    }
                    return;
                }

                if (window == 29) {

                    if (((command == 16) && replayIndex == 2) && state == 8) {
                        minimapSize = 19;
                        setFocus(29, minimapSize, true);
                    }
                    if ((command == 16) && !isEnabled(27)) {
                        minimapSize = 19;
                        setFocus(window, 26, true);
                        pointerClaimed = true;
                        focusHeld = false;
                        pickConfirmed = true;
                        return;
                    }

                    if (!needsRedraw) {
                        if (command == 1) {
                            minimapSize++;
                            if (minimapSize > 19 + countOptions(0) - 1) {
                                minimapSize = 19;
                            }
                            setFocus(29, minimapSize, true);
                            pointerClaimed = true;
                            focusHeld = true;
                        }
                        if (command == 2) {
                            minimapSize--;
                            if (minimapSize < 19) {
                                minimapSize = 19 + countOptions(0) - 1;
                            }
                            setFocus(29, minimapSize, true);
                            pointerClaimed = true;
                            focusHeld = true;

                        }
                        setFocus(29, minimapSize, true);
                        pointerClaimed = true;
                        focusHeld = true;

                        if (command == 5) {
                            pointerClaimed = true;
                            pickConfirmed = true;
                            setFocus(-1, -1, false);
                            focusHeld = true;
                            focusedWindow = -1;
                            focusedItem = -1;
                            MathUtil.clearKey();

                        }
                        return;
                    }
                }
                if (window == 3 || window == 35) {
                    int firstItem = (window == 3) ? 4 : 10;
                    pointerClaimed = true;
                    focusHeld = true;
                    if (command == 3) {
                        inputDelay--;
                        if (inputDelay < 0) {
                            inputDelay = 0;
                        }
                    } else if (command == 4) {
                        inputDelay++;
                        if (inputDelay > 1) {
                            inputDelay = 1;
                        }
                    }
                    if (goToMode == 1) {
                        inputDelay = 0;
                    }

                    setFocus(window, firstItem + inputDelay, true);
                    if (command == 19 && previousState == 4) {
                        if (dialogType != 1 && dialogType != 5) {
                            setFocus(window, 7, true);

                            resetColumnState(dialogWindow, false);
                            setFocus(-1, -1, false);
                            focusHeld = false;
                            focusedWindow = -1;
                            focusedItem = -1;
                        }
                    }
                    if (command == 5 || command == 18) {
                        setFocus(window, firstItem + inputDelay, true);
                        pickConfirmed = true;
                        setFocus(-1, -1, false);
                        focusHeld = false;
                        focusedWindow = -1;
                        focusedItem = -1;
                    }
                    return;
                }

                if (window == 10) {
                    if (command == 19) {
                        setFocus(window, 35, true);
                        pickConfirmed = true;
                        needsRedraw = true;
                    }
                    if (command == 5 && techLevel == 1 && !isEnabled(27)) {
                        selectItem(window, 33);
                        if (elementVisible && elementEnabled) {
                            setFocus(window, 33, true);
                        }
                        selectItem(window, 34);
                        if (elementVisible && elementEnabled) {
                            setFocus(window, 34, true);
                        }
                        pointerClaimed = true;
                        focusHeld = true;
                        pickConfirmed = true;
                    }
                } else if (window == 9 && i == 4) {
                    if (command == 5 || command == 18) {
                        setFocus(window, 4, true);
                        pickConfirmed = true;
                        setFocus(-1, -1, false);
                        focusHeld = false;
                        focusedWindow = -1;
                        focusedItem = -1;
                    }
                    return;
                } else if (window == 41) {
                    // the pointer on the button is the button's, as the hit test below takes it for
                    // the other windows: no map drag from its press, no map pick with its tap (a
                    // second tap finds the focus still on the button: it is claimed again)
                    if (hitTest(softKeyIcons)) {
                        if (focusedWindow != window || focusedItem != i) {
                            setFocus(window, i, true);
                            justShown = true;
                        }
                        pointerClaimed = true;
                        focusHeld = true;
                    }
                    if (command == 6 || command == 5 && hitTest(softKeyIcons)) {
                        setFocus(window, 0, true);
                        pickConfirmed = true;
                    }
                } else if (window == 2 || window == 1) {
                    return;
                }

                if (window == 59 || window == 60) {
                    if ((command == 5) || command == 19) {
                        if ((unitItemCount + 3) < lineCount && command == 5) {

                            if (lineCount == 4) {
                                unitItemCount += 2;
                            } else {
                                unitItemCount += 3;
                            }
                        } else {
                            if (window == 60) {
                                popupClosed = true;
                                popupDone = true;
                                productionTab = 1;
                            }
                            setFocus(window, i, true);
                            pointerClaimed = true;
                            focusHeld = true;
                            pickConfirmed = true;
                        }
                        command = -1;
                    }
                }
                if ((command == 18 && window == 61) && i == 0) {
                    setFocus(window, 0, true);
                    pickConfirmed = true;
                }
                if ((command == 17 && window == 22) && i == 12) {
                    setFocus(window, 12, true);
                    pickConfirmed = true;
                }

                if ((window == 18 || window == 30 || window == 29) && empireOpen) {
                    return;
                }

                if (hitTest(softKeyIcons)) {
                    if (window == 59 || window == 41) {
                        return;
                    } else {
                        if (focusedWindow != window || focusedItem != i) {
                            setFocus(window, i, true);
                            pointerClaimed = true;
                            focusHeld = true;
                            justShown = true;
                        }

                        if (command == 5) {

                            if (window == 27 || window == 26 || window == 28) {
                                dragging = true;

                            }

                            pickConfirmed = true;

                            setFocus(-1, -1, false);
                            if (window == 39 && (i == 4 || i == 5)) {
                                setFocus(window, i, true);
                            }
                            if (window == 25) {
                                focusedWindow = 25;
                                focusHeld = true;
                            }
                            if (window == 22) {

                                focusedWindow = -1;
                            }

                            if (window == 16
                                    && i == 0) {
                                zoomedOut = true;

                                return;
                            }

                        }
                        return;
                    }
                } else {
                    if (focusedWindow == window && focusedItem == i) {

                        dragging = false;
                        setFocus(-1, -1, false);
                        focusHeld = false;
                        focusedWindow = -1;
                        focusedItem = -1;

                        justShown = true;
                        // the loop goes on: the element under a tap may come after this one
                    }
                }
            }
        }
    }

    private static void setFocus(int screen, int index, boolean focus) {
        if (focus) {
            clearFocus(focusedWindow, focusedItem);
            if (state == 4
                    || state == 15
                    || state == 27) {
                selectItem(screen, index);
                if (itemAnim != -1) {
                    setAnimationFocus(screen, index, true);
                } else {
                    if (elementSubFrame >= 0) {
                        elementSubFrame++;
                        refreshPanel(screen);
                    } else {
                        elementFrame++;
                    }
                }
                applyElement(screen, index);
                repaintElement(screen, index);
            } else {
                setElementFocus(screen, index, true);
            }

            pickedWindow = screen;
            pickedItem = index;
            focusedWindow = screen;
            focusedItem = index;
        } else {
            clearFocus(pickedWindow, pickedItem);
        }
    }

    // Gives element index of window screen (the one under the cursor) its focused look back,
    // without picking it: the side panel shown again after a screen over it.
    private static void focusAction(int screen, int index) {
        if (screen >= 0) {
            setElementFocus(screen, index, true);
        }
    }

    // A screen's poll of its windows, before it reads the pick (pickedWindow/pickedItem, windowClosed,
    // pickConfirmed, pointerHeld). update() hands the keys to the open windows only while no pick is
    // held (pointerHeld), and only a pointer release lets a held pick go. So in a frame with a key
    // press, and no pick being completed, the held pick is let go and the open windows that take
    // the keys get this frame's keys.
    private static void pollInput() {
        if (!pointerHeld || windowClosed || !windowsSettled || MathUtil.getKey() == -1) {
            return;
        }
        pointerHeld = false;
        for (int w = 0; w < windowStates.length; w++) {
            if (getLowBits(w) == 4 && !pointerHeld && windowPinned[w]) {
                handleKey(w);
            }
        }
    }

    private static void updateScroll() {
        clipX = cameraX;
        clipY = cameraY;

        if (isTimerExpired(1) == false) {
            cameraX = lerp(scrollTargetX, cameraX, (int) timers[1], 1800, false);
            cameraY = lerp(scrollTargetY, cameraY, (int) timers[1], 1800, false);
        } else {
            if (timerRepeat[1] == false) {
                if (cursorDirection > -1) {
                    if (dragStartX == -1) {
                        dragStartX = cameraX;
                        dragStartY = cameraY;
                        closeTapPopup();
                        closeUnitChooser();
                    }

                    // step the camera one notch in the drag direction, larger for long drags
                    int dx = 0, dy = 0;
                    if (cursorDirection == 0) {
                        if (cursorHoldFrames < 20) {
                            dy = 15;
                        } else {
                            dy = 30;
                        }
                    } else if (cursorDirection == 3) {
                        if (cursorHoldFrames < 20) {
                            dy = -15;
                        } else {
                            dy = -30;
                        }
                    } else if (cursorDirection == 1) {
                        if (cursorHoldFrames < 20) {
                            dx = 15;
                        } else {
                            dx = 30;
                        }
                    } else if (cursorDirection == 2) {
                        if (cursorHoldFrames < 20) {
                            dx = -15;
                        } else {
                            dx = -30;
                        }
                    }
                    cursorDirection = -1;

                    cameraX -= dx;
                    cameraY -= dy;
                    dragDistance = MathUtil.max(dragDistance, MathUtil.abs(cameraY - dragStartY));
                    dragDistance = MathUtil.max(dragDistance, MathUtil.abs(cameraX - dragStartX));
                    visibleCities.trimToSize();
                }
            } else {

                cameraX = lerp(scrollTargetX, cameraX, (int) timers[1], 1800, false);
                cameraY = lerp(scrollTargetY, cameraY, (int) timers[1], 1800, false);
            }
        }

        int cmd;
        if ((cmd = MathUtil.heldKey()) == 1
                || cmd == 2
                || cmd == 3
                || cmd == 4
                || MathUtil.isKeyPressed(6)) {
            dragDistance = -1;
        }

        clampScroll();

        if ((clipX == cameraX && clipY == cameraY) && isTimerExpired(1) == false) {
            timers[1] = 0L;
        }
    }

    // Keeps the camera over the explored part of the map: the columns clipWidth..centerX and rows
    // clipHeight..centerY that computeBounds keeps (state 25 keeps its view frame in them the same way).
    private static void clampScroll() {
        cameraX = MathUtil.min(cameraX, centerX * cellWidth - 240);
        cameraX = MathUtil.max(cameraX, clipWidth * cellWidth);
        cameraY = MathUtil.min(cameraY, centerY * rowHeight - 320);
        cameraY = MathUtil.max(cameraY, clipHeight * rowHeight);
    }

    private static boolean isScrollBlocked() {

        if (!(dragDistance > 10 || (moving && !isScrollIdle())) || empireOpen || hasMessages()) {

            return false;
        } else {

            return true;
        }
    }

    private static void resetScroll() {
        dragStartX = -1;
        dragStartY = -1;
        dragDistance = -1;
    }

    static void centerOn(MapUnit me, boolean instant) {
        int TEMP_OFF_X = 120;
        int TEMP_OFF_Y = 160;
        scrollToPoint(me.posX, me.posY, TEMP_OFF_X, TEMP_OFF_Y, instant, true, true);
    }

    private static void scrollTo(MapUnit unit, int offX, int offY, boolean instant, boolean clamp) {
        scrollToPoint(unit.posX, unit.posY, offX, offY, instant, clamp, true);
    }

    private static void scrollToTile(int row, int col, boolean finish) {
        scrollToPoint(row, col, 120, 160, false, true, true);
    }

    private static void scrollToPoint(int row, int col, int offX, int offY, boolean instant, boolean clamp, boolean isPt) {
        moving = isPt && !instant;

        scrollTargetX = tileColumnX(row, col) - offX;
        scrollTargetY = (row * rowHeight) - offY;
        if (scrollTargetX == cameraX && scrollTargetY == cameraY) {
            return;
        }
        if (instant) {
            cameraX = scrollTargetX;
            cameraY = scrollTargetY;
            computeBounds(true);
            if (clamp) {
                clampScroll();
            }
        } else {
            setTimer(1, 1800L, 8);
        }
        closeTapPopup();
        resetScroll();
    }

    public static boolean isScrollIdle() {
        boolean idle = true;
        if (isTimerExpired(1) == false
                && (scrollTargetX != cameraX
                || scrollTargetY != cameraY)) {
            idle = false;
        }
        return idle;
    }

    private final static void resetBounds() {
        computeBounds(true);
    }

    // bounding box of the visible tiles, padded and clamped to the map
    private final static void computeBounds(boolean exploredOnly) {
        if (!exploredOnly) {
            clipWidth = 0;
            clipHeight = 0;
            centerX = mapCols - 0;
            centerY = mapRows - 1;
        } else {
            clipWidth = Integer.MAX_VALUE;
            clipHeight = Integer.MAX_VALUE;
            centerX = Integer.MIN_VALUE;
            centerY = Integer.MIN_VALUE;
            for (int i = 1; i < mapCols - 1; i++) {
                for (int j = 1; j < mapRows - 1; j++) {
                    Tile t;
                    if ((t = tiles[j][i]).explored) {
                        if (i < clipWidth) {
                            clipWidth = i;
                        }
                        if (i > centerX) {
                            centerX = i;
                        }
                        if (j < clipHeight) {
                            clipHeight = j;
                        }
                        if (j > centerY) {
                            centerY = j + 1;
                        }
                    }
                }
            }

            centerX += 5;
            centerY += 4;
            clipWidth -= 4;
            clipHeight -= 4;

            clipHeight = MathUtil.max(clipHeight, 0);
            clipWidth = MathUtil.max(clipWidth, 0);
            centerY = MathUtil.min(centerY, mapRows - 1);
            centerX = MathUtil.min(centerX, mapCols);
        }
    }

    private static void centerOnSelection() {
        centerOnIdleUnit(false, true);
    }

    private static void centerOnIdleUnit(boolean instant, boolean select) {
        MapUnit u;
        if ((u = findIdleUnit(playerCiv, -1)) != null) {

            if (select) {
                if (activeUnit != u) {
                    if (replayIndex == 2) {
                        beginPending();
                    }
                    deselectUnit();
                    selectUnit(u);
                    openCommandBar();
                }
            }
            centerOn(u, instant);
        } else if (instant) {

            cameraX = tileColumnX(centerY >> 1, ((centerX >> 2) * 3) + 1) - 120;
            cameraY = ((centerY >> 1) + 1) * rowHeight - 160;
        }
    }

    // The camera stops where it is: no smooth scroll (timer 1), edge scroll or drag goes on.
    private static void resetView() {
        timers[1] = 0L;
        resetScroll();
        cursorDirection = -1;
        cursorHoldFrames = 0;
        moving = false;
    }

    // Back on the map: the layer 0 image, which other screens paint their backgrounds into
    // (showScreen), is drawn afresh at the camera, kept over the explored area (a loaded game
    // brings its own camera and fog).
    private static void restoreView() {
        // the map's windows as they were saved when it opened the screen over it (saveCurrentStates)
        restoreStates();
        computeBounds(true);
        clampScroll();
        Panel.setOffsets(0, cameraX, cameraY);
        Panel.clearLayer(0);
        textWrap = true;
    }

    // Fire on the map (no window element took the press) asks for the selection under the cursor:
    // a second press on the player's selected city opens it (centerRequested, isCursorOnSelection).
    private static void scrollToCursor() {
        if (MathUtil.getKey() == 5 && !pickConfirmed) {
            centerRequested = true;
        }
    }

    // True if the map cursor stands on the tile of the selected unit or city.
    private static boolean isCursorOnSelection() {
        if (activeUnit == null) {
            return false;
        }
        screenToTile(cursorScreenX, cursorScreenY, softKeyLabels);
        return softKeyLabels[0] == activeUnit.posX && softKeyLabels[1] == activeUnit.posY;
    }

    // True if the map cursor is drawn (the test processFrame draws it by).
    private static boolean isCursorVisible() {
        return !isEnabled(59) && !isEnabled(37) && !isEnabled(60) && !minimapOpen && needsRedraw && techCount != 2;
    }

    private static void updateCursor() {
        updateCursor(true);
    }

    // The map cursor follows the pointer on a touch screen: a press puts it under the pointer, within
    // the limits handleCursorKeys keeps it in. With dragScroll a drag pans the map under the pointer
    // (the map view); without it the cursor follows the drag (the overview's frame follows the cursor).
    private static void updateCursor(boolean dragScroll) {
        if (!MathUtil.isPointerPressed() && !MathUtil.isPointerDragged()) {
            return;
        }
        if (isEnabled(59) || isEnabled(37) || isEnabled(60) || minimapOpen) {
            return;
        }
        int x = MathUtil.min(MathUtil.max(MathUtil.pointerX, 1), 240 - cursorWidth);
        int y = MathUtil.min(MathUtil.max(MathUtil.pointerY, 20), 320 - cursorHeight);
        if (dragScroll && MathUtil.isPointerDragged()) {
            cameraX -= x - cursorScreenX;
            cameraY -= y - cursorScreenY;
            clampScroll();
            dragging = true;
        }
        cursorScreenX = x;
        cursorScreenY = y;
        cursorHoldFrames = 0;
    }

    private static boolean loadGame(int index, boolean headerOnly) {
        saveBuffer = null;
        saveBuffer = MathUtil.readRecord(getDataFileName(index));
        resetBuffer();
        if (saveBuffer != null && saveBuffer.length != 0) {
            waveTimer = readBufferUnsignedByte();
            playerCiv = readBufferUnsignedByte();
            turnSide = readBufferUnsignedByte();
            specialCount = readBufferUnsignedByte();
            playerEra = readBufferUnsignedByte();
            aiEra = readBufferUnsignedByte();
            landType = readBufferUnsignedByte();
            mutationOption = readBufferUnsignedByte();
            currentLevel = readBufferUnsignedByte();
            chartHeight = readBufferUnsignedByte();
            leaderCount = readBufferUnsignedByte();
            // only the header is wanted
            if (headerOnly) {
                return true;
            }
            sideIds = readByteArray();
            paused = readBit();
            replayMode = readBit();
            eliminationOn = readBit();
            playerEliminable = readBit();
            musicPlaying = readBit();
            availabilityDirty = readBit();
            edgesDirty = readBit();
            coastDrawn = readBit();
            resourceError = readBit();
            resourceBusy = readBit();
            warDeclared = readBit();
            drawRivers = readBit();
            aiResearchDone = readBit();
            treatyPending = readBit();
            drawCoast = readBit();
            empireOpen = readBit();
            reportOpen = readBit();
            showGrid = readBit();
            sentry = readBit();
            fortified = readBit();
            tutorialShown = readBoolArray();
            windowPinned = readBoolArray();
            resourceLoaded = readBoolArray();
            channelPlaying = readBoolArray();
            replayYears = readShortArray();
            replayScores = readShortArray();
            policiesAdopted = readByteArray();
            unitsLost = readIntArray();
            fogRadius = readBufferByte();
            Engine.setItemValue(41, 0, readBufferByte());
            if (index != 3) {
                savedWindowStates[8] = readIntArray();
            }
            cameraX = (short) readBufferUnsignedShort();
            cameraY = (short) readBufferUnsignedShort();
            gameYear = (short) readBufferUnsignedShort();
            turnCount = readBufferUnsignedShort();
            culturePoints = (short) readBufferUnsignedShort();
            gold = readBufferInt();
            grossIncome = (short) readBufferUnsignedShort();
            totalExpenses = (short) readBufferUnsignedShort();
            researchRate = (short) readBufferUnsignedShort();
            happiness = (short) readBufferUnsignedShort();
            baseHappiness = (short) readBufferUnsignedShort();
            luxuries = (short) readBufferUnsignedShort();
            gameResult = readBufferByte();
            researchTech = readBufferByte();
            researchLeft = (short) readBufferUnsignedShort();
            hintY = readBufferUnsignedByte();
            techStates = readByteMatrix();
            researchedCount = readShortArray();
            baseFood = readBufferInt();
            startCitySize = readBufferInt();
            baseProduction = readBufferInt();
            capitalTrade = readBufferInt();
            startBuildings = readShortArray();
            warTarget = readBufferByte();
            policyThreshold = (short) readBufferUnsignedShort();
            wonderIndex = readBufferByte();
            playerBlastCount = readBufferByte();
            happinessBonus = readBufferByte();
            aiTurnPhase = readBufferByte();
            aiTurnStep = readBufferByte();
            aiUnitScan = (short) readBufferUnsignedShort();
            scriptArgs = readByteArray();
            sideFlags = readShortArray();
            aiPersonality = readByteArray();
            sideCounters = readByteMatrix();
            aiResearchLeft = readBufferByte();
            aiResearchState = (short) readBufferUnsignedShort();
            aiSide = readBufferByte();
            riverFrame = readBufferByte();
            waveFrame = readBufferByte();
            triggerTable = readShortMatrix();
            unitLosses = readShortMatrix();
            objectivesLeft = readBufferByte();
            scriptStates = readByteMatrix();
            scriptLine = readBufferByte();
            channelVolumes = readByteArray();
            channelTracks = readByteArray();
            channelPriorities = readByteArray();
            reportTable = readShortMatrix();
            tutorialPages = readByteArray();
            tutorialQueue.clear();
            short aiCount = (short) readBufferUnsignedShort();
            for (int slotIndex = 0; slotIndex < aiCount; slotIndex++) {
                byte[] aiData = readByteArray();
                tutorialQueue.add(aiData);
            }
            if (gameMode == 1) {
                lastMessageIndex = readBufferByte();
                closedMessageTextId = (short) readBufferUnsignedShort();
                messageWindows = readByteArray();
                messageOwners = readByteArray();
                messageTypes = readByteArray();
                messageTextIds = readShortArray();
                messageItems = readByteArray();
                short textCount;
                String[] texts;
                if ((textCount = (short) readBufferUnsignedShort()) == -1) {
                    texts = null;
                } else {
                    texts = new String[textCount];
                    for (int textIndex = 0; textIndex < textCount; textIndex++) {
                        texts[textIndex] = readString();
                    }
                }
                messageLines = texts;
                drawLabel(texts[0], messageWindows[0], messageItems[0], messageOwners[0]);
                unitBlocked = readBoolMatrix();
                buildingBlocked = readBoolMatrix();
                movableTypes = readBoolArray();
                wondersDirty = readBit();
                chartVisible = readBit();
                tutorialActive = readBit();
                techChosen = readBit();
                for (int answerIndex = 0; answerIndex < Engine.getItemCount(62); answerIndex++) {
                    Engine.setItemVisible(62, answerIndex, readBit());
                }
                reportDirty = readBit();
                reportPage = (short) readBufferUnsignedShort();
                if (reportDirty) {
                    reportBuffer.setLength(0);
                    reportBuffer.append(readString());
                    Engine.setItemText(37, 2, reportBuffer.toString());
                }
            }
            unitCount = readBufferByte();
            int ownedListCount = readBufferUnsignedShort();
            unitStack.clear();
            for (int ownedIndex = 0; ownedIndex < ownedListCount; ownedIndex++) {
                MapUnit ownedUnit = readUnit();
                unitStack.add(ownedUnit);
            }
            int enemyListCount = readBufferUnsignedShort();
            unitPath.clear();
            for (int enemyIndex = 0; enemyIndex < enemyListCount; enemyIndex++) {
                MapUnit enemyUnit = readUnit();
                unitPath.add(enemyUnit);
            }
            aiReady = readBit();
            aiDone = readBit();
            aiExpanding = readBit();
            airPanelShown = false;
            airPanelOpen = false;
            aiDefending = false;
            allUnits.clear();
            int unitCount = readBufferUnsignedShort();
            for (int unitIndex = 0; unitIndex < unitCount; unitIndex++) {
                int typeId = readBufferUnsignedByte();
                int posX = readBufferUnsignedByte();
                int posY = readBufferUnsignedByte();
                int category = readBufferUnsignedByte();
                MapUnit unit = new MapUnit(typeId, posX, posY, category);
                unit.stats = readShortArray();
                unit.state = readBufferByte();
                unit.nextState = readBufferByte();
                unit.subState = readBufferByte();
                unit.queuedState = readBufferByte();
                unit.nextSubState = readBufferByte();
                unit.queuedSubState = readBufferByte();
                unit.movePoints = readBufferUnsignedByte();
                unit.engaged = readBit();
                unit.showIcon = readBit();
                unit.canAttack = readBit();
                unit.hasAttacked = readBit();
                unit.sightReported = readBit();
                unit.startTurn(false);
                unit.hasMoved = readBit();
                unit.screenX = readBufferUnsignedShort();
                unit.screenY = readBufferUnsignedShort();
                unit.selectCount = readBufferByte();
                addSide(unit.getStat(0));
                if (unit.category == 0) {
                    unit.setCapital(unit.isCapital());
                    unit.hitCount = readBufferUnsignedByte();
                    unit.unitFlags = readByteArray();
                    unit.upgradeFlags = readByteArray();
                    unit.carryStatus = readBufferByte();
                    byte carriedType;
                    if ((carriedType = readBufferByte()) != -1) {
                        unit.currentBuild = createUnit(carriedType, 4, readBufferByte(), true);
                        unit.currentBuild.remainingCost = (short) readBufferUnsignedShort();
                    }
                } else if (unit.category == 1) {
                    unit.animId = readBufferByte();
                    unit.animLoops = readBufferByte();
                    unit.roadTurns = readBufferByte();
                    unit.destY = readBufferByte();
                    unit.destX = readBufferByte();
                    unit.originX = readBufferByte();
                    unit.roadLevel = readBufferByte();
                    unit.originY = readBufferByte();
                    unit.fromX = readBufferUnsignedShort();
                    unit.fromY = readBufferUnsignedShort();
                    unit.toX = readBufferUnsignedShort();
                    unit.toY = readBufferUnsignedShort();
                    unit.timer = (short) readBufferUnsignedShort();
                    unit.moveTime = (short) readBufferUnsignedShort();
                    unit.heading = readBufferByte();
                    unit.orderPending = readBit();
                    byte cellType;
                    if ((cellType = readBufferByte()) != -1) {
                        unit.targetCell = createTile(cellType, true);
                        unit.targetCell.value = (short) readBufferUnsignedShort();
                    }
                }
                allUnits.add(unit);
            }
            addSide(4);
            mapRows = readBufferUnsignedByte();
            mapCols = readBufferUnsignedByte();
            tiles = new Tile[mapRows][mapCols];
            (selectedTile = new Tile()).setTerrain(24, 0);
            for (int x = 0; x < tiles.length; x++) {
                for (int y = 0; y < tiles[x].length; y++) {
                    Tile tile = createTile(readBufferByte(), true);
                    tile.terrainType = readBufferByte();
                    tile.elevation = readBufferByte();
                    tile.featureType = readBufferByte();
                    tile.ownerId = readBufferByte();
                    tile.row = x;
                    tile.col = y;
                    // the outer ring is no land, as finalizeGrid makes it for a new map
                    if (isBorderTile(x, y)) {
                        tile.level = -1;
                        tile.setLayer(1);
                    }
                    short occupantIndex;
                    if ((occupantIndex = (short) readBufferUnsignedShort()) != -1) {
                        tile.ownerCity = (MapUnit) allUnits.items[occupantIndex];
                    }
                    tiles[x][y] = tile;
                }
            }
            for (int x = 0; x < tiles.length; x++) {
                for (int y = 0; y < tiles[x].length; y++) {
                    Tile tile = tiles[x][y];
                    tile.revealed = readBit();
                    tile.explored = readBit();
                }
            }
            // links between units are stored as indices into the unit list
            for (int unitIndex = 0; unitIndex < allUnits.size; unitIndex++) {
                MapUnit unit = (MapUnit) allUnits.items[unitIndex];
                short partnerIndex;
                if ((partnerIndex = (short) readBufferUnsignedShort()) != -1) {
                    unit.opponent = (MapUnit) allUnits.items[partnerIndex];
                }
                if (unit.category == 1) {
                    int routeLength;
                    if ((routeLength = readBufferUnsignedByte()) > 0) {
                        for (int step = 0; step < routeLength; step++) {
                            Tile routeTile = getTile(readBufferUnsignedByte(), readBufferUnsignedByte());
                            unit.route.add(routeTile);
                        }
                    }
                } else {
                    short transporterIndex;
                    if (unit.category == 0 && (transporterIndex = (short) readBufferUnsignedShort()) != -1) {
                        MapUnit transporter = (MapUnit) allUnits.items[transporterIndex];
                        unit.garrisonLink = transporter;
                        transporter.garrisonLink = unit;
                    }
                }
            }
            addSide(4);
            markMoveTargets();
            return true;
        }
        return false;
    }

    private static void writeUnit(MapUnit unit) {
        writeByte(unit.posX);
        writeByte(unit.posY);
        writeByte(unit.typeId);
        writeByte(unit.category);
        writeByte(unit.animId);
        writeByte(unit.animLoops);
        writeByte(unit.state);
        writeByte(unit.subState);
        writeByte(unit.nextState);
        writeBit(unit.hasStruck);
        writeShortArray(unit.stats);
    }

    private static MapUnit readUnit() {
        int posX = readBufferUnsignedByte();
        int posY = readBufferUnsignedByte();
        int typeId = readBufferUnsignedByte();
        byte category = readBufferByte();
        MapUnit unit = new MapUnit(typeId, posX, posY, category);
        unit.animId = readBufferByte();
        unit.animLoops = readBufferByte();
        unit.state = readBufferByte();
        unit.subState = readBufferByte();
        unit.nextState = readBufferByte();
        unit.hasStruck = readBit();
        unit.stats = readShortArray();
        return unit;
    }

    private static String getDataFileName(int index) {
        switch (index) {
            case 0:
                return "ipl";
            case 1:
                return "wtr";
            case 2:
                return "qpl";
            case 3:
                switch (gameMode) {
                    case 1:
                        return "rsw";
                    case 2:
                        return "rsq";
                    default:
                        return "rsi";
                }
            default:
                return null;
        }
    }

    // The save buffer. saveGame writes a game into saveBuffer and loadGame reads it back, both
    // at readPos. Booleans are packed eight to a byte, lowest bit first: the first bit after a
    // byte (or after eight bits) takes a new byte, on both sides. Arrays and strings start with
    // an unsigned 16-bit count, 0xFFFF for null; matrices hold a count of rows, then each row.
    private static int bitIndex;
    private static int bitCount;

    private static void resetBuffer() {
        readPos = 0;
        bitCount = 0;
    }

    private static byte readBufferByte() {
        bitCount = 0;
        return saveBuffer[readPos++];
    }

    private static int readBufferUnsignedByte() {
        return readBufferByte() & 0xFF;
    }

    private static int readBufferUnsignedShort() {
        return readBufferUnsignedByte() << 8 | readBufferUnsignedByte();
    }

    private static int readBufferInt() {
        return readBufferUnsignedShort() << 16 | readBufferUnsignedShort();
    }

    private static boolean readBit() {
        if (bitCount == 0) {
            bitIndex = readPos++;
        }
        boolean bit = (saveBuffer[bitIndex] >> bitCount & 1) != 0;
        bitCount = (bitCount + 1) & 7;
        return bit;
    }

    private static boolean[] readBoolArray() {
        int count = readBufferUnsignedShort();
        if (count == 0xFFFF) {
            return null;
        }
        boolean[] array = new boolean[count];
        for (int i = 0; i < count; i++) {
            array[i] = readBit();
        }
        return array;
    }

    private static byte[] readByteArray() {
        int count = readBufferUnsignedShort();
        if (count == 0xFFFF) {
            return null;
        }
        byte[] array = new byte[count];
        for (int i = 0; i < count; i++) {
            array[i] = readBufferByte();
        }
        return array;
    }

    private static short[] readShortArray() {
        int count = readBufferUnsignedShort();
        if (count == 0xFFFF) {
            return null;
        }
        short[] array = new short[count];
        for (int i = 0; i < count; i++) {
            array[i] = (short) readBufferUnsignedShort();
        }
        return array;
    }

    private static int[] readIntArray() {
        int count = readBufferUnsignedShort();
        if (count == 0xFFFF) {
            return null;
        }
        int[] array = new int[count];
        for (int i = 0; i < count; i++) {
            array[i] = readBufferInt();
        }
        return array;
    }

    private static boolean[][] readBoolMatrix() {
        int rows = readBufferUnsignedShort();
        if (rows == 0xFFFF) {
            return null;
        }
        boolean[][] matrix = new boolean[rows][];
        for (int i = 0; i < rows; i++) {
            matrix[i] = readBoolArray();
        }
        return matrix;
    }

    private static byte[][] readByteMatrix() {
        int rows = readBufferUnsignedShort();
        if (rows == 0xFFFF) {
            return null;
        }
        byte[][] matrix = new byte[rows][];
        for (int i = 0; i < rows; i++) {
            matrix[i] = readByteArray();
        }
        return matrix;
    }

    private static short[][] readShortMatrix() {
        int rows = readBufferUnsignedShort();
        if (rows == 0xFFFF) {
            return null;
        }
        short[][] matrix = new short[rows][];
        for (int i = 0; i < rows; i++) {
            matrix[i] = readShortArray();
        }
        return matrix;
    }

    private static String readString() {
        int length = readBufferUnsignedShort();
        if (length == 0xFFFF) {
            return null;
        }
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) readBufferUnsignedShort();
        }
        return new String(chars);
    }

    // The buffer grows as it fills; saveGame starts it and stores readPos bytes of it.
    private static void writeByte(int value) {
        if (readPos == saveBuffer.length) {
            byte[] larger = new byte[saveBuffer.length * 2];
            System.arraycopy(saveBuffer, 0, larger, 0, readPos);
            saveBuffer = larger;
        }
        saveBuffer[readPos++] = (byte) value;
        bitCount = 0;
    }

    private static void writeShort(int value) {
        writeByte(value >> 8);
        writeByte(value);
    }

    private static void writeInt(int value) {
        writeShort(value >> 16);
        writeShort(value);
    }

    private static void writeBit(boolean bit) {
        if (bitCount == 0) {
            writeByte(0);
            bitIndex = readPos - 1;
        }
        if (bit) {
            saveBuffer[bitIndex] |= 1 << bitCount;
        }
        bitCount = (bitCount + 1) & 7;
    }

    private static void writeBoolArray(boolean[] array) {
        if (array == null) {
            writeShort(0xFFFF);
            return;
        }
        writeShort(array.length);
        for (int i = 0; i < array.length; i++) {
            writeBit(array[i]);
        }
    }

    private static void writeByteArray(byte[] array) {
        if (array == null) {
            writeShort(0xFFFF);
            return;
        }
        writeShort(array.length);
        for (int i = 0; i < array.length; i++) {
            writeByte(array[i]);
        }
    }

    private static void writeShortArray(short[] array) {
        if (array == null) {
            writeShort(0xFFFF);
            return;
        }
        writeShort(array.length);
        for (int i = 0; i < array.length; i++) {
            writeShort(array[i]);
        }
    }

    private static void writeIntArray(int[] array) {
        if (array == null) {
            writeShort(0xFFFF);
            return;
        }
        writeShort(array.length);
        for (int i = 0; i < array.length; i++) {
            writeInt(array[i]);
        }
    }

    private static void writeBoolMatrix(boolean[][] matrix) {
        if (matrix == null) {
            writeShort(0xFFFF);
            return;
        }
        writeShort(matrix.length);
        for (int i = 0; i < matrix.length; i++) {
            writeBoolArray(matrix[i]);
        }
    }

    private static void writeByteMatrix(byte[][] matrix) {
        if (matrix == null) {
            writeShort(0xFFFF);
            return;
        }
        writeShort(matrix.length);
        for (int i = 0; i < matrix.length; i++) {
            writeByteArray(matrix[i]);
        }
    }

    private static void writeShortMatrix(short[][] matrix) {
        if (matrix == null) {
            writeShort(0xFFFF);
            return;
        }
        writeShort(matrix.length);
        for (int i = 0; i < matrix.length; i++) {
            writeShortArray(matrix[i]);
        }
    }

    private static void writeString(String s) {
        if (s == null) {
            writeShort(0xFFFF);
            return;
        }
        writeShort(s.length());
        for (int i = 0; i < s.length(); i++) {
            writeShort(s.charAt(i));
        }
    }

    // Writes the running game into save slot `index` (getDataFileName: 0..2 the game mode's save,
    // 3 the mode's restart snapshot), in exactly the order loadGame reads it.
    private static void saveGame(int index) {
        saveBuffer = new byte[8192];
        resetBuffer();
        writeByte(waveTimer);
        writeByte(playerCiv);
        writeByte(turnSide);
        writeByte(specialCount);
        writeByte(playerEra);
        writeByte(aiEra);
        writeByte(landType);
        writeByte(mutationOption);
        writeByte(currentLevel);
        writeByte(chartHeight);
        writeByte(leaderCount);
        writeByteArray(sideIds);
        writeBit(paused);
        writeBit(replayMode);
        writeBit(eliminationOn);
        writeBit(playerEliminable);
        // read back into musicPlaying, the "continue a save" flag, which is set whenever
        // loadGame reads this far: the map screen then restores the game instead of starting one
        writeBit(true);
        writeBit(availabilityDirty);
        writeBit(edgesDirty);
        writeBit(coastDrawn);
        writeBit(resourceError);
        writeBit(resourceBusy);
        writeBit(warDeclared);
        writeBit(drawRivers);
        writeBit(aiResearchDone);
        writeBit(treatyPending);
        writeBit(drawCoast);
        writeBit(empireOpen);
        writeBit(reportOpen);
        writeBit(showGrid);
        writeBit(sentry);
        writeBit(fortified);
        writeBoolArray(tutorialShown);
        writeBoolArray(windowPinned);
        writeBoolArray(resourceLoaded);
        writeBoolArray(channelPlaying);
        writeShortArray(replayYears);
        writeShortArray(replayScores);
        writeByteArray(policiesAdopted);
        writeIntArray(unitsLost);
        writeByte(fogRadius);
        Engine.selectItem(41, 0);
        writeByte(Engine.elementFrame);
        if (index != 3) {
            writeIntArray(savedWindowStates[8]);
        }
        writeShort(cameraX);
        writeShort(cameraY);
        writeShort(gameYear);
        writeShort(turnCount);
        writeShort(culturePoints);
        writeInt(gold);
        writeShort(grossIncome);
        writeShort(totalExpenses);
        writeShort(researchRate);
        writeShort(happiness);
        writeShort(baseHappiness);
        writeShort(luxuries);
        writeByte(gameResult);
        writeByte(researchTech);
        writeShort(researchLeft);
        writeByte(hintY);
        writeByteMatrix(techStates);
        writeShortArray(researchedCount);
        writeInt(baseFood);
        writeInt(startCitySize);
        writeInt(baseProduction);
        writeInt(capitalTrade);
        writeShortArray(startBuildings);
        writeByte(warTarget);
        writeShort(policyThreshold);
        writeByte(wonderIndex);
        writeByte(playerBlastCount);
        writeByte(happinessBonus);
        writeByte(aiTurnPhase);
        writeByte(aiTurnStep);
        writeShort(aiUnitScan);
        writeByteArray(scriptArgs);
        writeShortArray(sideFlags);
        writeByteArray(aiPersonality);
        writeByteMatrix(sideCounters);
        writeByte(aiResearchLeft);
        writeShort(aiResearchState);
        writeByte(aiSide);
        writeByte(riverFrame);
        writeByte(waveFrame);
        writeShortMatrix(triggerTable);
        writeShortMatrix(unitLosses);
        writeByte(objectivesLeft);
        writeByteMatrix(scriptStates);
        writeByte(scriptLine);
        writeByteArray(channelVolumes);
        writeByteArray(channelTracks);
        writeByteArray(channelPriorities);
        writeShortMatrix(reportTable);
        writeByteArray(tutorialPages);
        writeShort(tutorialQueue.size);
        for (int i = 0; i < tutorialQueue.size; i++) {
            writeByteArray((byte[]) tutorialQueue.items[i]);
        }
        if (gameMode == 1) {
            writeByte(lastMessageIndex);
            writeShort(closedMessageTextId);
            writeByteArray(messageWindows);
            writeByteArray(messageOwners);
            writeByteArray(messageTypes);
            writeShortArray(messageTextIds);
            writeByteArray(messageItems);
            if (messageLines == null) {
                writeShort(0xFFFF);
            } else {
                writeShort(messageLines.length);
                for (int i = 0; i < messageLines.length; i++) {
                    writeString(messageLines[i]);
                }
            }
            writeBoolMatrix(unitBlocked);
            writeBoolMatrix(buildingBlocked);
            writeBoolArray(movableTypes);
            writeBit(wondersDirty);
            writeBit(chartVisible);
            writeBit(tutorialActive);
            writeBit(techChosen);
            for (int i = 0; i < Engine.getItemCount(62); i++) {
                Engine.selectItem(62, i);
                writeBit(Engine.elementVisible);
            }
            writeBit(reportDirty);
            writeShort(reportPage);
            if (reportDirty) {
                writeString(reportBuffer.toString());
            }
        }
        writeByte(unitCount);
        writeShort(unitStack.size);
        for (int i = 0; i < unitStack.size; i++) {
            writeUnit((MapUnit) unitStack.items[i]);
        }
        writeShort(unitPath.size);
        for (int i = 0; i < unitPath.size; i++) {
            writeUnit((MapUnit) unitPath.items[i]);
        }
        writeBit(aiReady);
        writeBit(aiDone);
        writeBit(aiExpanding);
        writeShort(allUnits.size);
        for (int i = 0; i < allUnits.size; i++) {
            MapUnit unit = (MapUnit) allUnits.items[i];
            writeByte(unit.typeId);
            writeByte(unit.posX);
            writeByte(unit.posY);
            writeByte(unit.category);
            writeShortArray(unit.stats);
            writeByte(unit.state);
            writeByte(unit.nextState);
            writeByte(unit.subState);
            writeByte(unit.queuedState);
            writeByte(unit.nextSubState);
            writeByte(unit.queuedSubState);
            writeByte(unit.movePoints);
            writeBit(unit.engaged);
            writeBit(unit.showIcon);
            writeBit(unit.canAttack);
            writeBit(unit.hasAttacked);
            writeBit(unit.sightReported);
            writeBit(unit.hasMoved);
            writeShort(unit.screenX);
            writeShort(unit.screenY);
            writeByte(unit.selectCount);
            if (unit.category == 0) {
                writeByte(unit.hitCount);
                writeByteArray(unit.unitFlags);
                writeByteArray(unit.upgradeFlags);
                writeByte(unit.carryStatus);
                if (unit.currentBuild == null) {
                    writeByte(-1);
                } else {
                    // category and type find the template again (createUnit)
                    writeByte(unit.currentBuild.category);
                    writeByte(unit.currentBuild.getStat(4));
                    writeShort(unit.currentBuild.remainingCost);
                }
            } else if (unit.category == 1) {
                writeByte(unit.animId);
                writeByte(unit.animLoops);
                writeByte(unit.roadTurns);
                writeByte(unit.destY);
                writeByte(unit.destX);
                writeByte(unit.originX);
                writeByte(unit.roadLevel);
                writeByte(unit.originY);
                writeShort(unit.fromX);
                writeShort(unit.fromY);
                writeShort(unit.toX);
                writeShort(unit.toY);
                writeShort(unit.timer);
                writeShort(unit.moveTime);
                writeByte(unit.heading);
                writeBit(unit.orderPending);
                if (unit.targetCell == null) {
                    writeByte(-1);
                } else {
                    writeByte(unit.targetCell.typeIndex);
                    writeShort(unit.targetCell.value);
                }
            }
        }
        writeByte(mapRows);
        writeByte(mapCols);
        for (int x = 0; x < tiles.length; x++) {
            for (int y = 0; y < tiles[x].length; y++) {
                Tile tile = tiles[x][y];
                writeByte(tile.typeIndex);
                writeByte(tile.terrainType);
                writeByte(tile.elevation);
                writeByte(tile.featureType);
                writeByte(tile.getOwner());
                // -1 (no city, or one not in the list) is stored as 0xFFFF
                writeShort(tile.ownerCity == null ? -1 : allUnits.indexOf(tile.ownerCity, 0));
            }
        }
        for (int x = 0; x < tiles.length; x++) {
            for (int y = 0; y < tiles[x].length; y++) {
                writeBit(tiles[x][y].revealed);
                writeBit(tiles[x][y].explored);
            }
        }
        // links between units as indices into the unit list
        for (int i = 0; i < allUnits.size; i++) {
            MapUnit unit = (MapUnit) allUnits.items[i];
            writeShort(unit.opponent == null ? -1 : allUnits.indexOf(unit.opponent, 0));
            if (unit.category == 1) {
                int routeLength = unit.route == null ? 0 : unit.route.size;
                writeByte(routeLength);
                for (int step = 0; step < routeLength; step++) {
                    Tile routeTile = (Tile) unit.route.items[step];
                    writeByte(routeTile.row);
                    writeByte(routeTile.col);
                }
            } else if (unit.category == 0) {
                writeShort(unit.garrisonLink == null ? -1 : allUnits.indexOf(unit.garrisonLink, 0));
            }
        }
        writeRecord(getDataFileName(index), saveBuffer, readPos);
        saveBuffer = null;
        if (index < 3) {
            // bit `index` of profile byte 0 marks the mode's save
            civProfile[0] |= 1 << index;
            saveCiv();
        }
    }

    // Record stores: each record ("sys", "civ", a save or a snapshot) is the first record of
    // the RecordStore of that name, where MathUtil.readRecord/loadResource read it.
    private static void writeRecord(String name, byte[] data, int length) {
        javax.microedition.rms.RecordStore store = null;
        try {
            store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, length);
            } else {
                store.addRecord(data, 0, length);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {}
        }
    }

    private static void deleteStore(String name) {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {}
    }

    // The volume record "sys": [0] volume, [1] the online entry has been visited.
    private static void saveSys() {
        if (sysRecord == null) {
            return;
        }
        sysRecord[0] = (byte) gameVolume;
        writeRecord("sys", sysRecord, sysRecord.length);
    }

    // The profile record "civ" (137 bytes): [0] one bit per mode with a save, [1] tutorial offered,
    // [2] ending seen, [3] campaign civ chosen, [4] campaign civ, [5] grid option, [118] sound mode,
    // [119 + level] level state (0 locked, 1 open, 2 done).
    private static void saveCiv() {
        writeRecord("civ", civProfile, civProfile.length);
    }

    // Clears the progress in the profile and deletes the saves; the options (grid, sound) stay.
    private static void resetSaves() {
        for (int i = 0; i < civProfile.length; i++) {
            if (i != 5 && i != 118) {
                civProfile[i] = 0;
            }
        }
        for (int mode = 0; mode < 3; mode++) {
            deleteStore(getDataFileName(mode));
        }
        saveCiv();
    }

    // True if the profile holds anything that resetSaves would clear.
    private static boolean hasProgress() {
        for (int i = 0; i < civProfile.length; i++) {
            if (i != 5 && i != 118 && civProfile[i] != 0) {
                return true;
            }
        }
        return false;
    }

    public static final void fireProjectile(int startX, int startY, int endX, int endY, int speedPct, Sprite sprite, int spriteType) {
        fireProjectileDetailed(startX, startY, endX, endY, speedPct, sprite, spriteType, true, -1);
    }

    public static final void fireProjectileDetailed(int startX, int startY, int endX, int endY, int speedPct, Sprite sprite, int spriteType, boolean rotate, int mode) {
        if (!isNearRect(startX, startY, cameraX, cameraY, 240, 320) && !isNearRect(endX, endY, cameraX, cameraY, 240, 320)) {
            addEntry(22, false);
            return;
        }
        int slot = -1;
        for (int candidate = 0; candidate < 10; candidate++) {
            if (projectileStates[candidate * 13 + 7] == 0) {
                slot = candidate;
                break;
            }
        }
        if (slot != -1) {
            int deltaX = startX - endX;
            int deltaY = startY - endY;
            int distance = MathUtil.sqrt(deltaX * deltaX + deltaY * deltaY) * speedPct / 100;
            int base = slot * 13;
            projectileStates[base] = startX;
            projectileStates[base + 1] = startY;
            projectileStates[base + 2] = endX;
            projectileStates[base + 3] = endY;
            projectileStates[base + 8] = startX;
            projectileStates[base + 9] = startY;
            projectileStates[base + 5] = distance;
            projectileStates[base + 6] = distance;
            projectileStates[base + 10] = spriteType;
            projectileStates[base + 7] = 1;
            projectileStates[base + 11] = 0;
            projectileStates[base + 12] = mode;
            if (rotate) {
                int angle = MathUtil.normalizeAngle(MathUtil.atan2(-deltaX, -deltaY));
                int frame = sprite.getFrameIndex(sprite.getSequence(spriteType + 1, 0), 0);
                Image source = sprite.getImage(frame, 0);
                int width = source.getWidth();
                int height = source.getHeight();
                // square side large enough to hold the image at any angle
                int size = MathUtil.sqrt(height * height + width * width) + 1;
                int[] pixels = new int[width * height];
                source.getRGB(pixels, 0, width, 0, 0, width, height);
                int[] padded = new int[size * size];
                int[] rotated = new int[size * size];
                int half = size >> 1;
                int angleIndex = MathUtil.angleIndex(angle);
                int cos = MathUtil.cosOf(angleIndex);
                int sin = MathUtil.sinOf(angleIndex);
                int offsetX = (size - width) / 2;
                int offsetY = (size - height) / 2;
                for (int row = 0; row < size; row++) {
                    if (row >= offsetY && row < offsetY + height) {
                        for (int col = 0; col < size; col++) {
                            if (col >= offsetX && col < width + offsetX) {
                                padded[row * size + col] = pixels[(row - offsetY) * width + col - offsetX];
                            }
                        }
                    }
                }
                for (int x = 0; x < size; x++) {
                    for (int y = 0; y < size; y++) {
                        int srcX = half + MathUtil.roundFixed((x - half) * cos + (y - half) * sin);
                        int srcY = half + MathUtil.roundFixed((y - half) * cos - (x - half) * sin);
                        if (srcX >= 0 && srcY >= 0 && srcX < size && srcY < size) {
                            rotated[y * size + x] = padded[srcY * size + srcX];
                        }
                    }
                }
                projectileImages[slot] = Image.createRGBImage(rotated, size, size, true);
                projectileStates[base + 11] = 1;
            }
            if (projectileAnims[slot] == null) {
                projectileAnims[slot] = new Panel();
            }
            projectileAnims[slot].setSprite(sprite);
            projectileAnims[slot].setAnimation(spriteType, 1);
        }
    }

    public static final void addMessage(String text, int screenX, int screenY, int targetX, int targetY, int mode, int duration, boolean persistent) {
        floatTexts[floatNext] = text;
        floatXs[floatNext] = floatStartXs[floatNext] = (short) screenX;
        floatStartYs[floatNext] = floatYs[floatNext] = (short) screenY;
        floatAnchors[floatNext] = 3;
        floatAlphas[floatNext] = 255;
        floatPalettes[floatNext] = (byte) mode;
        floatRepeats[floatNext] = false;
        floatDelays[floatNext] = (short) duration;
        floatNext = ++floatNext % 20;
    }

    public static final int estimateDamage(MapUnit attacker, MapUnit defender) {
        int attack = attacker.computeStrength(true);
        int defense = defender.computeStrength(false);
        int maxHealth = attacker.getStat(9);
        int health = attacker.isCity() ? maxHealth : attacker.getStat(8);
        int factor;
        if (defender.isCity()) {
            factor = 7;
            attack += attack * attacker.getStat(55) / 100;
        } else if (attacker.isCity()) {
            factor = 2;
        } else {
            factor = 5;
        }
        int halfAttack = attack / 2;
        return MathUtil.max((halfAttack + halfAttack * health / maxHealth) * factor / defense, 1);
    }

    private static int rateAttack(MapUnit attacker, MapUnit defender) {
        boolean wasEngaged = attacker.engaged;
        attacker.engaged = true;
        int defenderHealth = defender.getStat(8);
        int damageDealt = estimateDamage(attacker, defender);
        int remaining;
        if ((remaining = defender.getStat(8) - damageDealt) <= 0) {
            attacker.engaged = wasEngaged;
            return Integer.MAX_VALUE;
        }
        if (!attacker.isRanged() && !attacker.isArtillery()) {
            // simulate the counterattack with the defender's reduced health
            defender.setStat(8, MathUtil.max(remaining, 0));
            int damageTaken = estimateDamage(defender, attacker);
            int attackerRemaining = attacker.getStat(8) - damageTaken;
            defender.setStat(8, defenderHealth);
            attacker.engaged = wasEngaged;
            if (attackerRemaining <= 0) {
                return Integer.MIN_VALUE;
            }
            return damageDealt - damageTaken;
        }
        attacker.engaged = wasEngaged;
        return damageDealt;
    }

    private static void chooseMoveTarget(int tx, int ty) {
        Tile tile = getTile(tx, ty);
        boolean occupied = tile.hasCity();
        boolean idle = hasForeignUnit(tx, ty, true);
        int count = fillCellList(tx, ty, nearbyUnits);
        MapUnit target = null;
        for (int candidateIndex = 0; candidateIndex < count; candidateIndex++) {
            MapUnit candidate = (MapUnit) nearbyUnits.items[candidateIndex];
            if (!isPlayerUnit(candidate) && (occupied ? candidate.isCity() : !idle || candidate.isCombatant())) {
                target = candidate;
            }
        }
        if (target == null) {
            return;
        }
        int owner = target.getStat(0);
        if (!isOpposing(playerCiv, owner)) {
            scrollStep = owner;
            attackingUnit = target;
            showMenu(20, 4, null);
            return;
        }
        if (!activeUnit.isRanged() && !activeUnit.isArtillery()) {
            Tile lastTile = (Tile) visibleCities.items[visibleCities.size - 1];
            if (lastTile.getOwner() != -1 && lastTile.getOwner() != playerCiv && !isOpposing(playerCiv, lastTile.getOwner())) {
                scrollStep = lastTile.getOwner();
                attackingUnit = target;
                showMenu(20, 4, null);
                return;
            }
            orderAttack(target);
            finishMove();
            return;
        }
        orderAttack(target);
        finishMove();
    }

    private static void selectTargetAt(int x, int y) {
        MapUnit unit = getTile(x, y).getUnit(0);
        int owner = unit.getStat(0);
        if (!isOpposing(playerCiv, owner)) {
            scrollStep = owner;
            attackingUnit = unit;
            showMenu(20, 4, null);
            addEntry(21, true);
            return;
        }
        if (unit != null) {
            orderCapture(unit);
        }
    }

    private static void orderCapture(MapUnit target) {
        ObjectList.copy(visibleCities, activeUnit.route);
        visibleCities.clear();
        activeUnit.setOpponent(target);
        activeUnit.approachAndCapture();
        activeUnit.orderPending = false;
    }

    private static void orderAttack(MapUnit target) {
        if (!activeUnit.isRanged() && !activeUnit.isArtillery()) {
            ObjectList.copy(visibleCities, activeUnit.route);
            visibleCities.clear();
            activeUnit.setOpponent(target);
            activeUnit.approachAndAttack();
            activeUnit.orderPending = false;
            return;
        }
        activeUnit.setAttackTarget(target);
    }

    // After the attack order of the tap popup (chooseMoveTarget): the unit's command bar, if unfolded, folds back to
    // its icon while the unit has moves left, as after a move order (resetLastTile)
    private static void finishMove() {
        if (replayIndex == 2 && activeUnit != null && activeUnit.movePoints > 0) {
            beginPending();
        }
    }

    public static void captureCity(MapUnit unit, MapUnit target) {
        int prevOwner = unit.getOwner();
        unit.formerOwner = prevOwner;
        if (isPlayerUnit(unit)) {
            putSlot(2, unit);
        }
        releaseUnitTile(unit);
        unit.setStat(0, target.getOwner());
        unit.setStat(8, unit.getStat(9) >> 1);
        if (isPlayerUnit(unit)) {
            revealArea(unit.posX, unit.posY, unit.getVisionRange());
        }
        if (unit.isCapital()) {
            unit.setCapital(false);
            pickCapital(prevOwner);
        }
        if (countCities(unit.getOwner()) == 1) {
            unit.setCapital(true);
        }
        unit.switchState(0);
        addEntry(12, true);
        recalcAllResources();
        markVisible(unit.posX, unit.posY, 2);
        if (isPlayerUnit(unit)) {
            unit.updateCityStats(false);
            refreshTotals(true, true);
            updateStatusPanel(true);
        }
    }

    public static void razeCity(MapUnit unit) {
        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapCols; x++) {
                Tile tile;
                if ((tile = getTile(y, x)).ownerCity == unit) {
                    tile.ownerCity = null;
                }
            }
        }
        updateTile(getTile(unit.posX, unit.posY), true);
        getTile(unit.posX, unit.posY).ownerId = -1;
        getTile(unit.posX, unit.posY).impassable = true;
        markTile(unit.posX, unit.posY);
        unit.state = 0;
        unit.nextState = 0;
        releaseUnitTile(unit);
        removeUnit(unit, false, true);
        addEntry(12, true);
        recalcAllResources();
        if (unit.isCapital()) {
            pickCapital(unit.getOwner());
        }
        addEffect(unit.posX, unit.posY, 7, true);
        playSound(30, 1);
    }

    private static void pickCapital(int ownerId) {
        MapUnit bestUnit = null;
        int highestCombatPower = 0;
        for (int i = 0; i < allUnits.size; i++) {
            MapUnit unit;
            if ((unit = (MapUnit) allUnits.items[i]).category == 0 && unit.getStat(0) == ownerId) {
                int combatPower = unit.getStat(1) + unit.getStat(14) + unit.getStat(23) + unit.getStat(27);
                if (combatPower > highestCombatPower) {
                    bestUnit = unit;
                    highestCombatPower = combatPower;
                }
            }
        }
        if (bestUnit != null) {
            bestUnit.setCapital(true);
        }
    }

    private static MapUnit findBestUnit(int owner) {
        MapUnit bestUnit = null;
        int maxDamage = 0;
        for (int i = 0; i < allUnits.size; i++) {
            MapUnit thisUnit;
            if ((thisUnit = (MapUnit) allUnits.items[i]).category == 0 && thisUnit.getStat(0) == owner) {
                int damage;
                if ((damage = thisUnit.getCombatValue()) > maxDamage) {
                    bestUnit = thisUnit;
                    maxDamage = damage;
                }
            }
        }
        return bestUnit;
    }

    private static void releaseUnitTile(MapUnit unit) {
        int owner = unit.getStat(0);
        if (unit.currentBuild != null) {
            unit.currentBuild = null;
            unit.carryStatus = -2;
        }
        if (unit.garrisonLink != null) {
            addEntry(17, false);
            unitLosses[unit.garrisonLink.getOwner()][unit.garrisonLink.getStat(4)]++;
            removeUnit(unit.garrisonLink, false, false);
            unit.garrisonLink = null;
        }
        fillCellList(unit.posX, unit.posY, nearbyUnits);
        for (int i = 0; i < nearbyUnits.size; i++) {
            MapUnit other;
            if ((other = (MapUnit) nearbyUnits.items[i]) != unit && other.getOwner() == owner) {
                addEntry(17, false);
                unitLosses[other.getOwner()][other.getStat(4)]++;
                removeUnit(other, false, false);
            }
        }
        recalcAllResources();
    }

    public static final int ceilDiv(int a, int b) {
        return a / b + (a % b == 0 ? 0 : 1);
    }

    private static MapUnit findCapital(int owner) {
        for (int i = 0; i < allUnits.size; i++) {
            MapUnit thisUnit;
            if ((thisUnit = (MapUnit) allUnits.items[i]).isCity() && thisUnit.isCapital()) {
                if (thisUnit.getStat(0) == owner) {
                    return thisUnit;
                }
            }
        }
        return null;
    }

    private static void collectUnits(int owner, ObjectList list) {
        list.clear();
        for (int i = 0; i < allUnits.size; i++) {
            MapUnit thisUnit;
            if ((thisUnit = (MapUnit) allUnits.items[i]).isCity() && thisUnit.getOwner() == owner) {
                list.add(thisUnit);
            }
        }
    }

    private static int countTiles(int owner) {
        visibleUnits.clear();
        for (int x = 0; x < mapRows; x++) {
            for (int y = 0; y < mapCols; y++) {
                Tile tile;
                if ((tile = tiles[x][y]).getOwner() == owner) {
                    visibleUnits.add(tile);
                }
            }
        }
        return visibleUnits.size;
    }

    public static boolean sameSide(MapUnit unit1, MapUnit unit2) {
        if (unit1 == null || unit2 == null) {
            return false;
        }
        return unit1.getStat(0) == unit2.getStat(0);
    }

    private static boolean isTileOwnedBy(Tile tile, MapUnit unit) {
        if (tile == null || tile.ownerCity == null || unit == null) {
            return false;
        }
        return tile.ownerCity.getStat(0) == unit.getStat(0);
    }

    public static boolean isEnemy(MapUnit unit1, MapUnit unit2) {
        if (unit1 == null || unit2 == null) {
            return false;
        }
        return isOpposing(unit1.getOwner(), unit2.getOwner());
    }

    static final String getText(int index) {
        return MathUtil.getText(index + 139);
    }

    private static int scoreSide(int side, boolean includeCities, boolean includeRanged, boolean includeMelee, boolean includeArtillery, boolean includePatrol, boolean includeCarried, boolean includeLocal) {

        int damageTotal = 0;
        for (int i = 0; i < allUnits.size; i++) {
            MapUnit unit;
            if ((unit = (MapUnit) allUnits.items[i]).getStat(0) == side) {
                if (unit.category == 0 && includeCities) {
                    damageTotal += unit.getCombatValue();
                } else {
                    if (unit.category == 1 && (unit.isMelee() && includeMelee || unit.isRanged() && includeRanged || unit.isArtillery() && includeArtillery || unit.isMounted() && includePatrol)
                            && (includeLocal || unit.garrisonLink == null)) {
                        damageTotal += unit.getCombatValue();
                    }
                }
            }
        }
        int carriedScore = 0;
        for (int i = 0; i < allUnits.size; i++) {
            MapUnit unit;
            MapUnit carried;
            if ((unit = (MapUnit) allUnits.items[i]).category == 0 && unit.getStat(0) == side && unit.currentBuild != null
                    && (carried = unit.currentBuild).category == 1
                    && (carried.isMelee() && includeMelee || carried.isRanged() && includeRanged || carried.isArtillery() && includeArtillery || carried.isMounted() && includePatrol)) {
                carriedScore += carried.getCombatValue() * unit.getCarriedPercent() / 100;
            }
        }
        return damageTotal + carriedScore;
    }

    private static boolean hasCommander(int owner) {
        ObjectList tempList = owner == playerCiv ? unitStack : unitPath;
        for (int i = 0; i < tempList.size; i++) {
            MapUnit thisUnit;
            if ((thisUnit = (MapUnit) tempList.items[i]).state == 14) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAnimatingUnit(int owner) {
        for (int i = 0; i < allUnits.size; i++) {
            MapUnit thisUnit;
            if ((thisUnit = (MapUnit) allUnits.items[i]).getStat(0) == owner) {
                if (thisUnit.isAnimating()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int signum(int value) {
        if (value == 0) {
            return value;
        }
        if (value > 0) {
            return 1;
        }
        return -1;
    }

    public static int nextCityNameId(int owner) {

        int baseId = 246 + (owner) * 10;

        for (int offset = 0; offset < 10; offset++) {
            int candidateId = baseId + offset;
            boolean isAvailable = true;
            for (int i = 0; i < allUnits.size; i++) {
                if (((MapUnit) allUnits.items[i]).getStat(7) == candidateId) {
                    isAvailable = false;
                    break;
                }
            }
            if (isAvailable) {
                return baseId + offset;
            }
        }

        return 0; // all ids taken
    }

    private static boolean hasSlot(int value, int index) {
        return (value >> index & 1) == 1;
    }

    private static byte clearBit(byte flags, int bit) {
        return (byte) (flags & ~(1 << bit));
    }

    private static void markVisited(Tile tile, boolean[][] grid) {
        grid[tile.row][tile.col] = true;
    }

    private static boolean isVisited(boolean[][] grid, Tile tile) {
        return grid[tile.row][tile.col];
    }

    private static void clearFlags(boolean[][] array) {
        for (int y = 0; y < array.length; y++) {
            for (int x = 0; x < array[y].length; x++) {
                array[y][x] = false;
            }
        }
    }

    static boolean findPath(ObjectList pathBuffer, int startX, int startY, int goalX, int goalY, int owner, int mode, boolean useTerrainCost, int blockMask, boolean strictGoal) {

        boolean goalReachable;
        Tile stepTile;
        pathBuffer.clear();

        // flood fill to check that the goal can be reached at all
        floodFill:
        {
            if (startX == goalX && startY == goalY) {
                goalReachable = false;
                break floodFill;
            }

            clearFlags(openCells);
            clearFlags(closedCells);
            openCells[startX][startY] = true;

            int direction;
            int neighborX;
            int neighborY;

            do {
                direction = 0;

                for (int x = 0; x < mapRows; x++) {
                    for (int y = 0; y < mapCols; y++) {
                        if (openCells[x][y]) {
                            for (int d = 0; d < 6; d++) {
                                getNeighborOffset(x, y, d, softKeyLabels);
                                neighborX = softKeyLabels[0];
                                neighborY = softKeyLabels[1];

                                if (!isBorderTile(neighborX, neighborY)) {
                                    stepTile = tiles[neighborX][neighborY];
                                    boolean isGoal = neighborX == goalX && neighborY == goalY;
                                    boolean canMove = canMoveTo(stepTile, blockMask, owner) || isGoal && !strictGoal;

                                    boolean costMet = canMove && stepTile.moveCost >= mode;

                                    if (costMet && !isVisited(openCells, stepTile) && !isVisited(closedCells, stepTile)) {
                                        markVisited(stepTile, openCells);
                                        direction = 1;
                                    }

                                    if (isGoal) {
                                        goalReachable = costMet;
                                        break floodFill;
                                    }
                                }
                            }

                            closedCells[x][y] = true;
                            openCells[x][y] = false;
                        }
                    }
                }
            } while (direction != 0);

            goalReachable = false;
        }

        if (!goalReachable) {
            return false;
        }

        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapCols; x++) {
                tiles[y][x].weight = useTerrainCost ? tiles[y][x].moveCost : 10;
            }
        }

        clearFlags(openCells);
        clearFlags(closedCells);

        // best-first search from the start towards the goal
        Tile currentTile = tiles[startX][startY];
        currentTile.pathMark = null;
        currentTile.pathCost = 0;

        Tile targetTile = tiles[goalX][goalY];
        int direction;
        do {
            markVisited(currentTile, closedCells);

            int baseX = currentTile.row;
            int baseY = currentTile.col;

            for (direction = 0; direction < 6; direction++) {
                decodeDirection(baseX, direction, softKeyLabels);
                int adjX = baseX + softKeyLabels[0];
                int adjY = baseY + softKeyLabels[1];

                if (isBorderTile(adjX, adjY)) {
                    continue;
                }

                Tile neighborTile = tiles[adjX][adjY];
                boolean isTarget = neighborTile.row == goalX && neighborTile.col == goalY;

                if (neighborTile.moveCost < mode) {
                    continue;
                }

                if (isVisited(openCells, neighborTile) || isVisited(closedCells, neighborTile)) {
                    continue;
                }

                boolean passable = canMoveTo(neighborTile, blockMask, owner) || isTarget && !strictGoal;

                if (!passable) {
                    continue;
                }

                neighborTile.pathMark = tiles[baseX][baseY];
                markVisited(neighborTile, openCells);
            }

            Tile bestTile = null;
            int minMetric = Integer.MAX_VALUE;

            for (int x = 0; x < mapRows; x++) {
                for (int y = 0; y < mapCols; y++) {
                    if (!openCells[x][y]) {
                        continue;
                    }
                    Tile tile = tiles[x][y];
                    int metric = MathUtil.abs(tile.col - goalY)
                            + MathUtil.abs(tile.row - goalX)
                            + tile.pathMark.pathCost;

                    metric += tile.weight;

                    if (metric < minMetric) {
                        minMetric = metric;
                        bestTile = tile;
                    }
                }
            }

            if (bestTile == null) {
                return false;
            }

            bestTile.pathCost = bestTile.pathMark.pathCost + (useTerrainCost ? bestTile.moveCost : 10);

            openCells[bestTile.row][bestTile.col] = false;
            currentTile = bestTile;

        } while (currentTile != targetTile);

        // walk back from the target, inserting each tile at the front of the path
        Tile walker = targetTile;
        do {
            if (pathBuffer.size < 0) {
                throw new ArrayIndexOutOfBoundsException();
            }
            pathBuffer.ensureCapacity(pathBuffer.size + 1);
            System.arraycopy(pathBuffer.items, 0, pathBuffer.items, 1, pathBuffer.size);
            pathBuffer.items[0] = walker;
            pathBuffer.size++;
        } while ((walker = walker.pathMark) != null);
        pathBuffer.removeAt(0);

        return true;
    }

    private static void expandReach(Tile origin, ObjectList results) {
        Tile neighbor;
        for (int d = 0; d < 6; d++) {
            getNeighborOffset(origin.row, origin.col, d, softKeyLabels);
            if (isInBounds(softKeyLabels[0], softKeyLabels[1])) {
                if ((neighbor = tiles[softKeyLabels[0]][softKeyLabels[1]]).moveCost > 0) {
                    if (!results.contains(neighbor)) {
                        neighbor.pathCost = Integer.MIN_VALUE;
                        for (int d2 = 0; d2 < 6; d2++) {
                            getNeighborOffset(neighbor.row, neighbor.col, d2, softKeyLabels);
                            if (isInBounds(softKeyLabels[0], softKeyLabels[1])) {
                                Tile neighborNeighbor;
                                if (results.contains(neighborNeighbor = tiles[softKeyLabels[0]][softKeyLabels[1]])) {
                                    int remaining;
                                    if ((remaining = neighborNeighbor.pathCost - neighbor.moveCost) > neighbor.pathCost) {
                                        neighbor.pathCost = remaining;
                                    }
                                }
                            }
                        }
                        results.add(neighbor);
                        if (neighbor.pathCost > 0) {
                            expandReach(neighbor, results);
                        }
                    }
                }
            }
        }
    }

    public static int getDirection(int startX, int startY, int goalX, int goalY) {
        int diffX = goalX - startX;
        int diffY = goalY - startY;
        if (MathUtil.abs(startX - goalX) > 1) {
            diffX = signum(diffX);
        }
        if (MathUtil.abs(startY - goalY) > 1) {
            diffY = signum(diffY);
        }
        int result;
        if ((result = edgeIndices[startX % 2 * 3 + diffX + 1][diffY + 1]) == -1) {
            int startIndex = tileColumnX(startX, startY);
            int endIndex = tileColumnX(goalX, goalY);
            result = cornerIndices[signum(goalX * rowHeight - startX * rowHeight) + 1][signum(endIndex - startIndex) + 1];
        }
        return result;
    }

    private static void decodeDirection(int baseX, int encoded, int[] output) {
        for (int x = (baseX = MathUtil.abs(baseX)) % 2 * 3; x < baseX % 2 * 3 + 3; x++) {
            for (int y = 0; y < 3; y++) {
                if (edgeIndices[x][y] == encoded) {
                    output[0] = x - baseX % 2 * 3 - 1;
                    output[1] = y - 1;
                }
            }
        }
    }

    public static int countCities(int owner) {
        int count = 0;
        for (int i = 0; i < allUnits.size; i++) {
            MapUnit thisUnit;
            if ((thisUnit = (MapUnit) allUnits.items[i]).category == 0) {
                if (thisUnit.getStat(0) == owner) {
                    count++;
                }
            }
        }
        return count;
    }

    private static int countCombatUnits(int owner) {
        int count = 0;
        for (int i = 0; i < allUnits.size; i++) {
            MapUnit thisUnit;
            if ((thisUnit = (MapUnit) allUnits.items[i]).isCombatant() && thisUnit.category == 1) {
                if (thisUnit.getStat(0) == owner) {
                    count++;
                }
            }
        }
        return count;
    }

    private static int countCitiesProducing(int owner, int unitType, boolean flag) {
        int count = 0;
        for (int i = 0; i < allUnits.size; i++) {
            MapUnit thisUnit;
            if ((thisUnit = (MapUnit) allUnits.items[i]).getStat(0) == owner) {
                if (thisUnit.category == 0 && thisUnit.currentBuild != null) {
                    if (thisUnit.currentBuild.category == 1) {
                        if (thisUnit.currentBuild.getStat(4) == unitType) {
                            count++;
                        }
                    }
                }
            }
        }
        return count;
    }

    private static MapUnit findNearestCity(MapUnit unit, int owner, boolean b1, boolean b2, boolean b3) {
        int minDistance = Integer.MAX_VALUE;
        MapUnit nearestUnit = null;
        for (int i = 0; i < allUnits.size; i++) {
            MapUnit thisUnit;
            if ((thisUnit = (MapUnit) allUnits.items[i]).isCity() && thisUnit.getStat(0) == owner) {
                if (!thisUnit.isSameTile(unit)) {
                    int distance;
                    if ((distance = unitDistance(unit, thisUnit)) < minDistance) {
                        minDistance = distance;
                        nearestUnit = thisUnit;
                    }
                }
            }
        }
        return nearestUnit;
    }

    private static boolean hasUnitAt(int x, int y) {
        return getTile(x, y).isOccupied();
    }

    private static boolean hasForeignUnit(int x, int y, boolean combatant) {
        getTile(x, y).collectUnits(nearbyUnits);
        for (int i = 0; i < nearbyUnits.size; i++) {
            MapUnit thisUnit;
            if ((thisUnit = (MapUnit) nearbyUnits.items[i]).category == 1) {
                if (combatant && thisUnit.isCombatant() || !combatant && !thisUnit.isCombatant()) {
                    if (!isPlayerUnit(thisUnit)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean hasOtherWorker(Tile tile, MapUnit unit) {
        for (MapUnit other = tile.firstUnit(); other != null; other = tile.nextUnit()) {
            if (other.category == 1 && other.getStat(4) == 1 && other != unit) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasCityAt(int x, int y) {
        return getTile(x, y).hasCity();
    }

    public static boolean isBusy(Tile tile) {
        return tile.hasCity();
    }

    public static final MapUnit createUnit(int category, int baseId,
            int typeId, boolean asCopy) {

        for (int i = 0; i < unitTemplates.size; i++) {

            MapUnit template;
            if ((template = (MapUnit) unitTemplates.items[i]).category == category) {

                if (template.getStat(4) == typeId) {
                    if (asCopy) {
                        return template.copy();
                    }
                    return template;
                }
            }
        }
        return null;
    }

    private static int sumField(int owner, int field) {
        int total = 0;
        for (int i = 0; i < allUnits.size; i++) {
            MapUnit u;
            if ((u = (MapUnit) allUnits.items[i]).getStat(0) == owner) {
                total += u.getStat(field);
            }
        }
        return total;
    }

	private static MapUnit findIdleCity() {
		for (int i = 0; i < allUnits.size; i++) {
			MapUnit u;
			if ((u = (MapUnit)allUnits.items[i]).category == 0 && u.carryStatus == -2 && isPlayerUnit(u) && !resourceError)
				return u;
		}
		return null;
	}
	
	static final int lerp(int from, int to, int progress, int total, boolean round) {
		return from + ((to - from) * progress) / total;
	}

	// Builds an image padded by blurRadius on every side: pixels of src above the alpha
	// threshold become solid blurColor, the rest get a blurred alpha of blurColor.
	private static Image blurImage(int[] src, int width, int height, int blurRadius, int blurColor, int alphaThreshold) {
		if (src == null)
			return null;
		int newWidth = width + (blurRadius << 1);
		int newHeight = height + (blurRadius << 1);
		int arraySize = newWidth * newHeight;
		int[] newData = new int[arraySize];
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                int newPixelIndex = y * newWidth + x;
                int curY = y - blurRadius;
                int curX = x - blurRadius;
                int aTotal = 0;
                int startY = curY - blurRadius;
                int endY = curY + blurRadius;
                int startX = curX - blurRadius;
                int endX = curX + blurRadius;
                int red = getRed(blurColor);
                int green = getGreen(blurColor);
                int blue = getBlue(blurColor);
                int maxC = blurRadius * blurRadius;
                
                if (curX >= 0 && curX < width && curY >= 0 && curY < height
                		&& getAlpha(src[curY * width + curX]) > alphaThreshold) {
                	newData[newPixelIndex] = 0xFF000000 | blurColor;
                } else {
	                for (int u = startY; u < endY; u++) {
	                	for (int v = startX; v < endX; v++) {
		               		if (u < 0 || u >= height || v < 0 || v >= width)
		               			continue;
		               		int pixelIndex = u * width + v;
		               		int pixelAlpha = getAlpha(src[pixelIndex]);
		               		aTotal += pixelAlpha;
		               	}
	               	}
	               	int avgAlpha = aTotal / maxC;
	               	newData[newPixelIndex] = packArgb(avgAlpha, red, green, blue);
                }
            }
        }
        return Image.createRGBImage(newData, newWidth, newHeight, true);
	}
	
	private static int getAlpha(int argb) {
		return (argb) >>> 24;
	}
	
	private static int getRed(int argb) {
		return (argb >> 16) & 0xFF;
	}
	
	private static int getGreen(int argb) {
		return (argb >> 8) & 0xFF;
	}
	
	private static int getBlue(int argb) {
		return argb & 0xFF;
	}
	
	private static int packArgb(int a, int r, int g, int b) {
		if (a > 255)
			a = 255;
		if (r > 255)
			r = 255;
		if (g > 255)
			g = 255;
		if (b > 255)
			b = 255;
		return (a << 24) | (r << 16) | (g << 8) | b;
	}
	
	public static void markMoveTargets() {
		MapUnit capital;
		if ((capital = findCapital(turnSide)) == null)
			return;

		visibleUnits.clear();
		collectReachableTiles(visibleUnits, getTile(capital.posX, capital.posY), -1, true);
		for (int i = 0; i < allUnits.size; i++) {
			MapUnit u;
			if ((u = (MapUnit)allUnits.items[i]).isCity() && u.getOwner() == turnSide && !u.isCapital()) {
				if (visibleUnits.indexOf(getTile(u.posX, u.posY), 0) != -1) {
					u.linkedCapital = capital;
					addEntry(30, false);
				}
			}
		}
	}

	// Flood fill over connected tiles of the same region (any region when owner is -1).
	private static void collectReachableTiles(ObjectList list, Tile from, int regionId, boolean reset) {
		if (reset)
			clearFlags(openCells);
		int cx = from.row;
		int cy = from.col;
		for (int dir = 0; dir < 6; dir++) {
			getNeighborOffset(cx, cy, dir, softKeyLabels);
			Tile tile;
			if ((tile = getTile(softKeyLabels[0], softKeyLabels[1])).region == -1)
				continue;
			if (regionId != -1 && tile.region != regionId)
				continue;

			if (!isVisited(openCells, tile)) {
				list.add(tile);
				markVisited(tile, openCells);
				collectReachableTiles(list, tile, regionId, false);
			}
		}
	}
	
	private static void resetIdleUnits() {
		for (int i = 0; i < allUnits.size; i++) {
			MapUnit u;
			if (!isPlayerUnit(u = (MapUnit)allUnits.items[i])) {
				if (u.getOwner() == 4)
					continue;
				if (u.isCity() || !u.isCombatant())
					continue;
				u.switchState(6);
			}
		}
	}
	
	private static void fillVisitedFlags(boolean value) {
		for (int i = 0; i < resourceLoaded.length; i++)
			resourceLoaded[i] = !value;
	}
	
	public static Tile pickRandomTile(Tile origin, boolean requireTech) {
		nearbyCities.clear();
		for (int i = 0; i < neighbourTiles.length; i++) {
			Tile t = neighbourTiles[i];
			int tech = requireTech ? t.requiredTech : -1;
			if (t.baseTypeId == origin.typeIndex && (tech == -1 || isResearched(tech, origin.getOwner() == playerCiv))) {
				nearbyCities.add(neighbourTiles[i].copy());
			}
		}
		if (nearbyCities.size > 0)
			return (Tile)nearbyCities.items[MathUtil.random(0, nearbyCities.size)];
		else
			return null;
	}
	
	public static boolean hasMultipleUnits(int tx, int ty, boolean combatants) {
		int count = 0;
		Tile t;
		for (MapUnit m = (t = getTile(tx, ty)).firstUnit(); m != null;
			m = t.nextUnit()) {
			if ((combatants && m.isCombatant() && !m.isCity()) || (!combatants && !m.isCombatant())) {
				if (m.getStat(8) > 0) {
					count++;
				}
			}
		}
		return count > 1;
	}

	private static boolean hasCombatUnit(Tile tile) {
		MapUnit m = tile.firstUnit();
		do {
			if (m != null && m.isCombatant())
				return true;
		} while ((m = tile.nextUnit()) != null);
		return false;
	}

	private static MapUnit findCityAt(int tx, int ty) {
		Tile t;
		MapUnit m = (t = getTile(tx, ty)).firstUnit();
		do {
			if (m != null && m.isCity())
				return m;
		} while ((m = t.nextUnit()) != null);
		return null;
	}

	private static void activateUnit(int x, int y, boolean combatant, int unitCategory) {
		activateUnitAction(x, y, combatant, 0, unitCategory);
	}
	
	// Picks the action-th unit of category cat at the cell and hands it the turn.
	private static void activateUnitAction(int cx, int cy, boolean combatant, int rank, int unitCategory) {
		int count = 0;
		int size = fillCellList(cx, cy, nearbyUnits);
		for (int i = 0; i < size; i++) {
			MapUnit m;
			if ((m = (MapUnit)nearbyUnits.items[i]).category != unitCategory)
				continue;
			if (m.isCombatant() != combatant)
				continue;
			if (count == rank) {
				if (unitCategory != 0) {
					if (combatant)
						playSound(59, 1);
					deselectUnit();
					selectUnit(m);
					openCommandBar();
				} else {
					if (!resourceError && !resourceBusy) {
						saveStates(state);
						playSound(53, 1);
						queueScreen(17, false, true);
						deselectUnit();
						selectUnit(m);
						MathUtil.clearKey();
					}
				}
				return;
			}
			count++; 
		}
	}
	
	public static boolean isOwnedTileFlag(Tile tile, boolean neutral) {
		if (neutral) {
			return tile.improvement != -1 && tile.improvement < 5;
		} else {
			return tile.improvement != -1;
		}
	}

	public static boolean revealArea(int x, int y, int range) {
		boolean expanded = false;
		ObjectList nearby = collectNearby(x, y, nearbyCities, range);
		for (int i = 0; i < nearby.size; i++) {
			Tile t;
			if (!(t = (Tile)nearby.items[i]).explored) {
				expanded = true;
				t.setExplored(1);
				if (t.spreads()) {
					revealArea(t.row, t.col, 1);
				}
				t.needsUpdate = true;
				collectNearby(t.row, t.col, visibleUnits, 1);
				for (int j = 0; j < visibleUnits.size; j++) {
					Tile t2 = (Tile)visibleUnits.items[j];
					t2.needsUpdate = true;
				}
			}
		}
        if (expanded) {
            advisorEnabled = true;
            computeBounds(true);
        }
        return expanded;
    }

	public static final boolean isNearRect(int x, int y, int rx, int ry, int rw, int rh) {
		boolean hovering = false;
        int margin = MathUtil.max(cellWidth, rowHeight);
        if (x + margin > rx && x - margin < rx + rw && y + margin > ry && y - margin < ry + rh) {
            hovering = true;
        }
        return hovering;
    }

    public static final void setTile(int mx, int my, Tile tile) {
        Tile other = tiles[mx][my];
        tile.frame = other.frame;
        tile.ownerCity = other.ownerCity;
        tile.units = other.units;
        tile.ownerId = other.ownerId;
        tile.roadType = other.roadType;
        tile.overlay = other.overlay;
        tile.row = mx;
        tile.col = my;
        tile.variant = other.variant;
        tile.region = other.region;
        tile.borderMask = other.borderMask;
        if (tile.region != -1) {
            tile.capacity = other.capacity;
            tile.movement = other.movement;
        }
        tiles[mx][my] = tile;
        markTile(mx, my);
    }
    
	public static final void updateTileOwner(int x, int y, int owner, int move) {
		tiles[x][y].setOwner(owner);
		tiles[x][y].movement = move;
		markTile(x, y);
	}
	
	// Lays a road on tile (x, y): level 0 a road, 1 a railroad (tech 38); owner is the side whose city or worker
	// lays it. A city gets one on its own tile when founded (MapUnit.startTurn); a worker on an automatic order
	// (setMoveOrder, the AI's tryBuildRoad) builds one on each tile of its way where isBelowLimit finds a lower level.
	// The tile keeps the best level it had (roadType, -1 = no road) and is redrawn.
	public static final void layRoad(int x, int y, int level, short owner) {
		Tile tile = getTile(x, y);
		if (tile == null || tile.roadType >= level) {
			return;
		}
		tile.roadType = level;
		markTile(x, y);
	}
	
	private static boolean isTileExplored(int x, int y) {
		return tiles[x][y].explored;
	}
	
	// Even rows are shifted by half a cell, odd rows are not.
	private static void screenToTile(int px, int py, int[] out) {
		int viewY = py + cameraY;
		int viewX = px + cameraX;
		int row = (viewY + rowHeight / 2) / rowHeight;
		int col = (viewX + (1 - (row % 2)) * cellWidth / 2)
				/ cellWidth;
		out[0] = row;
		out[1] = col;
	}
		
	public static final Tile getTile(int x, int y) {
		if (isInBounds(x, y))
			return tiles[x][y];
		else
			return null;
	}
	
	static void tileToScreen(int mx, int my, int[] out) {
		out[0] = tileColumnX(mx, my) - cameraX;
		out[1] = tileRowY(mx) - cameraY;
	}
	
	private static int tileScreenX(int mx, int my) {
		return tileColumnX(mx, my) - cameraX;
	}
	
	private static int tileScreenY(int mx, int my) {
		return tileRowY(mx) - cameraY;
	}
	
	static int toViewX(int wx) {
		return wx - cameraX;
	}
	
	static int toViewY(int wy) {
		return wy - cameraY;
	}
	
	static void viewToWorld(int sx, int sy, int[] out) {
		out[0] = sx + cameraX;
		out[1] = sy + cameraY;
	}
	
	static int tileColumnX(int mx, int my) {
		return my * cellWidth + cellWidth * (mx % 2) / 2;
	}
	
	static int tileRowY(int mx) {
		return mx * rowHeight;
	}
	
	private static int unitDistanceToTile(MapUnit unit, Tile tile) {
		return hexDistance(unit.posX, unit.posY, tile.row, tile.col);
	}
	
	static final int unitDistance(MapUnit a, MapUnit b) {
		return hexDistance(a.posX, a.posY, b.posX, b.posY);
	}
	
	// Counts the steps taken when walking cell by cell towards the target.
	private static int hexDistance(int cx, int cy, int tx, int ty) {
		int distance = 0;
		int tempX = cx;
		int tempY = cy;
		while (tempX != tx || tempY != ty) {
			int dir = getDirection(tempX, tempY, tx, ty);
			decodeDirection(tempX, dir, softKeyLabels);
			tempX += softKeyLabels[0];
			tempY += softKeyLabels[1];
			distance++;
		}
		return distance;
	}
	
	public static final boolean isTileOnScreen(int row, int col) {
		int pixelX = tileColumnX(row, col);
		int pixelY = tileRowY(row);
		return isNearRect(pixelX, pixelY, cameraX, cameraY, 240, 320);
	}
	
	static boolean isBorderTile(int tx, int ty) {
		return tx < 1 || tx >= mapRows - 1 || ty < 1 || ty >= mapCols - 1;
	}
	
	private static boolean inBounds(int x, int y) {
		if (x <= 4 || x >= mapRows - 4 || y <= 4 || y >= mapCols - 4)
			return false;
		else
			return true;
	}
	
	private static boolean isInBounds(int cx, int cy) {
		if (cx < 0 || cx >= mapRows || cy < 0 || cy >= mapCols)
			return false;
		else
			return true;
	}
	
	static boolean isInLevelBounds(int lx, int ly) {
		if (lx < 0 || lx >= worldWidth || ly < 0 || ly >= worldHeight)
			return false;
		else
			return true;
	}
	
	// Each bit of side rules out one kind of unit on the tile; bit 64 requires a compatible tile owner.
	static boolean canMoveTo(Tile tile, int blockMask, int owner) {
		boolean result = true;
		boolean ownCombatant = false;
		boolean otherCity = false;
		boolean otherCombatant = false;
		boolean ownCity = false;
		boolean otherCivilian = false;
		boolean ownCivilian = false;
		boolean ownerAllowed = false;
		MapUnit m = tile.firstUnit();
		int tileOwner = tile.getOwner();
		if (owner == -1 || tileOwner == -1 || tileOwner == owner || (isOpposing(owner, tileOwner))) {
			ownerAllowed = true;
		}
		while (m != null) {
			if (m.isCity()) { 
				if (owner != m.getOwner()) {
					otherCity = true;
				} else {
					ownCity = true;
				}
			} else if (m.isCombatant()) {
				if (owner != m.getOwner()) {
					otherCombatant = true;
				} else {
					ownCombatant = true;
				}	
			} else {
				if (owner != m.getOwner()) {
					otherCivilian = true;
				} else {
					ownCivilian = true;
				}
			}
			m = tile.nextUnit();
		}
		if ((blockMask & 1) != 0) 
			result = !otherCombatant;
		if ((blockMask & 2) != 0)
			result = result && !otherCivilian;
		if ((blockMask & 4) != 0) 
			result = result && !otherCity;
		if ((blockMask & 16) != 0)
			result = result && !ownCombatant;
		if ((blockMask & 8) != 0)
			result = result && !ownCivilian;
		if ((blockMask & 32) != 0)
			result = result && !ownCity;	
		if ((blockMask & 64) != 0)
			result = result && ownerAllowed;
		return result;
	}

	public static final ObjectList collectNearby(int x, int y, ObjectList list, int distance) {
		collectTilesInRange(x, y, list, distance, true);
		return list;
	}
	
	private static void fillNeighbors(int x, int y, Tile[] out) {
        for (int dir = 0; dir < 6; dir++) {
            getNeighborOffset(x, y, dir, softKeyLabels);
            if (isInBounds(softKeyLabels[0], softKeyLabels[1])) {
                out[dir] = getTile(softKeyLabels[0], softKeyLabels[1]);
            } else {
                out[dir] = null;
            }
        }
    }
    
    public static final void expandRegion(int x, int y, int range, MapUnit unit) {
    	visibleUnits.clear();
    	visibleUnits.add(tiles[x][y]);
    	assignTileUnit(x, y, unit);
    	evictUnits(tiles[x][y]);
    	
    	for (int i = 0; i < 1; i++) {
    		int len = visibleUnits.size;
    		for (int k = 0; k < len; k++) {
    			Tile t = (Tile)visibleUnits.items[k];
    			for (int dir = 0; dir < 6; dir++) {
    				getNeighborOffset(t.row, t.col, dir, softKeyLabels);
    				if (isInBounds(softKeyLabels[0], softKeyLabels[1])
    					&& !visibleUnits.contains(tiles[softKeyLabels[0]][softKeyLabels[1]])
    					&& getTile(softKeyLabels[0], softKeyLabels[1]).ownerCity == null) {
    					visibleUnits.add(tiles[softKeyLabels[0]][softKeyLabels[1]]);
    					assignTileUnit(softKeyLabels[0], softKeyLabels[1], unit);
    					evictUnits(tiles[softKeyLabels[0]][softKeyLabels[1]]);
    				}
    			}
   			}
   		}
   	}

    private static void assignTileUnit(int x, int y, MapUnit unit) {
    	setTileOwner(getTile(x, y), unit);
	}
	
	private static void setTileOwner(Tile tile, MapUnit unit) {
		tile.ownerCity = unit;
		tile.setOwner(unit.getOwner());
		unit.setStat(27, 1);
	}
	
	private static void getNeighborOffset(int x, int y, int dir, int[] out) {
        decodeDirection(x, dir, out);
        out[0] += x;
        out[1] += y;
    }
	
	public static final Tile getNeighborAt(int x, int y, int dir) {
		decodeDirection(x, dir, softKeyLabels);
        int newX = x + softKeyLabels[0];
        int newY = y + softKeyLabels[1];
        if (newX < 0 )
        	newX = 0;
        if (newX > mapRows - 1)
        	newX = mapRows - 1;
        if (newY < 0)
        	newY = 0;
        if (newY > mapCols - 1)
        	newY = mapCols - 1;
        return getTile(newX, newY);
	}

	public static final Tile findFreeNeighbor(int x, int y) {
		for (int dir = 0; dir < 6; dir++) { 
			getNeighborOffset(x, y, dir, softKeyLabels);
	        Tile tile;
	        if ((tile = getTile(softKeyLabels[0], softKeyLabels[1])) != null) {
	        	if (tile.capacity > 0 && !hasUnitAt(softKeyLabels[0], softKeyLabels[1]))
	        	return tile;
	        }
        }
		return null;
	}
	
	private static Tile createTile(int id, boolean asCopy) {
		int size = neighbourTiles.length;
		for (int i = 0; i < size; i++) {
			if (neighbourTiles[i].typeIndex == id) {
				if (asCopy)
					return neighbourTiles[i].copy();
				else 
					return neighbourTiles[i];
			}
		}
		return null;		
	}
	
	public static void refreshTile(Tile tile) {
		updateTile(tile, true);
	}
	
	private static void updateTile(Tile tile, boolean tileLock) {
		if (tile.canTransform()) {
			Tile t = createTile(tile.baseTypeId, true);
			setTile(tile.row, tile.col, t);
			int id = getMappedIndex(tile.improvement);
			int owner = tile.getOwner();
			if (tileLock && tile.improvement != -1 && (id == -1 || isResearched(id, owner == playerCiv))) {
				recalcAllResources();
			}
			addEffect(tile.row, tile.col, 8, true);
			playSound(30, 1);
		}
	}
	
	private static void handleSelection() {
		if (pickedWindow == 19 && pickConfirmed) {
			Engine.readMenuResult(pickedWindow, pickedItem);
			int choice = menuResult;
			closeUnitChooser();
			switch (choice) {
				case 24:
				activateUnit(focusX, focusY, true, 0);
				break;
			default:
				boolean combatant = createUnit(1, 4, choice, false).isCombatant();
				int option = 0;
				if (hasMultipleUnits(focusX, focusY, true) || hasMultipleUnits(focusX, focusY, false)) {
					option = pickedItem - 8;
				} 
				activateUnitAction(focusX, focusY, combatant, option, 1);
			}
		}
	}
	
	private static void resetLastTile() {
		if (visibleCities.size == 0) {
			return;
		} else {
			ObjectList.copy(visibleCities, activeUnit.route);
			visibleCities.clear();
			activeUnit.destX = -1;
			activeUnit.destY = -1;
			activeUnit.resumeMove();
			activeUnit.orderPending = false;
			if (replayIndex == 2 && activeUnit.movePoints > 0)
				beginPending();
		}
	}
	
	public static final void cancelSelection() {
		deselectUnit();
	}
	
	private static void deselectUnit() {
		commitPending(false);
		setItemVisible(62, 3, false);
		setItemVisible(62, 4, false);
		if (activeUnit != null) {
			if (activeUnit.isAirUnit()) {
				for (int i = 0; i < 2; i++) {
					if (airSlotSelected[i] == 1) {
						airSlotSelected[i] = 0;
						selectItem(38, i + 6);
						elementFrame -= 2;
						applyElement(38, i + 6);
					}
				}	
			} else {
				if (activeUnit.isSettler()) {
	        		advisorEnabled = true;
	        	}
			}
			activeUnit = null;
			removeEntry(1);
			addEntry(2, false);
			clearVisited();
		}	
		visibleCities.clear();
	}
	
	public static void clearVisited() {
		for (int i = 0; i < allUnits.size; i++) {
			MapUnit m;
			(m = (MapUnit)allUnits.items[i]).showIcon = false;
			m.flagVisible = false;
		}
	}

    public static final void selectUnit(MapUnit unit) {
        activeUnit = unit;
        focusedUnit = unit;
        unit.selectCount++;
        if (isPlayerUnit(activeUnit)) {
            visibleCities.clear();
            addEntry(3, false);
            updateStrikeRange();
            if (activeUnit.isCombatant()) {
                boolean hasTargets = false;
                if (centerOnUnit) {
                    if (!unit.isCity() || unit.isCity() && unit.canAttack)
                        hasTargets = collectTargets(activeUnit, -1, nearbyUnits);
                } else {
                    hasTargets = false;
                }
                if (hasTargets)
                    flagAllDirty(nearbyUnits);
            } else if (activeUnit.isSettler()) {
                advisorEnabled = true;
            }
        }
        addEntry(1, false);
    }

    // A player unit was just selected (selectUnit): an aircraft shows the tiles its strike reaches (within its range
    // of the side's cities, the others dimmed); for any other unit a highlight left by one closes
    private static void updateStrikeRange() {
        if (activeUnit.isAirUnit()) {
            highlightReachableTiles(activeUnit, true);
        } else {
            hideReachMarks();
        }
    }

    // Per frame on the map: the taps on the unit windows act, the stack chooser (window 19), the selected unit's
    // command bar (window 29) and the idle-aircraft panel (window 38)
    private static void handleUnitPanels() {
        handleSelection();
        handleCommandBar();
        updateSlotPanel();
    }

    public static void flagAllDirty(ObjectList units) {
        for (int i = 0; i < units.size; i++) {
            MapUnit unit;
            (unit = (MapUnit)units.items[i]).showIcon = true;
        }
    }

    private static void closeUnitChooser() {
        releaseState(19);
        resetColumnState(19, false);
    }

    // Closes the map's menus at once before the side panel (window 39) covers the map: the unit
    // chooser (window 19) and the tap popup with its label (window 31).
    private static void closeMenus() {
        closeUnitChooser();
        closeTapPopup();
    }

    private static void handleCommandBar() {
        if (replayIndex == 1)
            needsRedraw = true;
        if (pickedWindow == 29 && pickConfirmed) {
            if (replayIndex == 1) {
                needsRedraw = false;
                pointerClaimed = false;
                if (!activeUnit.isInCombat()) {
                    updateUnitActions();
                    int lastOption = countOptions(0) - 1;
                    Engine.startAnimation(29, lastOption * 3 + 2, false);
                    updateIcon(true);
                    if (lastOption >= 0)
                        replayIndex = 2;
                }
            } else if (replayIndex == 2) {
                pointerClaimed = false;
                needsRedraw = true;
                focusHeld = false;
                if (pickedItem >= 19 && pickedItem <= 24) {
                    Engine.selectItem(pickedWindow, pickedItem);
                    int action = Engine.elementFrame;
                    boolean ordered = false;
                    switch (action) {
                        case 0:
                            showMessageKey(17, 4, 57);
                            break;
                        case 2:
                            activeUnit.sleep();
                            ordered = true;
                            break;
                        case 4:
                        case 32:
                        case 30:
                            MapUnit occupant = getTile(activeUnit.posX, activeUnit.posY).getOccupant();
                            activeUnit.stopPath();
                            if (occupant != null && isPlayerUnit(occupant) && occupant.garrisonLink == null) {
                                activeUnit.tryLoadInto(occupant, false);
                                break;
                            }
                            if (activeUnit.isArtillery() || activeUnit.isMounted()) {
                                activeUnit.sleep();
                            } else {
                                activeUnit.switchState(5);
                            }
                            ordered = true;
                            break;
                        case 6:
                            activeUnit.switchState(4);
                            ordered = true;
                            break;
                        case 8:
                            activeUnit.foundCity();
                            ordered = true;
                            break;
                        case 14:
                            activeUnit.orderPending = true;
                            activeUnit.workSoundCount = 0;
                            activeUnit.clearTarget();
                            ordered = true;
                            break;
                        case 18:
                            activeUnit.cancelOrders();
                            ordered = true;
                            break;
                        case 20:
                            activeUnit.workSoundCount = 0;
                            activeUnit.setMoveOrder(activeUnit.posX, activeUnit.posY, activeUnit.posX, activeUnit.posY, 0);
                            ordered = true;
                            break;
                        case 22:
                            activeUnit.workSoundCount = 0;
                            activeUnit.setMoveOrder(activeUnit.posX, activeUnit.posY, activeUnit.posX, activeUnit.posY, 1);
                            ordered = true;
                            break;
                        case 26:
                            activeUnit.collectBounty();
                            ordered = true;
                            break;
                        case 40:
                            activeUnit.startDemolish();
                            ordered = true;
                            break;
                        default:
                            if (activeUnit.isWorker()) {
                                Tile tile = getTile(activeUnit.posX, activeUnit.posY);
                                Tile buildTile = null;
                                for (int i = 0; i < neighbourTiles.length; i++) {
                                    if (neighbourTiles[i].actionId == action && neighbourTiles[i].baseTypeId == tile.typeIndex) {
                                        buildTile = neighbourTiles[i].copy();
                                        break;
                                    }
                                }
                                if (buildTile != null) {
                                    activeUnit.workSoundCount = 0;
                                    activeUnit.startImprovement(buildTile);
                                }
                                ordered = true;
                            }
                            break;
                    }
                    if (ordered) {
                        commitPending(false);
                        deselectUnit();
                    }
                } else {
                    beginPending();
                }
            }
            playSound(43, 1);
            closeTapPopup();
        }
        if (Engine.isMenuOpen(29) && replayIndex == 1 && !pointerClaimed) {
            Engine.setItemVisible(29, 4, false);
            updateIcon(false);
        }
    }

    private static void openCommandBar() {
        updateUnitActions();
        if (countOptions(0) == 0)
            return;
        Engine.setItemValue(29, 27, activeUnit.getStat(4));
        Engine.setItemValue(29, 28, 33 + activeUnit.getTier());
        updateIcon(false);
        windowOpenAnims[29] = 0;
        windowCloseAnims[29] = 1;
        setStateWith(29, 2);
        replayIndex = 1;
    }

    private static void updateIcon(boolean expanded) {
        Engine.setItemValue(29, 26, expanded ? 46 : 42);
    }

    private static void closeTapPopup() {
        if (popupWindow != -1 && isEnabled(popupWindow)) {
            releaseState(popupWindow);
            resetColumnState(popupWindow, false);
            setState(31, 8);
        }
    }

    public static final void removeUnit(MapUnit unit, boolean refund, boolean rescore) {
        if (refund) {
            int cost = 3 * createUnit(1, 4, unit.getStat(4), false).getBuildCost();
            gold += cost / 10;
        }
        if (unit.garrisonLink != null)
            unit.garrisonLink.garrisonLink = null;
        allUnits.remove(unit);
        unit.setStat(8, -1);
        getTile(unit.posX, unit.posY).removeUnit(unit);
        refreshUnitFlags();
        if (unit == activeUnit)
            deselectUnit();
        // drop the unit from the slot lists it is queued in
        for (int i = 0; i < notifyTypes.length; i++) {
            if (notifyTypes[i] != -1 && notifyTypes[i] != 10 && notifyTypes[i] != 4) {
                ObjectList list = notifyLists[i];
                for (int j = 0; j < list.size; j++) {
                    if (list.items[j] == unit) {
                        list.removeAt(j);
                        break;
                    }
                }
                if (list.size == 0)
                    releaseSlot(notifyTypes[i]);
            }
        }
        if (rescore)
            recalcResources(unit.getOwner());
    }

    public static final void attachUnit(MapUnit unit) {
        allUnits.add(unit);
        getTile(unit.posX, unit.posY).addUnit(unit);
        refreshUnitFlags();
    }

    private static MapUnit spawnUnit(int typeId, int owner, int posX, int posY, int range) {
        return spawnUnitNear(typeId, owner, posX, posY, range, false);
    }

    private static MapUnit spawnUnitNear(int typeId, int owner, int posX, int posY, int range, boolean forceSpawn) {
        int unitClass = createUnit(1, 4, typeId, false).getStat(34);
        boolean placed = false;
        collectNearby(posX, posY, visibleUnits, range);
        if (forceSpawn)
            visibleUnits.removeAt(0);
        Tile spawnTile = null;
        while (!placed) {
            int idx = MathUtil.random(0, visibleUnits.size);
            spawnTile = (Tile)visibleUnits.items[idx];
            if ((spawnTile.moveCost <= 0 || spawnTile.blocked) && unitClass != 5) {
                visibleUnits.remove(spawnTile);
                if (visibleUnits.size == 0)
                    return null;
                continue;
            }
            placed = true;
        }
        addSide(owner);
        MapUnit unit;
        placeUnit(unit = createUnit(1, 4, typeId, true), owner, spawnTile.row, spawnTile.col);
        return unit;
    }

    public static void placeUnit(MapUnit unit, int owner, int posX, int posY) {
        unit.setStat(0, owner);
        unit.posX = posX;
        unit.posY = posY;
        unit.startTurn(true);
        if (unit.isAirUnit() && !unit.isSpecialUnit()) {
            if (owner == playerCiv) {
                unitStack.add(unit);
            } else {
                unitPath.add(unit);
            }
        } else {
            attachUnit(unit);
        }
        addEntry(3, false);
    }

    public static void setTarget(MapUnit unit) {
        specialUnitAnimation.setSprite(iconSprites[17]);
        specialUnitAnimation.setAnimation(24, -1);
        specialUnit = unit;
        if (gameMode == 1) {
            musicPending = true;
            saveGame(gameMode);
        } else {
            addEntry(35, true);
        }
    }

    private static MapUnit findBestTarget(MapUnit city, int categoryId) {
        nearbyUnits.clear();
        for (int i = 0; i < unitTemplates.size; i++) {
            MapUnit candidate;
            if (((candidate = (MapUnit)unitTemplates.items[i]).category == 1 &&
                    (candidate.getStat(34) == categoryId || (categoryId == 6 && candidate.isCombatant()))))
                nearbyUnits.add(candidate);
        }
        MapUnit best = null;
        int bestScore = -1;
        for (int i = 0; i < nearbyUnits.size; i++) {
            MapUnit m = (MapUnit)nearbyUnits.items[i];
            if (city.getUnitFlag(m) == 1 && m.getCombatValue() > bestScore) {
                bestScore = m.getCombatValue();
                best = m;
            }
        }
        return best;
    }

    private static MapUnit findIdleUnit(int ownerId, int categoryId) {
        boolean ignoreBusy = (civProfile[6] == 0);
        for (int i = 0; i < allUnits.size; i++) {
            MapUnit candidate;
            if (((candidate = (MapUnit)allUnits.items[i]).category == categoryId || categoryId == -1) &&
                    candidate.getStat(0) == ownerId &&
                    !candidate.orderPending &&
                    !candidate.isBusy() &&
                    !candidate.isAnimating() &&
                    !candidate.hasPendingOrders()) {
                if (resourceDone) {
                    if (hasMultipleUnits(candidate.posX, candidate.posY, true) ||
                            hasMultipleUnits(candidate.posX, candidate.posY, false))
                        return candidate;
                } else if ((ignoreBusy && candidate.selectCount == 0) || !ignoreBusy) {
                    return candidate;
                }
            }
        }
        return null;
    }

    public static boolean collectTargets(MapUnit activeUnit, int categoryId, ObjectList targetList) {
        boolean found = false;
        if (targetList != null)
            targetList.clear();
        if (activeUnit.isMounted() && activeUnit.hasAttacked)
            return false;
        if (!activeUnit.isMelee() && !activeUnit.isMounted()) {
            if (activeUnit.movePoints > 0)
                for (int i = 0; i < allUnits.size; i++) {
                    MapUnit enemy;
                    if (isOpposing(activeUnit.getStat(0), (enemy = (MapUnit)allUnits.items[i]).getStat(0)) &&
                            hexDistance(activeUnit.posX, activeUnit.posY, enemy.posX, enemy.posY) <= activeUnit.getStat(10) &&
                            (categoryId == -1 || enemy.category == categoryId)) {
                        if (enemy.state != 9) {
                            found = true;
                            if (targetList != null)
                                targetList.add(enemy);
                        }
                    }
                }
        } else {
            visibleUnits.clear();
            int moves;
            if ((moves = activeUnit.movePoints) > 0) {
                Tile tile;
                (tile = getTile(activeUnit.posX, activeUnit.posY)).pathCost = moves;
                visibleUnits.add(tile);
                expandReach(tile, visibleUnits);
            }
            for (int i = 0; i < visibleUnits.size; i++) {
                Tile tile;
                for (MapUnit target = (tile = (Tile)visibleUnits.items[i]).firstUnit(); target != null; target = tile.nextUnit()) {
                    if (isOpposing(activeUnit.getStat(0), target.getStat(0)) && (categoryId == -1 || target.category == categoryId) &&
                            target.state != 9) {
                        found = true;
                        if (targetList != null)
                            targetList.add(target);
                        if (isPlayerUnit(activeUnit) && target.isCombatant() && rateAttack(activeUnit, target) == -2147483648)
                            target.flagVisible = true;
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
        return (unit != null && unit.getStat(0) == playerCiv);
    }

    public static final void placeNearUnit(MapUnit target) {
        Tile best = null;
        int bestScore = Integer.MIN_VALUE;
        for (int i = 0; i < mapRows; i++) {
            for (int j = 0; j < mapCols; j++) {
                Tile tile;
                if ((tile = tiles[i][j]).ownerCity != null) {
                    if (tile.ownerCity == target) {
                        for (int n = 0; n < 6; n++) {
                            getNeighborOffset(tile.row, tile.col, n, softKeyLabels);
                            if (isInBounds(softKeyLabels[0], softKeyLabels[1]) &&
                                    !isBorderTile(softKeyLabels[0], softKeyLabels[1]) &&
                                    tiles[softKeyLabels[0]][softKeyLabels[1]].ownerCity == null) {
                                Tile candidate = tiles[softKeyLabels[0]][softKeyLabels[1]];
                                int foodWeight = (target.getStat(18) <= 3) ? 5 : 15;
                                int score = candidate.getFood() * foodWeight + candidate.getShields() * 7 + candidate.getTrade() * 10;
                                if (isOwnedTileFlag(candidate, true)) {
                                    score += 30;
                                } else if (isOwnedTileFlag(candidate, false)) {
                                    score += 10;
                                }
                                if (score > bestScore && hexDistance(target.posX, target.posY, candidate.row, candidate.col) <= 2) {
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
            evictUnits(best);
            clearTileMarks(best.row, best.col, 1);
            markVisible(best.row, best.col, 1);
            if (target.getStat(0) == playerCiv)
                revealArea(best.row, best.col, 1);
        }
    }

    // Moves units that may not stay on this tile to a free tile nearby.
    private static void evictUnits(Tile tile) {
        MapUnit existing = tile.firstUnit();
        collectTilesInRange(tile.row, tile.col, nearbyCities, 3, true);
        do {
            if (existing != null && !isTileOwnedBy(tile, existing) && !isOpposing(existing.getStat(0), tile.getOwner())) {
                for (int i = 0; i < nearbyCities.size; i++) {
                    Tile candidate;
                    if ((candidate = (Tile)nearbyCities.items[i]) != null &&
                            (candidate.getOwner() == -1 || isTileOwnedBy(candidate, existing)) &&
                            !candidate.blocked && candidate.moveCost > 0) {
                        tile.removeUnit(existing);
                        existing.posX = candidate.row;
                        existing.posY = candidate.col;
                        candidate.addUnit(existing);
                        existing.stopPath();
                        existing.clearTarget();
                        existing.screenX = tileColumnX(existing.posX, existing.posY);
                        existing.screenY = existing.posX * rowHeight;
                        break;
                    }
                }
            }
        } while ((existing = tile.nextUnit()) != null);
    }

    private static boolean isBlockedAt(MapUnit unit, boolean includeOwn) {
        Tile tile = getTile(unit.posX, unit.posY);
        int owner = unit.getStat(0);
        int tileOwner = tile.getOwner();
        return ((tileOwner != -1 && isOpposing(owner, tileOwner)) || (tileOwner == owner && includeOwn)) &&
                tile.isBuilt() && !tile.hasCity();
    }

    private static void flushMessage() {
        titleVisible = true;
        showMenu(savedDialogType, savedDialogBackground, savedDialogText);
        savedDialogType = -1;
        dialogShowsAmount = savedDialogShowsAmount;
        dialogAmount = savedDialogAmount;
    }

    private static void showMessage(int choice, int mode, String text) {
        titleY = mode;
        int menuMode = 0;
        switch (state) {
            case 8:
                menuMode = 4;
                playTrack(mode + 6, 1);
                break;
            case 12:
                menuMode = dialogBackground;
                break;
            case 26:
                menuMode = 15;
                break;
        }
        showMenu(choice, menuMode, text);
    }

    public static final void showMessageNoText(int choice, int mode) {
        showMenu(choice, mode, null);
    }

    private static void showMessageKey(int choice, int mode, int keyId) {
        showMenu(choice, mode, MathUtil.getText(keyId));
    }

    private static void showMenu(int choice, int mode, String text) {
        dialogType = choice;
        dialogBackground = mode;
        dialogText = text;
        saveStates(state);
        boolean lockState = true;
        dialogHasChoice = false;
        dialogShowsAmount = false;
        noItemVisible = true;
        if (choice == 15) {
            Engine.setItemVisible(3, 8, false);
        } else {
            Engine.setItemVisible(3, 8, true);
        }
        switch (choice) {
            case 17:
            case 5:
                lockState = false;
                break;
            case 18:
                lockState = false;
                dialogText = formatIntArg(70, "" + getUnitPower(attackingUnit));
                break;
            case 20:
                lockState = false;
                dialogText = formatIntArg(65, getText(scrollStep));
                break;
            case 21:
            case 22:
                lockState = false;
                noItemVisible = false;
                dialogHasChoice = true;
                dialogWindow = 35;
                yesItem = 10;
                noItem = 11;
                yesItemFrame = 40;
                textItem = 6;
                if (choice == 21) {
                    dialogText = formatIntArg(45, MathUtil.getText(107 + playerEra + 1));
                    break;
                }
                dialogText = formatIntArg(46, getText(titleY));
                break;
            case 26:
                noItemVisible = false;
            case 23:
            case 24:
            case 25:
            case 27:
                cursorWidth = 1;
            case 28:
                dialogHasChoice = true;
                lockState = false;
                dialogWindow = 35;
                yesItem = 10;
                noItem = 11;
                textItem = 6;
                break;
            case 29:
                cursorWidth = 0;
            case 30:
                dialogHasChoice = true;
                lockState = false;
                dialogWindow = 3;
                yesItem = 4;
                noItem = 5;
                textItem = 3;
                break;
            case 31:
                dialogHasChoice = true;
                lockState = false;
                noItemVisible = false;
                dialogWindow = 9;
                yesItem = 4;
                noItem = -1;
                textItem = 3;
                break;
        }
        if (!dialogHasChoice) {
            dialogWindow = 3;
            yesItem = 4;
            noItem = 5;
            textItem = 3;
        }
        if (state != 12 && state != 14)
            dialogReturnScreen = state;
        if (state == 18)
            dialogReturnScreen = 8;
        queueScreen(12, lockState, true);
    }

    private static int getUnitPower(MapUnit unit) {
        int i = unit.getStat(1) * 10;
        if (turnSide == playerCiv)
            if (playerCiv == 20)
                i += i / 2;
        return i;
    }

    private static void setStatusText(String text, int stat, boolean lockState, boolean flag2, int stepFlags) {
        statusMessage = text;
        statusNextScreen = stat;
        saveExists = true;
        saveRequested = false;
        statusBackground = stepFlags;
        queueScreen(13, lockState, true);
    }

    private static void runHintStage(int step) {
        switch (step) {
            case 0:
                {
                    setAllStatesDone();
                    Engine.setItemText(9, 3, statusMessage);
                    showScreen(statusBackground);
                    if (previousState == 14) {
                        cancelState(9);
                    }
                    setStateWith(9, 2);
                    if (vibrationEnabled) {
                        setStateWith(61, 2);
                    }
                    playSound(43, 1);
                    return;
                }
            case 1:
                statusMessage = null;
                if (previousState == 8) {
                    justShown = true;
                }
                break;
            case 2:
                if (consumeActionPress()) {
                    saveStates(state);
                    playClick();
                    dialogX = 13;
                    queueScreen(14, false, true);
                    return;
                }
                if (pickConfirmed && pickedWindow == 9) {
                    playSound(31, 1);
                    resetColumnState(9, false);
                }
                if (windowClosed) {
                    if (saveRequested) {
                        setLevelData(statusNextScreen, defaultPackWeights, false);
                    } else {
                        queueScreen(statusNextScreen, true, saveExists);
                    }
                    justShown = true;
                    return;
                }
                break;
            case 3:
                Engine.selectItem(3, 8);
                if (previousState != 18 && previousState != 13 && !empireOpen && previousState != 14) {
                    Engine.uiSprites[Engine.elementSprite].drawFrame(MathUtil.graphics, Engine.elementFrame, Engine.elementX, Engine.elementY, 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static void runTutorialStage(int step) {
        switch (step) {
            case 0:
                setAllStatesDone();
                showScreen(1);
                if (gameResult == 1) {
                    civProfile[3] = 1;
                    setSlotValue(currentLevel, 2);
                    if (currentLevel + 1 < 18 && getSlotValue(currentLevel + 1) == 0) {
                        setSlotValue(currentLevel + 1, 1);
                    }
                    if (gameMode == 1) {
                        deleteStore(getDataFileName(gameMode));
                    }
                    saveCiv();
                }
                playTrack(gameResult == 1 ? 10 : 4, 1);
                return;
            case 2:
                if (MathUtil.isKeyPressed(5)) {
                    if (gameMode != 1) {
                        showMessageKey(11, 0, 54);
                        return;
                    }
                    if (currentLevel == 17) {
                        int choice = 1;
                        if (gameResult == 1) {
                            if (civProfile[2] == 0) {
                                choice = 0;
                                queueScreen(33, true, true);
                            } else {
                                setLevelData(4, defaultPackWeights, false);
                            }
                        } else {
                            setLevelData(7, defaultPackWeights, false);
                        }
                        if (choice != 0) {
                            deleteStore(getDataFileName(gameMode));
                        }
                        return;
                    }
                    keepStates = true;
                    setLevelData(7, defaultPackWeights, false);
                    return;
                }
                break;
            case 3:
                {
                    int textId = gameResult == 2 ? 1780 : 1779;
                    if (isBlinkOn()) {
                        cursorSprites[1].drawString(MathUtil.graphics, MathUtil.getText(textId), 120, 160, 17);
                    }
                    cursorSprites[0].drawString(MathUtil.graphics, MathUtil.getText(40), 120, 267, 17);
                    break;
                }
            default:
                break;
        }
    }

    private static void removeDefeatedSides() {
        if (!eliminationOn) {
            return;
        }
        if (hasEntry(12) || hasEntry(17) || hasEntry(9) || hasEntry(25)) {
            for (int i = 0; i < sideIds.length; i++) {
                byte side;
                if ((side = sideIds[i]) == playerCiv) {
                    collectUnits(side, visibleUnits);
                    if (visibleUnits.size == 0) {
                        researchTech = -1;
                    }
                    if (!playerEliminable) {
                        continue;
                    }
                }
                if (side != -1 && side != 4 && isEliminated(0, side)) {
                    int k = 0;
                    while (k < sideIds.length) {
                        if (sideIds[k] != side) {
                            k++;
                            continue;
                        }
                        // shift the remaining sides left over the removed one
                        for (int m = k; m < sideIds.length - 1; m++) {
                            sideIds[m] = sideIds[m + 1];
                        }
                        break;
                    }
                    for (int u = 0; u < allUnits.size; u++) {
                        MapUnit unit;
                        if ((unit = (MapUnit) allUnits.items[u]).getOwner() == side) {
                            removeUnit(unit, false, false);
                            u--;
                        }
                    }
                    if (side != playerCiv) {
                        titleY = side;
                        showMenu(22, 4, null);
                        playTrack(side + 6, 1);
                    }
                }
            }
        }
    }

    private static void checkGameOver() {
        if (triggerTable.length == 0) {
            return;
        }
        int objectivesDone = objectivesLeft <= 0 ? 1 : 0;
        if (hasEntry(17) || hasEntry(9) || hasEntry(10) || hasEntry(25) || hasEntry(12)) {
            removeEntry(9);
            removeEntry(10);
        }
        if (!hasSide(playerCiv)) {
            gameResult = 2;
        }
        if (objectivesDone != 0) {
            gameResult = 1;
        }
        if (gameResult != 0) {
            queueScreen(19, false, true);
        }
    }

    private static boolean isEliminated(int type, int side) {
        if (side != -1) {
            if (type == 0 && replayScores[side] > 0) {
                return false;
            }
            for (int i = 0; i < allUnits.size; i++) {
                MapUnit unit;
                int cat = (unit = (MapUnit) allUnits.items[i]).category;
                if (type == 1 && replayYears[side] > 0) {
                    return false;
                }
                if (type == 0 && !unit.isCity() && unit.getStat(4) == 0) {
                    cat = 0;
                }
                if (cat == type && (unit.getOwner() == side || side == -1 && unit.getOwner() != playerCiv) && (type == 0 || unit.getStat(4) != 1)) {
                    return false;
                }
            }
            return true;
        }
        boolean allowed = true;
        for (int i = 0; i < sideIds.length
                && (sideIds[i] == -1 || sideIds[i] == playerCiv || sideIds[i] == 4 || (allowed &= isEliminated(type, sideIds[i]))); i++) {}
        return allowed;
    }

    private static void fireTriggers(int eventId, int[] args) {
        try {
            for (int i = 0; i < triggerTable.length; i++) {
                int match = 0;
                if (triggerTable[i] != null) {
                    short eventType = triggerTable[i][0];
                    short stepIndex = triggerTable[i][1];
                    if (eventId == eventType) {
                        match = 1;
                        if (args != null) {
                            // args holds (param, expected value) pairs
                            for (int k = 0; k < args.length; k += 2) {
                                if (getTriggerParam(args[k], i, 1) != args[k + 1]) {
                                    match = 0;
                                    break;
                                }
                            }
                        }
                    }
                    if (match != 0) {
                        int pos = 2 + stepIndex * 2;
                        executeTrigger(i, triggerTable[i][pos++], pos);
                        triggerTable[i] = null;
                    }
                }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void executeTrigger(int eventIndex, int type, int dataPos) {
        try {
            exit: switch (type) {
                case 0:
                    {
                        int param9 = getTriggerParam(9, eventIndex, dataPos);
                        int param15 = getTriggerParam(15, eventIndex, dataPos);
                        int textId = getTriggerParam(10, eventIndex, dataPos);
                        int owner = getTriggerParam(2, eventIndex, dataPos);
                        if (param9 != 3 && param9 != 2) {
                            if (owner != playerCiv && !hasSide(owner)) {
                                break;
                            }
                            queueText(textId, param9, owner);
                            return;
                        }
                        if (state != 14 && state != 12) {
                            showMessage(param15, textId, param9 == 2);
                        }
                        return;
                    }
                case 1:
                    hideMessage(false);
                    return;
                case 2:
                    addItem(getTriggerParam(10, eventIndex, dataPos), getTriggerParam(16, eventIndex, dataPos));
                    return;
                case 3:
                    {
                        int textId = getTriggerParam(10, eventIndex, dataPos);
                        int param16 = getTriggerParam(16, eventIndex, dataPos);
                        if (textId != -1) {
                            // a negative entry marks a locked building; unlock the first match
                            found: for (int r = 0; r < reportTable.length; r++) {
                                for (int c = 0; c < reportTable[r].length; c++) {
                                    if (reportTable[r][c] == -textId) {
                                        reportOpen = true;
                                        reportTable[r][c] = (short) textId;
                                        playSound(42, 1);
                                        break found;
                                    }
                                }
                            }
                        }
                        if (param16 == 0) {
                            objectivesLeft--;
                            return;
                        }
                        break;
                    }
                case 4:
                    {
                        int techId = getTriggerParam(7, eventIndex, dataPos);
                        boolean show = getTriggerParam(2, eventIndex, dataPos) == playerCiv;
                        setItemState(techId, show, true);
                        return;
                    }
                case 5:
                    {
                        int techId = getTriggerParam(7, eventIndex, dataPos);
                        tutorialShown[techId] = true;
                        updateAvailability(true);
                        updateAvailability(false);
                        markPrerequisites(techId);
                        return;
                    }
                case 6:
                case 7:
                    {
                        int owner = getTriggerParam(2, eventIndex, dataPos);
                        if (type == 7 && hasSide(owner) || type != 7) {
                            int amount = getTriggerParam(0, eventIndex, dataPos);
                            int radius = getTriggerParam(4, eventIndex, dataPos);
                            int unitType = getTriggerParam(3, eventIndex, dataPos);
                            int cellX = getTriggerParam(11, eventIndex, dataPos);
                            int cellY = getTriggerParam(12, eventIndex, dataPos);
                            for (int i = 0; i < amount; i++) {
                                spawnUnit(unitType, owner, cellX, cellY, radius);
                            }
                            wonderAnnounced = true;
                            return;
                        }
                        break;
                    }
                case 8:
                    {
                        int cellX = getTriggerParam(11, eventIndex, dataPos);
                        int cellY = getTriggerParam(12, eventIndex, dataPos);
                        int owner = getTriggerParam(2, eventIndex, dataPos);
                        spawnUnit(0, owner, cellX, cellY, getTriggerParam(4, eventIndex, dataPos)).foundCity();
                        replayScores[owner]--;
                        return;
                    }
                case 9:
                    {
                        int cellX = getTriggerParam(11, eventIndex, dataPos);
                        int cellY = getTriggerParam(12, eventIndex, dataPos);
                        int radius = getTriggerParam(4, eventIndex, dataPos);
                        int occupied = 0;
                        collectNearby(cellX, cellY, visibleUnits, radius);
                        for (int k = 0; k < visibleUnits.size; k++) {
                            if (((Tile) visibleUnits.items[k]).isOccupied()) {
                                occupied = 1;
                                break;
                            }
                        }
                        if (occupied == 0) {
                            spawnUnit(0, getTriggerParam(2, eventIndex, dataPos), cellX, cellY, radius).foundCity();
                            return;
                        }
                        break;
                    }
                case 10:
                    findCityAt(getTriggerParam(11, eventIndex, dataPos), getTriggerParam(12, eventIndex, dataPos))
                            .setUpgradeFlag(getTriggerParam(5, eventIndex, dataPos), 2);
                    return;
                case 11:
                    {
                        int owner = getTriggerParam(2, eventIndex, dataPos);
                        int unitType = getTriggerParam(3, eventIndex, dataPos);
                        int side = owner == playerCiv ? 0 : 1;
                        unitBlocked[side][unitType] = true;
                        return;
                    }
                case 12:
                    {
                        int owner = getTriggerParam(2, eventIndex, dataPos);
                        int unitType = getTriggerParam(3, eventIndex, dataPos);
                        int side = owner == playerCiv ? 0 : 1;
                        unitBlocked[side][unitType] = false;
                        return;
                    }
                case 13:
                    {
                        int owner = getTriggerParam(2, eventIndex, dataPos);
                        int buildingType = getTriggerParam(5, eventIndex, dataPos);
                        int side = owner == playerCiv ? 0 : 1;
                        buildingBlocked[side][buildingType] = true;
                        return;
                    }
                case 14:
                    {
                        int owner = getTriggerParam(2, eventIndex, dataPos);
                        int buildingType = getTriggerParam(5, eventIndex, dataPos);
                        int side = owner == playerCiv ? 0 : 1;
                        buildingBlocked[side][buildingType] = false;
                        return;
                    }
                case 15:
                    {
                        int cellX = getTriggerParam(11, eventIndex, dataPos);
                        int cellY = getTriggerParam(12, eventIndex, dataPos);
                        addEffect(cellX, cellY, 1, false);
                        scrollToTile(cellX, cellY, false);
                        return;
                    }
                case 16:
                case 34:
                    {
                        int cellX = getTriggerParam(11, eventIndex, dataPos);
                        int cellY = getTriggerParam(12, eventIndex, dataPos);
                        int idx = 0;
                        int found;
                        while (true) {
                            if (idx >= channelPriorities.length) {
                                found = -1;
                                break;
                            }
                            if (channelVolumes[idx] == cellX && channelTracks[idx] == cellY) {
                                found = idx;
                                break;
                            }
                            idx++;
                        }
                        removeEffect(found);
                        return;
                    }
                case 17:
                case 18:
                    {
                        boolean show = type == 17;
                        int param13 = getTriggerParam(13, eventIndex, dataPos);
                        if (eventIndex == 59 || eventIndex == 76 || eventIndex == 81 || eventIndex == 97 || eventIndex == 71) {
                            Engine.setItemVisible(62, 0, false);
                        }
                        if (eventIndex == 84 || eventIndex == 82) {
                            Engine.setItemVisible(62, 6, false);
                        }
                        switch (param13) {
                            case 0:
                                Engine.setItemVisible(62, 0, show);
                                return;
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                Engine.setItemVisible(62, 1, false);
                                return;
                            case 11:
                                Engine.setItemVisible(62, 3, show);
                                return;
                            case 13:
                                Engine.setItemVisible(62, 4, show);
                                return;
                            case 15:
                            case 16:
                                Engine.setItemVisible(62, 6, show);
                                showGrid = show;
                                if (!show) {
                                    paintFrame(MathUtil.graphics);
                                    return;
                                }
                                break;
                            case 18:
                                Engine.setItemVisible(62, 5, show);
                                return;
                            case 19:
                                Engine.setItemVisible(62, 2, show);
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                case 19:
                    gold = getTriggerParam(0, eventIndex, dataPos);
                    updateStatusPanel(true);
                    return;
                case 20:
                case 21:
                    {
                        int param14 = getTriggerParam(14, eventIndex, dataPos);
                        resourceLoaded[param14] = type != 20;
                        return;
                    }
                case 22:
                case 23:
                    resourceError = type == 23;
                    return;
                case 24:
                    {
                        revealArea(getTriggerParam(11, eventIndex, dataPos), getTriggerParam(12, eventIndex, dataPos), getTriggerParam(4, eventIndex, dataPos));
                        return;
                    }
                case 25:
                    {
                        int unitType = getTriggerParam(3, eventIndex, dataPos);
                        for (int i = 0; i < allUnits.size; i++) {
                            MapUnit unit;
                            if ((unit = (MapUnit) allUnits.items[i]).getStat(4) == unitType && isPlayerUnit(unit)) {
                                deselectUnit();
                                selectUnit(unit);
                                openCommandBar();
                                break exit;
                            }
                        }
                        return;
                    }
                case 26:
                    deselectUnit();
                    return;
                case 27:
                    drawCoast = true;
                    return;
                case 28:
                    drawCoast = false;
                    return;
                case 29:
                    drawRivers = true;
                    return;
                case 30:
                    drawRivers = false;
                    return;
                case 31:
                case 32:
                    {
                        boolean show = type == 31;
                        switch (getTriggerParam(13, eventIndex, dataPos)) {
                            case 10:
                                availabilityDirty = false;
                                Engine.setItemVisible(34, 11, show);
                                break;
                            case 15:
                            case 16:
                                Engine.setItemValue(41, 0, show ? 3 : 5);
                                windowPinned[41] = show;
                                if (!show) {
                                    paintFrame(MathUtil.graphics);
                                    break;
                                }
                                return;
                            case 20:
                                Engine.setItemVisible(13, 16, show);
                                tutorialActive = show;
                                break;
                            case 21:
                                Engine.setItemVisible(12, 27, show);
                                chartVisible = show;
                                break;
                            case 23:
                                Engine.setItemVisible(10, 35, true);
                                techChosen = show;
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                case 35:
                    availabilityReset = true;
                    return;
                case 36:
                    availabilityReset = false;
                    return;
                case 37:
                    wondersDirty = true;
                    return;
                case 38:
                    wondersDirty = false;
                    return;
                case 39:
                    {
                        int unitType = getTriggerParam(3, eventIndex, dataPos);
                        movableTypes[unitType] = true;
                        return;
                    }
                case 40:
                    {
                        int unitType = getTriggerParam(3, eventIndex, dataPos);
                        movableTypes[unitType] = false;
                        return;
                    }
                case 41:
                    scrollToTile(getTriggerParam(11, eventIndex, dataPos), getTriggerParam(12, eventIndex, dataPos), false);
                    return;
                case 42:
                    gameResult = 2;
                    return;
                case 43:
                    gameResult = 1;
                    return;
                case 44:
                    {
                        int amount = getTriggerParam(0, eventIndex, dataPos);
                        gold += amount;
                        return;
                    }
                case 45:
                    {
                        int owner = getTriggerParam(2, eventIndex, dataPos);
                        int param18 = getTriggerParam(18, eventIndex, dataPos);
                        if (treatyPending && hasSide(owner)) {
                            int previousCursorMode = warTarget;
                            ensureWar(owner);
                            flagIfEnabled(owner);
                            if (param18 == 1 && previousCursorMode != warTarget) {
                                aiSide = owner;
                                runCommand(12, aiScripts[12][1]);
                            }
                            return;
                        }
                        break;
                    }
                case 47:
                case 48:
                    resourceBusy = type == 48;
                    return;
                case 49:
                case 50:
                    warDeclared = type == 49;
                    return;
                case 51:
                    {
                        int amount = getTriggerParam(0, eventIndex, dataPos);
                        happinessBonus += amount;
                        return;
                    }
                case 52:
                case 53:
                    treatyPending = type == 52;
                    return;
                case 54:
                case 55:
                    replayMode = type == 54;
                    return;
                case 56:
                    waveTimer++;
                    return;
                case 57:
                    addEntry(35, true);
                    return;
                default:
                    {
                        break;
                    }
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

	private static boolean checkCondition(int trigger, int reqType) {
		boolean met = false;

		try {
			switch (reqType) {
				case 0: {
					int reqGroup = getTriggerParam(1, trigger, 1);
					int reqVal = getTriggerParam(2, trigger, 1);

					if (turnCount == reqGroup
							&& (reqVal == -1 || reqVal == turnSide)) {
						met = true;
					}
					break;
				}

				case 1:
				case 2: {
					boolean flag2 = false;

					if (reqType == 1 || moveDirection > 0) {
						flag2 = true;
					}

					int reqCred = getTriggerParam(0, trigger, 1);

					if (gold >= reqCred && flag2) {
						met = true;
					}
					break;
				}

				case 3: {
					if (hasEntry(13)) {
						int reqPop = getTriggerParam(0, trigger, 1);
						for (int i = 0; i < allUnits.size; i++) {
							MapUnit unit = (MapUnit) allUnits.items[i];
							if (unit.category == 0 && isPlayerUnit(unit)
									&& unit.getStat(1) >= reqPop) {
								met = true;
								break;
							}
						}
					}
					break;
				}

				case 4: {
					if (hasEntry(14)) {
						int reqGroup = getTriggerParam(2, trigger, 1);
						if (reqGroup == turnSide)
							met = true;
					}
					break;
				}

				case 5: {
					if (hasEntry(15)) {
						int reqGroup = getTriggerParam(2, trigger, 1);
						if (reqGroup == turnSide)
							met = true;
					}
					break;
				}

				case 6:
				case 7:
				case 25: {
					if (hasEntry(16)) {
						if (reqType == 6 || reqType == 7) {
							met = checkTrigger(trigger, 1, 1);
							met &= (warTarget == 0 || reqType == 6);
						} else
							met = checkTrigger(trigger, 1, 3);
					}
					break;
				}

				case 8: {
					if (hasEntry(17)) {
						int reqPower = getTriggerParam(0, trigger, 1);
						int reqUnitType = getTriggerParam(2, trigger, 1);
						int reqCat = getTriggerParam(3, trigger, 1);

						int count = 0;
						for (int civ = 0; civ < unitLosses.length; civ++) {
							if ((reqUnitType == -1 && civ != playerCiv || reqUnitType == civ)
									&& unitLosses[civ] != null) {
								for (int c = 0; c < unitLosses[civ].length; c++) {
									if (reqCat == -1 || c == reqCat) {
										count += unitLosses[civ][c];
									}
								}
							}
						}
						met = count >= reqPower;
					}
					break;
				}

				case 9:
				case 10:
					if (!hasEntry(12) && !hasEntry(25)) {
						break;
					} else {
						int itemId = getTriggerParam(2, trigger, 1);

						boolean flag2 = false;
						if (peaceTimer == 0 || reqType == 9)
							flag2 = true;

						if (flag2) {
							met = isEliminated(0, itemId);
						}
						break;
					}

				case 11: {
					int reqCount = getTriggerParam(2, trigger, 1);
					int reqOwner = getTriggerParam(0, trigger, 1);

					int count = 0;
					for (int i = 0; i < allUnits.size; i++) {
						MapUnit unit = (MapUnit) allUnits.items[i];
						if (unit.formerOwner == reqCount)
							count++;
					}
					if (count >= reqOwner)
						met = true;
					break;
				}

				case 12: {
					if (hasEntry(18)) {
						int reqCount = getTriggerParam(2, trigger, 1);
						int reqPower = getTriggerParam(8, trigger, 1);

						for (int i = 0; i < enemyUnits.size; i++) {
							Tile tile = (Tile) enemyUnits.items[i];

							int stat = -1;
							boolean resourceKnown = true;
							if ((stat = getMappedIndex(tile.improvement)) != -1) {
								resourceKnown = isResearched(stat, true);
							}

							if (tile.ownerCity.getStat(0) == reqCount
									&& tile.improvement == reqPower && resourceKnown) {
								met = true;
								break;
							}
						}
						break;
					}
					break;
				}

				case 13:
				case 14: {
					int reqCity = -1;
					met = true;
					if (reqType == 14) {
						reqCity = getTriggerParam(2, trigger, 1);
						met = isAtPeace(reqCity);
						if (!met)
							break;
					}

					int reqGroup = getTriggerParam(2, trigger, 1);
					int reqTech = getTriggerParam(7, trigger, 1);

					if (!isResearched(reqTech, reqGroup == playerCiv))
						met = false;
					break;
				}

				case 15: {
					if (hasEntry(19)) {
						int reqGroup = getTriggerParam(2, trigger, 1);
						int reqUnitType = getTriggerParam(0, trigger, 1);

						for (int i = 0; i < allUnits.size; i++) {
							MapUnit unit = (MapUnit) allUnits.items[i];
							if (unit.category != 0
									|| unit.getStat(0) != reqGroup)
								continue;
							int hp = unit.getStat(8);

							if (hp <= reqUnitType) {
								met = true;
								break;
							}
						}
						break;
					}
					break;
				}

				case 16:
				case 17:
				case 18:
				case 19:
				case 20: {
					int reqCiv = getTriggerParam(2, trigger, 1);
					int reqUnitType = getTriggerParam(3, trigger, 1);
					int x = getTriggerParam(11, trigger, 1);
					int y = getTriggerParam(12, trigger, 1);

					int reqId = -1;
					if (reqType == 19 || reqType == 20)
						reqId = getTriggerParam(10, trigger, 1);

					Tile tile = getTile(x, y);
					MapUnit unit = tile.firstUnit();
					do {
						// Only the first matching unit decides the result
						if (unit != null && unit.category == 1 && unit.state == 0
								&& unit.getStat(0) == reqCiv
								&& (reqUnitType == -1 || unit.getStat(4) == reqUnitType)) {
							if ((reqType == 16 || (reqType == 17 && unit.movePoints != 0))
									|| ((reqType == 18 && unit.movePoints != 0 && activeUnit != null))
									|| ((reqType == 20 && unit.movePoints != 0
											&& activeUnit != null && reqId == dialogScriptLine))) {
								met = true;
								break;
							}

							if ((reqType == 19 && reqId == dialogScriptLine)) {
								met = true;
								break;
							}
							break;
						}
					} while ((unit = tile.nextUnit()) != null);
					break;
				}

				case 21: {
					if (state == 17)
						met = true;
					break;
				}

				case 22: {
					if (state == 18)
						met = true;
					break;
				}

				case 23: {
					int reqHasUnit = getTriggerParam(3, trigger, 1);
					int reqUnitType = getTriggerParam(6, trigger, 1);

					for (int i = 0; i < allUnits.size; i++) {
						MapUnit unit = (MapUnit) allUnits.items[i];
						if (isPlayerUnit(unit)) {
							if (unit.category == 0 && unit.currentBuild != null) {
								if ((reqHasUnit != -1 && unit.currentBuild.getStat(4) != reqHasUnit)
										|| (reqUnitType != -1 && unit.currentBuild
												.getStat(34) != reqUnitType))
									break;
								met = true;
								break;
							}
						}
					}
					break;
				}

				case 24: {
					int reqUnitType = getTriggerParam(3, trigger, 1);
					for (int i = 0; i < allUnits.size; i++) {
						MapUnit unit = (MapUnit) allUnits.items[i];
						if (isPlayerUnit(unit)
								&& (unit.category == 0)
								&& (unit.currentBuild != null)) {
							if ((reqUnitType != -1 && unit.currentBuild.getStat(4) != reqUnitType)) {
								break;
							}

							met = true;
							break;
						}
					}
					break;
				}

				case 26:
				case 34: {
					if (activeUnit != null) {
						int reqCiv = getTriggerParam(2, trigger, 1);
						int reqUnitType = getTriggerParam(3, trigger, 1);
						int reqKind = getTriggerParam(6, trigger, 1);

						if ((reqType == 34 && activeUnit.state == 10 || reqType == 26)
								&& activeUnit.getStat(0) == reqCiv
								&& (reqUnitType == -1 || activeUnit.getStat(4) == reqUnitType)
								&& (reqKind == -1 || activeUnit.getStat(34) == reqKind)) {
							met = true;
						}
					}
					break;
				}

				case 27: {
					if (hasEntry(20))
						met = true;
					break;
				}

				case 28: {
					for (int i = 0; i < allUnits.size; i++) {
						MapUnit unit = (MapUnit) allUnits.items[i];
						if (isPlayerUnit(unit)
								&& unit.canAttack) {
							met = true;
							break;
						}
					}
					break;
				}

				case 29: {
					int reqKind = getTriggerParam(13, trigger, 1);
					switch (reqKind) {
						default:
							break;

						case 0:
						case 1:
						case 2:
						case 3:
						case 4: { // Move unit
							if (pickConfirmed && pickedWindow == 18 && pickedItem == 0
									&& drawRivers) {
								Engine.selectItem(18, 0);
								if ((reqKind == 0)
										|| ((reqKind == 1) && (Engine.elementFrame == 8 || Engine.elementFrame == 0))
										|| ((reqKind == 2) && (Engine.elementFrame == 4))
										|| ((reqKind == 4) && (Engine.elementFrame == 2))
										|| ((reqKind == 3) && (Engine.elementFrame == 6))) {
									met = true;
								}
							}
							break;
						}

						case 5:
						case 6: {
							if (pickedWindow == 12) {
								Engine.selectItem(12, 26);

								if ((reqKind == 5)
										|| ((Engine.elementFrame == 8) && (reqKind == 6))) {
									met = true;
								}
							}
							break;
						}

						case 8: {
							if (pickedWindow == 13) {
								if (pickedItem == 19)
									met = true;
							}
							break;
						}

						case 9: {
							if (pickConfirmed) {
								if (pickedWindow == 35 && pickedItem == 10) {
									Engine.selectItem(35, 10);
									if (Engine.elementFrame == 32)
										met = true;
								}
							}
							break;
						}

						case 11:
						case 12: {
							int cityId = getTriggerParam(3, trigger, 1);
							if (pickConfirmed) {
								if (pickedWindow == 29
										&& pickedItem == 26
										&& cityId == focusedUnit
												.getStat(4)) {
									if ((replayIndex == 2 && reqKind == 11 || replayIndex == 1
											&& reqKind == 12)) {
										met = true;
									}
								}
							}
							break;
						}

						case 13:
						case 14: {
							int cityId = getTriggerParam(3, trigger, 1);
							if (pickConfirmed) {
								if (pickedWindow == 29
										&& cityId == focusedUnit
												.getStat(4)) {
									Engine.selectItem(pickedWindow, pickedItem);

									if ((reqKind == 13 && pickedItem != 26) || (reqKind == 14 && Engine.elementFrame == 24)) {
										met = true;
									}
								}
							}
							break;
						}

						case 15:
						case 16: {
							if (pickConfirmed) {
								if (pickedWindow == 41) {
									Engine.selectItem(41, 0);

									if (Engine.elementFrame == 6 && reqKind == 15) {
										met = true;
									} else if (Engine.elementFrame == 3 && reqKind == 16) {
										met = true;
									}
								}
							}
							break;
						}

						case 17: {
							met = hasEntry(38);
							break;
						}

						case 19: {
							if (MathUtil.getKey() == 19) {
								if (pickedWindow == 42 && pickedItem == 11)
									met = true;
							}
							break;
						}

						case 24: {
							if (hasEntry(27)) {
								met = true;
							}
							break;
						}

						case 25: {
							if (pickConfirmed) {
								if (pickedWindow == 22) {
									met = true;
								}
							}
							break;
						}
					}
					break;
				}

				case 30: {
					int reqTextId = getTriggerParam(10, trigger, 1);
					if (closedMessageTextId == reqTextId
							&& !hasMessages() && state == 8)
						met = true;
					break;
				}

				case 31: {
					int reqBuildType = getTriggerParam(3, trigger, 1);

					for (int i = 0; i < allUnits.size; i++) {
						MapUnit unit = (MapUnit) allUnits.items[i];

						if (unit.category == 0 && isPlayerUnit(unit)
								&& unit.currentBuild != null
								&& unit.currentBuild.getStat(4) == reqBuildType
								&& unit.getCarriedPercent() > 30) {
							met = true;
							break;
						}
					}
					break;
				}

				case 32: {
					for (int i = 0; i < allUnits.size; i++) {
						MapUnit unit = (MapUnit) allUnits.items[i];
						if ((unit.category == 0
								&& unit.isInCombat() && unit.engaged)) {
							met = true;
							break;
						}
					}
					break;
				}

				case 33: {
					if (state == 18) {
						if (pendingState != 17 && pendingState != 8) {
							if (activeUnit.currentBuild != null) {
								met = true;
							}
						}
					}
					break;
				}

				case 35: {
					if (state == 22)
						met = true;
					break;
				}

				case 36: {
					int reqLine = getTriggerParam(10, trigger, 1);
					if (state == 22 && reqLine == dialogScriptLine)
						met = true;
					break;
				}

				case 37: {
					if (state == 20)
						met = true;
					break;
				}

				case 38: {
					if (hasEntry(18)) {
						int reqCiv = getTriggerParam(2, trigger, 1);
						for (int i = 0; i < enemyUnits.size; i++) {
							Tile tile = (Tile) enemyUnits.items[i];
							if (tile.ownerCity.getStat(0) == reqCiv && tile.revealed) {
								met = true;
								break;
							}
						}
					}
					break;
				}

				case 39: {
					if (hasEntry(18)) {
						int reqGroup = getTriggerParam(2, trigger, 1);

						for (int i = 0; i < enemyUnits.size; i++) {
							Tile tile = (Tile) enemyUnits.items[i];
							if (tile.ownerCity.getStat(0) != reqGroup)
								continue;

							if (tile.level == 5) {
								met = true;
								break;
							}
						}
					}
					break;
				}

				case 40: {
					for (int i = 0; i < allUnits.size; i++) {
						MapUnit unit = (MapUnit) allUnits.items[i];
						if ((isPlayerUnit(unit) && unit.isWorker())) {
							if (unit.orderPending)
								met = true;
						}
					}
					break;
				}

				case 41: {
					if (hasEntry(24)) {
						for (int i = 0; i < allUnits.size; i++) {
							MapUnit unit2 = (MapUnit) allUnits.items[i];

							if (isPlayerUnit(unit2) && unit2.isCombatant()) {
								met = false;

								// Check if any enemy unit is within siege range.
								for (int j = 0; j < allUnits.size; j++) {
									MapUnit targetUnit = (MapUnit) allUnits.items[j];

									if (!isPlayerUnit(targetUnit)
											&& targetUnit.isCivilian()
											&& isOpposing(playerCiv, targetUnit.getStat(0))) {
										int distance = unitDistance(unit2, targetUnit);

										if (distance <= unit2.getVisionRange()) {
											met = true;
											break;
										}
									}
								}

								if (met)
									break;
							}
						}
					}
					break;
				}

				case 42: {
					if (hasEntry(26)) {
						met = true;
					}
					break;
				}

				case 43: {
					for (int i = 0; i < allUnits.size; i++) {
						MapUnit unit = (MapUnit) allUnits.items[i];
						if (isPlayerUnit(unit)
								&& unit.isCombatant() && !unit.isAnimating()
								&& isBlockedAt(unit, false)) {
							met = true;
							break;
						}
					}
					break;
				}

				case 44: {
					for (int i = 0; i < enemyCities.size; i++) {
						Tile tile = (Tile) enemyCities.items[i];
						if (!isPlayerUnit(tile.ownerCity)) {
							met = true;
							break;
						}
					}
					break;
				}

				case 45: {
					int reqCat = getTriggerParam(17, trigger, 1);
					int reqPopulation = getTriggerParam(0, trigger, 1);

					for (int i = 0; i < playerCities.size; i++) {
						MapUnit unit = (MapUnit) playerCities.items[i];

						if (unit.category == reqCat || reqCat == -1) {
							int hp = unit.getStat(8);

							if (hp <= reqPopulation) {
								met = true;
								break;
							}
						}
					}
					break;
				}

				case 46: {
					int reqUnitType = getTriggerParam(8, trigger, 1);
					int reqTech = getTriggerParam(7, trigger, 1);

					if (isResearched(reqTech, true)) {
						for (int x = 0; x < mapRows; x++) {
							for (int y = 0; y < mapCols; y++) {
								Tile tile = getTile(x, y);
								if (isPlayerUnit(tile.ownerCity)) {
									if (tile.improvement == reqUnitType) {
										return true;
									}
								}
							}
						}
					}
					break;
				}

				case 47: {
					int reqTarget = getTriggerParam(2, trigger, 1);
					int reqGroup = getTriggerParam(0, trigger, 1);

					met = (reqTarget != -1 && !isAtPeace(reqTarget))
							|| (reqTarget == -1 && hasEntry(28));
					met &= reqGroup == warTarget;
					break;
				}

				case 48: {
					int reqState = getTriggerParam(19, trigger, 1);
					int dialogStage = dialogType - 23;

					met = state == 12 && dialogStage == reqState;
					break;
				}

				case 49: {
					int reqPlayerIndex = getTriggerParam(2, trigger, 1);

					met = true;

					if (reqPlayerIndex != -1) {
						return savedDialogType == reqPlayerIndex;
					} else {
						for (int i = 0; i < sideIds.length; i++) {
							if (sideIds[i] == playerCiv
									|| sideIds[i] == -1 || sideIds[i] == 4)
								continue;
							met = met & isAtPeace(sideIds[i]);
						}

						met &= (savedDialogType != -1);
					}
					break;
				}

				case 50: {
					int reqLevel = getTriggerParam(0, trigger, 1);
					int reqTarget = getTriggerParam(2, trigger, 1);

					met = true;
					for (int i = 0; i < allUnits.size; i++) {
						MapUnit unit = (MapUnit) allUnits.items[i];
						if (unit.isCity() && unit.getStat(0) == reqTarget) {
							if (unit.getStat(1) < reqLevel) {
								return false;
							}
						}
					}
					break;
				}

				case 51: {
					int reqAmount = getTriggerParam(0, trigger, 1);
					if (happiness >= reqAmount) {
						met = true;
					}
					break;
				}

				case 52: {
					int reqFunds = getTriggerParam(0, trigger, 1);
					int reqSide = getTriggerParam(1, trigger, 1);

					if (reqSide == turnCount
							&& happiness < reqFunds) {
						met = true;
					}
					break;
				}

				case 53: {
					if (peaceTimer > 0) {
						int count = getTriggerParam(0, trigger, 1);
						for (int i = 0; i < sideIds.length; i++) {
							if (sideIds[i] != -1 && sideIds[i] != playerCiv
									&& isAtPeace(sideIds[i]))
								count--;
						}

						if (count <= 0)
							met = true;
					}
					break;
				}

				case 54: {
					int reqCount = getTriggerParam(0, trigger, 1);
					if (hasEntry(30)) {
						MapUnit unit = findCapital(turnSide);
						visibleUnits.clear();
						moveDirection = 0;

						collectReachableTiles(visibleUnits, getTile(unit.posX, unit.posY), 1,
								true);
						for (int i = 0; i < allUnits.size; i++) {
							MapUnit unit2 = (MapUnit) allUnits.items[i];
							if (unit2.isCity()
									&& unit2.getOwner() == turnSide) {
								if (unit2.hasLinkedCapital()
										&& !unit2.isCapital()) {
									if (visibleUnits.indexOf(getTile(
											unit2.posX, unit2.posY), 0) != -1) {
										reqCount--;
										moveDirection++;
									}
								}
							}
						}

						if (reqCount <= 0)
							met = true;
					}
					break;
				}

				case 55: {
					if (hasEntry(29)) {
						met = true;
					}
					break;
				}

				case 56: {
					int reqCount = getTriggerParam(0, trigger, 1);

					if (hasEntry(31) && playerBlastCount == reqCount) {
						met = true;
					}
					break;
				}

				case 57: {
					if (hasEntry(32)) {
						met = true;
					}
					break;
				}

				case 58: {
					if (hasEntry(33)) {
						int reqCount = getTriggerParam(0, trigger, 1);
						int reqTarget = getTriggerParam(2, trigger, 1);
						int index = (reqTarget == playerCiv) ? 0 : 1;

						if (unitsLost[index] >= reqCount) {
							met = true;
						}
					}
					break;
				}

				case 59: {
					int reqCount = getTriggerParam(0, trigger, 1);
					MapUnit unit = findCapital(playerCiv);
					if ((unit != null)
							&& (unit.currentBuild != null)
							&& unit.currentBuild.isSpecialUnit()
							&& (unit.getCarriedPercent() >= reqCount)) {
						met = true;
					}
					if (reqCount == 100) {
						if (specialUnit != null) {
							met = true;
						}
					}
					break;
				}

				case 60:
				case 61: {
					met = true;
					int reqTech = -1;
					if (reqType == 61) {
						reqTech = getTriggerParam(2, trigger, 1);

						met = isAtPeace(reqTech);
						if (!met)
							break;
					}
					int reqUnitType = getTriggerParam(8, trigger, 1);
					if (getResourceCount(playerCiv, reqUnitType, false) != 0)
						met &= true;
					else
						met &= false;
					break;
				}

				case 62: {
					int reqTime = getTriggerParam(1, trigger, 1);
					int reqTech = getTriggerParam(2, trigger, 1);

					if (hasFlag(reqTech, 0)) {
						if (10 - sideCounters[reqTech][0] >= reqTime) {
							met = true;
						}
					}
					break;
				}

				case 63: {
					int reqId = getTriggerParam(2, trigger, 1);

					if ((turnSide == reqId)) {
						met = isAtPeace(reqId);

						boolean hasMissile = false;
						for (int i = 0; i < unitStack.size; i++) {
							MapUnit unit = (MapUnit) unitStack.items[i];
							if (unit.getStat(4) == 21) {
								hasMissile = true;
								break;
							}
						}

						met &= hasMissile;
					}
					break;
				}

				case 65: {
					met = true;
					for (int i = 0; i < 21; i++) {
						if (i == playerCiv
								|| i == 4 || !hasSide(i))
							continue;
						return false;
					}
					break;
				}

				case 66: {
					if (titleVisible && isTimerExpired(1))
						met = true;
					break;
				}

				case 67: {
					if (!hasEntry(12) && !hasEntry(17)
							&& !hasEntry(9)
							&& !hasEntry(25)) {
						break;
					}

					int reqId = getTriggerParam(2, trigger, 1);
					if (isEliminated(0, reqId) && isEliminated(1, reqId)) {
						met = true;
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return met;
	}

    // sums the population values of every listed side except the player and side 4
    private static int sumRivalLosses()
    {
        int total = 0;
        for(int side = 0; side < unitLosses.length; side++)
        {
            if(hasSide(side) && side != playerCiv && side != 4)
            {
                for(int k = 0; k < unitLosses[side].length; k++)
                    total += unitLosses[side][k];
            }
        }
        return total;
    }

    private static boolean checkTrigger(int trigger, int extra, int kind)
    {
        int side = playerCiv;
        int typeId = getTriggerParam(kind == 1 ? 3 : 5, trigger, 1);
        if(kind == 1)
        {
            int remaining = getTriggerParam(0, trigger, 1);
            int filter = getTriggerParam(6, trigger, 1);
            int ownerSide = getTriggerParam(2, trigger, 1);
            if(filter == 5)
            {
                for(int k = 0; k < unitStack.size; k++)
                {
                    MapUnit unit = (MapUnit)unitStack.items[k];
                    boolean typeMatches = !(typeId != -1 && unit.getStat(4) != typeId);
                    if(unit.category == kind && unit.getStat(0) == ownerSide && typeMatches)
                        remaining--;
                }
            } else
            {
                for(int k = 0; k < allUnits.size; k++)
                {
                    MapUnit unit = (MapUnit)allUnits.items[k];
                    boolean typeMatches = !(typeId != -1 && unit.getStat(4) != typeId);
                    boolean filterMatches = !(filter != -1 && (filter != 6 || unit.getStat(34) == 0) && unit.getStat(34) != filter);
                    if(unit.category == kind && unit.getStat(0) == ownerSide && typeMatches && filterMatches)
                        remaining--;
                }
            }
            if(remaining <= 0)
                return true;
        } else
        {
            for(int k = 0; k < playerUnits.size; k++)
            {
                MapUnit unit = (MapUnit)playerUnits.items[k];
                boolean typeMatches = !(typeId != -1 && unit.getStat(4) != typeId);
                if(unit.category == kind && unit.getStat(0) == side && typeMatches)
                    return true;
            }
        }
        return false;
    }

    // trigger data: a count at the offset, followed by that many key/value pairs
    private static int getTriggerParam(int key, int trigger, int offset)
    {
        try
        {
            short[] params;
            short count = (params = triggerTable[trigger])[offset++];
            for(int k = offset; k < offset + (count << 1); k += 2)
            {
                if(params[k] == key)
                    return params[k + 1];
            }
            throw new Exception("Can't find trigger param");
        }
        catch(Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    public static void refreshUnitFlags()
    {
        replayFinished = false;
        for(int k = 0; k < allUnits.size; k++)
        {
            MapUnit unit;
            if((unit = (MapUnit)allUnits.items[k]).isCity() && isPlayerUnit(unit))
                updateActionFlag(unit);
        }
    }

    public static void updateActionFlag(MapUnit unit)
    {
        if(turnSide != playerCiv)
            return;
        if(collectTargets(unit, 1, null) && unit.movePoints > 0)
        {
            unit.canAttack = true;
            return;
        }
        unit.canAttack = false;
    }

    private static final void addSide(int side)
    {
        for(int k = 0; k < sideIds.length; k++)
        {
            if(sideIds[k] == side)
                return;
            if(sideIds[k] == -1)
            {
                sideIds[k] = (byte)side;
                // side 21 always moves to the front of the list
                if(side == 21)
                {
                    byte first = sideIds[0];
                    sideIds[0] = (byte)side;
                    sideIds[k] = first;
                }
                return;
            }
        }
    }

    // advances to the next listed side, wrapping around at the first empty slot
    private static final int nextSide()
    {
        if(++scrollStep >= sideIds.length)
            scrollStep = 0;
        byte side;
        if((side = sideIds[scrollStep]) == -1)
        {
            scrollStep = 0;
            side = sideIds[scrollStep];
        }
        return side;
    }

    private static boolean hasSide(int side)
    {
        for(int k = 0; k < sideIds.length; k++)
        {
            if(sideIds[k] == side)
                return true;
        }
        return false;
    }

    private static void updateCivList(int phase)
    {
        switch(phase)
        {
        case 0:
            restoreStates();
            showScreen(8);
            setStateWith(61, 2);
            setStateWith(62, 2);
            setStateWith(34, 4);
            if(previousState != 8)
                break;
            civListCount = 0;
            for(int i = 0; i < 21; i++)
            {
                if(sideIds[i] != playerCiv && (sideIds[i] == -1 || sideIds[i] == 4 || !hasFlag(sideIds[i], 2)))
                    continue;
                civListCount++;
            }

            civListSides = new byte[civListCount];
            civListCityCounts = new byte[civListCount];
            civListStrength = new byte[civListCount];
            civListCount = 0;
            civListSelection = 0;
            Engine.selectItem(36, 0);
            civListRowHeight = Engine.elementHeight;
            civListScroll = 0;
            for(int i = 0; i < 21; i++)
            {
                if(sideIds[i] != playerCiv && (sideIds[i] == -1 || sideIds[i] == playerCiv || sideIds[i] == 4 || !hasFlag(sideIds[i], 2)))
                    continue;
                civListSides[civListCount] = sideIds[i];
                civListCityCounts[civListCount] = (byte)countCities(sideIds[i]);
                int sideScore = scoreSide(sideIds[i], false, true, true, true, true, true, true);
                int playerScore = scoreSide(playerCiv, false, true, true, true, true, true, true);
                // strength of the side compared with the player's, from 0 (much weaker) to 4 (much stronger)
                civListStrength[civListCount] = (byte)(sideScore > playerScore ? sideScore > playerScore * 12 / 10 ? sideScore > playerScore << 1 ? 4 : 3 : 2 : sideScore < (playerScore << 3) / 10 ? sideScore < (playerScore << 2) / 10 ? 0 : 1 : 2);
                civListCount++;
            }

            Engine.selectItem(34, 12);
            victoryType = Engine.elementHeight;
            victoryTimer = MathUtil.min(victoryTimer = -((civListRowHeight * civListCount) - victoryType), 0);
            Engine.setItemVisible(34, 5, victoryTimer != 0 ? true : false);
            Engine.setItemVisible(34, 8, victoryTimer != 0 ? true : false);
            boolean flag = civListSides[civListSelection] != playerCiv && availabilityDirty;
            Engine.setItemVisible(34, 4, civListCount >= 1 ? false : true);
            Engine.setItemVisible(34, 11, flag);
            Engine.refreshPanel(34);
            break;

        case 1:
            if(pendingState == 8)
            {
                civListSides = null;
                civListCityCounts = null;
                civListStrength = null;
            }
            resetColumnState(34, false);
            justShown = true;
            break;

        case 2:
            if(MathUtil.getKey() == 19)
            {
                victoryStep = 0;
                cursorScreenX = 95;
                cursorScreenY = 80;
                queueScreen(8, true, true);
                playSound(31, 1);
            }
            if(consumeActionPress())
            {
                saveStates(state);
                playClick();
                queueScreen(14, true, true);
            } else
            if(pickConfirmed)
            {
                if(pickedWindow == 34 && pickedItem == 11)
                {
                    aiSide = civListSides[civListSelection];
                    runCommand(riverFrame, aiScripts[riverFrame][1]);
                    playSound(31, 1);
                } else
                if(pickedWindow == 34 && pickedItem == 10)
                {
                    queueScreen(8, true, true);
                    playSound(31, 1);
                }
            } else
            {
                Engine.selectItem(34, 12);
                if(MathUtil.getKey() == 2)
                {
                    playSound(31, 1);
                    if(++civListSelection > civListCount - 1)
                    {
                        civListSelection = civListCount - 1;
                    } else
                    {
                        if(victoryStep % 2 != 0)
                            if(civListSelection == civListCount - 1)
                            {
                                victoryStep = ++victoryStep % 2;
                                civListScroll -= 135;
                            } else
                            {
                                civListScroll -= 270;
                            }
                        victoryStep = ++victoryStep % 2;
                    }
                    Engine.refreshPanel(34);
                }
                if(MathUtil.getKey() == 1)
                {
                    playSound(31, 1);
                    if(--civListSelection < 0)
                    {
                        civListSelection = 0;
                    } else
                    {
                        if(victoryStep % 2 != 1)
                            if(civListSelection == 0)
                            {
                                victoryStep = ++victoryStep % 2;
                                civListScroll += 135;
                            } else
                            {
                                civListScroll += 270;
                            }
                        victoryStep = ++victoryStep % 2;
                    }
                    Engine.refreshPanel(34);
                }
                Engine.setElementTextId(34, 8, 33);
                if(civListSelection > 0)
                    Engine.setItemVisible(34, 8, true);
                else
                    Engine.setItemVisible(34, 8, false);
                if(MathUtil.getKey() == 5 && civListSelection != 0)
                {
                    aiSide = civListSides[civListSelection];
                    runCommand(riverFrame, aiScripts[riverFrame][1]);
                    playSound(31, 1);
                }
            }
            break;

        case 3:
            saveClip();
            Engine.prepareItem(34, 13);
            Engine.selectItem(34, 12);
            int left = Engine.elementX;
            int top = Engine.elementY;
            for(int row = 0; row < civListCount; row++)
            {
                int side = civListSides[row];
                Engine.setItemFrame(36, 5, side);
                Engine.setItemVisible(36, 5, true);
                Engine.setItemFrame(36, 6, isAtPeace(side) ? 1 : 0);
                Engine.setItemVisible(36, 6, side != playerCiv);
                String civName = formatTextArg(92, side + 139);
                String leaderName = formatTextArg(160, side + 161);
                Engine.setItemText(36, 7, civName);
                Engine.setItemText(36, 8, leaderName);
                Engine.setItemText(36, 9, formatIntArg(1578, "" + civListCityCounts[row]));
                if(side == playerCiv)
                {
                    Engine.setItemStyle(36, 10, 1);
                    Engine.setItemText(36, 10, MathUtil.getText(1586));
                } else
                {
                    Engine.setItemStyle(36, 10, 0);
                    Engine.setItemText(36, 10, MathUtil.getText(1580 + civListStrength[row]));
                }
                for(int stat = 0; stat < 5; stat++)
                {
                    int score = getResourceCount(side, stat, false);
                    Engine.setItemText(36, stat + 16, formatIntArg(1636, score + " " + MathUtil.getText(stat + 1658)));
                    Engine.setItemVisible(36, stat + 16, true);
                    Engine.setItemVisible(36, stat + 11, true);
                }

                Engine.setItemVisible(36, 1, row != civListSelection ? false : true);
                Engine.setItemVisible(36, 2, row == civListSelection);
                Engine.draw(MathUtil.graphics, 36, left, top + civListScroll + (row * civListRowHeight));
            }

            restoreClip();
            if(civListCount > 1)
            {
                if(civListSelection != 0)
                    unitSprites[33].drawFrame(MathUtil.graphics, 2, 114, 25, 0);
                if(civListSelection != civListCount - 1)
                    unitSprites[33].drawFrame(MathUtil.graphics, 4, 114, 273, 0);
            }
            int percent = 0;
            if(victoryTimer != 0)
                percent = MathUtil.clampPercent((civListScroll * 100) / victoryTimer);
            boolean disableUpdate = civListCount < 1;
            Engine.setItemVisible(34, 11, disableUpdate ? false : civListSides[civListSelection] != playerCiv && availabilityDirty);
            if(!disableUpdate)
                drawProgressBar(34, 5, percent);
            break;
        }
    }

    public static boolean isMarked(int i)
    {
        if(i >= 10)
            return false;
        return policiesAdopted[i] == 1;
    }

    private static void updatePolicyChoice(int phase)
    {
        int i = 0;
        switch(phase)
        {
        case 0:
            restoreStates();
            showScreen(10);
            setStateWith(44, 4);
            setStateWith(61, 2);
            // bonusTable holds rows of four: required difficulty, unused, first choice, second choice
            for(i = 0; i < 5; i++)
            {
                if(playerEra < policyTable[i << 2] || culturePoints < policyThreshold || isMarked(policyTable[(i << 2) + 2]) || isMarked(policyTable[(i << 2) + 3]))
                    continue;
                policyChoiceA = policyTable[(i << 2) + 2];
                policyChoiceB = policyTable[(i << 2) + 3];
                break;
            }

            Engine.setElementTextId(44, 5, 1588 + policyChoiceA);
            Engine.setElementTextId(44, 12, 1588 + policyChoiceB);
            Engine.setElementTextId(44, 6, 1598 + policyChoiceA);
            Engine.setElementTextId(44, 13, 1598 + policyChoiceB);
            Engine.setElementTextId(44, 7, 1608 + (policyChoiceA << 1));
            Engine.setElementTextId(44, 8, 1609 + (policyChoiceA << 1));
            Engine.setElementTextId(44, 14, 1608 + (policyChoiceB << 1));
            Engine.setElementTextId(44, 15, 1609 + (policyChoiceB << 1));
            chosenPolicy = policyChoiceA;
            updateCursorPosition();
            chosenPolicy = policyChoiceA;
            break;

        case 2:
            if(MathUtil.getKey() == 2 || MathUtil.getKey() == 1)
            {
                if(chosenPolicy == policyChoiceA)
                    chosenPolicy = policyChoiceB;
                else
                    chosenPolicy = policyChoiceA;
                updateCursorPosition();
            }
            if(MathUtil.getKey() == 19)
            {
                playSound(31, 1);
                focusHeld = false;
                queueScreen(8, true, true);
            }
            if(MathUtil.getKey() == 5)
            {
                policiesAdopted[chosenPolicy] = 1;
                recalcResources(playerCiv);
                if(chosenPolicy == 3)
                {
                    for(i = 0; i < allUnits.size; i++)
                    {
                        MapUnit unit = (MapUnit)allUnits.items[i];
                        if(isPlayerUnit(unit) && unit.isCombatant() && !unit.isCity())
                        {
                            unit.setStat(12, 10);
                            unit.setStat(31, 10);
                        }
                    }

                }
                policyThreshold = findBestRate();
                updateStatusPanel(true);
                playSound(31, 1);
                focusHeld = false;
                queueScreen(8, true, true);
            } else
            if(consumeActionPress())
            {
                saveStates(state);
                playClick();
                queueScreen(14, true, true);
            } else
            if(pickConfirmed)
            {
                switch(pickedItem)
                {
                default:
                    break;

                case 4:
                    if(chosenPolicy != policyChoiceA)
                    {
                        chosenPolicy = policyChoiceA;
                        updateCursorPosition();
                        playSound(31, 1);
                    }
                    break;

                case 11:
                    if(chosenPolicy != policyChoiceB)
                    {
                        chosenPolicy = policyChoiceB;
                        updateCursorPosition();
                        playSound(31, 1);
                    }
                    break;

                case 18:
                    policiesAdopted[chosenPolicy] = 1;
                    recalcResources(playerCiv);
                    if(chosenPolicy == 3)
                    {
                        for(int j = 0; j < allUnits.size; j++)
                        {
                            MapUnit unit = (MapUnit)allUnits.items[j];
                            if(isPlayerUnit(unit) && unit.isCombatant() && !unit.isCity())
                            {
                                unit.setStat(12, 10);
                                unit.setStat(31, 10);
                            }
                        }

                    }
                    policyThreshold = findBestRate();
                    updateStatusPanel(true);

                case 19:
                    playSound(31, 1);
                    queueScreen(8, true, true);
                    break;
                }
            }
            break;

        case 3:
            Engine.draw(MathUtil.graphics, 44, 0, 0);
            break;
        }
    }

    private static void updateCursorPosition()
    {
        if(chosenPolicy % 2 == 0)
            Engine.selectItem(44, 4);
        else
            Engine.selectItem(44, 11);
        int itemY = Engine.elementY;
        if(chosenPolicy % 2 == 0)
        {
            Engine.setItemY(44, 2, itemY - 6);
            Engine.setItemY(44, 3, itemY - 6);
            Engine.setItemFrame(44, 20, 50);
            Engine.setItemFrame(44, 21, 49);
        } else
        {
            Engine.setItemY(44, 2, itemY - 4);
            Engine.setItemY(44, 3, itemY - 4);
            Engine.setItemFrame(44, 20, 49);
            Engine.setItemFrame(44, 21, 50);
        }
    }

    private static void updateCredits(int phase)
    {
        switch(phase)
        {
        case 0:
            creditsFont = cursorSprites[0];
            Engine.setItemVisible(63, 7, !menuWrapped);
            Engine.setItemVisible(63, 8, menuWrapped);
            creditsFont.setPalette(4);
            creditsSpeed = maxScrollStep >> 2;
            Engine.selectItem(63, 4);
            creditsX = Engine.elementX;
            creditsY = Engine.elementY;
            creditsWidth = Engine.itemWidth;
            creditsHeight = Engine.elementHeight;
            creditsScrollY = creditsY + creditsHeight;
            creditsTextHeight = 0;
            creditLines = new String[104];
            int j = 0;
            for(int id = 893; id < 997; id++)
            {
                creditLines[j++] = MathUtil.getText(id);
                if(creditLines[j - 1] == null)
                    creditLines[j - 1] = "";
                if(id == 894)
                    creditLines[j - 1] += " " + ((MIDlet)GloftCIVI.instance).getAppProperty("MIDlet-Version");
                creditsTextHeight += creditsFont.wrapText(creditLines[j - 1], Engine.itemWidth, false)[0] * (creditsFont.getLineHeight() + creditsFont.getLineSpacing());
            }

            showScreen(18);
            setStateWith(63, 4);
            creditsDragY = -1;
            break;

        case 1:
            creditLines = null;
            break;

        case 2:
            int key = MathUtil.getKey();
            creditsSpeed = maxScrollStep >> 2;
            if(key == 19 && !menuWrapped)
            {
                playSound(31, 1);
                resetColumnState(63, false);
                queueScreen(4, true, true);
                menuWrapped = false;
            }
            if(key == 18)
                if(menuWrapped && Connection.isAvailable())
                {
                    menuArrowUp = false;
                    setStatusText(MathUtil.getText(64), 9, true, true, 2);
                    menuWrapped = false;
                } else
                if(menuWrapped)
                {
                    resetColumnState(63, false);
                    queueScreen(4, true, true);
                    menuWrapped = false;
                }
            if(MathUtil.isKeyDown(2))
                creditsSpeed = maxScrollStep >> 1;
            else
            if(MathUtil.isKeyDown(1))
                creditsSpeed = maxScrollStep >> 3;
            // wrap the scrolling text around once it has left the visible area
            if(creditsScrollY > creditsY + creditsHeight)
                creditsScrollY = creditsY - creditsTextHeight;
            else
            if(creditsScrollY + creditsTextHeight < creditsY)
                creditsScrollY = creditsY + creditsHeight;
            getElementRect(63, 4, softKeyIcons, 0, 0);
            if(MathUtil.isPointerIn(1, softKeyIcons[0], softKeyIcons[1], softKeyIcons[2], softKeyIcons[3]))
            {
                creditsDragY = MathUtil.pointerY;
                creditsSpeed = 0;
            } else
            if(MathUtil.isPointerReleased() && creditsDragY != -1)
            {
                if((creditsSpeed = creditsDragY - MathUtil.pointerY) > maxScrollStep)
                    creditsSpeed = maxScrollStep;
                else
                if(creditsSpeed < -maxScrollStep)
                    creditsSpeed = -maxScrollStep;
                creditsDragY = -1;
            } else
            if(MathUtil.isPointerDragged() && creditsDragY != -1)
            {
                if(creditsDragY != MathUtil.pointerY)
                {
                    creditsScrollY -= creditsDragY - MathUtil.pointerY;
                    creditsDragY = MathUtil.pointerY;
                }
            }
            creditsScrollY -= creditsSpeed;
            if(pickConfirmed)
            {
                playSound(31, 1);
                resetColumnState(63, false);
            }
            if(windowClosed)
            {
                if(menuWrapped && Connection.isAvailable())
                {
                    menuArrowUp = false;
                    setStatusText(MathUtil.getText(64), 9, true, true, 2);
                } else
                {
                    queueScreen(4, true, true);
                }
                menuWrapped = false;
            }
            break;

        case 3:
            saveClip();
            MathUtil.setClip(creditsX, creditsY, creditsWidth, creditsHeight);
            int y = creditsScrollY;
            creditsFont.setPalette(0);
            int textId = 893;
            for(int line = 0; textId < 997 && y <= creditsY + creditsHeight; line++)
            {
                short wrapped[];
                int height = (wrapped = creditsFont.wrapText(creditLines[line], creditsWidth, false))[0] * (creditsFont.getLineHeight() + creditsFont.getLineSpacing());
                if(y + creditsHeight > creditsY && y + height + creditsFont.getLineHeight() >= creditsY)
                    creditsFont.drawWrappedText(MathUtil.graphics, creditLines[line], wrapped, 120, y, 0, -1, 1);
                y += height;
                textId++;
            }

            restoreClip();
            break;
        }
    }

	private static void updateOnlinePage(int phase) {
		boolean purchased;
		int action;

		switch (phase) {
		case 0:
			Panel.stopAll();
			pendingMusicTrack = -1;
			if (menuArrowUp) {
				Connection.launch();
			} else {
				if (sysRecord[1] == 0) {
					sysRecord[1] = 1;
					saveSys();
				}

				Connection.open(MathUtil.getText(892), 0);
			}
			break;
		case 1:
			mainMenuItem = mainMenuScroll = 0;
			break;
		case 2:
			action = 0;
			switch (MathUtil.getKey()) {
			case 1:
			case 8:
				action = 21;
				break;
			case 2:
			case 14:
				action = 32;
				break;
			case 3:
			case 10:
				action = 23;
				break;
			case 4:
			case 12:
				action = 24;
				break;
			case 5:
			case 18:
				action = Connection.ACTION_SELECT;
				break;
			case 19:
				action = Connection.ACTION_BACK;
			}

			purchased = Connection.purchase(action);
			if (purchased) {
				queueScreen(4, true, true);
			}
			break;
		case 3:
			Connection.draw(MathUtil.graphics);
			break;
		default:
			break;
		}
	}

	private static void loadResources() {
		try {
			MathUtil.openPack("/0");
			Panel.prepare(61);
			soundPrepared = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static int loadNextSound() {
		int fileIndex = parseIndex("/11");

		for (int sound = 0; sound < packFlags[fileIndex].length; ++sound) {
			int loadFlags = getLoadFlags(fileIndex, sound);

			// bit 1 marks a sound still waiting to be loaded
			if ((loadFlags & 1) != 0) {
				try {
					byte[] data = MathUtil.readResource(sound);

					if (data.length != 0) {
						Panel.loadSound(data, MathUtil.soundType, sound);
					}
				} catch (Exception ex) {
				}

				markLoaded(fileIndex, sound);
				return sound;
			}
		}

		throw new RuntimeException("No sounds for loading!");
	}

	private static final void clearSoundFlags() {
		try {
			int fileIndex = parseIndex("/11");
			for (int sound = 0; sound < packFlags[fileIndex].length; ++sound) {
				int loadFlags = getLoadFlags(fileIndex, sound);

				if ((loadFlags & 2) != 0 || releaseAll) {
					loadFlags &= -5;
					loadFlags &= -3;
					setFlagBits(fileIndex, sound, loadFlags);
					Panel.unloadSound(sound);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private static void startSound(int tile, int soundId, int loops,
			boolean interrupt, int volume) {
		if (civProfile != null && civProfile[118] == 1 && soundId != 31) {
			return;
		} else if (!soundStarted && civProfile != null && civProfile[118] != 2) {
			boolean sameSound = false;

			if (isSoundPlaying(0)) {
				int current = Panel.getCurrentTrack(0);

				// tracks up to 26 are never interrupted
				if (current <= 26) {
					return;
				}
				if (current == soundId) {
					if (!interrupt) {
						return;
					}
					sameSound = true;
				} else if (!interrupt) {
					return;
				}
			}
			stopChannel(0);
			if (sameSound) {
				Panel.restart(0);
			}
			Panel.play(0, soundId, loops, volume, 7);
			soundStarted = true;
		}
	}

	public static void playSound(int soundId, int tile) {
		startSound(0, soundId, 1, true, gameVolume);
	}

	public static void playSoundIfIdle(int soundId, int tile, boolean force) {
		startSound(0, soundId, 1, false, gameVolume);
	}

	private static void playTrack(int trackId, int loops) {
		if (civProfile != null && civProfile[118] != 2) {
			if (isSoundPlaying(0)
					&& Panel.getCurrentTrack(0) == trackId) {
				return;
			} else {
				stopChannel(0);
			}

			Panel.play(0, trackId, loops, gameVolume, 0);
			pendingMusicTrack = loops == 0 ? trackId : -1;
			soundStarted = true;
			musicNotLooping = loops != 0;
		}
	}

	// A one-shot jingle on the music channel (62 when the last queued message closes)
	private static void playJingle(int id) {
		playTrack(id, 1);
	}

	// Music track `track` on the music channel, looped (playTrack with 0 loops keeps it playing); resumeGame asks
	// for it again after the MIDlet resumes
	private static void playMusic(int track) {
		playTrack(track, 0);
	}

	// Music track `track` played once, e.g. 3 when the map of a new game first shows
	private static void startMusic(int track) {
		playTrack(track, 1);
	}

	private static boolean isSoundPlaying(int channelIndex) {
		boolean playing = true;

		try {
			playing = Panel.isPlaying(channelIndex);
		} catch (Exception ex) {
			playing = true;
		}

		return playing;
	}

	private static void stopChannel(int channel) {
		Panel.stop(channel);
		pendingMusicTrack = -1;
		musicNotLooping = true;
	}

	private static void stopAllSounds() {
		Panel.stopAll();
		pendingMusicTrack = -1;
	}

	private static void playClick() {
		if (!MathUtil.silent) {
			playSound(31, 1);
		}

	}

	private static void updateEncyclopedia(int phase) {
		switch (phase) {
		case 0:
			MathUtil.clearKey();

			try {
				Thread.sleep(200L);
			} catch (Exception ex) {
			}

			MathUtil.clearKey();
			pageEntryCount = 0;
			pickedItem = 0;
			if (!musicEnabled) {
				showScreen(18);
			} else if (dialogX == 20
					&& previousState == 30) {
				vibrationEnabled = false;
				textLength = 13;
				resetStates(false);
				restoreStates();
				showScreen(16);
			} else if (previousState != 14) {
				showScreen(16);
			}

			setStateWith(48, 2);
			vibrationEnabled = true;
			break;
		case 2:
			if (MathUtil.getKey() == 19) {
				playSound(31, 1);
				resetColumnState(48, false);
				queueScreen(musicEnabled ? 14 : 4, true, true);
				vibrationEnabled = false;
				MathUtil.clearKey();

				try {
					Thread.sleep(500L);
				} catch (Exception ex) {
				}
				break;
			} else {
				if (MathUtil.getKey() == 1) {
					playSound(31, 1);
					--encyclopediaRow;
					if (encyclopediaRow < 0) {
						encyclopediaRow = 5;
					}
				}

				if (MathUtil.getKey() == 2) {
					playSound(31, 1);
					++encyclopediaRow;
					if (encyclopediaRow > 5) {
						encyclopediaRow = 0;
					}
				}

				for (int row = 0; row <= 5; ++row) {
					if (row != encyclopediaRow) {
						Engine.setItemFrame(48, row, 18);
					}
				}

				Engine.setItemFrame(48, encyclopediaRow, 19);
				if (MathUtil.getKey() != 5) {
					if (MathUtil.getKey() != 18) {
						break;
					}
				}

				Engine.scrollOffset = 0;

				try {
					Thread.sleep(500L);
				} catch (Exception ex) {
				}

				switch (encyclopediaRow) {
				case 0:
					pageTitleId = 17;
					topicCount = 17;
					topicNameBase = 582;
					topicTextBase = 599;
					queueScreen(28, true, true);
					break;
				case 1:
					pageTitleId = 18;
					topicCount = 23;
					topicNameBase = 616;
					topicTextBase = 639;
					queueScreen(28, true, true);
					break;
				case 2:
					pageTitleId = 71;
					topicTextBase = 1154;
					pageCategory = 1;
					queueScreen(29, true, true);
					break;
				case 3:
					pageTitleId = 72;
					topicTextBase = 1128;
					pageCategory = 3;
					queueScreen(29, true, true);
					break;
				case 4:
					queueScreen(30, true, true);
					break;
				case 5:
					queueScreen(31, true, true);
					break;
				default:
					queueScreen(musicEnabled ? 14 : 4, true, true);
					vibrationEnabled = false;
				}

				playSound(31, 1);
			}
			break;
		default:
			break;
		}

	}

	private static void updateTopicPage(int phase) {
		switch (phase) {
		case 0:
			MathUtil.clearKey();

			try {
				Thread.sleep(200L);
			} catch (Exception ex) {
			}

			MathUtil.clearKey();
			setAllStatesDone();
			Engine.setElementTextId(49, 3, pageTitleId);
			setStateWith(49, 4);
			Engine.selectItem(49, 14);
			pageViewHeight = Engine.elementHeight;
			Engine.selectItem(50, 1);
			entryHeight = Engine.elementHeight;
			chartWidth = 0;
			chartMax = MathUtil.min(0, pageViewHeight
					- topicCount * entryHeight);
			pageEntry = 0;
			updateTopicLabels();
			break;
		case 2:
			if (MathUtil.getKey() == 4) {
				++pageEntry;
				playSound(31, 1);
				if (pageEntry >= topicCount) {
					pageEntry = 0;
				}

				Engine.scrollOffset = 0;
			}

			if (MathUtil.getKey() == 3) {
				--pageEntry;
				playSound(31, 1);
				if (pageEntry < 0) {
					pageEntry = topicCount - 1;
				}

				Engine.scrollOffset = 0;
			}

			if (MathUtil.getKey() == 2) {
				if (Engine.scrollOffset + 1 <= Engine.lineCount - 25) {
					++Engine.scrollOffset;
				}
			}

			if (MathUtil.getKey() == 1) {
				if (Engine.scrollOffset > 0) {
					--Engine.scrollOffset;
				}
			}

			updateTopicLabels();
			if (MathUtil.getKey() != -1) {
				Engine.refreshPanel(49);
			}

			if (MathUtil.getKey() == 19) {
				try {
					Thread.sleep(200L);
				} catch (Exception ex) {
				}

				playSound(31, 1);
				resetColumnState(49, false);
				queueScreen(0, true, true);
			}

			Engine.selectItem(49, 14);
			if (MathUtil.isPointerIn(Engine.elementX, Engine.elementY,
					Engine.itemWidth, Engine.elementHeight)) {
				if (MathUtil.isPointerDragged()) {
					chartWidth += MathUtil.pointerY
							- MathUtil.lastPointerY;
					if (chartWidth < chartMax) {
						chartWidth = chartMax;
					} else if (chartWidth > 0) {
						chartWidth = 0;
					}
				} else if (MathUtil.isPointerReleased()) {
					if (MathUtil.abs(chartHeight - chartWidth) < 10) {
						Engine.selectItem(49, 14);
						int touchY = MathUtil.pointerY
								- (Engine.elementY + chartWidth);
						int row;
						if ((row = touchY / entryHeight) < topicCount) {
							pageEntry = row;
						}

						updateTopicLabels();
						Engine.refreshPanel(49);
						playSound(31, 1);
					}

					chartHeight = chartWidth;
				}
			}

			if (pickConfirmed && pickedWindow == 49
					&& pickedItem == 11) {
				playSound(31, 1);
				resetColumnState(49, false);
				queueScreen(0, true, true);
			}
			break;
		case 3:
			int palette = cursorSprites[0].getPalette();
			cursorSprites[0].setPalette(2);
			cursorSprites[0].drawString(MathUtil.graphics, (new StringBuffer())
					.append(pageEntry + 1).append("/")
					.append(topicCount).toString(), 120, 310, 3);
			cursorSprites[0].setPalette(palette);
			break;
		default:
			break;
		}

	}

	private static void showUnitInfo() {
		Engine.setItemText(51, 22, MathUtil.getText(107 + pageGroup)
				.toUpperCase());
		int unitIndex = pageEntries[pageGroup][pageEntry];
		byte iconSet = (byte) (pageCategory == 1 ? 8 : 2);
		int nameId = 844;
		if (pageCategory != 1) {
			nameId = 1026;
		}

		nameId += unitIndex;
		int descId = 1154;
		if (pageCategory != 1) {
			descId = 1128;
		}

		descId += unitIndex;
		int detailId = 532;
		if (pageCategory != 1) {
			detailId = 556;
		}

		detailId += unitIndex;
		Engine.setElementTextId(51, 9, nameId);
		Engine.setElementTextId(51, 10, descId);
		Engine.setElementTextId(51, 11, detailId);
		Engine.selectItem(51, 8);
		Engine.elementSprite = iconSet;
		Engine.elementFrame = unitIndex;
		Engine.applyElement(51, 8);
		infoLineCount = 0;

		for (int line = 0; line <= 4; ++line) {
			Engine.setItemVisible(51, line + 12, false);
			Engine.setItemVisible(51, line + 17, false);
		}

		MapUnit template = createUnit(pageCategory, 4,
				pageEntries[pageGroup][pageEntry],
				false);
		int weaponId = template.getStat(12);
		int count = template.getStat(31);
		int attackSlots = template.getStat(10);
		int avoidBonus = template.getStat(32);
		int weaponType = template.getStat(35);
		int abilityA = pageCategory == 3 ? template
				.getStat(28) : -1;
		if (abilityA != -1) {
			addInfoLine(1188,
					MathUtil.getText(abilityA + 1026));
		}

		if (avoidBonus != 0) {
			addInfoLine(1180, String.valueOf(avoidBonus / 10));
		}

		if (template.isCombatant()) {
			if (weaponId != 0) {
				addInfoLine(1182, String.valueOf(weaponId));
			}

			if (count != 0) {
				addInfoLine(1181, String.valueOf(count));
			}
		}

		if (attackSlots > 1) {
			addInfoLine(1183, String.valueOf(attackSlots));
		}

		if (weaponType != -1) {
			int appearanceWeight = template.getStat(56);
			String countText = appearanceWeight > 1 ? (new StringBuffer())
					.append(appearanceWeight).append(" ").toString()
					: "";
			addInfoLine(1187,
					(new StringBuffer()).append(countText).append(MathUtil
							.getText(weaponType + 1658)).toString());
		}

		if (MathUtil.getKey() != -1) {
			Engine.refreshPanel(51);
		}

	}

	private static void addInfoLine(int textId, String value) {
		Engine.setElementTextId(51, 12 + infoLineCount, textId);
		Engine.setItemText(51, 17 + infoLineCount, value);
		Engine.setItemVisible(51, 12 + infoLineCount, true);
		Engine.setItemVisible(51, 17 + infoLineCount, true);
		infoLineCount++;
	}

	private static void updateUnitSelection() {
		if (pageEntryCount == 0) {
			for (int group = 0; group < pageEntries.length; ++group) {
				for (int item = 0; item < pageEntries[group].length; ++item) {
					++pageEntryCount;
				}
			}
		}

		if (MathUtil.getKey() == 4) {
			playSound(31, 1);
			if (++pageEntryPos >= pageEntryCount) {
				pageEntryPos = 0;
			}
		}

		if (MathUtil.getKey() == 3) {
			playSound(31, 1);
			if (--pageEntryPos < 0) {
				pageEntryPos = pageEntryCount - 1;
			}
		}

		int position = 0;

		for (int group = 0; group < pageEntries.length; ++group) {
			for (int item = 0; item < pageEntries[group].length; ++item) {
				++position;

				if (position - 1 == pageEntryPos) {
					pageGroup = group;
					pageEntry = item;
					break;
				}
			}
		}

		showUnitInfo();
	}

	private static void updateUnitPage(int phase) {
		switch (phase) {
		case 0:
			setAllStatesDone();
			MathUtil.clearKey();

			try {
				Thread.sleep(200L);
			} catch (Exception ex) {
			}

			MathUtil.clearKey();
			pageEntryPos = 0;
			Engine.setElementTextId(51, 7, pageTitleId);
			setStateWith(51, 4);
			pageEntries = new int[7][];
			groupHeights = new int[7];
			Engine.selectItem(53, 1);
			entryHeight = Engine.elementHeight;
			Engine.selectItem(52, 2);
			groupTitleHeight = Engine.elementHeight;
			Engine.selectItem(51, 29);
			pageViewHeight = Engine.elementHeight;

			for (int group = 0; group < 7; ++group) {
				nearbyUnits.clear();
				int unitCount = pageCategory == 1 ? 24 : 26;

				for (int unit = 0; unit < unitCount; ++unit) {
					MapUnit template = createUnit(pageCategory, 4,
							unit, false);
					int statIndex = template.getStat(29);
					if (statIndex == -1) {
						if (group == 0) {
							nearbyUnits.add(template);
						}
					} else if (techTree[statIndex][1] == group) {
						nearbyUnits.add(template);
					}
				}

				pageEntries[group] = new int[nearbyUnits.size];
				groupHeights[group] = groupTitleHeight
						+ entryHeight * nearbyUnits.size;

				for (int unit = 0; unit < nearbyUnits.size; ++unit) {
					MapUnit entry = (MapUnit) nearbyUnits.items[unit];
					pageEntries[group][unit] = entry
							.getStat(4);
				}
			}

			pageEntry = pageGroup = 0;
			chartWidth = 0;
			chartMax = pageViewHeight;

			for (int group = 0; group < groupHeights.length; ++group) {
				chartMax -= groupHeights[group];
			}

			chartMax = MathUtil.min(chartMax, 0);
			showUnitInfo();
			break;
		case 2:
			if (MathUtil.getKey() == 19) {
				try {
					Thread.sleep(200L);
				} catch (Exception ex) {
				}

				playSound(31, 1);
				resetColumnState(51, false);
				queueScreen(0, true, true);
			}

			Engine.selectItem(51, 29);
			updateUnitSelection();
			if (MathUtil.isPointerIn(Engine.elementX, Engine.elementY,
					Engine.itemWidth, Engine.elementHeight)) {
				updateUnitSelection();
			}

			if (pickConfirmed && pickedWindow == 51
					&& pickedItem == 26) {
				playSound(31, 1);
				resetColumnState(51, false);
				queueScreen(0, true, true);
			}
			break;
		case 3:
			saveClip();
			Engine.prepareItem(51, 29);
			int left = Engine.elementX;
			int y = Engine.elementY + chartWidth
					- pageEntryPos * 35 + 15;

			for (int group = 0; group < pageEntries.length; ++group) {
				for (int item = 0; item < pageEntries[group].length; ++item) {
					if (item == 0) {
						Engine.setElementTextId(52, 1, 107 + group);
						Engine.draw(MathUtil.graphics, 52, left, y - 2);
						y += groupTitleHeight;
					}

					Engine.setItemVisible(53, 3, pageGroup == group
							&& pageEntry == item);
					int nameBase = pageCategory == 1 ? 844 : 1026;
					int nameId = nameBase + pageEntries[group][item];
					Engine.setElementTextId(53, 2, nameId);
					Engine.draw(MathUtil.graphics, 53, left, y);
					y += entryHeight;
				}
			}

			restoreClip();
			int percent = 0;
			if (chartMax != 0) {
				percent = MathUtil.abs(chartWidth * 100
						/ chartMax);
			}

			drawProgressBar(51, 5, percent);
			int palette = cursorSprites[0].getPalette();
			cursorSprites[0].setPalette(2);
			cursorSprites[0].drawString(MathUtil.graphics, (new StringBuffer())
					.append(pageEntryPos + 1).append("/")
					.append(pageEntryCount).toString(), 120, 310, 3);
			cursorSprites[0].setPalette(palette);
			break;
		default:
			break;
		}

	}

	private static void updateTopicLabels() {
		Engine.setElementTextId(49, 5, topicNameBase + pageEntry);
		Engine.setElementTextId(49, 6, topicTextBase + pageEntry);
	}

	private static int lookupTerrainText(int terrainId, int stat) {
		// entries are six values long, the first one being the unit id
		for (int i = 0; i < terrainTable.length; i += 6) {
			if (terrainTable[i] == terrainId) {
				return terrainTable[i + stat];
			}
		}

		return -1;
	}

	private static void updateTerrainSelection() {
		if (pageEntryCount == 0) {
			for (int group = 0; group < pageEntries.length; ++group) {
				for (int item = 0; item < pageEntries[group].length; ++item) {
					++pageEntryCount;
				}
			}
		}

		if (MathUtil.getKey() == 4) {
			++pageEntryPos;
			playSound(31, 1);

			if (pageEntryPos >= pageEntryCount) {
				pageEntryPos = 0;
			}
		}

		if (MathUtil.getKey() == 3) {
			--pageEntryPos;
			playSound(31, 1);

			if (pageEntryPos < 0) {
				pageEntryPos = pageEntryCount - 1;
			}
		}

		int position = -1;

		for (int group = 0; group < pageEntries.length; ++group) {
			for (int item = 0; item < pageEntries[group].length; ++item) {
				++position;

				if (position == pageEntryPos) {
					pageGroup = group;
					pageEntry = item;
					break;
				}
			}
		}

		showTerrainYield();
	}

	private static void showTerrainYield() {
		int terrainId = pageEntries[pageGroup][pageEntry];
		Engine.setElementTextId(54, 14, lookupTerrainText(terrainId, 2));
		Engine.setElementTextId(54, 15, lookupTerrainText(terrainId, 3));
		Engine.setElementTextId(54, 16, lookupTerrainText(terrainId, 4));
		Engine.setElementTextId(54, 17, lookupTerrainText(terrainId, 5));
		Engine.setElementTextId(54, 18, 692);
		Engine.setElementTextId(54, 19, 694 + pageGroup);
		int previousId = terrainId;
		Tile tile = createTile(terrainId, true);
		int tertiary = tile.getTrade();
		int primary = tile.getFood();
		int secondary = tile.getShields();

		// the fourth group shows the gain over the previous level
		if (pageGroup == 3 && tile.baseTypeId != -1) {
			previousId = tile.baseTypeId;
			Tile previous = createTile(previousId, true);
			tertiary -= previous.getTrade();
			primary -= previous.getFood();
			secondary -= previous.getShields();
		}

		Engine.setRangeVisible(54, 8, 13, false);
		int shown = 0;
		String sign = pageGroup > 0 ? "+" : "";

		if (primary > 0) {
			Engine.setItemText(54, 11, (new StringBuffer()).append(sign)
					.append(primary).toString());
			Engine.setItemFrame(54, 8, 6);
			Engine.setItemVisible(54, 11, true);
			Engine.setItemVisible(54, 8, true);
			++shown;
		}

		if (secondary > 0) {
			Engine.setItemText(54, 11 + shown, (new StringBuffer())
					.append(sign).append(secondary).toString());
			Engine.setItemFrame(54, 8 + shown, 7);
			Engine.setItemVisible(54, 11 + shown, true);
			Engine.setItemVisible(54, 8 + shown, true);
			++shown;
		}

		if (tertiary > 0) {
			Engine.setItemText(54, 11 + shown, (new StringBuffer())
					.append(sign).append(tertiary).toString());
			Engine.setItemFrame(54, 8 + shown, 1);
			Engine.setItemVisible(54, 11 + shown, true);
			Engine.setItemVisible(54, 8 + shown, true);
			++shown;
		}

		if (shown == 0) {
			Engine.setElementTextId(54, 11, 693);
			Engine.setItemVisible(54, 11, true);
		}

		if (MathUtil.getKey() != -1) {
			Engine.refreshPanel(54);
		}

	}

    // Step 0 sets up the list, step 2 handles input, step 3 draws it.
    private static void updateTerrainPage(int step)
    {
        switch (step)
        {
        case 0:

            MathUtil.clearKey();

            try
            {
                Thread.sleep(200L);
            }
            catch (Exception e)
            {
                // ignored
            }

            MathUtil.clearKey();

            pageEntryPos = 0;

            restoreStates();
            setStateWith(54, 4);

            pageTitleId = 20;

            Engine.selectItem(54, 25);
            pageViewHeight = Engine.elementHeight;

            Engine.selectItem(56, 1);
            entryHeight = Engine.elementHeight;

            Engine.selectItem(55, 2);
            groupTitleHeight = Engine.elementHeight;

            Engine.selectItem(54, 25);
            pageViewHeight = Engine.elementHeight;

            Engine.setItemValue(54, 6, pageTitleId);

            // Collect the entries of each of the four groups; each entry takes six values in cellData.
            pageEntries = new int[4][];
            groupHeights = new int[4];

            for (int t = 0; t < 4; t++)
            {
                int size = 0;

                for (int i = 0; i < terrainTable.length; i += 6)
                {
                    if (terrainTable[i + 1] == t)
                    {
                        size++;
                    }
                }

                pageEntries[t] = new int[size];
                groupHeights[t] = groupTitleHeight + (entryHeight * size);

                int count = 0;

                for (int i = 0; i < terrainTable.length; i += 6)
                {
                    if (terrainTable[i + 1] == t)
                    {
                        pageEntries[t][count++] = terrainTable[i];
                    }
                }
            }

            pageEntry = 0;
            pageGroup = 0;
            chartWidth = 0;

            chartMax = pageViewHeight;

            for (int i = 0; i < groupHeights.length; i++)
            {
                chartMax -= groupHeights[i];
            }

            chartMax = MathUtil.max(chartMax, 0);

            showTerrainYield();

            return;

        case 2:

            if (MathUtil.getKey() == 19)
            {
                try
                {
                    Thread.sleep(200L);
                }
                catch (Exception e)
                {
                    // ignored
                }

                playSound(31, 1);
                resetColumnState(54, false);
                queueScreen(0, true, true);
            }

            Engine.selectItem(54, 25);
            updateTerrainSelection();

            if (MathUtil.isPointerIn(Engine.elementX, Engine.elementY, Engine.itemWidth, Engine.elementHeight))
            {
                updateTerrainSelection();
            }

            if (pickConfirmed && pickedWindow == 54 && pickedItem == 22)
            {
                playSound(31, 1);
                resetColumnState(54, false);
                queueScreen(0, true, true);
                return;
            }

            break;

        case 3:

            saveClip();

            Engine.selectItem(54, 25);
            int x = Engine.elementX;
            int y = Engine.elementY + chartWidth;

            for (int i = 0; i < pageEntries.length; i++)
            {
                for (int j = 0; j < pageEntries[i].length; j++)
                {
                    if (j == 0)
                    {
                        Engine.setItemValue(55, 1, i + 694);
                        Engine.draw(MathUtil.graphics, 55, x, y);
                        y += groupTitleHeight;
                    }

                    int state = pageEntries[i][j];

                    Engine.setItemVisible(56, 3, pageGroup == i && pageEntry == j);

                    Engine.setItemValue(56, 2, lookupTerrainText(state, 2));

                    Engine.draw(MathUtil.graphics, 56, x, y);

                    y += entryHeight;
                }
            }

            restoreClip();

            Engine.selectItem(54, 7);

            createTile(pageEntries[pageGroup][pageEntry], false).draw(MathUtil.graphics, Engine.elementX, Engine.elementY);

            int currentPercent = 0;

            if (chartMax != 0)
            {
                currentPercent = MathUtil.clampPercent((chartWidth * 100) / chartMax);
            }

            drawProgressBar(49, 4, currentPercent);

            int colour = cursorSprites[0].getPalette();
            cursorSprites[0].setPalette(2);

            cursorSprites[0].drawString(MathUtil.graphics, new StringBuffer().append(pageEntryPos + 1).append("/").append(pageEntryCount).toString(), 120, 310, 3);

            cursorSprites[0].setPalette(colour);

            return;

        default:
            break;
        }

    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T
    {
        throw (T) exception;
    }
}
