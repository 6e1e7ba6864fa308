import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {

    private static short repaintMode = 0;
    public static int state = -1;
    private static int previousState = -1;
    private static int[] paletteColors;

    private static boolean layoutReady, menuOpen;
    private static int menuHeight;

    private static boolean menuAnimating;
    private static boolean menuClosing = false;

    private static int menuItemCount;
    private static boolean resourcesLoaded;
    private static int roadCount;
    private static int[] tileColors;
    public static short[] cityYs;
    private static boolean cityViewOpen = false;
    private static int selectedCity;
    private static short[] eraStartYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] eraThresholds = {0, 0, 100, 250, 450, 700, 999};
    private static boolean paused, hidden;
    private static int[] scoreTable;
    private static Tile[] neighbourTiles;
    private static ObjectList pendingUnits = new ObjectList();
    public static MapUnit activeUnit = null;
    public static Sprite[] unitSprites = new Sprite[34];
    public static Image[] iconImages = new Image[35];
    public static Panel[] soundEffects = new Panel[5];
    private static boolean musicEnabled = false;
    private static boolean soundEnabled = false;
    private static boolean vibrationEnabled = false;
    public static int[] softKeyLabels = new int[4];
    private static int tileSize;

    public static int scrollX;
    public static int scrollY;

    private static int scrollStep;
    public static int research;
    private static byte[] techProgress = new byte[27];
    private static byte[][] techTree;
    private static int techLevel = 1;
    private static int techCount = 0;
    private static boolean techChosen;
    private static boolean techScreenOpen = false;
    private static Tile homeTile;

    private static int homeX, homeY, homeOwner;
    private static int messageCount = 0;

    private static boolean messagesEnabled = true;
    private static int popupY, popupWidth, popupHeight, popupLines;
    private static int popupScroll, popupSelection, popupType, popupResult;
    private static boolean chartVisible, dialogOpen;
    private static boolean fullRepaint = true;
    private static ObjectList tutorialQueue = new ObjectList();
    private static boolean justShown, bufferDirty;
    private static byte[] channelVolumes, channelPriorities;
    private static boolean soundReady, soundMuted;

    private static StringBuffer textBuffer;
    private static boolean resourceError;
    private static String[] eventTexts;

    private static byte[] unitAttack, unitDefense, unitMoves;
    private static short[] unitCosts;
    private static byte[] unitTypes;

    private static ObjectList unitStack, unitPath;
    private static boolean fortifyPending;
    private static short[] buildingCosts;
    private static byte[][] buildingRequirements;
    private static byte[] buildingFlags;
    private static byte[] productionFlags;

    private static boolean aiDone, aiAttacking;
    private static short[][] reportTable;

    private static boolean reportOpen, reportDirty, showGrid, needsRedraw;

    private static int minimapX, minimapY;
    private static boolean pathBlocked, pathByBoat;
    private static int goToX, goToY;
    public static int targetX;
    private static Panel[] musicTracks;
    private static int[] musicLengths;
    private static String[] leaderNames;
    private static short[] leaderTraits, leaderColors;
    private static short[] leaderCities;
    private static short[] leaderScores;
    private static short[] leaderPower;
    private static byte[] leaderMoods;
    private static byte[] leaderGovernments;
    private static short[] leaderGold;
    private static boolean[] leaderMet;
    private static int leaderIndex;
    public static ObjectList visibleUnits;
    public static short[] replayYears;
    private static short[] replayScores;
    private static byte[] historyTypes;
    private static byte[] victoryFlags;


    private static void resetLevelData() {
        leaderNames = null;
        leaderTraits = null;
        leaderColors = null;
        leaderCities = null;
        leaderScores = null;
        leaderPower = null;
        leaderMet = null;
        leaderMoods = null;
        leaderGovernments = null;
        leaderGold = null;
        leaderIndex = -1;
        releaseUnits(true);
        musicTracks = null;
        musicLengths = null;
        unitStack.clear();
        unitPath.clear();
        resetSelection();

        soundEffects[2] = null;
        soundEffects[3] = null;
        soundEffects[4] = null;

        eventTexts = null;
        unitAttack = null;
        unitDefense = null;
        unitMoves = null;
        unitCosts = null;
        unitTypes = null;

        Panel.setOffsets(0, 0, 0);
        Panel.setSelection(0);

        for(int i = 0; i < channelPriorities.length; i++) {
            removeEffect(i);
        }

        commitPending(true);
    }

    private static void resetBuffers() {
        showGrid = false;
        productionFlags = null;
        buildingCosts = null;
        buildingFlags = null;
        buildingRequirements = null;
        techTree = null;
        tutorialQueue.clear();
        resetNoticeSlots();
        victoryFlags = new byte[10];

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

    private static void handleBackKey() {
        if (MathUtil.getKey() == 16 && targetX != 18
                && isEnabled(30) || pathByBoat && goToX == 30) {
            requestScreen(31, 1);

            switch (state) {
                case 8:
                    tryDropSelected();
                    saveStates(state);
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

        for (int i = 0; i < pendingUnits.size; i++) {
            MapUnit unit = (MapUnit) pendingUnits.items[i];
            if (unit.getStat(0) == kind && unit.category == 0) {
                count++;
            }
        }

        return count;
    }

    public static void refreshDirtyMaps() {
        for (int i = 0; i < techProgress.length; i++) {
            if (techProgress[i] != -1) {
                recalcScores(techProgress[i]);
            }
        }
    }

    // Each side keeps its values at [index] and a second copy at [index + 8] that units then reduce.
    public static void recalcScores(int side) {
        for (int i = 0; i < techTree[side].length; i++) {
            techTree[side][i] = 0;
        }

        countTiles(side);

        for (int i = 0; i < visibleUnits.size; i++) {
            Tile tile = (Tile) visibleUnits.items[i];
            int group = tile.group;

            if (group != -1) {
                int idx = getMappedIndex(group);
                if (idx == -1 || isResearched(idx, side == scrollY)) {
                    int value = tile.amount;
                    techTree[side][group] += value;
                    techTree[side][group + 8] += value;
                }
            }
        }

        int terrainBonus = 0;
        if (side == scrollY && isMarked(6)) {
            terrainBonus += 30;
        }
        if (side == 18) {
            terrainBonus += 25;
        }
        if (terrainBonus > 0) {
            for (int i = 0; i < 5; i++) {
                techTree[side][i] += techTree[side][i] * terrainBonus / 100;
                techTree[side][i + 8] = techTree[side][i];
            }
        }

        for (int i = 0; i < pendingUnits.size; i++) {
            MapUnit unit = (MapUnit) pendingUnits.items[i];
            if (unit.getStat(0) != side) {
                continue;
            }
            if (unit.isCity()
                    && unit.carried != null
                    && unit.carried.getStat(35) != -1) {
                if (unit.carried.isAirbase()) {
                    techTree[side][unit.carried.getStat(35) + 8] -= 4;
                } else {
                    techTree[side][unit.carried.getStat(35) + 8] -= 1;
                }
            } else if (unit.getStat(35) != -1) {
                techTree[side][unit.getStat(35) + 8] -= 1;
            }
        }

        if (side == scrollY) {
            for (int i = 0; i < unitStack.size; i++) {
                MapUnit unit = (MapUnit) unitStack.items[i];
                techTree[side][unit.getStat(35) + 8] -= 1;
            }
        } else {
            for (int i = 0; i < unitPath.size; i++) {
                MapUnit unit = (MapUnit) unitPath.items[i];
                techTree[side][unit.getStat(35) + 8] -= 1;
            }
        }

        collectUnits(side, visibleUnits);

        for (int i = 0; i < visibleUnits.size; i++) {
            MapUnit unit = (MapUnit) visibleUnits.items[i];
            for (int k = 0; k < unit.upgradeFlags.length; k++) {
                MapUnit upgrade = createUnit(3, 4, k, false);
                if (unit.hasUpgrade(k) && upgrade.getStat(35) != -1) {
                    techTree[side][upgrade.getStat(35) + 8] -= 1;
                }
            }
        }
    }


    private static int getScore(int side, int index, boolean flag) {
        int offset = flag ? 8 : 0;
        return techTree[side][index + offset];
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
                if(j >= neighbourTiles.length) {
                    tile = null;
                    break;
                }else if (neighbourTiles[j].amount > 0 && value == neighbourTiles[j].group) {
                    tile = neighbourTiles[j];
                    break;
                }
                j++;
            }
            int amount =  tile == null ? 0 : tile.amount;

            if (techTree[side][index] > 0 && amount != 0) {
                score += techTree[side][index] + techTree[side][index] * bonus / amount;
            }
        }

        return score;
    }


    private static boolean hasRequirement(int minValue, int key) {
        for(int i = 0; i < scoreTable.length; i += 3) {
            if (scoreTable[i] >= minValue && scoreTable[i + 1] == key) {
                return true;
            }
        }

        return false;
    }


    private static void setRunning(boolean flag) {
        for(int index = 0; index < pendingUnits.size; ++index) {
            MapUnit unit = (MapUnit)pendingUnits.items[index];
            if (unit.isCity() && (flag ? isPlayerUnit(unit) : !isPlayerUnit(unit))) {
                unit.updateType();
            }
        }

    }


    private static void drawMenuState(int phase) {
        int hasCarried;

        switch(phase) {
            case 0:
                hasCarried = 0;
                if (activeUnit.carried != null) {
                    hasCarried = 1;
                }

                if (hasCarried == 0) {
                    popupWidth = 0;
                    popupHeight = 0;
                    popupLines = 0;
                    popupResult = 0;
                    popupY = 0;
                    popupScroll = 0;
                    popupSelection = 0;
                    popupType = 0;
                }

                restoreStates();
                showScreen(5);
                setStateWith(10, 4);
                setStateWith(61, 2);
                setStateWith(62, 2);
                boolean hasCarry = activeUnit.carried != null;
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
                    Engine.setElementImage(10, 36, getUnitSprite(activeUnit.carried, true));
                    level = getUnitLevel(activeUnit);
                    Engine.setElementText(10, 37, formatWithArg(MathUtil.getText(82), String.valueOf(level)));
                    int percent = activeUnit.getCarriedPercent();
                    Engine.loadElement(10, 41);
                    Engine.elementColor = 58256;
                    Engine.arcStart = 90;
                    Engine.arcSweep = -(percent * 360) / 100;
                    Engine.storeElement(10, 41);
                    Engine.loadElement(10, 43);
                    Engine.elementFrame = activeUnit.carried.category == 1 ? 8 : 2;
                    Engine.elementValue = activeUnit.carried.getStat(4);
                    Engine.storeElement(10, 43);
                }

                Engine.setElementText(10, 7, MathUtil.getText(activeUnit.getStat(7)));
                Engine.setElementText(10, 8, formatIntArg(73, String.valueOf(activeUnit.getStat(1))));
                level = activeUnit.getTurnsToGrow();
                Engine.setElementText(10, 9, formatIntArg(74, level > 0 ? String.valueOf(level) : level == 0 ? "1" : "-"));
                Engine.setElementText(10, 11, String.valueOf(activeUnit.getProfit()));
                Engine.setElementText(10, 12, String.valueOf(activeUnit.getStat(14)));
                Engine.setElementText(10, 13, String.valueOf(activeUnit.getStat(15)));
                Engine.setElementText(10, 14, String.valueOf(activeUnit.getStat(23)));
                Engine.setElementText(10, 15, String.valueOf(activeUnit.getStat(19)));
                collectTilesInRange(activeUnit.posX, activeUnit.posY, visibleUnits, 2, true);
                int freeTiles = 0;

                for(int i = 0; i < visibleUnits.size; ++i) {
                    Tile tile = (Tile)visibleUnits.items[i];
                    if (tile.occupant == null || tile.occupant == activeUnit) {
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

                Engine.setElementText(10, 10, turns == 0 ? "-" : formatIntArg(74, String.valueOf(turns)));
                messageCount = 0;
                Engine.loadElement(24, 2);
                homeX = Engine.elementHeight;
                homeY = 0;
                homeOwner = 0;

                int upgradeCount = 0;
                for(int i = 0; i < activeUnit.upgradeFlags.length; ++i) {
                    if (activeUnit.hasUpgrade(i)) {
                        ++upgradeCount;
                    }
                }

                Engine.loadElement(10, 39);
                int listHeight;
                if ((listHeight = upgradeCount * homeX) > Engine.elementHeight) {
                    homeOwner = listHeight - Engine.elementHeight;
                }

                Engine.setElementVisible(10, 1, false);
                Engine.setElementVisible(10, 3, false);
                Engine.setElementVisible(10, 4, homeOwner != 0);
                Engine.setElementVisible(10, 35, true);
                break;
            case 1:
                centerOn(activeUnit, true);
                resetColumnState(10, false);
                holdState(11);
                if (previousState == 8) {
                    updateSelection();
                }
                break;
            case 2:
                if (MathUtil.isKeyPressed(18)) {
                    requestScreen(31, 1);
                    saveStates(state);
                    queueScreen(14, true, true);
                    return;
                }

                if (MathUtil.isKeyPressed(19)) {
                    requestScreen(31, 1);
                    messageCount = 0;
                    homeY = 0;
                    if (techCount == 3) {
                        techCount = 0;
                        Engine.startTransition(10, 3, false);
                        return;
                    }

                    if (techCount == 2) {
                        techCount = 0;
                        return;
                    }
                }

                if (MathUtil.isKeyPressed(1) && techCount == 0) {
                    requestScreen(31, 1);
                    --techLevel;
                    if (techLevel < 1) {
                        techLevel = 3;
                    }
                }

                if (MathUtil.isKeyPressed(2) && techCount == 0) {
                    requestScreen(31, 1);
                    ++techLevel;
                    if (techLevel > 3) {
                        techLevel = 1;
                    }
                }

                if (MathUtil.isKeyPressed(5)) {
                    requestScreen(31, 1);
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
                    requestBackIfIdle();
                    queueScreen(14, true, true);
                    state = 14;
                    return;
                }

                pollInput();
                if (goToX == 10) {
                    int previousAction = goToY;
                    if (pathByBoat) {
                        resetSlots2(10);
                        resetColumnState(10, false);
                    }

                    if (pathBlocked) {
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

                if (homeOwner > 0 && MathUtil.isPointerDragged()) {
                    Engine.loadElement(10, 39);
                    if (MathUtil.isPointerIn(Engine.elementX, Engine.elementY, Engine.elementWidth, Engine.elementHeight)) {
                        homeY += MathUtil.pointerY - MathUtil.lastPointerY;
                        if (homeY < -homeOwner) {
                            homeY = -homeOwner;
                        } else if (homeY > 0) {
                            homeY = 0;
                        }
                    }
                }

                if (techCount == 0) {
                    minimapX = 145;
                    minimapY = 70;
                    Engine.setElementVisible(10, 23, false);
                } else if (minimapX == 145 && minimapY == 70) {
                    Engine.setElementVisible(10, 23, false);
                }

                screenToTile(minimapX, minimapY, softKeyLabels);
                Tile tile;
                if ((tile = getTile(softKeyLabels[0], softKeyLabels[1])) != null && tile.occupant == activeUnit) {
                    Engine.setElementVisible(10, 23, true);
                    if (homeTile != tile) {
                        int defense = tile.getTrade();
                        int attack = tile.getFood();
                        int hp = tile.getShields();
                        if (tile.improvement > -1 && isResearched(tile.improvement, true)) {
                            defense += tile.extraDef;
                            attack += tile.foodBonus;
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
                        homeTile = tile;
                    }

                    if (!techScreenOpen) {
                        Engine.startTransition(10, 2, false);
                        techScreenOpen = true;
                    }
                } else if (techScreenOpen) {
                    Engine.setElementVisible(10, 23, true);
                    Engine.startTransition(10, 3, false);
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
                    drawUnitList();
                } else if (techCount == 3) {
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
        saveClip();
        Engine.drawElement(10, 39);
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
                    ++messageCount;
                    if (messageCount <= count - 5) {
                        homeY -= 30;
                    } else {
                        messageCount = count - 5;
                    }
                }

                if (MathUtil.getKey() == 1) {
                    --messageCount;
                    if (messageCount >= 0) {
                        homeY += 30;
                    } else {
                        messageCount = 0;
                    }
                }
            }

            if (count == 0) {
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1810), 70, 185, 17);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1811), 70, 200, 17);
            }

            for(int i = 0; i < activeUnit.upgradeFlags.length; ++i) {
                if (activeUnit.hasUpgrade(i)) {
                    Engine.setElementFrame(24, 0, i);
                    Engine.setElementImage(24, 3, i + 1026);
                    Engine.drawPanel(MathUtil.graphics, 24, listX + 20, listY + row * homeX + homeY);
                    ++row;
                }
            }

            if (count > 5) {
                MathUtil.graphics.setClip(0, 0, 240, 320);
                if (count - messageCount > 5) {
                    Engine.uiSprites[33].drawFrame(MathUtil.graphics, 4, 65, 270, 0);
                }

                if (messageCount >= 1) {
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


    public static int getUnitLevel(MapUnit unit) {
        if (unit != null && unit.carried != null) {
            int level = unit.getStat(14);
            int hpLimit = unit.carried.getRemainingCost();

            return ceilDiv(hpLimit, level);
        }
        return -1;
    }

    private static int getUnitCost(MapUnit unit) {
        return 3 * unit.getRemainingCost();
    }
}
