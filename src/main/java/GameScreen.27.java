// This file is an excerpt: part 28 of 32 of the GameScreen class. It holds the trigger handling,
// the hint and tutorial stages, item and status updates, and the helper lookups they use.
// Members declared in other parts and used here:
//   private static void setAllStatesDone()
//   private static void showScreen(int screen)
//   private static void queueScreen(int screen, boolean flagA, boolean flagB)
//   private static void setLevelData(int level, byte[] steps, boolean flag)
//   private static void saveStates(int screen)
//   private static void requestBackIfIdle()
//   public static void requestScreen(int screen, int value)
//   private static void resetColumnState(int index, boolean flag)
//   private static void removeId(int id)
//   private static boolean hasKey(int key)
//   public static final boolean containsId(int id)
//   collectUnits(...)
//   public static final void removeUnit(MapUnit unit, boolean flagA, boolean flagB)
//   queueText(...)
//   private static void showDialog(int a, int b, boolean flag)
//   private static void hideDialog(boolean flag)
//   private static void assignSlot(int a, int b)
//   private static void setItemState(int id, boolean flagA, boolean flagB)
//   private static void updateAvailability(boolean flag)
//   private static void markPrerequisites(int id)
//   private static MapUnit spawnUnit(int a, int b, int c, int d, int e)
//   public static final ObjectList collectNearby(int a, int b, ObjectList list, int c)
//   private static void scrollToTile(int a, int b, boolean flag)
//   private static void removeEffect(int index)
//   private static void paintFrame(Graphics canvas)
//   private static void updateStatusPanel(boolean flag)
//   public static boolean expandTerritory(int a, int b, int c)
//   public static final void handleTurn(MapUnit unit)
//   private static void startRound()
//   static boolean isPlayerUnit(MapUnit unit)
//   private static void deselectUnit()
//   private static void handleTile(int id)
//   private static void flagIfEnabled(int id)
//   static final void runCommand(int a, int b)
//   private static MapUnit findPlayerUnit(int a, int b)
//   private static boolean consumeActionPress()
//   private static boolean randomChance()
//   private static String getDataFileName(int index)
//   private static void deleteStore(String name)
//   private static void saveCiv()
//   private static void setSlotValue(int index, int value)
//   private static int getSlotValue(int index)
//   private static void requestMenu(int a, int b)
//   showMessageKey(...)
//   private static void cancelState(int index)
//   private static void setStateWith(int a, int b)
//   public static void insertId(int id, boolean flag)
//   private static int findTriggerParam(int param, int eventIndex, int dataPos)
public final class GameScreen extends Engine {
    private static short repaintMode = 0;
    public static int state = -1;
    public static int nextState = -1;
    private static boolean stateChanged;
    private static boolean stateLocked;
    private static int stateTimer;
    private static int[] paletteColors;
    private static int layoutWidth;
    private static byte[] priceTable = {0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2};
    private static boolean menuOpen;
    private static boolean menuClosing = false;
    private static int menuItemCount;
    private static boolean resourcesLoaded;
    private static byte[][] riverLayers;
    private static int riverCount;
    private static int[] tileColors;
    private static int visibilityCount;
    private static int selectedCity;
    private static short[] eraStartYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] eraScores = {100, 200, 300, 400, 500, 600, 700};
    private static short[] eraThresholds = {0, 0, 100, 250, 450, 700, 999};
    private static boolean paused;
    private static boolean hidden;
    private static int listSize = 0;
    private static short[][] tileCache;
    private static ObjectList pendingUnits = new ObjectList();
    private static Sprite[] cursorSprites = new Sprite[2];
    private static boolean vibrationEnabled = false;
    private static int clipWidth;
    private static int clipHeight;
    public static int scrollY;
    private static int scrollStep;
    private static int combatFrame;
    public static int gold;
    private static byte[] techProgress = new byte[27];
    private static boolean techChosen;
    private static boolean techScreenOpen = false;
    private static boolean messagesEnabled = true;
    private static boolean chartVisible;
    private static int dialogX;
    private static boolean fullRepaint = true;
    private static boolean[] tutorialShown = new boolean[55];
    private static boolean tutorialActive;
    private static byte[] tutorialPages;
    private static int tutorialStep = -1;
    private static boolean justShown;
    private static byte[] channelVolumes;
    private static byte[] channelTracks;
    private static byte[] channelPriorities;
    private static boolean textWrap;
    private static boolean[] resourceLoaded;
    private static boolean resourceError;
    private static boolean resourceBusy;
    private static boolean resourceDone;
    static boolean lowMemory;
    private static short[] eventTable;
    private static byte[] unitDefense;
    public static Panel clickSound;
    private static byte[][] productionLists;
    private static int diplomacyOffer;
    private static boolean treatyPending;
    private static boolean warDeclared;
    private static int warTarget;
    private static boolean aiSkipped;
    private static boolean aiAttacking;
    private static short[][] reportTable;
    private static boolean reportOpen;
    private static boolean showGrid;
    private static int[] pathYs;
    private static boolean[] pathClosed;
    private static boolean pathValid;
    private static boolean pathByBoat;
    private static int goToX;
    private static byte[] exploreXs;
    private static int musicIndex;
    private static boolean drawCoast;
    private static boolean drawRivers;
    private static int waveTimer;
    private static boolean fogEnabled;
    private static boolean fogDirty;
    public static ObjectList visibleUnits;
    private static int titleY;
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
    static boolean replayMode;
    public static short[] replayYears;
    private static short[] replayScores;
    private static Sprite menuSprite;

    private static void runHintStage(int step) {
        switch (step) {
            case 0:
                {
                    setAllStatesDone();
                    Engine.showText(9, 3, saveName);
                    showScreen(saveSlot);
                    if (nextState == 14) {
                        cancelState(9);
                    }
                    int slot = 9;
                    setStateWith(9, 2);
                    if (vibrationEnabled) {
                        int slot2 = 61;
                        setStateWith(61, 2);
                    }
                    requestScreen(43, 1);
                    return;
                }
            case 1:
                saveName = null;
                if (nextState == 8) {
                    justShown = true;
                }
                break;
            case 2:
                if (consumeActionPress()) {
                    saveStates(state);
                    requestBackIfIdle();
                    dialogX = 13;
                    queueScreen(14, false, true);
                    return;
                }
                if (pathByBoat && goToX == 9) {
                    requestScreen(31, 1);
                    int slot = 9;
                    resetColumnState(9, false);
                }
                if (pathValid) {
                    if (saveRequested) {
                        int pendingStep1 = confirmSelection;
                        byte[] steps = priceTable;
                        int slot = pendingStep1;
                        setLevelData(pendingStep1, steps, false);
                    } else {
                        queueScreen(confirmSelection, true, saveExists);
                    }
                    justShown = true;
                    return;
                }
                break;
            case 3:
                Engine.setState(3, 8);
                if (nextState != 18 && nextState != 13 && !lowMemory && nextState != 14) {
                    Engine.layers[Engine.layerIndex].draw(MathUtil.canvas, Engine.offsetX, Engine.offsetY, Engine.scale, 0);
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
                if (saveProgress == 1) {
                    exploreXs[3] = 1;
                    setSlotValue(menuItemCount, 2);
                    if (menuItemCount + 1 < 18 && getSlotValue(menuItemCount + 1) == 0) {
                        setSlotValue(menuItemCount + 1, 1);
                    }
                    if (musicIndex == 1) {
                        deleteStore(getDataFileName(musicIndex));
                    }
                    saveCiv();
                }
                requestMenu(saveProgress == 1 ? 10 : 4, 1);
                return;
            case 2:
                if (MathUtil.isPressed(5)) {
                    if (musicIndex != 1) {
                        showMessageKey(11, 0, 54);
                        return;
                    }
                    if (menuItemCount == 17) {
                        int choice = 1;
                        if (saveProgress == 1) {
                            if (exploreXs[2] == 0) {
                                choice = 0;
                                int slot = 33;
                                queueScreen(33, true, true);
                            } else {
                                byte[] steps = priceTable;
                                int slot = 4;
                                setLevelData(4, steps, false);
                            }
                        } else {
                            byte[] steps = priceTable;
                            int slot = 7;
                            setLevelData(7, steps, false);
                        }
                        if (choice != 0) {
                            deleteStore(getDataFileName(musicIndex));
                        }
                        return;
                    }
                    menuClosing = true;
                    byte[] steps = priceTable;
                    int slot = 7;
                    setLevelData(7, steps, false);
                    return;
                }
                break;
            case 3:
                {
                    int textId = saveProgress == 2 ? 1780 : 1779;
                    if (randomChance()) {
                        cursorSprites[1].draw(MathUtil.canvas, MathUtil.getText(textId), 120, 160, 17);
                    }
                    cursorSprites[0].draw(MathUtil.canvas, MathUtil.getText(40), 120, 267, 17);
                    break;
                }
            default:
                break;
        }
    }

    private static void consumeItems() {
        if (!fogEnabled) {
            return;
        }
        if (hasEntry(12) || hasEntry(17) || hasEntry(9) || hasEntry(25)) {
            for (int i = 0; i < techProgress.length; i++) {
                byte side;
                if ((side = techProgress[i]) == scrollY) {
                    collectUnits(side, visibleUnits);
                    ObjectList list;
                    if ((list = visibleUnits).size == 0) {
                        tutorialStep = -1;
                    }
                    if (!fogDirty) {
                        continue;
                    }
                }
                if (side != -1 && side != 4 && canUseItem(0, side)) {
                    byte removedSide = side;
                    int k = 0;
                    while (k < techProgress.length) {
                        if (techProgress[k] != removedSide) {
                            k++;
                            continue;
                        }
                        // shift the remaining sides left over the removed one
                        for (int m = k; m < techProgress.length - 1; m++) {
                            techProgress[m] = techProgress[m + 1];
                        }
                        break;
                    }
                    ObjectList units;
                    for (int u = 0; u < (units = pendingUnits).size; u++) {
                        ObjectList unitsRef = pendingUnits;
                        int index = u;
                        ObjectList listAlias = unitsRef;
                        MapUnit unit;
                        if ((unit = (MapUnit) unitsRef.items[index]).getOwner() == removedSide) {
                            removeUnit(unit, false, false);
                            u--;
                        }
                    }
                    if (side != scrollY) {
                        titleY = side;
                        int value = 4;
                        int id = 22;
                        showMenu(22, value, (String) null);
                        requestMenu(side + 6, 1);
                    }
                }
            }
        }
    }

    private static void updateStatus() {
        if (tileCache.length == 0) {
            return;
        }
        int zeroDecor = saveTimer <= 0 ? 1 : 0;
        if (hasEntry(17) || hasEntry(9) || hasEntry(10) || hasEntry(25) || hasEntry(12)) {
            removeEntry(9);
            removeEntry(10);
        }
        if (!hasSide(scrollY)) {
            saveProgress = 2;
        }
        if (zeroDecor != 0) {
            saveProgress = 1;
        }
        if (saveProgress != 0) {
            queueScreen(19, false, true);
        }
    }

    private static boolean canUseItem(int type, int itemId) {
        if (itemId != -1) {
            if (type == 0 && replayScores[itemId] > 0) {
                return false;
            }
            ObjectList units;
            for (int i = 0; i < (units = pendingUnits).size; i++) {
                ObjectList unitsRef = pendingUnits;
                int index = i;
                ObjectList listAlias = unitsRef;
                MapUnit unit;
                int cat = (unit = (MapUnit) unitsRef.items[index]).category;
                if (type == 1 && replayYears[itemId] > 0) {
                    return false;
                }
                if (type == 0 && !unit.isCity() && unit.getStat(4) == 0) {
                    cat = 0;
                }
                if (cat == type && (unit.getOwner() == itemId || itemId == -1 && unit.getOwner() != scrollY) && (type == 0 || unit.getStat(4) != 1)) {
                    return false;
                }
            }
            return true;
        }
        boolean allowed = true;
        for (int i = 0; i < techProgress.length
                && (techProgress[i] == -1 || techProgress[i] == scrollY || techProgress[i] == 4 || (allowed &= canUseItem(type, techProgress[i]))); i++) {}
        return allowed;
    }

    private static void fireTriggers(int eventId, int[] args) {
        try {
            for (int i = 0; i < tileCache.length; i++) {
                int match = 0;
                if (tileCache[i] != null) {
                    short eventType = tileCache[i][0];
                    short stepIndex = tileCache[i][1];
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
                        executeTrigger(i, tileCache[i][pos++], pos);
                        tileCache[i] = null;
                    }
                }
            }
            return;
        } catch (Exception e) {
            Exception error = e;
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
                        int param10 = getTriggerParam(10, eventIndex, dataPos);
                        int param2 = getTriggerParam(2, eventIndex, dataPos);
                        if (param9 != 3 && param9 != 2) {
                            if (param2 != scrollY && !hasSide(param2)) {
                                break;
                            }
                            queueText(param10, param9, param2);
                            return;
                        }
                        if (state != 14 && state != 12) {
                            showMessage(param15, param10, param9 == 2);
                        }
                        new StringBuffer().append("Trigger hint show: text=").append(param10);
                        return;
                    }
                case 1:
                    hideMessage(false);
                    return;
                case 2:
                    assignSlot(getTriggerParam(10, eventIndex, dataPos), getTriggerParam(16, eventIndex, dataPos));
                    return;
                case 3:
                    {
                        int param10 = getTriggerParam(10, eventIndex, dataPos);
                        int param16 = getTriggerParam(16, eventIndex, dataPos);
                        if (param10 != -1) {
                            int target = param10;
                            // a negative entry marks a locked building; unlock the first match
                            found: for (int r = 0; r < reportTable.length; r++) {
                                for (int c = 0; c < reportTable[r].length; c++) {
                                    if (reportTable[r][c] == -target) {
                                        reportOpen = true;
                                        reportTable[r][c] = (short) target;
                                        requestScreen(42, 1);
                                        break found;
                                    }
                                }
                            }
                        }
                        if (param16 == 0) {
                            saveTimer--;
                            return;
                        }
                        break;
                    }
                case 4:
                    {
                        int param7 = getTriggerParam(7, eventIndex, dataPos);
                        boolean show = getTriggerParam(2, eventIndex, dataPos) == scrollY;
                        int item = param7;
                        setItemState(param7, show, true);
                        return;
                    }
                case 5:
                    {
                        int param7 = getTriggerParam(7, eventIndex, dataPos);
                        tutorialShown[param7] = true;
                        updateAvailability(true);
                        updateAvailability(false);
                        markPrerequisites(param7);
                        return;
                    }
                case 6:
                case 7:
                    {
                        int param2 = getTriggerParam(2, eventIndex, dataPos);
                        if (type == 7 && hasSide(param2) || type != 7) {
                            int param0 = getTriggerParam(0, eventIndex, dataPos);
                            int param4 = getTriggerParam(4, eventIndex, dataPos);
                            int param3 = getTriggerParam(3, eventIndex, dataPos);
                            int param11 = getTriggerParam(11, eventIndex, dataPos);
                            int param12 = getTriggerParam(12, eventIndex, dataPos);
                            for (int i = 0; i < param0; i++) {
                                spawnUnit(param3, param2, param11, param12, param4);
                            }
                            wonderAnnounced = true;
                            return;
                        }
                        break;
                    }
                case 8:
                    {
                        int param11 = getTriggerParam(11, eventIndex, dataPos);
                        int param12 = getTriggerParam(12, eventIndex, dataPos);
                        int param2 = getTriggerParam(2, eventIndex, dataPos);
                        MapUnit unit;
                        (unit = spawnUnit(0, param2, param11, param12, getTriggerParam(4, eventIndex, dataPos))).foundCity();
                        replayScores[param2]--;
                        return;
                    }
                case 9:
                    {
                        int param11 = getTriggerParam(11, eventIndex, dataPos);
                        int param12 = getTriggerParam(12, eventIndex, dataPos);
                        int param4 = getTriggerParam(4, eventIndex, dataPos);
                        int occupied = 0;
                        collectNearby(param11, param12, visibleUnits, param4);
                        ObjectList list;
                        for (int k = 0; k < (list = visibleUnits).size; k++) {
                            ObjectList listRef = visibleUnits;
                            int index = k;
                            ObjectList listAlias = listRef;
                            Tile tile;
                            if ((tile = (Tile) listRef.items[index]).isOccupied()) {
                                occupied = 1;
                                break;
                            }
                        }
                        if (occupied == 0) {
                            MapUnit unit;
                            (unit = spawnUnit(0, getTriggerParam(2, eventIndex, dataPos), param11, param12, param4)).foundCity();
                            return;
                        }
                        break;
                    }
                case 10:
                    findPlayerUnit(getTriggerParam(11, eventIndex, dataPos), getTriggerParam(12, eventIndex, dataPos))
                            .setUpgradeFlag(getTriggerParam(5, eventIndex, dataPos), 2);
                    return;
                case 11:
                    {
                        int param2 = getTriggerParam(2, eventIndex, dataPos);
                        int param3 = getTriggerParam(3, eventIndex, dataPos);
                        int side = param2 == scrollY ? 0 : 1;
                        unitAvailable[side][param3] = true;
                        return;
                    }
                case 12:
                    {
                        int param2 = getTriggerParam(2, eventIndex, dataPos);
                        int param3 = getTriggerParam(3, eventIndex, dataPos);
                        int side = param2 == scrollY ? 0 : 1;
                        unitAvailable[side][param3] = false;
                        return;
                    }
                case 13:
                    {
                        int param2 = getTriggerParam(2, eventIndex, dataPos);
                        int param5 = getTriggerParam(5, eventIndex, dataPos);
                        int side = param2 == scrollY ? 0 : 1;
                        buildingAvailable[side][param5] = true;
                        return;
                    }
                case 14:
                    {
                        int param2 = getTriggerParam(2, eventIndex, dataPos);
                        int param5 = getTriggerParam(5, eventIndex, dataPos);
                        int side = param2 == scrollY ? 0 : 1;
                        buildingAvailable[side][param5] = false;
                        return;
                    }
                case 15:
                    {
                        int param11 = getTriggerParam(11, eventIndex, dataPos);
                        int param12 = getTriggerParam(12, eventIndex, dataPos);
                        addEffect(param11, param12, 1, false);
                        scrollToTile(param11, param12, false);
                        return;
                    }
                case 16:
                case 34:
                    {
                        int param11 = getTriggerParam(11, eventIndex, dataPos);
                        int param12 = getTriggerParam(12, eventIndex, dataPos);
                        int posX = param11;
                        int posY = param12;
                        int key = param11;
                        int idx = 0;
                        int found;
                        while (true) {
                            if (idx >= channelPriorities.length) {
                                found = -1;
                                break;
                            }
                            if (channelVolumes[idx] == key && channelTracks[idx] == posY) {
                                found = idx;
                                break;
                            }
                            idx++;
                        }
                        int foundIndex = found;
                        removeEffect(found);
                        return;
                    }
                case 17:
                case 18:
                    {
                        boolean show = type == 17;
                        int param13 = getTriggerParam(13, eventIndex, dataPos);
                        if (eventIndex == 59 || eventIndex == 76 || eventIndex == 81 || eventIndex == 97 || eventIndex == 71) {
                            Engine.setOption(62, 0, false);
                        }
                        if (eventIndex == 84 || eventIndex == 82) {
                            Engine.setOption(62, 6, false);
                        }
                        switch (param13) {
                            case 0:
                                Engine.setOption(62, 0, show);
                                return;
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                Engine.setOption(62, 1, false);
                                return;
                            case 11:
                                Engine.setOption(62, 3, show);
                                return;
                            case 13:
                                Engine.setOption(62, 4, show);
                                return;
                            case 15:
                            case 16:
                                Engine.setOption(62, 6, show);
                                showGrid = show;
                                if (!show) {
                                    paintFrame(MathUtil.canvas);
                                    return;
                                }
                                break;
                            case 18:
                                Engine.setOption(62, 5, show);
                                return;
                            case 19:
                                Engine.setOption(62, 2, show);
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
                        int flag = type == 20 ? 1 : 0;
                        resourceLoaded[param14] = flag == 0;
                        return;
                    }
                case 22:
                case 23:
                    resourceError = type == 23;
                    return;
                case 24:
                    {
                        expandTerritory(getTriggerParam(11, eventIndex, dataPos), getTriggerParam(12, eventIndex, dataPos), getTriggerParam(4, eventIndex, dataPos));
                        return;
                    }
                case 25:
                    {
                        int param3 = getTriggerParam(3, eventIndex, dataPos);
                        ObjectList units;
                        for (int i = 0; i < (units = pendingUnits).size; i++) {
                            ObjectList unitsRef = pendingUnits;
                            int index = i;
                            ObjectList listAlias = unitsRef;
                            MapUnit unit;
                            if ((unit = (MapUnit) unitsRef.items[index]).getStat(4) == param3 && isPlayerUnit(unit)) {
                                deselectUnit();
                                handleTurn(unit);
                                startRound();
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
                        int param13;
                        switch (param13 = getTriggerParam(13, eventIndex, dataPos)) {
                            case 10:
                                availabilityDirty = false;
                                Engine.setOption(34, 11, show);
                                break;
                            case 15:
                            case 16:
                                Engine.setValue(41, 0, show ? 3 : 5);
                                pathClosed[41] = show;
                                if (!show) {
                                    paintFrame(MathUtil.canvas);
                                    break;
                                }
                                return;
                            case 20:
                                Engine.setOption(13, 16, show);
                                tutorialActive = show;
                                break;
                            case 21:
                                Engine.setOption(12, 27, show);
                                chartVisible = show;
                                break;
                            case 23:
                                Engine.setOption(10, 35, true);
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
                        int param3 = getTriggerParam(3, eventIndex, dataPos);
                        wondersBuilt[param3] = true;
                        return;
                    }
                case 40:
                    {
                        int param3 = getTriggerParam(3, eventIndex, dataPos);
                        wondersBuilt[param3] = false;
                        return;
                    }
                case 41:
                    scrollToTile(getTriggerParam(11, eventIndex, dataPos), getTriggerParam(12, eventIndex, dataPos), false);
                    return;
                case 42:
                    saveProgress = 2;
                    return;
                case 43:
                    saveProgress = 1;
                    return;
                case 44:
                    {
                        int param0 = getTriggerParam(0, eventIndex, dataPos);
                        gold += param0;
                        return;
                    }
                case 45:
                    {
                        int param2 = getTriggerParam(2, eventIndex, dataPos);
                        int param18 = getTriggerParam(18, eventIndex, dataPos);
                        if (treatyPending && hasSide(param2)) {
                            int previousCursorMode = warTarget;
                            handleTile(param2);
                            flagIfEnabled(param2);
                            if (param18 == 1 && previousCursorMode != warTarget) {
                                int target = param2;
                                diplomacyOffer = param2;
                                runCommand(12, productionLists[12][1]);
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
                        int param0 = getTriggerParam(0, eventIndex, dataPos);
                        combatFrame += param0;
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
                        new StringBuffer().append("Can't find out trigger ").append(type);
                        break;
                    }
            }
            return;
        } catch (Exception e) {
            Exception error = e;
            e.printStackTrace();
            return;
        }
    }
}
