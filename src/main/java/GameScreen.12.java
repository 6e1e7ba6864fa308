public final class GameScreen extends Engine {
    private static int frameCount;
    private static short repaintMode = 0;
    public static int state = -1;
    private static int previousState = -1;
    public static int nextState = -1;
    private static int[] paletteColors;
    private static boolean menuAnimating;
    private static boolean menuClosing = false;
    private static boolean resourcesLoaded;
    private static int riverCount;
    private static int roadCount;
    private static short[] tileIndices;
    private static int[] tileColors;
    private static short[] yearStepsSlow = {-4000, -2000, 30, -2000, -250, 20, -250, 1250, 10, 1250, 1700, 4, 1700, 1905, 2, 1905,
            32767, 1};
    private static short[] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] eraScores = {100, 200, 300, 400, 500, 600, 700};
    private static boolean paused;
    private static boolean hidden;
    public static Tile[][] tiles;
    private static ObjectList pendingUnits = new ObjectList();
    private static BitmapFont[] cursorSprites = new BitmapFont[2];
    private static boolean musicEnabled = false;
    private static boolean soundEnabled = false;
    private static boolean vibrationEnabled = false;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int scrollY;
    public static int scrollLimit;
    private static int combatRound;
    private static int combatTimer;
    public static int gold;
    private static int taxRate;
    public static int research;
    public static int researchCost;
    private static boolean techChosen;
    private static boolean techScreenOpen = false;
    private static boolean messagesEnabled = true;
    private static boolean chartVisible;
    private static int chartWidth;
    private static int chartHeight;
    private static int chartMax;
    private static boolean dialogOpen;
    private static long lastTickTime;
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
    static boolean advisorEnabled;
    private static boolean justShown;
    private static boolean bufferDirty;
    private static byte[] soundQueue;
    private static boolean soundMuted;
    private static StringBuffer textBuffer;
    private static byte[] unitAttack;
    private static boolean unitListOpen;
    private static boolean unitListDirty;
    private static byte[] buildingFlags;
    private static boolean buildMenuOpen;
    private static boolean buildQueued;
    private static ObjectList[] aiGroups;
    private static byte[] aiPriorities;
    private static boolean aiThinking;
    private static boolean aiReady;
    private static boolean aiDone;
    private static boolean aiSkipped;
    private static int minimapX;
    private static int minimapY;
    private static boolean pathByBoat;
    private static int goToX;
    private static int goToY;
    private static int musicIndex;

    private static void runPanelState(int phase) {
        switch (phase) {
            case 0:
                if (!vibrationEnabled) {
                    setStateWith(61, 2);
                }
                setStateWith(14, 2);
                setStateWith(15, 2);
                setStateWith(16, 2);
                if (nextState != 14) {
                    loadStep = 0;
                    setPanelX(15, 0);
                    selectItem(15, 0);
                    loadTimer = boxX;
                    loadTotal = loadTimer - boxWidth + 240;
                    selectItem(15, textOffsets[textWidth] + 50);
                    // center the selected entry, clamped between the list edges
                    loadStep = -boxX + 120 - textFonts[fontIndex].getTextWidth(itemStringId) / 2;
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
                        style = advisorFlags[0][layoutY];
                    }
                    setItemStyle(15, layoutY + 50, style);

                    if (layoutY == tutorialStep && !vibrationEnabled) {
                        setItemStyle(15, layoutY + 50, 3);
                    }
                    setItemTextId(15, layoutY + 105, layoutY + 734);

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
                    setItemString(15, layoutY + 161, text);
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
                    requestScreen(31, 1);
                }
                if (consumeActionPress()) {
                    saveStates(state);
                    requestBackIfIdle();
                    queueScreen(14, true, true);
                    return;
                }
                if (pathByBoat && goToY == 0) {
                    queueScreen(vibrationEnabled ? 30 : 20, true, true);
                    requestScreen(31, 1);
                    return;
                }
                repaintFlags = 0;
                loadProgress = 0;

                if (MathUtil.isKeyHeld(4)) {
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
                } else if (MathUtil.isKeyHeld(3)) {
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
                scrollPanel(15, loadStep, 0);
                return;
            case 3:

                if (fullRepaint) {
                    beginOffscreen();

                    MathUtil.setClip(0, 0, 240, 320);
                    MathUtil.setColor(0x0C1828);
                    MathUtil.fillRect(0, 0, 240, 320);
                    drawPanel(MathUtil.graphics, 15, 0, 0);
                    fullRepaint = false;

                    endOffscreen();
                } else if (justShown) {
                    int savedColor = MathUtil.getColor();

                    beginOffscreen();

                    // only the strip uncovered by the scroll is repainted
                    int buff = MathUtil.abs(loadProgress);
                    MathUtil.setColor(0x0C1828);
                    if (repaintFlags == 4) {
                        MathUtil.graphics.copyArea(buff, 0, 240 - buff, 320, 0, 0, 0);
                        MathUtil.setClip(240 - buff, 0, buff, 320);
                        MathUtil.fillRect(240 - buff, 0, buff, 320);
                        drawPanel(MathUtil.graphics, 15, 0, 0);
                    } else if (repaintFlags == 3) {
                        MathUtil.graphics.copyArea(0, 0, 240 - buff, 320, loadProgress, 0, 0);
                        MathUtil.setClip(0, 0, buff, 320);
                        MathUtil.fillRect(0, 0, buff, 320);
                        drawPanel(MathUtil.graphics, 15, 0, 0);
                    }

                    endOffscreen();
                    MathUtil.setColor(savedColor);
                    fullRepaint = false;
                    justShown = false;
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
                if (musicEnabled && isEnabled(61)) {
                    drawPanel(MathUtil.graphics, 61, 0, 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static int computeCost(int item) {
        int retV2 = (hintTexts[item] * 100) / tileIndices[riverCount];
        if ((item == 54) && (scrollLimit == scrollY)) {
            retV2 = (retV2 * hintY) / 10;
        }
        return retV2;
    }

    private static void selectCurrentItem() {
        tutorialStep = textOffsets[textWidth];
        hintX = computeCost(tutorialStep);
        updateInfoPanel();
        queueScreen(8, true, true);
        requestScreen(57, 1);
    }

    private static void handleTechState(int state) {
        switch (state) {
            case 0:
                restoreStates();
                textLength = 57;

                setState(61, 8);
                setStateWith(textLength, 4);

                if (nextState == 21 || nextState == 12 || nextState == 13) {
                } else {
                    setItemVisible(12, 27, true);
                    tutorialIndex = textWidth;
                    refreshItemList(true);
                }

                drawPrerequisites();

                break;
            case 2:

                if (MathUtil.getKey() == 19) {
                    queueScreen(vibrationEnabled ? 27 : 8, true, true);
                    return;
                }
                if (MathUtil.getKey() == 6) {
                    requestScreen(31, 1);
                    queueScreen(21, true, true);
                }
                if (MathUtil.getKey() == 5) {
                    new StringBuffer().append("ZZZZZZZZZZZZZZZZZZZZZZZZZZz=").append(tutorialStep);
                    return;
                }

                if (MathUtil.getKey() == 18) {
                    return;
                }
                handleNavigation();
                break;
            case 1:

                if (previousState != 21) {
                    textWidth = tutorialIndex;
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
                boolean resetCursor = nextState != 14 && nextState != 21;
                refreshItemList(resetCursor);
                if (resetCursor) {
                    setItemVisible(13, 16, tutorialActive);
                }
                drawPrerequisites();
                setItemVisible(13, 21, fontWidth > 1);
                setItemVisible(13, 20, fontWidth > 1);
                return;
            case 1:
                resetStates(false);
                if (previousState == 8) {
                    textOffsets = null;
                }
                if (musicEnabled) {
                    updateInfoPanel();
                }
                break;
            case 2:
                if (consumeActionPress()) {
                    saveStates(state);
                    requestBackIfIdle();
                    queueScreen(14, true, true);
                    return;
                }
                handleNavigation();
                selectItem(62, 1);
                if (itemSelected) {
                    if (!isResearched(textOffsets[textWidth], true) && !vibrationEnabled) {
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
        int index = textWidth;
        int item = textOffsets[index];
        boolean available = isResearched(item, true);
        boolean avail = isAvailable(item, true);

        if (available || avail || vibrationEnabled) {
            setItemVisible(panelId, 4, false);

            setItemVisible(panelId, 5, item == tutorialStep && !vibrationEnabled);

            boolean avail3 = (item != tutorialStep) && !available && !vibrationEnabled;
            setItemVisible(panelId, 3, avail3);

            setItemVisible(panelId, 3, true);
            if (textOffsets[index] == tutorialStep) {
                int turns = ceilDiv(hintX, taxRate);
                formatIntArg(1633, String.valueOf(turns));
                setItemVisible(panelId, 3, true);
                setItemStyle(panelId, 3, 2);
                setItemString(panelId, 3, " " + turns + " " + MathUtil.getText(1805));
            } else {
                setItemStyle(panelId, 3, 0);
            }
            if (available && !vibrationEnabled) {
                setItemStyle(panelId, 3, 2);
                setItemString(panelId, 3, MathUtil.getText(1819));
            }
            if (avail3) {
                int turns = ceilDiv(computeCost(item), taxRate);
                setItemString(panelId, 3, formatIntArg(74, String.valueOf(turns)));
            }

            setItemVisible(panelId, 6, false);

            setItemTextId(panelId, 2, item + 734);

            if (index == textWidth && state != 30) {
                drawPanel(MathUtil.graphics, panelId, 0, 0);
            }
        }

        releaseClip();
        drawPanelItem(textLength, 5, 0);

        if (!isResearched(textOffsets[textWidth], true) || vibrationEnabled) {
            if (textOffsets[textWidth] != tutorialStep && !vibrationEnabled) {
                cursorSprites[0].drawString(MathUtil.graphics, MathUtil.getText(1816), 120, 278, 0x11);
            }
        }

        if (vibrationEnabled) {
            int savedStyle = cursorSprites[0].getStyle();
            cursorSprites[0].setStyle(2);
            cursorSprites[0].drawString(MathUtil.graphics, new StringBuffer().append(textWidth + 1).append("/").append(fontWidth).toString(), 120, 282, 0x3);
            cursorSprites[0].setStyle(savedStyle);
        }
    }

    private static void handleNavigation() {
        if (MathUtil.getKey() == 3 && !isEnabled(37)) {
            textWidth--;
            if (textWidth < 0) {
                textWidth = fontWidth - 1;
            }
            requestScreen(31, 1);
            drawPrerequisites();
            refreshPanel(textLength);
        } else if (MathUtil.getKey() == 4 && !isEnabled(37)) {
            textWidth++;
            if (textWidth >= fontWidth) {
                textWidth = 0;
            }
            requestScreen(31, 1);
            drawPrerequisites();
            refreshPanel(textLength);
        } else if (MathUtil.getKey() == 5 && !vibrationEnabled) {
            minimapX = 95;
            minimapY = 80;

            if (isResearched(textOffsets[textWidth], true)) {
                return;
            }
            if (textOffsets[textWidth] == tutorialStep) {
                return;
            }
            if (tutorialStep == -1) {
                selectCurrentItem();
            } else {
                String quote2 = formatIntArg(60, MathUtil.getText(tutorialStep + 734));
                showMenu(19, 9, quote2);
            }
            goToX = 13;
            goToY = 19;
        } else if (MathUtil.getKey() == 19) {
            minimapX = 95;
            minimapY = 80;
            if (tutorialActive) {
                if (Engine.actionDone) {
                    queueScreen(vibrationEnabled ? 27 : 8, true, true);
                }
            }
        } else if (MathUtil.getKey() == 6) {
            queueScreen(21, true, true);
        } else if (MathUtil.getKey() == 18) {
            saveStates(state);
            requestBackIfIdle();
            queueScreen(14, true, true);
        }
    }

    private static void drawPrerequisites() {
        int item = textOffsets[textWidth];
        int titleId = item + 789;
        int target = item;
        StringBuffer sb = textBuffer;
        textBuffer.setLength(0);
        // list every item that needs the selected one
        for (int i = 0; i < hintRects.length; i++) {
            for (int j = 2; j < hintRects[i].length; j++) {
                if (hintRects[i][j] == target) {
                    if (sb.length() != 0) {
                        sb.append(", ");
                    }
                    sb.append(MathUtil.getText(734 + hintRects[i][0]));
                    j = hintRects[i].length;
                }
            }

        }
        String rqdString = sb.toString();
        setItemString(textLength, 9, rqdString);
        setItemVisible(textLength, 7, !rqdString.equals(""));
        setItemVisible(textLength, 11, !rqdString.equals(""));
        setItemTextId(textLength, 6, item + 734);
        setItemTextId(textLength, 8, titleId);
        setItemVisible(textLength, 19, false);
    }

    private static void refreshItemList(boolean resetCursor) {
        setItemTextId(textLength, 4, vibrationEnabled ? 19 : 84);

        fontWidth = 0;
        for (int i = 0; i < 55; i++) {
            if (isAvailable(i, true) || isResearched(i, true) || vibrationEnabled) {
                fontWidth++;
            }
        }
        textOffsets = new int[fontWidth];
        fontWidth = 0;
        selectItem(17, 1);
        fontHeight = boxHeight;

        for (int i = 0; i < 55; i++) {
            if (isAvailable(i, true) || isResearched(i, true) || vibrationEnabled) {
                textOffsets[fontWidth++] = i;
            }
        }

        if (resetCursor) {
            textWidth = 0;
            for (int i = 0; i < textOffsets.length; i++) {
                if (isAvailable(textOffsets[i], true) || tutorialStep == textOffsets[i] || vibrationEnabled) {
                    textWidth = i;
                    break;
                }
            }
        }
        chartWidth = -fontHeight * textWidth;
        if (chartWidth < chartMax) {
            chartWidth = chartMax;
        } else if (chartWidth > 0) {
            chartWidth = 0;
        }
        chartHeight = chartWidth;
    }

    public static final boolean isResearched(int item, boolean playerTurn) {
        int side = playerTurn ? 0 : 1;
        if (advisorFlags[side][item] == 2) {
            return true;
        }
        return false;
    }

    private static boolean isAvailable(int item, boolean playerTurn) {
        int side = playerTurn ? 0 : 1;
        if (advisorFlags[side][item] == 1) {
            return true;
        }
        return false;
    }

    private static void markPrerequisites(int item) {
        for (int i = 0; i < hintRects.length; i++) {
            if (hintRects[i][0] == item) {
                for (int j = 2; j < hintRects[i].length; j++) {
                    int required = hintRects[i][j];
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

    private static void setItemState(int item, boolean playerTurn, boolean bToAll) {
        int side = playerTurn ? 0 : 1;
        advisorFlags[side][item] = 2;
        if (playerTurn) {
            tutorialShown[item] = true;
        }
        int level = hintRects[item][1];
        if (level > (playerTurn ? research : researchCost)) {
            if (playerTurn) {
                if (combatTimer > 1) {
                    research = level - 1;
                    showMenu(21, 4, (String) null);
                    requestScreen(55, 1);
                } else {
                    research = level;
                }
            } else {
                researchCost = level;
            }
            if (level == 5) {
                setRunning(playerTurn);
            }
        }
        updateAvailability(playerTurn);
        if (bToAll) {
            for (int x = 0; x < mapPixelHeight; x++) {
                for (int y = 0; y < mapPixelWidth; y++) {
                    Tile tile = tiles[x][y];
                    if (isOwnedTileFlag(tile, false)) {
                        markTile(x, y);
                    }
                }
            }
            updateSlots(playerTurn);
            refreshDirtyMaps();
        }
        if (item == 54) {
            advisorFlags[side][item] = 1;
            hintY += 5;
            if (hintY > 255) {
                hintY = 255;
            }
            gold += 256;
        } else {
            cursorTile[side]++;
        }
        if (item == 51 && playerTurn) {
            for (int xx = 0; xx < mapPixelHeight; xx++) {
                for (int yy = 0; yy < mapPixelWidth; yy++) {
                    if (!isBorderTile(xx, yy)) {
                        Tile tile = getTile(xx, yy);
                        tile.setExplored(1);
                        tile.changed = true;
                    }
                }
            }
            advisorEnabled = true;
            computeBounds(true);
        }
        if (playerTurn && item == 38) {
            for (int i4 = 0; i4 < pendingUnits.size; i4++) {
                MapUnit unit;
                if ((unit = (MapUnit) pendingUnits.items[i4]).isAlive()) {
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
        for (int i = 0; i < hintRects.length; i++) {
            if (!isResearched(hintRects[i][0], playerTurn)) {
                boolean ok = true;
                for (int j = 2; j < hintRects[i].length; j++) {
                    ok &= isResearched(hintRects[i][j], playerTurn);
                }
                if (ok) {
                    if ((tutorialShown[hintRects[i][0]] && musicIndex == 1) || musicIndex != 1) {
                        advisorFlags[side][hintRects[i][0]] = 1;
                    }
                }
            }
        }
    }

    private static int getItemLevel(int item) {
        return hintRects[item][1];
    }

    private static int getSlotOwner(int k) {
        return tutorialLines[k];
    }

    public static int getMappedIndex(int item) {
        if (item == -1) {
            return -1;
        }
        return tutorialPages[item];
    }

    private static void updateSlots(boolean playerTurn) {
        for (int k = 0; k < 8; k++) {
            byte id = tutorialLines[k];
            if (id != (byte) -2) {
                if ((id == (byte) -1) || isResearched(id, playerTurn)) {
                    tutorialLines[k] = (byte) -2;
                } else {
                    continue;
                }
            } else {
                continue;
            }

            for (int i = 0; i < tutorialQueue.size; i++) {
                int row = k;
                byte[] bytes = (byte[]) tutorialQueue.items[i];
                Tile tile = createTile(bytes[0], true);
                if (row == tile.slot) {
                    byte newX = bytes[1];
                    byte newY = bytes[2];
                    Tile target = getTile(newX, newY);

                    if (target.isBuilt()) {
                        tile = convertTile(tile, false);
                    }
                    setTile(newX, newY, tile);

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
                        if (tile.isVisible() && (combatTimer > 1)) {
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
}
