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
    private static short mode = 0;
    public static int currentScreen = -1;
    public static int currentScreen2 = -1;
    private static boolean paused2;
    private static boolean dirty2;
    private static int moveCount;
    private static int[] pathBuffer;
    private static int loadPackIndex;
    private static byte[] cursorSteps = {0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2};
    private static boolean bonusMode;
    private static boolean continueRequested = false;
    private static int currentLevel;
    private static boolean active2;
    private static byte[][] stateTable;
    private static int cursorRow;
    private static int[] counts;
    private static int dialogIndex;
    private static int actionCount2;
    private static short[] levelThresholds = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] stepTable = {100, 200, 300, 400, 500, 600, 700};
    private static short[] defenseTable = {0, 0, 100, 250, 450, 700, 999};
    private static boolean auxToggle;
    private static boolean altToggle;
    private static int tileStride = 0;
    private static short[][] pendingEvents;
    private static ObjectList unitList = new ObjectList();
    private static Sprite[] panels = new Sprite[2];
    private static boolean hintExtraState = false;
    private static int boundLeft;
    private static int boundTop;
    public static int playerId;
    private static int bgOffset;
    private static int expenseBase;
    public static int accumulated;
    private static byte[] dirtySides = new byte[27];
    private static boolean extraOptionShown;
    private static boolean sideToggle = false;
    private static boolean enabled = true;
    private static boolean menuOptionShown;
    private static int cursorRange;
    private static boolean drawEnabled = true;
    private static boolean[] visited = new boolean[55];
    private static boolean bgmPlaying;
    private static byte[] saveData;
    private static int currentItem = -1;
    private static boolean dirty;
    private static byte[] actorIds;
    private static byte[] actorSubIds;
    private static byte[] actorTable;
    private static boolean hasBonus;
    private static boolean[] activeFlags;
    private static boolean inputLocked;
    private static boolean alternateRule;
    private static boolean allyNearby;
    static boolean autoMode;
    private static short[] valueSet;
    private static byte[] cityLevelData;
    public static Panel activeSound;
    private static byte[][] actionTable;
    private static int chosenCell;
    private static boolean autoEndTurn;
    private static boolean ruleEnabled;
    private static int cursorMode;
    private static boolean autoFire;
    private static boolean autoToggle;
    private static short[][] buildingTable;
    private static boolean buildingUnlocked;
    private static boolean hasMoney;
    private static int[] categoryIds;
    private static boolean[] capturable;
    private static boolean pendingStepActive;
    private static boolean keyResetEnabled;
    private static int lastKey;
    private static byte[] flags;
    private static int difficulty;
    private static boolean introShown;
    private static boolean canRetreat;
    private static int chainCount2;
    private static boolean isDemo;
    private static boolean campaignMode;
    public static ObjectList openList;
    private static int entryIndex;
    private static int pendingStep;
    private static boolean pendingFlagA;
    private static boolean pendingFlagB;
    private static int resultCode;
    private static String hintText;
    private static int animFrame2;
    private static int decorCount;
    private static boolean[][] blockedTiles;
    private static boolean[][] lockedBuildings;
    private static boolean fieldLocked;
    private static boolean fieldOpen;
    private static boolean[] paintedRows;
    private static boolean doorOpen;
    private static boolean chainPending;
    static boolean jumpMode;
    public static short[] bonusValues;
    private static short[] bonusFlags;
    private static Sprite aiPlanner;

    private static void runHintStage(int step) {
        switch (step) {
            case 0:
                {
                    setAllStatesDone();
                    Engine.showText(9, 3, hintText);
                    showScreen(resultCode);
                    if (currentScreen2 == 14) {
                        cancelState(9);
                    }
                    int slot = 9;
                    setStateWith(9, 2);
                    if (hintExtraState) {
                        int slot2 = 61;
                        setStateWith(61, 2);
                    }
                    requestScreen(43, 1);
                    return;
                }
            case 1:
                hintText = null;
                if (currentScreen2 == 8) {
                    dirty = true;
                }
                break;
            case 2:
                if (consumeActionPress()) {
                    saveStates(currentScreen);
                    requestBackIfIdle();
                    cursorRange = 13;
                    queueScreen(14, false, true);
                    return;
                }
                if (keyResetEnabled && lastKey == 9) {
                    requestScreen(31, 1);
                    int slot = 9;
                    resetColumnState(9, false);
                }
                if (pendingStepActive) {
                    if (pendingFlagB) {
                        int pendingStep1 = pendingStep;
                        byte[] steps = cursorSteps;
                        int slot = pendingStep1;
                        setLevelData(pendingStep1, steps, false);
                    } else {
                        queueScreen(pendingStep, true, pendingFlagA);
                    }
                    dirty = true;
                    return;
                }
                break;
            case 3:
                Engine.setState(3, 8);
                if (currentScreen2 != 18 && currentScreen2 != 13 && !autoMode && currentScreen2 != 14) {
                    Engine.layers[Engine.layerIndex].draw(GameCanvas.canvas, Engine.offsetX, Engine.offsetY, Engine.scale, 0);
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
                if (animFrame2 == 1) {
                    flags[3] = 1;
                    setSlotValue(currentLevel, 2);
                    if (currentLevel + 1 < 18 && getSlotValue(currentLevel + 1) == 0) {
                        setSlotValue(currentLevel + 1, 1);
                    }
                    if (difficulty == 1) {
                        deleteStore(getDataFileName(difficulty));
                    }
                    saveCiv();
                }
                requestMenu(animFrame2 == 1 ? 10 : 4, 1);
                return;
            case 2:
                if (GameCanvas.isPressed(5)) {
                    if (difficulty != 1) {
                        showMessageKey(11, 0, 54);
                        return;
                    }
                    if (currentLevel == 17) {
                        int choice = 1;
                        if (animFrame2 == 1) {
                            if (flags[2] == 0) {
                                choice = 0;
                                int slot = 33;
                                queueScreen(33, true, true);
                            } else {
                                byte[] steps = cursorSteps;
                                int slot = 4;
                                setLevelData(4, steps, false);
                            }
                        } else {
                            byte[] steps = cursorSteps;
                            int slot = 7;
                            setLevelData(7, steps, false);
                        }
                        if (choice != 0) {
                            deleteStore(getDataFileName(difficulty));
                        }
                        return;
                    }
                    continueRequested = true;
                    byte[] steps = cursorSteps;
                    int slot = 7;
                    setLevelData(7, steps, false);
                    return;
                }
                break;
            case 3:
                {
                    int textId = animFrame2 == 2 ? 1780 : 1779;
                    if (randomChance()) {
                        panels[1].draw(GameCanvas.canvas, GameCanvas.getText(textId), 120, 160, 17);
                    }
                    panels[0].draw(GameCanvas.canvas, GameCanvas.getText(40), 120, 267, 17);
                    break;
                }
            default:
                break;
        }
    }

    private static void consumeItems() {
        if (!isDemo) {
            return;
        }
        if (containsId(12) || containsId(17) || containsId(9) || containsId(25)) {
            for (int i = 0; i < dirtySides.length; i++) {
                byte side;
                if ((side = dirtySides[i]) == playerId) {
                    collectUnits(side, openList);
                    ObjectList list;
                    if ((list = openList).size == 0) {
                        currentItem = -1;
                    }
                    if (!campaignMode) {
                        continue;
                    }
                }
                if (side != -1 && side != 4 && canUseItem(0, side)) {
                    byte removedSide = side;
                    int k = 0;
                    while (k < dirtySides.length) {
                        if (dirtySides[k] != removedSide) {
                            k++;
                            continue;
                        }
                        // shift the remaining sides left over the removed one
                        for (int m = k; m < dirtySides.length - 1; m++) {
                            dirtySides[m] = dirtySides[m + 1];
                        }
                        break;
                    }
                    ObjectList units;
                    for (int u = 0; u < (units = unitList).size; u++) {
                        ObjectList unitsRef = unitList;
                        int index = u;
                        ObjectList listAlias = unitsRef;
                        MapUnit unit;
                        if ((unit = (MapUnit) unitsRef.items[index]).getOwner() == removedSide) {
                            removeUnit(unit, false, false);
                            u--;
                        }
                    }
                    if (side != playerId) {
                        entryIndex = side;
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
        if (pendingEvents.length == 0) {
            return;
        }
        int zeroDecor = decorCount <= 0 ? 1 : 0;
        if (containsId(17) || containsId(9) || containsId(10) || containsId(25) || containsId(12)) {
            removeId(9);
            removeId(10);
        }
        if (!hasKey(playerId)) {
            animFrame2 = 2;
        }
        if (zeroDecor != 0) {
            animFrame2 = 1;
        }
        if (animFrame2 != 0) {
            queueScreen(19, false, true);
        }
    }

    private static boolean canUseItem(int type, int itemId) {
        if (itemId != -1) {
            if (type == 0 && bonusFlags[itemId] > 0) {
                return false;
            }
            ObjectList units;
            for (int i = 0; i < (units = unitList).size; i++) {
                ObjectList unitsRef = unitList;
                int index = i;
                ObjectList listAlias = unitsRef;
                MapUnit unit;
                int cat = (unit = (MapUnit) unitsRef.items[index]).category;
                if (type == 1 && bonusValues[itemId] > 0) {
                    return false;
                }
                if (type == 0 && !unit.isCity() && unit.getStat(4) == 0) {
                    cat = 0;
                }
                if (cat == type && (unit.getOwner() == itemId || itemId == -1 && unit.getOwner() != playerId) && (type == 0 || unit.getStat(4) != 1)) {
                    return false;
                }
            }
            return true;
        }
        boolean allowed = true;
        for (int i = 0; i < dirtySides.length
                && (dirtySides[i] == -1 || dirtySides[i] == playerId || dirtySides[i] == 4 || (allowed &= canUseItem(type, dirtySides[i]))); i++) {}
        return allowed;
    }

    private static void fireTriggers(int eventId, int[] args) {
        try {
            for (int i = 0; i < pendingEvents.length; i++) {
                int match = 0;
                if (pendingEvents[i] != null) {
                    short eventType = pendingEvents[i][0];
                    short stepIndex = pendingEvents[i][1];
                    if (eventId == eventType) {
                        match = 1;
                        if (args != null) {
                            // args holds (param, expected value) pairs
                            for (int k = 0; k < args.length; k += 2) {
                                if (findTriggerParam(args[k], i, 1) != args[k + 1]) {
                                    match = 0;
                                    break;
                                }
                            }
                        }
                    }
                    if (match != 0) {
                        int pos = 2 + stepIndex * 2;
                        executeTrigger(i, pendingEvents[i][pos++], pos);
                        pendingEvents[i] = null;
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
                        int param9 = findTriggerParam(9, eventIndex, dataPos);
                        int param15 = findTriggerParam(15, eventIndex, dataPos);
                        int param10 = findTriggerParam(10, eventIndex, dataPos);
                        int param2 = findTriggerParam(2, eventIndex, dataPos);
                        if (param9 != 3 && param9 != 2) {
                            if (param2 != playerId && !hasKey(param2)) {
                                break;
                            }
                            queueText(param10, param9, param2);
                            return;
                        }
                        if (currentScreen != 14 && currentScreen != 12) {
                            showDialog(param15, param10, param9 == 2);
                        }
                        new StringBuffer().append("Trigger hint show: text=").append(param10);
                        return;
                    }
                case 1:
                    hideDialog(false);
                    return;
                case 2:
                    assignSlot(findTriggerParam(10, eventIndex, dataPos), findTriggerParam(16, eventIndex, dataPos));
                    return;
                case 3:
                    {
                        int param10 = findTriggerParam(10, eventIndex, dataPos);
                        int param16 = findTriggerParam(16, eventIndex, dataPos);
                        if (param10 != -1) {
                            int target = param10;
                            // a negative entry marks a locked building; unlock the first match
                            found: for (int r = 0; r < buildingTable.length; r++) {
                                for (int c = 0; c < buildingTable[r].length; c++) {
                                    if (buildingTable[r][c] == -target) {
                                        buildingUnlocked = true;
                                        buildingTable[r][c] = (short) target;
                                        requestScreen(42, 1);
                                        break found;
                                    }
                                }
                            }
                        }
                        if (param16 == 0) {
                            decorCount--;
                            return;
                        }
                        break;
                    }
                case 4:
                    {
                        int param7 = findTriggerParam(7, eventIndex, dataPos);
                        boolean show = findTriggerParam(2, eventIndex, dataPos) == playerId;
                        int item = param7;
                        setItemState(param7, show, true);
                        return;
                    }
                case 5:
                    {
                        int param7 = findTriggerParam(7, eventIndex, dataPos);
                        visited[param7] = true;
                        updateAvailability(true);
                        updateAvailability(false);
                        markPrerequisites(param7);
                        return;
                    }
                case 6:
                case 7:
                    {
                        int param2 = findTriggerParam(2, eventIndex, dataPos);
                        if (type == 7 && hasKey(param2) || type != 7) {
                            int param0 = findTriggerParam(0, eventIndex, dataPos);
                            int param4 = findTriggerParam(4, eventIndex, dataPos);
                            int param3 = findTriggerParam(3, eventIndex, dataPos);
                            int param11 = findTriggerParam(11, eventIndex, dataPos);
                            int param12 = findTriggerParam(12, eventIndex, dataPos);
                            for (int i = 0; i < param0; i++) {
                                spawnUnit(param3, param2, param11, param12, param4);
                            }
                            chainPending = true;
                            return;
                        }
                        break;
                    }
                case 8:
                    {
                        int param11 = findTriggerParam(11, eventIndex, dataPos);
                        int param12 = findTriggerParam(12, eventIndex, dataPos);
                        int param2 = findTriggerParam(2, eventIndex, dataPos);
                        MapUnit unit;
                        (unit = spawnUnit(0, param2, param11, param12, findTriggerParam(4, eventIndex, dataPos))).buildUnit();
                        bonusFlags[param2]--;
                        return;
                    }
                case 9:
                    {
                        int param11 = findTriggerParam(11, eventIndex, dataPos);
                        int param12 = findTriggerParam(12, eventIndex, dataPos);
                        int param4 = findTriggerParam(4, eventIndex, dataPos);
                        int occupied = 0;
                        collectNearby(param11, param12, openList, param4);
                        ObjectList list;
                        for (int k = 0; k < (list = openList).size; k++) {
                            ObjectList listRef = openList;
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
                            (unit = spawnUnit(0, findTriggerParam(2, eventIndex, dataPos), param11, param12, param4)).buildUnit();
                            return;
                        }
                        break;
                    }
                case 10:
                    findPlayerUnit(findTriggerParam(11, eventIndex, dataPos), findTriggerParam(12, eventIndex, dataPos))
                            .setUpgradeFlag(findTriggerParam(5, eventIndex, dataPos), 2);
                    return;
                case 11:
                    {
                        int param2 = findTriggerParam(2, eventIndex, dataPos);
                        int param3 = findTriggerParam(3, eventIndex, dataPos);
                        int side = param2 == playerId ? 0 : 1;
                        blockedTiles[side][param3] = true;
                        return;
                    }
                case 12:
                    {
                        int param2 = findTriggerParam(2, eventIndex, dataPos);
                        int param3 = findTriggerParam(3, eventIndex, dataPos);
                        int side = param2 == playerId ? 0 : 1;
                        blockedTiles[side][param3] = false;
                        return;
                    }
                case 13:
                    {
                        int param2 = findTriggerParam(2, eventIndex, dataPos);
                        int param5 = findTriggerParam(5, eventIndex, dataPos);
                        int side = param2 == playerId ? 0 : 1;
                        lockedBuildings[side][param5] = true;
                        return;
                    }
                case 14:
                    {
                        int param2 = findTriggerParam(2, eventIndex, dataPos);
                        int param5 = findTriggerParam(5, eventIndex, dataPos);
                        int side = param2 == playerId ? 0 : 1;
                        lockedBuildings[side][param5] = false;
                        return;
                    }
                case 15:
                    {
                        int param11 = findTriggerParam(11, eventIndex, dataPos);
                        int param12 = findTriggerParam(12, eventIndex, dataPos);
                        addEffect(param11, param12, 1, false);
                        scrollToTile(param11, param12, false);
                        return;
                    }
                case 16:
                case 34:
                    {
                        int param11 = findTriggerParam(11, eventIndex, dataPos);
                        int param12 = findTriggerParam(12, eventIndex, dataPos);
                        int posX = param11;
                        int posY = param12;
                        int key = param11;
                        int idx = 0;
                        int found;
                        while (true) {
                            if (idx >= actorTable.length) {
                                found = -1;
                                break;
                            }
                            if (actorIds[idx] == key && actorSubIds[idx] == posY) {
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
                        int param13 = findTriggerParam(13, eventIndex, dataPos);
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
                                hasMoney = show;
                                if (!show) {
                                    paintFrame(GameCanvas.canvas);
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
                    accumulated = findTriggerParam(0, eventIndex, dataPos);
                    updateStatusPanel(true);
                    return;
                case 20:
                case 21:
                    {
                        int param14 = findTriggerParam(14, eventIndex, dataPos);
                        int flag = type == 20 ? 1 : 0;
                        activeFlags[param14] = flag == 0;
                        return;
                    }
                case 22:
                case 23:
                    inputLocked = type == 23;
                    return;
                case 24:
                    {
                        expandTerritory(findTriggerParam(11, eventIndex, dataPos), findTriggerParam(12, eventIndex, dataPos), findTriggerParam(4, eventIndex, dataPos));
                        return;
                    }
                case 25:
                    {
                        int param3 = findTriggerParam(3, eventIndex, dataPos);
                        ObjectList units;
                        for (int i = 0; i < (units = unitList).size; i++) {
                            ObjectList unitsRef = unitList;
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
                    introShown = true;
                    return;
                case 28:
                    introShown = false;
                    return;
                case 29:
                    canRetreat = true;
                    return;
                case 30:
                    canRetreat = false;
                    return;
                case 31:
                case 32:
                    {
                        boolean show = type == 31;
                        int param13;
                        switch (param13 = findTriggerParam(13, eventIndex, dataPos)) {
                            case 10:
                                fieldLocked = false;
                                Engine.setOption(34, 11, show);
                                break;
                            case 15:
                            case 16:
                                Engine.setValue(41, 0, show ? 3 : 5);
                                capturable[41] = show;
                                if (!show) {
                                    paintFrame(GameCanvas.canvas);
                                    break;
                                }
                                return;
                            case 20:
                                Engine.setOption(13, 16, show);
                                bgmPlaying = show;
                                break;
                            case 21:
                                Engine.setOption(12, 27, show);
                                menuOptionShown = show;
                                break;
                            case 23:
                                Engine.setOption(10, 35, true);
                                extraOptionShown = show;
                                return;
                            default:
                                return;
                        }
                        break;
                    }
                case 35:
                    fieldOpen = true;
                    return;
                case 36:
                    fieldOpen = false;
                    return;
                case 37:
                    doorOpen = true;
                    return;
                case 38:
                    doorOpen = false;
                    return;
                case 39:
                    {
                        int param3 = findTriggerParam(3, eventIndex, dataPos);
                        paintedRows[param3] = true;
                        return;
                    }
                case 40:
                    {
                        int param3 = findTriggerParam(3, eventIndex, dataPos);
                        paintedRows[param3] = false;
                        return;
                    }
                case 41:
                    scrollToTile(findTriggerParam(11, eventIndex, dataPos), findTriggerParam(12, eventIndex, dataPos), false);
                    return;
                case 42:
                    animFrame2 = 2;
                    return;
                case 43:
                    animFrame2 = 1;
                    return;
                case 44:
                    {
                        int param0 = findTriggerParam(0, eventIndex, dataPos);
                        accumulated += param0;
                        return;
                    }
                case 45:
                    {
                        int param2 = findTriggerParam(2, eventIndex, dataPos);
                        int param18 = findTriggerParam(18, eventIndex, dataPos);
                        if (autoEndTurn && hasKey(param2)) {
                            int previousCursorMode = cursorMode;
                            handleTile(param2);
                            flagIfEnabled(param2);
                            if (param18 == 1 && previousCursorMode != cursorMode) {
                                int target = param2;
                                chosenCell = param2;
                                runCommand(12, actionTable[12][1]);
                            }
                            return;
                        }
                        break;
                    }
                case 47:
                case 48:
                    alternateRule = type == 48;
                    return;
                case 49:
                case 50:
                    ruleEnabled = type == 49;
                    return;
                case 51:
                    {
                        int param0 = findTriggerParam(0, eventIndex, dataPos);
                        expenseBase += param0;
                        return;
                    }
                case 52:
                case 53:
                    autoEndTurn = type == 52;
                    return;
                case 54:
                case 55:
                    jumpMode = type == 54;
                    return;
                case 56:
                    chainCount2++;
                    return;
                case 57:
                    insertId(35, true);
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
