import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
    private static short tempShort = 0;
    public static int currentScreen = -1;
    public static int lastScreen = -1;
    private static int moveCount;
    private static int[] pathBuffer;
    private static boolean inputLocked;
    private static boolean scrollActive;
    private static int animTick;
    private static boolean cursorVisible;
    private static boolean effectMode = false;
    private static int lastItem;
    private static boolean autoPlay;
    private static int currentLevel;
    private static int levelProgress;
    private static int currentIndex;
    private static int[] columnHeights;
    private static boolean hintShown = false;
    private static int comboCount;
    private static short[] levelBounds = {
        -4000, -2000, 30,    -2000, -250, 20,   -250, 1250, 10,
        1250,  1700,  4,      1700,  1905, 2,     1905, 32767, 1
    };
    private static short[] levelThresholds = {
        -4000, -2000, 250,  1250, 1700, 1905, 1980
    };
    private static short[] levelThresholds2 = {
        -4000, -3500, -3000, -2000, 1000, 1100, 1200,
         1500,  1800,  1900,  1950, 1998, 2020, 2040
    };
    private static boolean gridVisible;
    private static boolean fastMode;
    private static int[] tileValues;
    private static int rowHeight = 0;
    public static Unit selectedUnit = null;
    public static Sprite[] spriteFrames = new Sprite[34];
    public static Sprite[] sprites = new Sprite[35];
    private static Sprite[] labelFonts = new Sprite[2];
    private static boolean redrawPending = false;
    public static int[] cellCoords = new int[4];
    public static int cameraX;
    public static int cameraY;
    private static int scrollSpeed;
    public static int mapHeight;
    public static int mapWidth;
    public static int humanPlayerNumber;
    private static int turnCounter;
    private static int roundNumber;
    public static int[] statValues;
    private static boolean enabled = true;
    private static boolean hudHidden;
    private static int spaceShown;
    private static int spaceTarget;
    private static int freeSpace;
    private static boolean menuActive;
    static boolean allResearched;
    private static boolean dirty;
    private static Animation[] activeEffects;
    private static StringBuffer textBuffer;
    private static boolean cutsceneMode;
    static boolean autoMode;
    private static int[] rowIndices;
    private static byte[] cityLevelData;
    private static ObjectList cityList2;
    private static ObjectList enemyList;
    private static boolean popupOpen;
    private static short[] shortTableA;
    private static short[] shortTableB;
    private static boolean waiting;
    private static boolean isLocked;
    private static byte[] slotTypes;
    private static byte[] slotSelected;
    private static boolean introShown;
    private static boolean hintTriggered;
    private static boolean panelOpen;
    private static boolean panelDirty;
    private static int listAreaHeight;
    private static int listRowHeight;
    private static int listPadding;
    private static int itemCount;
    private static int selectedItem;
    private static short[][] itemTable;
    private static int[] sectionHeights;
    private static boolean listChanged;
    private static boolean messageShown;
    private static StringBuffer messageText;
    private static int messageId;
    private static int cursorX;
    private static int cursorY;
    private static int[] ammoValues;
    private static boolean actionPending;
    private static int actionPanel;
    private static int actionItem;
    public static int focusedAction;
    public static int focusedIndex;
    private static Animation[] projectileAnims;
    private static int[] projectileData;
    private static Image[] projectileImages;
    private static String[] labelTexts;
    private static short[] labelXs;
    private static short[] labelStartYs;
    private static short[] labelYs;
    private static short[] labelEffects;
    private static byte[] labelAnchors;
    private static byte[] labelColors;
    private static short[] labelDelays;
    private static int bonusValue;
    private static ObjectList highlightList;
    private static boolean extraPanelVisible;
    private static int lastPanel;
    private static byte[] aliasTable;
    private static byte[] iconMask;

    private static void updateSlotPanel() {
        if (!hintTriggered && getScreenState(38) == 4) {
            hintTriggered = true;
            Engine.setItemState(38, 2, false);
        }
        if (actionPending && actionPanel == 38) {
            switch (actionItem) {
                case 6:
                case 7:
                    {
                        int slot = actionItem - 6;
                        slotSelected[slot] = (byte) (1 - slotSelected[slot]);
                        if (slotSelected[slot] == 1) {
                            Engine.selectItem(38, slot + 6);
                            Engine.itemFrame += 2;
                            Engine.storeItem(38, slot + 6);
                            // only one slot may be selected at a time
                            for (int other = 0; other < 2; other++) {
                                if (other != slot && slotSelected[other] == 1) {
                                    slotSelected[other] = 0;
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
                        if (slotSelected[slot] == 1) {
                            if (slotTypes[slot] == 1) {
                                selectedUnit = findUnit(humanPlayerNumber, 21);
                            } else {
                                selectedUnit = findUnit(humanPlayerNumber, 22);
                            }
                            focusUnit(selectedUnit, true);
                            return;
                        }
                        clearSelection();
                        closePopup();
                        break;
                    }
                default:
                    break;
            }
        }
    }

    public static void closePopup() {
        if (popupOpen) {
            closeMenu();
            refreshView(true);
        }
    }

    private static Unit findUnit(int owner, int type) {
        ObjectList list = owner == humanPlayerNumber ? cityList2 : enemyList;
        for (int n = 0; n < list.size; n++) {
            Unit unit = (Unit) list.items[n];
            if (unit.getOwner() == owner && unit.getAttribute(4) == type) {
                return unit;
            }
        }
        return null;
    }

    private static int refreshSlots() {
        int used = 0;
        for (int slot = 0; slot < 2; slot++) {
            if (slotTypes[slot] != -1) {
                used++;
                Engine.setItemFrame(38, slot + 6, 25 + (slotTypes[slot] << 2));
                Engine.setItemTextId(38, slot + 3, 1201 + slotTypes[slot]);
                Engine.setItemVisible(38, slot + 6, true);
                Engine.setItemVisible(38, slot + 1, true);
                Engine.setItemVisible(38, slot + 3, true);
                Engine.setItemVisible(38, slot + 8, true);
                Engine.setItemVisible(38, slot + 10, true);
                int countItem = slot + 10;
                byte type = slotTypes[slot];
                int count = 0;
                for (int n = 0; n < cityList2.size; n++) {
                    Unit unit = (Unit) cityList2.items[n];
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
        hidePanel(38, 8);
        panelOpen = false;
    }

    private static void resetSlots() {
        closePopup();
        for (int slot = 0; slot < 2; slot++) {
            slotTypes[slot] = -1;
            slotSelected[slot] = 0;
        }
        resetPanel(38);
        closePanel(38, true);
        panelOpen = false;
        panelDirty = false;
        hintTriggered = false;
    }

    // 0 opens the item list, 1 closes it, 2 handles input, 3 paints it
    private static void handleItemScreen(int phase) {
        switch (phase) {
            case 0:
                {
                    Engine.scrollOffset = 0;
                    resetScroll();
                    openScreen(8);
                    if (lastScreen != 14) {
                        showPanel(61, 2);
                    }
                    if (extraPanelVisible) {
                        showPanel(62, 2);
                    }
                    showPanel(42, 4);
                    listChanged = false;
                    itemCount = totalItemCount();
                    Engine.selectItem(43, 4);
                    listRowHeight = Engine.itemHeight;
                    Engine.selectItem(32, 2);
                    listPadding = Engine.itemHeight;
                    Engine.selectItem(42, 12);
                    freeSpace = listAreaHeight = Engine.itemHeight;
                    for (int row = 0; row < 2; row++) {
                        int count = rowItemCount(row);
                        sectionHeights[row] = 0;
                        if (count > 0) {
                            sectionHeights[row] = listPadding + listRowHeight * count;
                            freeSpace -= sectionHeights[row];
                        }
                    }
                    int space = Game.max(freeSpace, 0);
                    freeSpace = space;
                    spaceTarget = space;
                    spaceShown = space;
                    Engine.setItemVisible(42, 5, freeSpace != 0);
                    Engine.setItemVisible(42, 9, freeSpace != 0);
                    // start on the first newly added item
                    selectedItem = 0;
                    boolean found = false;
                    for (int row = 0; row < itemTable.length && !found; row++) {
                        for (int col = 0; col < itemTable[row].length; col++) {
                            if (itemTable[row][col] < 0) {
                                selectedItem = col;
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
                    closePanel(12, false);
                    dirty = true;
                    if (autoMode) {
                        focusAction(focusedAction, focusedIndex);
                    }
                    break;
                }
            case 2:
                {
                    int key;
                    if ((key = Game.getKey()) == 19) {
                        cursorX = 95;
                        cursorY = 80;
                        actionPanel = 42;
                        actionItem = 11;
                        changeScreen(8, true, true);
                        if (lastPanel == 42 && lastItem == 4 && !autoMode) {
                            showMessage(-1, 1206, true);
                            return;
                        }
                        break;
                    }
                    if (key == 18) {
                        leaveScreen(currentScreen);
                        applyItemChoice();
                        changeScreen(14, true, true);
                        return;
                    }
                    if (isBackPressed()) {
                        leaveScreen(currentScreen);
                        cancelItemChoice();
                        changeScreen(14, true, true);
                        return;
                    }
                    Engine.selectItem(42, 12);
                    if (Game.getKey() == 1 && selectedItem > 0) {
                        selectedItem--;
                        Engine.scrollOffset = 0;
                        playSound(31, 1);
                    }
                    if (Game.getKey() == 2 && selectedItem < itemCount - 1) {
                        selectedItem++;
                        Engine.scrollOffset = 0;
                        playSound(31, 1);
                    }
                    // description text scrolls by pages of 9 lines
                    if (Game.getKey() == 3) {
                        if (Engine.scrollOffset - 9 >= 0) {
                            Engine.scrollOffset -= 9;
                        } else if (Engine.lineCount > 9) {
                            Engine.scrollOffset = (Engine.lineCount - 1) / 9 * 9;
                        }
                    }
                    if (Game.getKey() == 4) {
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
                    beginClip();
                    Engine.prepareItem(42, 12);
                    Engine.drawPanel(Game.graphics, 42, 0, 0);
                    Engine.selectItem(42, 12);
                    int x = Engine.itemX;
                    int y = Engine.itemY + 15;
                    for (int row = 0; row < itemTable.length; row++) {
                        for (int col = 0; col < itemTable[row].length && itemTable[row][col] != 0; col++) {
                            int textId = Game.decodeId(itemTable[row][col]);
                            Engine.setItemVisible(43, 2, itemTable[row][col] > 0);
                            Engine.setItemVisible(43, 3, col + row * rowItemCount(0) == selectedItem);
                            Engine.setItemText(43, 1, getLocalizedText(textId, humanPlayerNumber));
                            if (itemCount <= 3) {
                                Engine.drawPanel(Game.graphics, 43, x, y + (col + row * rowItemCount(0)) * (listRowHeight - 5));
                            } else if (selectedItem <= 2) {
                                Engine.drawPanel(Game.graphics, 43, x, y + (col + row * rowItemCount(0)) * (listRowHeight - 5));
                            } else if (col + row * rowItemCount(0) >= selectedItem - 2) {
                                Engine.drawPanel(Game.graphics, 43, x, y + (col + row * rowItemCount(0) - (selectedItem - 2)) * (listRowHeight - 5));
                            }
                        }
                    }
                    endClip();
                    if (itemCount > 2 && selectedItem < itemCount - 1 && itemCount > 3) {
                        spriteFrames[33].drawFrame(Game.graphics, 4, 123, 130, 17);
                    }
                    if (selectedItem >= 1 && itemCount > 3) {
                        spriteFrames[33].drawFrame(Game.graphics, 2, 123, 45, 17);
                    }
                    if (itemCount == 2 && selectedItem == 0 && itemCount > 3) {
                        spriteFrames[33].drawFrame(Game.graphics, 4, 123, 112, 17);
                    }
                    drawPanelSelection(42, 5, 0);
                    return;
                }
            default:
                break;
        }
    }

    private static int rowItemCount(int row) {
        for (int col = 0; col < itemTable[row].length; col++) {
            if (itemTable[row][col] == 0) {
                return col;
            }
        }
        return 0;
    }

    private static int totalItemCount() {
        return rowItemCount(0) + rowItemCount(1);
    }

    private static void updateItemDescription() {
        int textId = Game.decodeId(itemTable[selectedItem / rowItemCount(0)][selectedItem % rowItemCount(0)]);
        Engine.setItemText(42, 6, getLocalizedText(textId, humanPlayerNumber).toUpperCase());
        // description texts follow the name texts at a fixed offset
        int descriptionId = textId - 1377 + 1431;
        String description;
        switch (textId) {
            case 1422:
                {
                    String[] values;
                    (values = new String[2])[0] = String.valueOf(statValues[0]);
                    values[1] = String.valueOf(statValues[1]);
                    description = formatText(getLocalizedText(descriptionId, humanPlayerNumber), values);
                    break;
                }
            case 1423:
                description = formatText(getLocalizedText(descriptionId, humanPlayerNumber), String.valueOf(statValues[0]));
                break;
            case 1425:
                description = formatText(Game.getString(descriptionId), new StringBuffer().append("").append(bonusValue).toString());
                break;
            default:
                description = formatText(getLocalizedText(descriptionId, humanPlayerNumber), new StringBuffer().append("").append(getBonusValue()).toString());
                break;
        }
        Engine.setItemText(42, 7, description);
    }

    private static void addItem(int itemId, int row) {
        for (int col = 0; col < itemTable[row].length; col++) {
            if (Game.decodeId(itemTable[row][col]) == itemId) {
                return;
            }
            if (itemTable[row][col] == 0) {
                // stored negated to mark it as newly added
                itemTable[row][col] = (short) -itemId;
                playSoundEffect(39, 1, false);
                postEvent(9, (Object) null);
                return;
            }
        }
    }

    private static void showMessage(int titleId, int textId, boolean prefixed) {
        messageText.setLength(0);
        if (prefixed) {
            messageText.append(Game.getString(1376));
            messageText.append(" ");
        }
        if (titleId != -1) {
            messageText.append("\\");
            messageText.append(2);
            messageText.append(Game.getString(titleId));
            messageText.append("\n");
        }
        messageText.append("\\");
        messageText.append(0);
        messageText.append(getLocalizedText(textId, humanPlayerNumber));
        messageId = textId;
        Engine.setItemText(37, 2, messageText.toString());
        messageShown = true;
        showPanel(37, 2);
        if (!autoMode) {
            playSoundEffect(43, 1, false);
            Engine.selectItem(37, 0);
            addEffect(spriteFrames[20], 0, 0, Engine.itemX, Engine.itemY, 1);
        }
    }

    private static void hideMessage(boolean unused) {
        messageShown = false;
        closePanel(37, true);
        Sprite sprite = spriteFrames[20];
        for (int n = 0; n < activeEffects.length; n++) {
            if (activeEffects[n] != null && activeEffects[n].getSprite() == sprite) {
                activeEffects[n] = null;
            }
        }
    }

    private static void paintGame(Graphics graphics) {
        if (autoMode) {
            return;
        }
        beginClip();
        if (currentScreen != 8 && currentScreen != 32) {
            Game.setClip(0, 0, 240, 320);
        } else {
            Game.setClip(0, 15, 240, 305);
        }
        if (cutsceneMode) {
            Animation.drawOverlay(graphics, 0);
        } else {
            paintMap(graphics, 0, 0, 240, 320, false);
        }
        if (selectedUnit != null) {
            if (isHintActive(25) || isHintActive(26) || isHintActive(27) || isHintActive(28)) {
                if (highlightList.size > 0) {
                    drawHighlights(graphics, highlightList);
                }
            } else {
                if (selectedUnit.movePath.size > 0 && !selectedUnit.isMoving()) {
                    drawHighlights(graphics, selectedUnit.movePath);
                }
            }
        }
        if (!isScreenActive(11)) {
            setLayerMode(false);
            drawLayer(graphics, false);
            // each projectile takes 13 ints in projectileData
            for (int n = 0; n < 10; n++) {
                int base = n * 13;
                if (projectileData[base + 7] != 0) {
                    int x = projectileData[base + 8] - cameraX;
                    int y = projectileData[base + 9] - cameraY;
                    if (projectileData[base + 11] == 1 && projectileData[base + 7] == 2) {
                        Game.drawImage(projectileImages[n], x, y, 3);
                    } else {
                        projectileAnims[n].setPosition(x, y);
                        projectileAnims[n].draw();
                    }
                }
            }
            if (!isScreenActive(35)) {
                drawLayer(graphics, true);
            }
            setLayerMode(true);
            if (labelTexts != null) {
                if (Config.effectsSupported) {
                    Game.beginEffect(12);
                    Game.setEffectParam(12, 0, -1);
                }
                for (int n = 0; n < 20; n++) {
                    if (labelTexts[n] != null && labelDelays[n] <= 0) {
                        cellCoords[0] = labelXs[n] - cameraX;
                        cellCoords[1] = labelYs[n] - cameraY;
                        if (Config.effectsSupported) {
                            Game.setEffectParam(12, 1, labelEffects[n]);
                        }
                        int color = labelFonts[0].getColor();
                        labelFonts[0].setColor(labelColors[n]);
                        labelFonts[0].drawString(graphics, labelTexts[n], cellCoords[0], cellCoords[1], labelAnchors[n]);
                        labelFonts[0].setColor(color);
                    }
                }
                if (Config.effectsSupported) {
                    Game.endEffect();
                }
            }
        }
        if (currentScreen == 8 && !isPaused() && !isScreenActive(35)) {
            spriteFrames[7].drawFrame(graphics, 67, 177, 14, 0);
            Engine.fonts[0].drawString(Game.graphics, new StringBuffer().append(Game.getString(1804)).append(" ").append(roundNumber - 1).toString(), 166, 18, 0);
        }
        endClip();
    }

    private static void paintMap(Graphics graphics, int x, int y, int width, int height, boolean flag) {
        drawTerrain(graphics, x, y, width, height, false, false, true, flag);
        drawTerrain(graphics, x, y, width, height, false, true, false, flag);
        drawTerrain(graphics, x, y, width, height, true, false, false, flag);
        if (isScreenActive(11)) {
            // border around the map
            for (int col = -6; col < mapWidth + 6; col++) {
                for (int row = -6; row < mapHeight + 6; row++) {
                    if (!isOnMap(col, row)) {
                        int screenX;
                        int screenY;
                        if (graphics != null) {
                            tileToScreen(col, row, cellCoords);
                            screenX = cellCoords[0];
                            screenY = cellCoords[1];
                        } else {
                            screenX = tileScreenX(col, row);
                            screenY = col * rowHeight;
                        }
                        if (isVisible(screenX, screenY, x, y, width, height)) {
                            drawSprite(graphics, sprites[13], Game.decodeId(row % 3), screenX, screenY, 0);
                        }
                    }
                }
            }
            // shade every tile that does not belong to the selection
            for (int col = -6; col < mapWidth + 6; col++) {
                for (int row = -6; row < mapHeight + 6; row++) {
                    int screenX;
                    int screenY;
                    if (graphics != null) {
                        tileToScreen(col, row, cellCoords);
                        screenX = cellCoords[0];
                        screenY = cellCoords[1];
                    } else {
                        screenX = tileScreenX(col, row);
                        screenY = col * rowHeight;
                    }
                    Tile tile = getTile(col, row);
                    if (isVisible(screenX, screenY, x, y, width, height) && (tile == null || tile.owner != selectedUnit)) {
                        if (currentScreen == 8) {
                            drawSprite(graphics, sprites[32], 0, screenX, screenY, 0);
                        } else {
                            drawSprite(graphics, sprites[32], 1, screenX, screenY, 0);
                        }
                    }
                }
            }
            selectedUnit.paint(graphics, false);
            // yield icons on the selection's tiles
            for (int col = 0; col < mapWidth; col++) {
                for (int row = 0; row < mapHeight; row++) {
                    tileToScreen(col, row, cellCoords);
                    int screenX = cellCoords[0];
                    int screenY = cellCoords[1];
                    Tile tile = getTile(col, row);
                    if (isVisible(screenX, screenY, x, y, width, height) && (tile == null || tile.owner == selectedUnit) && tile != null) {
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
