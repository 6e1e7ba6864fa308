import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {

    private static short status = 0;
    public static int currentScreen = -1;
    private static int currentState = -1;
    private static int[] pathBuffer;

    private static boolean flagS, bonusMode;
    private static int barEndY;

    private static boolean active;
    private static boolean flagW = false;

    private static int currentLevel;
    private static boolean active2;
    private static int comboCount;
    private static int[] counts;
    public static short[] bonusFlags2;
    private static boolean active3 = false;
    private static int actionCount2;
    private static short[] levelThresholds = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] levelThresholds2 = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] defenseTable = {0, 0, 100, 250, 450, 700, 999};
    private static boolean flagZ2, flagA;
    private static int[] columnHeights;
    private static Tile[] tileList;
    private static ObjectList unitList = new ObjectList();
    public static MapUnit selectedUnit = null;
    public static Sprite[] spriteFrames = new Sprite[34];
    public static Image[] images = new Image[35];
    public static Panel[] channels = new Panel[5];
    private static boolean flagB = false;
    private static boolean flagC = false;
    private static boolean flagD = false;
    public static int[] cellCoords = new int[4];
    private static int mapWidth;

    public static int goldValue;
    public static int playerId;

    private static int bgOffset;
    public static int difficulty2;
    private static byte[] dirtySides = new byte[27];
    private static byte[][] sideScores;
    private static int frameStep = 1;
    private static int pendingAction = 0;
    private static boolean flagE;
    private static boolean flagF = false;
    private static Tile currentMenu;

    private static int rowHeight2, scrollOffset2, maxScroll;
    private static int scrollPage = 0;

    private static boolean enabled = true;
    private static int bonusHealth, armyCursor, bonusSpeed, bonusRange;
    private static int armyCount, bonusDefense, bonusArmor, activeSection;
    private static boolean flagH, flagI;
    private static boolean drawEnabled = true;
    private static ObjectList mailbox = new ObjectList();
    private static boolean dirty, attackReady;
    private static byte[] actorIds, actorTable;
    private static boolean animPaused, attacked;

    private static StringBuffer logBuffer;
    private static boolean inputLocked;
    private static String[] labels;

    private static byte[] cityOwnerData, cityLevelData, cityFlagData;
    private static short[] cityCosts;
    private static byte[] cityTypeData;

    private static ObjectList cityList2, enemyList;
    private static boolean flagV;
    private static short[] cellFlags;
    private static byte[][] animFrames2;
    private static byte[] bufferX;
    private static byte[] args;

    private static boolean flagAc, flagAe;
    private static short[][] buildingTable;

    private static boolean flagAh, exitRequested, hasMoney, actionDone;

    private static int cursorX4, cursorY4;
    private static boolean flagAt, flagAu;
    private static int lastKey, lastAction2;
    public static int focusedAction;
    private static Panel[] buttons;
    private static int[] cursorPath;
    private static String[] labelTexts;
    private static short[] labelXs, labelYs;
    private static short[] costShort;
    private static short[] messageBottom;
    private static short[] labelColors;
    private static byte[] bucketFour;
    private static byte[] labelFlags;
    private static short[] labelDelays;
    private static boolean[] isUnlocked;
    private static int messageHead;
    public static ObjectList openList;
    public static short[] bonusValues;
    private static short[] bonusFlags;
    private static byte[] cellRatings;
    private static byte[] iconMask;


    private static void resetLevelData() {
        labelTexts = null;
        labelXs = null;
        labelYs = null;
        costShort = null;
        messageBottom = null;
        labelColors = null;
        isUnlocked = null;
        bucketFour = null;
        labelFlags = null;
        labelDelays = null;
        messageHead = -1;
        releaseUnits(true);
        buttons = null;
        cursorPath = null;
        cityList2.clear();
        enemyList.clear();
        resetSelection();

        channels[2] = null;
        channels[3] = null;
        channels[4] = null;

        labels = null;
        cityOwnerData = null;
        cityLevelData = null;
        cityFlagData = null;
        cityCosts = null;
        cityTypeData = null;

        Panel.setOffsets(0, 0, 0);
        Panel.setSelection(0);

        for(int i = 0; i < actorTable.length; i++) {
            removeEffect(i);
        }

        commitPending(true);
    }

    private static void resetBuffers() {
        hasMoney = false;
        args = null;
        cellFlags = null;
        bufferX = null;
        animFrames2 = null;
        sideScores = null;
        mailbox.clear();
        resetSlots();
        iconMask = new byte[10];

        int i;
        for(i = 0; i < bonusValues.length; i++) {
            bonusValues[i] = 0;
        }

        for(i = 0; i < bonusFlags.length; i++) {
            bonusFlags[i] = 0;
        }

        buildingTable = null;
        unloadOverlays();
    }

    private static void handleBackKey() {
        if (MathUtil.getKey() == 16 && focusedAction != 18
                && isEnabled(30) || flagAu && lastKey == 30) {
            requestScreen(31, 1);

            switch (currentScreen) {
                case 8:
                    tryDropSelected();
                    saveStates(currentScreen);
                    queueScreen(25, false, true);
                    break;
                case 25:
                    queueScreen(8, true, true);
                    break;
            }
        }
    }

    private static int countEntitiesOfKind(int kind) {
        int count = 0;

        for (int i = 0; i < unitList.size; i++) {
            MapUnit unit = (MapUnit) unitList.items[i];
            if (unit.getStat(0) == kind && unit.category == 0) {
                count++;
            }
        }

        return count;
    }

    public static void refreshDirtyMaps() {
        for (int i = 0; i < dirtySides.length; i++) {
            if (dirtySides[i] != -1) {
                recalcScores(dirtySides[i]);
            }
        }
    }

    // Each side keeps its values at [index] and a second copy at [index + 8] that units then reduce.
    public static void recalcScores(int side) {
        for (int i = 0; i < sideScores[side].length; i++) {
            sideScores[side][i] = 0;
        }

        countTiles(side);

        for (int i = 0; i < openList.size; i++) {
            Tile tile = (Tile) openList.items[i];
            int group = tile.group;

            if (group != -1) {
                int idx = getMappedIndex(group);
                if (idx == -1 || isResearched(idx, side == playerId)) {
                    int value = tile.amount;
                    sideScores[side][group] += value;
                    sideScores[side][group + 8] += value;
                }
            }
        }

        int terrainBonus = 0;
        if (side == playerId && isMarked(6)) {
            terrainBonus += 30;
        }
        if (side == 18) {
            terrainBonus += 25;
        }
        if (terrainBonus > 0) {
            for (int i = 0; i < 5; i++) {
                sideScores[side][i] += sideScores[side][i] * terrainBonus / 100;
                sideScores[side][i + 8] = sideScores[side][i];
            }
        }

        for (int i = 0; i < unitList.size; i++) {
            MapUnit unit = (MapUnit) unitList.items[i];
            if (unit.getStat(0) != side) {
                continue;
            }
            if (unit.isCity()
                    && unit.carried != null
                    && unit.carried.getStat(35) != -1) {
                if (unit.carried.isAirbase()) {
                    sideScores[side][unit.carried.getStat(35) + 8] -= 4;
                } else {
                    sideScores[side][unit.carried.getStat(35) + 8] -= 1;
                }
            } else if (unit.getStat(35) != -1) {
                sideScores[side][unit.getStat(35) + 8] -= 1;
            }
        }

        if (side == playerId) {
            for (int i = 0; i < cityList2.size; i++) {
                MapUnit unit = (MapUnit) cityList2.items[i];
                sideScores[side][unit.getStat(35) + 8] -= 1;
            }
        } else {
            for (int i = 0; i < enemyList.size; i++) {
                MapUnit unit = (MapUnit) enemyList.items[i];
                sideScores[side][unit.getStat(35) + 8] -= 1;
            }
        }

        collectUnits(side, openList);

        for (int i = 0; i < openList.size; i++) {
            MapUnit unit = (MapUnit) openList.items[i];
            for (int k = 0; k < unit.upgradeFlags.length; k++) {
                MapUnit upgrade = createUnit(3, 4, k, false);
                if (unit.hasUpgrade(k) && upgrade.getStat(35) != -1) {
                    sideScores[side][upgrade.getStat(35) + 8] -= 1;
                }
            }
        }
    }


    private static int getScore(int side, int index, boolean flag) {
        int offset = flag ? 8 : 0;
        return sideScores[side][index + offset];
    }


    private static int computeWeightedScore(int side) {
        int score = 0;
        int bonus = isMarked(4) ? 1 : 0;

        for(int index = 5; index < 8; ++index) {
            Tile tile = null;
            int value=index;

            int j=0;

            // first tile of this group that still has an amount
            while (true) {
                if(j >= tileList.length) {
                    tile = null;
                    break;
                }else if (tileList[j].amount > 0 && value == tileList[j].group) {
                    tile = tileList[j];
                    break;
                }
                j++;
            }
            int amount =  tile == null ? 0 : tile.amount;

            if (sideScores[side][index] > 0 && amount != 0) {
                score += sideScores[side][index] + sideScores[side][index] * bonus / amount;
            }
        }

        return score;
    }


    private static boolean hasRequirement(int minValue, int key) {
        for(int i = 0; i < columnHeights.length; i += 3) {
            if (columnHeights[i] >= minValue && columnHeights[i + 1] == key) {
                return true;
            }
        }

        return false;
    }


    private static void setRunning(boolean flag) {
        for(int index = 0; index < unitList.size; ++index) {
            MapUnit unit = (MapUnit)unitList.items[index];
            if (unit.isCity() && (flag ? isPlayerUnit(unit) : !isPlayerUnit(unit))) {
                unit.updateType();
            }
        }

    }


    private static void drawMenuState(int state) {
        int hasCarried;

        switch(state) {
            case 0:
                hasCarried = 0;
                if (selectedUnit.carried != null) {
                    hasCarried = 1;
                }

                if (hasCarried == 0) {
                    armyCursor = 0;
                    bonusSpeed = 0;
                    bonusRange = 0;
                    activeSection = 0;
                    bonusHealth = 0;
                    armyCount = 0;
                    bonusDefense = 0;
                    bonusArmor = 0;
                }

                resetStates();
                clear(5);
                setFlagBits(10, 4);
                setFlagBits(61, 2);
                setFlagBits(62, 2);
                boolean hasCarry = selectedUnit.carried != null;
                Engine.setElementVisible(10, 34, hasCarry);
                Engine.setElementVisible(10, 36, hasCarry);
                Engine.setElementVisible(10, 37, hasCarry);
                Engine.setElementVisible(10, 41, hasCarry);
                Engine.setElementVisible(10, 43, hasCarry);
                Engine.setElementVisible(10, 44, hasCarry);
                Engine.setElementVisible(10, 42, hasCarry);
                Engine.setElementVisible(10, 40, hasCarry);
                Engine.setElementVisible(10, 33, !hasCarry);
                int level;
                if (hasCarry) {
                    Engine.setElementImage(10, 36, getUnitSprite(selectedUnit.carried, true));
                    level = getUnitLevel(selectedUnit);
                    Engine.setElementText(10, 37, formatText(MathUtil.getText(82), String.valueOf(level)));
                    int percent = selectedUnit.getCarriedPercent();
                    Engine.loadElement(10, 41);
                    Engine.elementColor = 58256;
                    Engine.arcStart = 90;
                    Engine.arcSweep = -(percent * 360) / 100;
                    Engine.storeElement(10, 41);
                    Engine.loadElement(10, 43);
                    Engine.elementFrame = selectedUnit.carried.category == 1 ? 8 : 2;
                    Engine.elementValue = selectedUnit.carried.getStat(4);
                    Engine.storeElement(10, 43);
                }

                Engine.setElementText(10, 7, MathUtil.getText(selectedUnit.getStat(7)));
                Engine.setElementText(10, 8, formatIntArg(73, String.valueOf(selectedUnit.getStat(1))));
                level = selectedUnit.getTurnsLeft();
                Engine.setElementText(10, 9, formatIntArg(74, level > 0 ? String.valueOf(level) : level == 0 ? "1" : "-"));
                Engine.setElementText(10, 11, String.valueOf(selectedUnit.getProfit()));
                Engine.setElementText(10, 12, String.valueOf(selectedUnit.getStat(14)));
                Engine.setElementText(10, 13, String.valueOf(selectedUnit.getStat(15)));
                Engine.setElementText(10, 14, String.valueOf(selectedUnit.getStat(23)));
                Engine.setElementText(10, 15, String.valueOf(selectedUnit.getStat(19)));
                collectInRadius(selectedUnit.posX, selectedUnit.posY, openList, 2, true);
                int freeTiles = 0;

                for(int i = 0; i < openList.size; ++i) {
                    Tile tile = (Tile)openList.items[i];
                    if (tile.occupant == null || tile.occupant == selectedUnit) {
                        ++freeTiles;
                    }
                }

                int turns;
                if (selectedUnit.getStat(19) != 0 && selectedUnit.getStat(27) < freeTiles) {
                    if (selectedUnit.getUpkeep() <= selectedUnit.getStat(20)) {
                        turns = 1;
                    } else {
                        turns = ceilDiv(selectedUnit.getUpkeep() - selectedUnit.getStat(20), selectedUnit.getStat(19));
                    }
                } else {
                    turns = 0;
                }

                Engine.setElementText(10, 10, turns == 0 ? "-" : formatIntArg(74, String.valueOf(turns)));
                scrollPage = 0;
                Engine.loadElement(24, 2);
                rowHeight2 = Engine.elementHeight;
                scrollOffset2 = 0;
                maxScroll = 0;

                int upgradeCount = 0;
                for(int i = 0; i < selectedUnit.upgradeFlags.length; ++i) {
                    if (selectedUnit.hasUpgrade(i)) {
                        ++upgradeCount;
                    }
                }

                Engine.loadElement(10, 39);
                int listHeight;
                if ((listHeight = upgradeCount * rowHeight2) > Engine.elementHeight) {
                    maxScroll = listHeight - Engine.elementHeight;
                }

                Engine.setElementVisible(10, 1, false);
                Engine.setElementVisible(10, 3, false);
                Engine.setElementVisible(10, 4, maxScroll != 0);
                Engine.setElementVisible(10, 35, true);
                break;
            case 1:
                centerOn(selectedUnit, true);
                closePanel(10, false);
                openPanel(11);
                if (currentState == 8) {
                    updateSelection();
                }
                break;
            case 2:
                if (MathUtil.isKeyPressed(18)) {
                    requestScreen(31, 1);
                    saveStates(currentScreen);
                    queueScreen(14, true, true);
                    return;
                }

                if (MathUtil.isKeyPressed(19)) {
                    requestScreen(31, 1);
                    scrollPage = 0;
                    scrollOffset2 = 0;
                    if (pendingAction == 3) {
                        pendingAction = 0;
                        Engine.startTransition(10, 3, false);
                        return;
                    }

                    if (pendingAction == 2) {
                        pendingAction = 0;
                        return;
                    }
                }

                if (MathUtil.isKeyPressed(1) && pendingAction == 0) {
                    requestScreen(31, 1);
                    --frameStep;
                    if (frameStep < 1) {
                        frameStep = 3;
                    }
                }

                if (MathUtil.isKeyPressed(2) && pendingAction == 0) {
                    requestScreen(31, 1);
                    ++frameStep;
                    if (frameStep > 3) {
                        frameStep = 1;
                    }
                }

                if (MathUtil.isKeyPressed(5)) {
                    requestScreen(31, 1);
                    if (frameStep == 3) {
                        pendingAction = 3;
                        actionDone = true;
                    }

                    if (frameStep == 2) {
                        pendingAction = 2;
                        actionDone = true;
                    }
                }

                if (consumeActionPress()) {
                    saveStates(currentScreen);
                    resetScreen();
                    queueScreen(14, true, true);
                    currentScreen = 14;
                    return;
                }

                pollInput();
                if (lastKey == 10) {
                    int previousAction = lastAction2;
                    if (flagAu) {
                        resetSlots2(10);
                        closePanel(10, false);
                    }

                    if (flagAt) {
                        switch(previousAction) {
                            case 33:
                            case 34:
                                queueScreen(18, true, true);
                                requestScreen(31, 1);
                                break;
                            case 35:
                                queueScreen(8, true, true);
                                requestScreen(31, 1);
                        }
                    }
                }

                if (maxScroll > 0 && MathUtil.isPointerDragged()) {
                    Engine.loadElement(10, 39);
                    if (MathUtil.isPointerIn(Engine.elementX, Engine.elementY, Engine.elementWidth, Engine.elementHeight)) {
                        scrollOffset2 += MathUtil.pointerY - MathUtil.lastPointerY;
                        if (scrollOffset2 < -maxScroll) {
                            scrollOffset2 = -maxScroll;
                        } else if (scrollOffset2 > 0) {
                            scrollOffset2 = 0;
                        }
                    }
                }

                if (pendingAction == 0) {
                    cursorX4 = 145;
                    cursorY4 = 70;
                    Engine.setElementVisible(10, 23, false);
                } else if (cursorX4 == 145 && cursorY4 == 70) {
                    Engine.setElementVisible(10, 23, false);
                }

                screenToTile(cursorX4, cursorY4, cellCoords);
                Tile tile;
                if ((tile = getTile(cellCoords[0], cellCoords[1])) != null && tile.occupant == selectedUnit) {
                    Engine.setElementVisible(10, 23, true);
                    if (currentMenu != tile) {
                        int defense = tile.getDefense();
                        int attack = tile.getAttack();
                        int hp = tile.getHp();
                        if (tile.ruleId > -1 && isResearched(tile.ruleId, true)) {
                            defense += tile.extraDef;
                            attack += tile.extraAtk;
                            hp += tile.extraHp;
                        }

                        if (tile.hasExtra()) {
                            ++hp;
                            attack += 2;
                        }

                        Engine.setElementText(10, 27, String.valueOf(attack));
                        Engine.setElementText(10, 29, String.valueOf(defense));
                        Engine.setElementText(10, 28, String.valueOf(hp));
                        Engine.setElementFrame(10, 30, attack == 0 ? 8 : 9);
                        Engine.setElementFrame(10, 32, defense == 0 ? 22 : 23);
                        Engine.setElementFrame(10, 31, hp == 0 ? 15 : 16);
                        currentMenu = tile;
                    }

                    if (!flagF) {
                        Engine.startTransition(10, 2, false);
                        flagF = true;
                    }
                } else if (flagF) {
                    Engine.setElementVisible(10, 23, true);
                    Engine.startTransition(10, 3, false);
                    flagF = false;
                }
                break;
            case 3:
                if (pendingAction == 0) {
                    Engine.uiSprites[33].drawFrame(MathUtil.graphics, 27, 0, 62, 0);
                    Engine.fonts[1].drawString(MathUtil.graphics, MathUtil.getText(1812), 10, 66, 0);

                    for(hasCarried = 1; hasCarried < 4; ++hasCarried) {
                        if (hasCarried != frameStep) {
                            spriteFrames[33].drawFrame(MathUtil.graphics, 37, 0, 110 + hasCarried * 30, 0);
                        }
                    }

                    spriteFrames[33].drawFrame(MathUtil.graphics, 38, 0, 110 + frameStep * 30, 0);
                    Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1815), 3, 147, 0);
                    Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1813), 3, 177, 0);
                    Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1814), 3, 207, 0);
                } else if (pendingAction == 2) {
                    drawUnitList();
                } else if (pendingAction == 3) {
                    drawUnitList();
                } else {
                    drawUnitList();
                }
        }

    }


    private static void drawUnitList() {
        Engine.loadElement(10, 39);
        int listX = Engine.elementX;
        int listY = Engine.elementY;
        beginDraw();
        Engine.drawElement(10, 39);
        int row;
        int count;
        if (pendingAction == 2) {
            MathUtil.graphics.setClip(0, 0, 240, 320);
            Engine.uiSprites[33].drawFrame(MathUtil.graphics, 27, 0, 62, 0);
            Engine.fonts[1].drawString(MathUtil.graphics, MathUtil.getText(1813), 10, 66, 0);
            MathUtil.graphics.setColor(16777215);
            MathUtil.graphics.fillRect(0, 88, 150, 205);
            MathUtil.graphics.setColor(77891);
            MathUtil.graphics.fillRect(0, 90, 148, 201);

            row = 0;
            count = 0;
            for (int i = 0; i < selectedUnit.upgradeFlags.length; ++i) {
                if (selectedUnit.hasUpgrade(i)) {
                    ++count;
                }
            }

            MathUtil.graphics.setClip(0, 113, 150, 150);
            // five rows fit; keys page the list a row at a time
            if (count > 5) {
                if (MathUtil.getKey() == 2) {
                    ++scrollPage;
                    if (scrollPage <= count - 5) {
                        scrollOffset2 -= 30;
                    } else {
                        scrollPage = count - 5;
                    }
                }

                if (MathUtil.getKey() == 1) {
                    --scrollPage;
                    if (scrollPage >= 0) {
                        scrollOffset2 += 30;
                    } else {
                        scrollPage = 0;
                    }
                }
            }

            if (count == 0) {
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1810), 70, 185, 17);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1811), 70, 200, 17);
            }

            for(int i = 0; i < selectedUnit.upgradeFlags.length; ++i) {
                if (selectedUnit.hasUpgrade(i)) {
                    Engine.setElementFrame(24, 0, i);
                    Engine.setElementImage(24, 3, i + 1026);
                    Engine.drawPanel(MathUtil.graphics, 24, listX + 20, listY + row * rowHeight2 + scrollOffset2);
                    ++row;
                }
            }

            if (count > 5) {
                MathUtil.graphics.setClip(0, 0, 240, 320);
                if (count - scrollPage > 5) {
                    Engine.uiSprites[33].drawFrame(MathUtil.graphics, 4, 65, 270, 0);
                }

                if (scrollPage >= 1) {
                    Engine.uiSprites[33].drawFrame(MathUtil.graphics, 2, 65, 105, 0);
                }
            }
        }

        if (pendingAction == 3) {
            MathUtil.graphics.setClip(0, 0, 240, 320);
            Engine.uiSprites[33].drawFrame(MathUtil.graphics, 27, 0, 62, 0);
            Engine.fonts[1].drawString(MathUtil.graphics, MathUtil.getText(1814), 10, 66, 0);
        }

        endDraw();
    }


    public static int getUnitLevel(MapUnit unit) {
        if (unit != null && unit.carried != null) {
            int level = unit.getStat(14);
            int hpLimit = unit.carried.getHpLimit();

            return ceilDiv(hpLimit, level);
        }
        return -1;
    }

    private static int getUnitCost(MapUnit unit) {
        return 3 * unit.getHpLimit();
    }
}
