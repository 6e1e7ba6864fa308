import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
    private static short repaintMode = 0;
    public static int state = -1;
    public static int previousState = -1;
    private static int stateTimer;
    private static int[] paletteColors;
    private static boolean layoutReady;
    private static boolean layoutDirty;
    private static int menuIndex;
    private static boolean menuAnimating;
    private static boolean menuClosing = false;
    private static int menuItemCount;
    private static boolean resourcesLoaded;
    private static int terrainSize;
    private static int terrainLayerCount;
    private static int riverCount;
    private static int[] tileColors;
    private static boolean cityViewOpen = false;
    private static int selectedCity;
    private static short[] yearStepsSlow = {
        -4000, -2000, 30,    -2000, -250, 20,   -250, 1250, 10,
        1250,  1700,  4,      1700,  1905, 2,     1905, 32767, 1
    };
    private static short[] eraStartYears = {
        -4000, -2000, 250,  1250, 1700, 1905, 1980
    };
    private static short[] milestoneYears = {
        -4000, -3500, -3000, -2000, 1000, 1100, 1200,
         1500,  1800,  1900,  1950, 1998, 2020, 2040
    };
    private static boolean paused;
    private static boolean hidden;
    private static int[] scoreTable;
    private static int listSize = 0;
    public static MapUnit activeUnit = null;
    public static Sprite[] unitSprites = new Sprite[34];
    public static Sprite[] iconSprites = new Sprite[35];
    private static Sprite[] cursorSprites = new Sprite[2];
    private static boolean vibrationEnabled = false;
    public static int[] softKeyLabels = new int[4];
    public static int screenWidth;
    public static int screenHeight;
    private static int clipX;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int scrollY;
    private static int scrollStep;
    private static int combatRound;
    public static int[] knownTechs;
    private static boolean messagesEnabled = true;
    private static boolean chartVisible;
    private static int chartMax;
    private static int chartOffset;
    private static int chartSelection;
    private static boolean dialogOpen;
    static boolean advisorEnabled;
    private static boolean justShown;
    private static Panel[] ambientSounds;
    private static StringBuffer textBuffer;
    private static boolean textWrap;
    static boolean lowMemory;
    private static int[] unitStringIds;
    private static byte[] unitDefense;
    private static ObjectList unitStack;
    private static ObjectList unitPath;
    private static boolean fortifyPending;
    private static short[] pathSteps;
    private static short[] improvementCosts;
    private static boolean buildMenuOpen;
    private static boolean buildQueued;
    private static byte[] aiAttitudes;
    private static byte[] aiAggression;
    private static boolean aiReady;
    private static boolean aiSkipped;
    private static boolean aiAttacking;
    private static boolean aiDefending;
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
    private static int minimapX;
    private static int minimapY;
    private static int[] pathCosts;
    private static boolean pathByBoat;
    private static int goToX;
    private static int goToY;
    public static int targetX;
    public static int targetY;
    private static Panel[] musicTracks;
    private static int[] musicLengths;
    private static Image[] portraitImages;
    private static String[] leaderNames;
    private static short[] leaderTraits;
    private static short[] leaderCities;
    private static short[] leaderScores;
    private static short[] leaderPower;
    private static byte[] leaderMoods;
    private static byte[] leaderGovernments;
    private static short[] leaderGold;
    private static int waveTimer;
    private static ObjectList escortUnits;
    private static boolean titleVisible;
    private static int titleTimer;
    private static byte[] historyOwners;
    private static byte[] victoryFlags;

    private static void updateSlotPanel() {
        if (!aiSkipped && getLowBits(38) == 4) {
            aiSkipped = true;
            Engine.setItemState(38, 2, false);
        }
        if (pathByBoat && goToX == 38) {
            switch (goToY) {
                case 6:
                case 7:
                    {
                        int slot = goToY - 6;
                        aiAggression[slot] = (byte) (1 - aiAggression[slot]);
                        if (aiAggression[slot] == 1) {
                            Engine.selectItem(38, slot + 6);
                            Engine.itemFrame += 2;
                            Engine.storeItem(38, slot + 6);
                            // only one slot may be selected at a time
                            for (int other = 0; other < 2; other++) {
                                if (other != slot && aiAggression[other] == 1) {
                                    aiAggression[other] = 0;
                                    Engine.selectItem(38, other + 6);
                                    Engine.itemFrame -= 2;
                                    Engine.storeItem(38, other + 6);
                                }
                            }
                        } else {
                            Engine.selectItem(38, slot + 6);
                            Engine.itemFrame -= 2;
                            Engine.storeItem(38, slot + 6);
                        }
                        refreshSelection();
                        if (aiAggression[slot] == 1) {
                            if (aiAttitudes[slot] == 1) {
                                activeUnit = findUnit(scrollY, 21);
                            } else {
                                activeUnit = findUnit(scrollY, 22);
                            }
                            centerOn(activeUnit, true);
                            return;
                        }
                        deselectUnit();
                        closePopup();
                        break;
                    }
                default:
                    break;
            }
        }
    }

    public static void closePopup() {
        if (fortifyPending) {
            closeMenu();
            refreshViewport(true);
        }
    }

    private static MapUnit findUnit(int owner, int type) {
        ObjectList list = owner == scrollY ? unitStack : unitPath;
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
            if (aiAttitudes[slot] != -1) {
                used++;
                Engine.setItemFrame(38, slot + 6, 25 + (aiAttitudes[slot] << 2));
                Engine.setItemTextId(38, slot + 3, 1201 + aiAttitudes[slot]);
                Engine.setItemVisible(38, slot + 6, true);
                Engine.setItemVisible(38, slot + 1, true);
                Engine.setItemVisible(38, slot + 3, true);
                Engine.setItemVisible(38, slot + 8, true);
                Engine.setItemVisible(38, slot + 10, true);
                int countItem = slot + 10;
                byte type = aiAttitudes[slot];
                int count = 0;
                for (int n = 0; n < unitStack.size; n++) {
                    MapUnit unit = (MapUnit) unitStack.items[n];
                    switch (type) {
                        case 0:
                            if (!unit.isCivilian()) {
                                count++;
                            }
                            break;
                        case 1:
                            if (unit.isCivilian()) {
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
            closePopup();
        }
        setState(38, 8);
        aiAttacking = false;
    }

    private static void resetSlots() {
        closePopup();
        for (int slot = 0; slot < 2; slot++) {
            aiAttitudes[slot] = -1;
            aiAggression[slot] = 0;
        }
        resetState(38);
        resetColumnState(38, true);
        aiAttacking = false;
        aiDefending = false;
        aiSkipped = false;
    }

    // 0 opens the item list, 1 closes it, 2 handles input, 3 paints it
    private static void handleItemScreen(int phase) {
        switch (phase) {
            case 0:
                {
                    Engine.scrollOffset = 0;
                    resetScroll();
                    showScreen(8);
                    if (previousState != 14) {
                        setStateWith(61, 2);
                    }
                    if (titleVisible) {
                        setStateWith(62, 2);
                    }
                    setStateWith(42, 4);
                    reportOpen = false;
                    endTurnCity = totalItemCount();
                    Engine.selectItem(43, 4);
                    endTurnStep = Engine.itemHeight;
                    Engine.selectItem(32, 2);
                    endTurnPhase = Engine.itemHeight;
                    Engine.selectItem(42, 12);
                    chartSelection = endTurnTimer = Engine.itemHeight;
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
                    if (lowMemory) {
                        focusAction(targetX, targetY);
                    }
                    break;
                }
            case 2:
                {
                    int key;
                    if ((key = MathUtil.getKey()) == 19) {
                        minimapX = 95;
                        minimapY = 80;
                        goToX = 42;
                        goToY = 11;
                        queueScreen(8, true, true);
                        if (titleTimer == 42 && menuItemCount == 4 && !lowMemory) {
                            showMessage(-1, 1206, true);
                            return;
                        }
                        break;
                    }
                    if (key == 18) {
                        leaveScreen(state);
                        applyItemChoice();
                        queueScreen(14, true, true);
                        return;
                    }
                    if (isBackPressed()) {
                        leaveScreen(state);
                        cancelItemChoice();
                        queueScreen(14, true, true);
                        return;
                    }
                    Engine.selectItem(42, 12);
                    if (MathUtil.getKey() == 1 && endTurnUnit > 0) {
                        endTurnUnit--;
                        Engine.scrollOffset = 0;
                        requestScreen(31, 1);
                    }
                    if (MathUtil.getKey() == 2 && endTurnUnit < endTurnCity - 1) {
                        endTurnUnit++;
                        Engine.scrollOffset = 0;
                        requestScreen(31, 1);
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
                    Engine.drawPanel(MathUtil.graphics, 42, 0, 0);
                    Engine.selectItem(42, 12);
                    int x = Engine.itemX;
                    int y = Engine.itemY + 15;
                    for (int row = 0; row < reportTable.length; row++) {
                        for (int col = 0; col < reportTable[row].length && reportTable[row][col] != 0; col++) {
                            int textId = MathUtil.decodeId(reportTable[row][col]);
                            Engine.setItemVisible(43, 2, reportTable[row][col] > 0);
                            Engine.setItemVisible(43, 3, col + row * rowItemCount(0) == endTurnUnit);
                            Engine.setItemText(43, 1, lookupText(textId, scrollY));
                            if (endTurnCity <= 3) {
                                Engine.drawPanel(MathUtil.graphics, 43, x, y + (col + row * rowItemCount(0)) * (endTurnStep - 5));
                            } else if (endTurnUnit <= 2) {
                                Engine.drawPanel(MathUtil.graphics, 43, x, y + (col + row * rowItemCount(0)) * (endTurnStep - 5));
                            } else if (col + row * rowItemCount(0) >= endTurnUnit - 2) {
                                Engine.drawPanel(MathUtil.graphics, 43, x, y + (col + row * rowItemCount(0) - (endTurnUnit - 2)) * (endTurnStep - 5));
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
        int textId = MathUtil.decodeId(reportTable[endTurnUnit / rowItemCount(0)][endTurnUnit % rowItemCount(0)]);
        Engine.setItemText(42, 6, lookupText(textId, scrollY).toUpperCase());
        // description texts follow the name texts at a fixed offset
        int descriptionId = textId - 1377 + 1431;
        String description;
        switch (textId) {
            case 1422:
                {
                    String[] values;
                    (values = new String[2])[0] = String.valueOf(knownTechs[0]);
                    values[1] = String.valueOf(knownTechs[1]);
                    description = format(lookupText(descriptionId, scrollY), values);
                    break;
                }
            case 1423:
                description = formatWithArg(lookupText(descriptionId, scrollY), String.valueOf(knownTechs[0]));
                break;
            case 1425:
                description = formatWithArg(MathUtil.getString(descriptionId), new StringBuffer().append("").append(waveTimer).toString());
                break;
            default:
                description = formatWithArg(lookupText(descriptionId, scrollY), new StringBuffer().append("").append(getBonusValue()).toString());
                break;
        }
        Engine.setItemText(42, 7, description);
    }

    private static void addItem(int itemId, int row) {
        for (int col = 0; col < reportTable[row].length; col++) {
            if (MathUtil.decodeId(reportTable[row][col]) == itemId) {
                return;
            }
            if (reportTable[row][col] == 0) {
                // stored negated to mark it as newly added
                reportTable[row][col] = (short) -itemId;
                requestScreenQuiet(39, 1, false);
                putSlot(9, (Object) null);
                return;
            }
        }
    }

    private static void showMessage(int titleId, int textId, boolean prefixed) {
        reportBuffer.setLength(0);
        if (prefixed) {
            reportBuffer.append(MathUtil.getString(1376));
            reportBuffer.append(" ");
        }
        if (titleId != -1) {
            reportBuffer.append("\\");
            reportBuffer.append(2);
            reportBuffer.append(MathUtil.getString(titleId));
            reportBuffer.append("\n");
        }
        reportBuffer.append("\\");
        reportBuffer.append(0);
        reportBuffer.append(lookupText(textId, scrollY));
        reportPage = textId;
        Engine.setItemText(37, 2, reportBuffer.toString());
        reportDirty = true;
        setStateWith(37, 2);
        if (!lowMemory) {
            requestScreenQuiet(43, 1, false);
            Engine.selectItem(37, 0);
            addEffect(unitSprites[20], 0, 0, Engine.itemX, Engine.itemY, 1);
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
        if (lowMemory) {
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
            if (isHintActive(25) || isHintActive(26) || isHintActive(27) || isHintActive(28)) {
                if (escortUnits.size > 0) {
                    drawPath(graphics, escortUnits);
                }
            } else {
                if (activeUnit.route.size > 0 && !activeUnit.isMoving()) {
                    drawPath(graphics, activeUnit.route);
                }
            }
        }
        if (!isScreenActive(11)) {
            setLayerMode(false);
            drawLayer(graphics, false);
            // each projectile takes 13 ints in projectileData
            for (int n = 0; n < 10; n++) {
                int base = n * 13;
                if (musicLengths[base + 7] != 0) {
                    int x = musicLengths[base + 8] - screenWidth;
                    int y = musicLengths[base + 9] - screenHeight;
                    if (musicLengths[base + 11] == 1 && musicLengths[base + 7] == 2) {
                        MathUtil.drawImage(portraitImages[n], x, y, 3);
                    } else {
                        musicTracks[n].setPosition(x, y);
                        musicTracks[n].draw();
                    }
                }
            }
            if (!isScreenActive(35)) {
                drawLayer(graphics, true);
            }
            setLayerMode(true);
            if (leaderNames != null) {
                if (Config.effectsSupported) {
                    MathUtil.beginEffect(12);
                    MathUtil.setEffectParam(12, 0, -1);
                }
                for (int n = 0; n < 20; n++) {
                    if (leaderNames[n] != null && leaderGold[n] <= 0) {
                        softKeyLabels[0] = leaderTraits[n] - screenWidth;
                        softKeyLabels[1] = leaderScores[n] - screenHeight;
                        if (Config.effectsSupported) {
                            MathUtil.setEffectParam(12, 1, leaderPower[n]);
                        }
                        int color = cursorSprites[0].getColor();
                        cursorSprites[0].setColor(leaderGovernments[n]);
                        cursorSprites[0].drawString(graphics, leaderNames[n], softKeyLabels[0], softKeyLabels[1], leaderMoods[n]);
                        cursorSprites[0].setColor(color);
                    }
                }
                if (Config.effectsSupported) {
                    MathUtil.endEffect();
                }
            }
        }
        if (state == 8 && !isPaused() && !isScreenActive(35)) {
            unitSprites[7].drawFrame(graphics, 67, 177, 14, 0);
            Engine.fonts[0].drawString(MathUtil.graphics, new StringBuffer().append(MathUtil.getString(1804)).append(" ").append(combatRound - 1).toString(), 166, 18, 0);
        }
        restoreClip();
    }

    private static void paintMap(Graphics graphics, int x, int y, int width, int height, boolean flag) {
        drawTiles(graphics, x, y, width, height, false, false, true, flag);
        drawTiles(graphics, x, y, width, height, false, true, false, flag);
        drawTiles(graphics, x, y, width, height, true, false, false, flag);
        if (isScreenActive(11)) {
            // border around the map
            for (int col = -6; col < mapPixelHeight + 6; col++) {
                for (int row = -6; row < mapPixelWidth + 6; row++) {
                    if (!isInBounds(col, row)) {
                        int screenX;
                        int screenY;
                        if (graphics != null) {
                            tileToScreen(col, row, softKeyLabels);
                            screenX = softKeyLabels[0];
                            screenY = softKeyLabels[1];
                        } else {
                            screenX = tileScreenX(col, row);
                            screenY = col * listSize;
                        }
                        if (isNearRect(screenX, screenY, x, y, width, height)) {
                            drawSprite(graphics, iconSprites[13], MathUtil.decodeId(row % 3), screenX, screenY, 0);
                        }
                    }
                }
            }
            // shade every tile that does not belong to the selection
            for (int col = -6; col < mapPixelHeight + 6; col++) {
                for (int row = -6; row < mapPixelWidth + 6; row++) {
                    int screenX;
                    int screenY;
                    if (graphics != null) {
                        tileToScreen(col, row, softKeyLabels);
                        screenX = softKeyLabels[0];
                        screenY = softKeyLabels[1];
                    } else {
                        screenX = tileScreenX(col, row);
                        screenY = col * listSize;
                    }
                    Tile tile = getTile(col, row);
                    if (isNearRect(screenX, screenY, x, y, width, height) && (tile == null || tile.owner != activeUnit)) {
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
            for (int col = 0; col < mapPixelHeight; col++) {
                for (int row = 0; row < mapPixelWidth; row++) {
                    tileToScreen(col, row, softKeyLabels);
                    int screenX = softKeyLabels[0];
                    int screenY = softKeyLabels[1];
                    Tile tile = getTile(col, row);
                    if (isNearRect(screenX, screenY, x, y, width, height) && (tile == null || tile.owner == activeUnit) && tile != null) {
                        int trade = tile.getTrade();
                        int food = tile.getFood();
                        int shields = tile.getShields();
                        if (tile.improvement > -1 && isResearched(tile.improvement, true)) {
                            trade += tile.tradeBonus;
                            food += tile.foodBonus;
                            shields += tile.shieldBonus;
                        }
                        if (tile.getUnit() != null) {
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
                        Engine.drawPanel(graphics, 11, screenX, screenY);
                    }
                }
            }
        }
    }
}
