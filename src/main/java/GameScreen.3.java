import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
    private static int frameCount;
    private static int tickCount;
    private static short repaintMode = 0;
    public static int state = -1;
    private static int previousState = -1;
    public static int nextState = -1;
    private static boolean stateChanged;
    private static boolean stateLocked;
    private static int stateTimer;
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
    private static boolean resourcesLoaded;
    private static Image backgroundImage;
    private static int terrainSize;
    private static int terrainLayerCount;
    private static byte[][] riverLayers;
    private static int riverCount;
    private static int roadCount;
    private static int specialCount;
    private static int mapWidth;
    private static int mapHeight;
    private static int viewX;
    private static int[] tileColors;
    private static Panel musicTrack;
    private static int cursorX;
    private static int cursorY;
    private static int scrollSpeedY;
    private static int cityCount = 0;
    private static boolean cityViewOpen = false;
    private static int selectedCity;
    private static short[] yearSteps;
    private static short[] eraStartYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] eraScores = {100, 200, 300, 400, 500, 600, 700};
    private static short[] eraThresholds = {0, 0, 100, 250, 450, 700, 999};
    private static boolean paused;
    private static boolean hidden;
    private static int listOffset = 0;
    private static int listSize = 0;
    public static Tile[][] tiles;
    private static short[][] tileCache;
    private static ObjectList pendingUnits = new ObjectList();
    public static MapUnit activeUnit = null;
    public static Sprite[] unitSprites = new Sprite[34];
    public static Sprite[] iconSprites = new Sprite[35];
    public static Image[] iconImages = new Image[35];
    public static Panel[] soundEffects = new Panel[5];
    private static Sprite[] cursorSprites = new Sprite[2];
    private static boolean musicEnabled = false;
    private static boolean soundEnabled = false;
    private static boolean vibrationEnabled = false;
    public static int[] softKeyLabels = new int[4];
    public static int screenWidth;
    public static int screenHeight;
    private static int clipWidth;
    private static int clipHeight;
    private static int centerX;
    private static int centerY;
    private static int tileSize;
    public static int scrollX;
    public static int scrollY;
    private static int scrollStep;
    private static Tile hoverTile;
    public static MapUnit attackingUnit;
    public static MapUnit defendingUnit;
    private static int combatRound;
    public static int attackStrength;
    public static int gold;
    public static int research;
    public static int researchCost;
    private static byte[] techProgress = new byte[27];
    private static int techLevel = 1;
    private static int techCount = 0;
    private static boolean techChosen;
    private static boolean techScreenOpen = false;
    private static Tile homeTile;
    private static boolean messagesEnabled = true;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupLines;
    private static int popupScroll;
    private static int popupSelection;
    private static int popupType;
    private static byte[] columnWidths = new byte[3];
    private static int chartX;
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
    private static Image advisorImage;
    private static boolean justShown;
    private static boolean bufferDirty;
    private static byte[] channelVolumes;
    private static Panel[] ambientSounds;
    private static boolean soundReady;
    private static boolean soundMuted;
    private static int textCursor;
    private static boolean resourceError;
    private static boolean resourceBusy;
    private static boolean resourceDone;
    private static short[][] eventData;
    private static byte[] unitAttack;
    private static byte[] unitDefense;
    private static short[] unitCosts;
    private static boolean unitListOpen;
    public static int unitCount;
    private static boolean fortifyPending;
    private static boolean buildMenuOpen;
    private static boolean buildQueued;
    private static byte[][] productionLists;
    private static byte[][] diplomacyStates;
    private static boolean treatyPending;
    private static boolean warDeclared;
    private static int warTarget;
    private static boolean aiThinking;
    private static boolean aiReady;
    private static boolean aiDone;
    private static boolean needsRedraw;
    private static int inputDelay;
    private static int minimapX;
    private static int minimapY;
    private static boolean minimapOpen;
    private static int[] pathYs;
    private static int[] pathCosts;
    private static boolean pathFound;
    private static boolean pathBlocked;
    private static int goToX;
    private static int goToY;
    private static byte[] exploreXs;
    private static int musicIndex;
    private static boolean musicPlaying;
    private static boolean musicLooping;
    private static short[] leaderTraits;
    private static int leaderIndex;
    public static ObjectList visibleUnits;
    public static ObjectList nearbyUnits;
    private static ObjectList nearbyCities;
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
    private static int scrollTextOffset;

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
                        if (dialogHasChoice) {
                            Engine.setItemFrame(subStateCount, subStateTimer, yesItemFrame);
                            Engine.setItemActive(subStateCount, subStateTimer, true);
                            if (subStateStep != -1) {
                                Engine.setItemVisible(subStateCount, subStateStep, noItemVisible);
                                Engine.setItemFrame(subStateCount, subStateStep, noItemFrame);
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
                                Engine.setItemVisible(subStateCount, 7, dialogShowsValue);
                                Engine.setItemVisible(subStateCount, 9, dialogShowsValue);
                                Engine.setItemVisible(subStateCount, 8, dialogShowsValue);
                                if (dialogShowsValue) {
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
                            savedDialogShowsValue = dialogShowsValue;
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
                                                scrollTextOffset = findBestRate();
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
}
