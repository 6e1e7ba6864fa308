public final class GameScreen extends Engine {
    private static int pendingCount;
    private static short modeValue = 0;
    public static int currentScreen = -1;
    private static int currentState = -1;
    public static int currentScreen2 = -1;
    private static int[] indexTable;
    private static boolean pendingFlag;
    private static boolean holdFlag = false;
    private static boolean busyFlag;
    private static int currentIndex;
    private static int stepCount;
    private static short[] maxValues;
    private static int[] valueTable;
    private static short[] yearStepTable = {-4000, -2000, 30, -2000, -250, 20, -250, 1250, 10, 1250, 1700, 4, 1700, 1905, 2, 1905,
            32767, 1};
    private static short[] yearMarks = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] scoreSteps = {100, 200, 300, 400, 500, 600, 700};
    private static boolean readyFlag;
    private static boolean activeFlag;
    public static Tile[][] tileGrid;
    private static ObjectList unitList = new ObjectList();
    private static BitmapFont[] panels = new BitmapFont[2];
    private static boolean flagB = false;
    private static boolean shownFlag = false;
    private static boolean flagD = false;
    public static int mapHeight;
    public static int gridHeight2;
    public static int playerId;
    public static int currentSide;
    private static int roundCount;
    private static int bonusCount;
    public static int accumulated;
    private static int bonusCap;
    public static int difficulty2;
    public static int enemyId;
    private static boolean openFlag;
    private static boolean closedFlag = false;
    private static boolean initialFlag = true;
    private static boolean hiddenFlag;
    private static int bgOffset;
    private static int scrollOffset;
    private static int scrollMin;
    private static boolean idleFlag;
    private static long lastTime;
    private static boolean drawEnabled = true;
    private static short scrollDirection = 0;
    private static int scrollDelta = 0;
    private static int scrollY;
    private static int scrollTop;
    private static int scrollBottom;
    private static int[][] itemRows;
    private static int scrollStep = 15;
    private static int itemHeight;
    private static int itemCount;
    private static int selectedIndex;
    private static int[] reserve;
    private static int helpPage;
    private static boolean[] visited = new boolean[55];
    public static short[] counters = new short[2];
    private static boolean isLocked;
    private static int savedIndex;
    private static byte[] saveData;
    private static byte[] bufferN;
    private static ObjectList mailbox = new ObjectList();
    private static int currentItem = -1;
    private static int currentCost;
    private static int bonusPercent;
    private static int[][] prerequisites;
    private static short[] baseCosts;
    private static byte[][] itemStates = new byte[2][55];
    static boolean allResearched;
    private static boolean dirty;
    private static boolean markedFlag;
    private static byte[] flagBytes;
    private static boolean notifyFlag;
    private static StringBuffer logBuffer;
    private static byte[] recordBytes;
    private static boolean waitFlag;
    private static boolean exitFlag;
    private static byte[] stateBytes;
    private static boolean yieldFlag;
    private static boolean doneFlag;
    private static ObjectList[] listGroups;
    private static byte[] extraBytes;
    private static boolean checkedFlag;
    private static boolean blockedFlag;
    private static boolean clearedFlag;
    private static boolean enteredFlag;
    private static int cursorX4;
    private static int cursorY4;
    private static boolean flagAu;
    private static int lastKey;
    private static int lastAction2;
    private static int difficulty;

    private static void runPanelState(int state) {
        switch (state) {
            case 0:
                if (!flagD) {
                    setStateWith(61, 2);
                }
                setStateWith(14, 2);
                setStateWith(15, 2);
                setStateWith(16, 2);
                if (currentScreen2 != 14) {
                    scrollY = 0;
                    setPanelX(15, 0);
                    selectItem(15, 0);
                    scrollBottom = boxX;
                    scrollTop = scrollBottom - boxWidth + 240;
                    selectItem(15, reserve[selectedIndex] + 50);
                    // center the selected entry, clamped between the list edges
                    scrollY = -boxX + 120 - textFonts[fontIndex].getTextWidth(itemStringId) / 2;
                    scrollY = MathUtil.max(scrollY, scrollTop);
                    scrollY = MathUtil.min(scrollY, scrollBottom);
                    setPanelX(15, scrollY);
                }
                int layoutY = 0;
                for (; layoutY < 55; layoutY++) {
                    byte style;
                    if (flagD) {
                        style = 2;
                    } else {
                        style = itemStates[0][layoutY];
                    }
                    setItemStyle(15, layoutY + 50, style);

                    if (layoutY == currentItem && !flagD) {
                        setItemStyle(15, layoutY + 50, 3);
                    }
                    setItemTextId(15, layoutY + 105, layoutY + 734);

                    String text = MathUtil.getText(itemRows[layoutY][0]);
                    for (int j = 1; j < itemRows[layoutY].length; j++) {
                        if (itemRows[layoutY][j] != 846
                                && itemRows[layoutY][j] != 79
                                && itemRows[layoutY][j] != 77
                                && itemRows[layoutY][j] != 86
                                && itemRows[layoutY][j] != 87) {
                            text = new StringBuffer().append(text).append(", ").append(MathUtil.getText(itemRows[layoutY][j])).toString();
                        } else {
                            text = new StringBuffer().append(text).append(" ").append(MathUtil.getText(itemRows[layoutY][j])).toString();
                        }
                    }
                    setItemString(15, layoutY + 161, text);
                }
                dirty = false;
                drawEnabled = true;
                return;
            case 1:
                resetColumnState(15, false);
                if (flagB) {
                    updateInfoPanel();
                }
                break;
            case 2:

                if (MathUtil.getKey() == 19) {
                    queueScreen(flagD ? 30 : 20, true, true);
                    requestScreen(31, 1);
                }
                if (consumeActionPress()) {
                    saveStates(currentScreen);
                    requestBackIfIdle();
                    queueScreen(14, true, true);
                    return;
                }
                if (flagAu && lastAction2 == 0) {
                    queueScreen(flagD ? 30 : 20, true, true);
                    requestScreen(31, 1);
                    return;
                }
                scrollDirection = 0;
                scrollDelta = 0;

                if (MathUtil.isKeyHeld(4)) {
                    if ((scrollY <= scrollBottom && scrollY > scrollBottom - 25) || (scrollY <= scrollTop + 40 && scrollY > scrollTop)) {
                        scrollY -= 4;
                        scrollDelta = -4;
                    } else {
                        scrollY -= scrollStep;
                        scrollDelta = -scrollStep;
                    }

                    if (scrollY < scrollTop + scrollStep) {
                        scrollY = scrollBottom;
                        drawEnabled = true;
                    }
                    if (drawEnabled) {
                        dirty = false;
                    } else {
                        dirty = true;
                    }

                    scrollDirection = 4;
                } else if (MathUtil.isKeyHeld(3)) {
                    if ((scrollY <= scrollBottom && scrollY > -75) || (scrollY >= scrollTop && scrollY <= scrollTop + 75)) {
                        scrollY += 4;
                        scrollDelta = 4;
                    } else {
                        scrollY += scrollStep;
                        scrollDelta = scrollStep;
                    }

                    if (scrollY > scrollBottom - scrollStep) {
                        scrollY = scrollTop;
                        drawEnabled = true;
                    }
                    if (drawEnabled) {
                        dirty = false;
                    } else {
                        dirty = true;
                    }
                    scrollDirection = 3;
                }
                scrollPanel(15, scrollY, 0);
                return;
            case 3:

                if (drawEnabled) {
                    beginOffscreen();

                    MathUtil.setClip(0, 0, 240, 320);
                    MathUtil.setColor(0x0C1828);
                    MathUtil.fillRect(0, 0, 240, 320);
                    drawPanel(MathUtil.graphics, 15, 0, 0);
                    drawEnabled = false;

                    endOffscreen();
                } else if (dirty) {
                    int savedColor = MathUtil.getColor();

                    beginOffscreen();

                    // only the strip uncovered by the scroll is repainted
                    int buff = MathUtil.abs(scrollDelta);
                    MathUtil.setColor(0x0C1828);
                    if (scrollDirection == 4) {
                        MathUtil.graphics.copyArea(buff, 0, 240 - buff, 320, 0, 0, 0);
                        MathUtil.setClip(240 - buff, 0, buff, 320);
                        MathUtil.fillRect(240 - buff, 0, buff, 320);
                        drawPanel(MathUtil.graphics, 15, 0, 0);
                    } else if (scrollDirection == 3) {
                        MathUtil.graphics.copyArea(0, 0, 240 - buff, 320, scrollDelta, 0, 0);
                        MathUtil.setClip(0, 0, buff, 320);
                        MathUtil.fillRect(0, 0, buff, 320);
                        drawPanel(MathUtil.graphics, 15, 0, 0);
                    }

                    endOffscreen();
                    MathUtil.setColor(savedColor);
                    drawEnabled = false;
                    dirty = false;
                }
                blitOffscreen();

                selectItem(14, 2);
                String s = MathUtil.getText(itemTextId);
                int rectx = boxX;
                int rectY = boxY;

                if ((alignH & 8) != 0) {
                    rectx += boxWidth;
                } else if ((alignH & 1) != 0) {
                    rectx += boxWidth >> 1;
                }
                if ((alignV & 0x20) != 0) {
                    rectY += boxHeight;
                } else if ((alignV & 2) != 0) {
                    rectY += boxHeight >> 1;
                }

                short[] lines = fonts[fontIndex].wrapLines(s, boxWidth, true);
                int savedStyle = fonts[fontIndex].getStyle();
                fonts[fontIndex].setStyle(2);
                fonts[fontIndex].drawWrapped(MathUtil.graphics, s, lines, rectx, rectY, textColor, outlineColor, alignH | alignV, textEffect);
                fonts[fontIndex].setStyle(savedStyle);
                drawPanel(MathUtil.graphics, 16, 0, 0);
                if (flagB && isEnabled(61)) {
                    drawPanel(MathUtil.graphics, 61, 0, 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static int computeCost(int item) {
        int retV2 = (baseCosts[item] * 100) / maxValues[currentIndex];
        if ((item == 54) && (currentSide == playerId)) {
            retV2 = (retV2 * bonusPercent) / 10;
        }
        return retV2;
    }

    private static void selectCurrentItem() {
        currentItem = reserve[selectedIndex];
        currentCost = computeCost(currentItem);
        updateInfoPanel();
        queueScreen(8, true, true);
        requestScreen(57, 1);
    }

    private static void handleTechState(int state) {
        switch (state) {
            case 0:
                restoreStates();
                helpPage = 57;

                setState(61, 8);
                setStateWith(helpPage, 4);

                if (currentScreen2 == 21 || currentScreen2 == 12 || currentScreen2 == 13) {
                } else {
                    setItemVisible(12, 27, true);
                    savedIndex = selectedIndex;
                    refreshItemList(true);
                }

                drawPrerequisites();

                break;
            case 2:

                if (MathUtil.getKey() == 19) {
                    queueScreen(flagD ? 27 : 8, true, true);
                    return;
                }
                if (MathUtil.getKey() == 6) {
                    requestScreen(31, 1);
                    queueScreen(21, true, true);
                }
                if (MathUtil.getKey() == 5) {
                    new StringBuffer().append("ZZZZZZZZZZZZZZZZZZZZZZZZZZz=").append(currentItem);
                    return;
                }

                if (MathUtil.getKey() == 18) {
                    return;
                }
                handleNavigation();
                break;
            case 1:

                if (currentState != 21) {
                    selectedIndex = savedIndex;
                }
                resetStates(false);
                break;
            case 3:

                drawItemDetails();
        }
    }

    private static void handleResearchState(int state) {
        switch (state) {
            case 0:
                restoreStates();
                helpPage = 13;
                prepareScreen(8);
                setStateWith(61, 2);
                setStateWith(helpPage, 4);
                boolean resetCursor = currentScreen2 != 14 && currentScreen2 != 21;
                refreshItemList(resetCursor);
                if (resetCursor) {
                    setItemVisible(13, 16, isLocked);
                }
                drawPrerequisites();
                setItemVisible(13, 21, itemCount > 1);
                setItemVisible(13, 20, itemCount > 1);
                return;
            case 1:
                resetStates(false);
                if (currentState == 8) {
                    reserve = null;
                }
                if (flagB) {
                    updateInfoPanel();
                }
                break;
            case 2:
                if (consumeActionPress()) {
                    saveStates(currentScreen);
                    requestBackIfIdle();
                    queueScreen(14, true, true);
                    return;
                }
                handleNavigation();
                selectItem(62, 1);
                if (itemSelected) {
                    if (!isResearched(reserve[selectedIndex], true) && !flagD) {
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

        int panelId = flagD ? 58 : 17;
        int index = selectedIndex;
        int item = reserve[index];
        boolean available = isResearched(item, true);
        boolean avail = isAvailable(item, true);

        if (available || avail || flagD) {
            setItemVisible(panelId, 4, false);

            setItemVisible(panelId, 5, item == currentItem && !flagD);

            boolean avail3 = (item != currentItem) && !available && !flagD;
            setItemVisible(panelId, 3, avail3);

            setItemVisible(panelId, 3, true);
            if (reserve[index] == currentItem) {
                int turns = ceilDiv(currentCost, bonusCap);
                formatIntArg(1633, String.valueOf(turns));
                setItemVisible(panelId, 3, true);
                setItemStyle(panelId, 3, 2);
                setItemString(panelId, 3, " " + turns + " " + MathUtil.getText(1805));
            } else {
                setItemStyle(panelId, 3, 0);
            }
            if (available && !flagD) {
                setItemStyle(panelId, 3, 2);
                setItemString(panelId, 3, MathUtil.getText(1819));
            }
            if (avail3) {
                int turns = ceilDiv(computeCost(item), bonusCap);
                setItemString(panelId, 3, formatIntArg(74, String.valueOf(turns)));
            }

            setItemVisible(panelId, 6, false);

            setItemTextId(panelId, 2, item + 734);

            if (index == selectedIndex && currentScreen != 30) {
                drawPanel(MathUtil.graphics, panelId, 0, 0);
            }
        }

        releaseClip();
        drawPanelItem(helpPage, 5, 0);

        if (!isResearched(reserve[selectedIndex], true) || flagD) {
            if (reserve[selectedIndex] != currentItem && !flagD) {
                panels[0].drawString(MathUtil.graphics, MathUtil.getText(1816), 120, 278, 0x11);
            }
        }

        if (flagD) {
            int savedStyle = panels[0].getStyle();
            panels[0].setStyle(2);
            panels[0].drawString(MathUtil.graphics, new StringBuffer().append(selectedIndex + 1).append("/").append(itemCount).toString(), 120, 282, 0x3);
            panels[0].setStyle(savedStyle);
        }
    }

    private static void handleNavigation() {
        if (MathUtil.getKey() == 3 && !isEnabled(37)) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = itemCount - 1;
            }
            requestScreen(31, 1);
            drawPrerequisites();
            refreshPanel(helpPage);
        } else if (MathUtil.getKey() == 4 && !isEnabled(37)) {
            selectedIndex++;
            if (selectedIndex >= itemCount) {
                selectedIndex = 0;
            }
            requestScreen(31, 1);
            drawPrerequisites();
            refreshPanel(helpPage);
        } else if (MathUtil.getKey() == 5 && !flagD) {
            cursorX4 = 95;
            cursorY4 = 80;

            if (isResearched(reserve[selectedIndex], true)) {
                return;
            }
            if (reserve[selectedIndex] == currentItem) {
                return;
            }
            if (currentItem == -1) {
                selectCurrentItem();
            } else {
                String quote2 = formatIntArg(60, MathUtil.getText(currentItem + 734));
                showMenu(19, 9, quote2);
            }
            lastKey = 13;
            lastAction2 = 19;
        } else if (MathUtil.getKey() == 19) {
            cursorX4 = 95;
            cursorY4 = 80;
            if (isLocked) {
                if (Engine.actionDone) {
                    queueScreen(flagD ? 27 : 8, true, true);
                }
            }
        } else if (MathUtil.getKey() == 6) {
            queueScreen(21, true, true);
        } else if (MathUtil.getKey() == 18) {
            saveStates(currentScreen);
            requestBackIfIdle();
            queueScreen(14, true, true);
        }
    }

    private static void drawPrerequisites() {
        int item = reserve[selectedIndex];
        int titleId = item + 789;
        int target = item;
        StringBuffer sb = logBuffer;
        logBuffer.setLength(0);
        // list every item that needs the selected one
        for (int i = 0; i < prerequisites.length; i++) {
            for (int j = 2; j < prerequisites[i].length; j++) {
                if (prerequisites[i][j] == target) {
                    if (sb.length() != 0) {
                        sb.append(", ");
                    }
                    sb.append(MathUtil.getText(734 + prerequisites[i][0]));
                    j = prerequisites[i].length;
                }
            }

        }
        String rqdString = sb.toString();
        setItemString(helpPage, 9, rqdString);
        setItemVisible(helpPage, 7, !rqdString.equals(""));
        setItemVisible(helpPage, 11, !rqdString.equals(""));
        setItemTextId(helpPage, 6, item + 734);
        setItemTextId(helpPage, 8, titleId);
        setItemVisible(helpPage, 19, false);
    }

    private static void refreshItemList(boolean resetCursor) {
        setItemTextId(helpPage, 4, flagD ? 19 : 84);

        itemCount = 0;
        for (int i = 0; i < 55; i++) {
            if (isAvailable(i, true) || isResearched(i, true) || flagD) {
                itemCount++;
            }
        }
        reserve = new int[itemCount];
        itemCount = 0;
        selectItem(17, 1);
        itemHeight = boxHeight;

        for (int i = 0; i < 55; i++) {
            if (isAvailable(i, true) || isResearched(i, true) || flagD) {
                reserve[itemCount++] = i;
            }
        }

        if (resetCursor) {
            selectedIndex = 0;
            for (int i = 0; i < reserve.length; i++) {
                if (isAvailable(reserve[i], true) || currentItem == reserve[i] || flagD) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        bgOffset = -itemHeight * selectedIndex;
        if (bgOffset < scrollMin) {
            bgOffset = scrollMin;
        } else if (bgOffset > 0) {
            bgOffset = 0;
        }
        scrollOffset = bgOffset;
    }

    public static final boolean isResearched(int item, boolean playerTurn) {
        int side = playerTurn ? 0 : 1;
        if (itemStates[side][item] == 2) {
            return true;
        }
        return false;
    }

    private static boolean isAvailable(int item, boolean playerTurn) {
        int side = playerTurn ? 0 : 1;
        if (itemStates[side][item] == 1) {
            return true;
        }
        return false;
    }

    private static void markPrerequisites(int item) {
        for (int i = 0; i < prerequisites.length; i++) {
            if (prerequisites[i][0] == item) {
                for (int j = 2; j < prerequisites[i].length; j++) {
                    int required = prerequisites[i][j];
                    if (!visited[required]) {
                        setItemState(required, true, true);
                        setItemState(required, false, true);
                        markPrerequisites(required);
                    }
                }
                return;
            }
        }
    }

    private static void setItemState(int item, boolean playerTurn, boolean bToAll) {
        int side = playerTurn ? 0 : 1;
        itemStates[side][item] = 2;
        if (playerTurn) {
            visited[item] = true;
        }
        int level = prerequisites[item][1];
        if (level > (playerTurn ? difficulty2 : enemyId)) {
            if (playerTurn) {
                if (bonusCount > 1) {
                    difficulty2 = level - 1;
                    showMenu(21, 4, (String) null);
                    requestScreen(55, 1);
                } else {
                    difficulty2 = level;
                }
            } else {
                enemyId = level;
            }
            if (level == 5) {
                setRunning(playerTurn);
            }
        }
        updateAvailability(playerTurn);
        if (bToAll) {
            for (int x = 0; x < gridHeight2; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    Tile tile = tileGrid[x][y];
                    if (isOwnedTile(tile, false)) {
                        markTile(x, y);
                    }
                }
            }
            updateSlots(playerTurn);
            refreshDirtyMaps();
        }
        if (item == 54) {
            itemStates[side][item] = 1;
            bonusPercent += 5;
            if (bonusPercent > 255) {
                bonusPercent = 255;
            }
            accumulated += 256;
        } else {
            counters[side]++;
        }
        if (item == 51 && playerTurn) {
            for (int xx = 0; xx < gridHeight2; xx++) {
                for (int yy = 0; yy < mapHeight; yy++) {
                    if (!isBorderTile(xx, yy)) {
                        Tile tile = getTile(xx, yy);
                        tile.setExplored(1);
                        tile.changed = true;
                    }
                }
            }
            allResearched = true;
            computeBounds(true);
        }
        if (playerTurn && item == 38) {
            for (int i4 = 0; i4 < unitList.size; i4++) {
                MapUnit unit;
                if ((unit = (MapUnit) unitList.items[i4]).isAlive()) {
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
        for (int i = 0; i < prerequisites.length; i++) {
            if (!isResearched(prerequisites[i][0], playerTurn)) {
                boolean ok = true;
                for (int j = 2; j < prerequisites[i].length; j++) {
                    ok &= isResearched(prerequisites[i][j], playerTurn);
                }
                if (ok) {
                    if ((visited[prerequisites[i][0]] && difficulty == 1) || difficulty != 1) {
                        itemStates[side][prerequisites[i][0]] = 1;
                    }
                }
            }
        }
    }

    private static int getItemLevel(int item) {
        return prerequisites[item][1];
    }

    private static int getSlotOwner(int k) {
        return bufferN[k];
    }

    public static int getMappedIndex(int item) {
        if (item == -1) {
            return -1;
        }
        return saveData[item];
    }

    private static void updateSlots(boolean playerTurn) {
        for (int k = 0; k < 8; k++) {
            byte id = bufferN[k];
            if (id != (byte) -2) {
                if ((id == (byte) -1) || isResearched(id, playerTurn)) {
                    bufferN[k] = (byte) -2;
                } else {
                    continue;
                }
            } else {
                continue;
            }

            for (int i = 0; i < mailbox.size; i++) {
                int row = k;
                byte[] bytes = (byte[]) mailbox.items[i];
                Tile tile = lookupTile(bytes[0], true);
                if (row == tile.slot) {
                    byte newX = bytes[1];
                    byte newY = bytes[2];
                    Tile target = getTile(newX, newY);

                    if (target.isBuilt()) {
                        tile = convertTile(tile, false);
                    }
                    placeTile(newX, newY, tile);

                    ObjectList units = target.units;
                    for (int n = 0; n < units.size; n++) {
                        MapUnit unit;
                        if ((unit = (MapUnit) units.items[n]).isIdle()) {
                            if ((unit.type == 11) || (unit.type == 13)) {
                                unit.refresh();
                            }
                        }
                    }
                    if (playerTurn) {
                        if (tile.isVisible() && (bonusCount > 1)) {
                            if (flagB) {
                                notifyTile(1, tile);
                            }
                        }
                    }
                }
            }
        }
    }

    private static boolean isFullyResearched(boolean playerTurn) {
        for (int i = 0; i < 55; i++) {
            if (!isResearched(i, playerTurn) && visited[i] == true) {
                return false;
            }
        }
        return true;
    }
}
