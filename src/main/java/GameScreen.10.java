import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
    private static short mode = 0;
    public static int currentScreen = -1;
    private static int currentState = -1;
    private static boolean initialized = false;
    private static boolean active2;
    private static int cursorRow;
    private static int comboCount;
    private static int[] counts;
    private static short[] levelThresholds2 = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] stepTable = {100, 200, 300, 400, 500, 600, 700};
    private static boolean scrolling;
    private static boolean animating;
    private static ObjectList unitList = new ObjectList();
    public static MapUnit selectedUnit = null;
    public static Sprite[] spriteFrames = new Sprite[34];
    public static Sprite[] sprites = new Sprite[35];
    public static Image[] images = new Image[35];
    private static boolean loaded = false;
    public static int goldValue;
    public static int playerId;
    public static int currentSide;
    private static int bgOffset;
    public static int balanceTier;
    public static int accumulated;
    public static int difficulty2;
    public static int enemyId;
    private static boolean changed = false;
    private static int selectedEntry;
    private static byte[][] entryTable;
    private static int entryCount;
    private static boolean enabled = true;
    private static int menuRowCount;
    private static int bonusHealth;
    private static int armyCursor;
    private static int bonusSpeed;
    private static int bonusRange;
    private static int armyCount;
    private static int bonusDefense;
    private static int bonusArmor;
    private static int activeSection;
    private static int frameCounter2 = 0;
    private static int secondSlot = 1;
    private static int sectionUpgrade = 2;
    private static int sectionCount = 3;
    private static byte[] dirtyFlags = new byte[3];
    private static boolean showExitButton;
    private static int[] sectionY = new int[sectionCount];
    private static int rowHeight;
    private static int lineHeight;
    private static int scrollOffset;
    private static int savedScrollOffset;
    private static int scrollMin;
    private static boolean redraw;
    private static byte[] dataBuffer;
    private static boolean hasBonus;
    private static boolean inputLocked;
    private static boolean blinkOn;
    private static boolean allyNearby;
    private static boolean busy;
    private static boolean exitRequested;
    private static boolean actionDone;
    private static boolean exitOnBack;
    private static boolean confirmPending;
    private static boolean confirmShown;
    private static int lastKey;
    private static int lastAction2;
    public static int focusedAction;
    public static int focusedIndex;
    private static int difficulty;
    private static boolean hasSpecials;
    public static ObjectList candidates;
    private static boolean[][] blockedTiles;
    private static boolean[][] lockedBuildings;

    private static void showEntryInfo() {
        byte entryType = entryTable[selectedEntry][0];
        byte entryId = entryTable[selectedEntry][1];
        boolean isCarried = selectedUnit.carried != null && selectedUnit.carried.category == entryType && entryId == selectedUnit.carried.getStat(4);
        boolean noCostUnit = entryType == 1 && entryId == 23;
        boolean noCostUpgrade = entryType == 3 && entryId == 25;
        Engine.loadElement(12, 26);
        Engine.elementSprite = 33;
        Engine.elementFrame = isCarried ? 40 : 39;
        enabled = isCarried;
        Engine.elementEnabled = !isCarried || !noCostUnit && !noCostUpgrade;
        Engine.commitElement(12, 26);
        Engine.setElementVisible(12, 28, isCarried && !noCostUnit && !noCostUpgrade);
        if (isCarried && !noCostUnit && !noCostUpgrade) {
            Engine.setElementText(12, 28, String.valueOf(3 * selectedUnit.carried.getHpLimit()));
        }

        // clear the six info rows before filling them
        menuRowCount = 0;
        for(int row = 0; row < 6; ++row) {
            addRow(-1, -1);
        }

        menuRowCount = 0;
        if (entryType != 4) {
            Engine.setElementVisible(12, 8, true);
            Engine.elementEnabled = true;
            MapUnit unit = isCarried ? selectedUnit.carried : createUnit(entryType, 4, entryId, false);
            MainCanvas.getText(getUnitSprite(unit, false));
            Engine.setElementVisible(12, 8, !noCostUnit && !noCostUpgrade);
            Engine.setElementVisible(12, 23, !noCostUnit && !noCostUpgrade);
            if (!noCostUnit) {
                Engine.setElementText(12, 23, String.valueOf(3 * unit.getHpLimit()));
            }

            Engine.setElementTextId(12, 6, getUnitSprite(unit, false));
            Engine.setElementTextId(12, 15, entryId + (entryType == 1 ? 1154 : 1128));
            int primaryBonus = unit.getStat(12);
            int secondaryBonus = unit.getStat(31);
            int atk2 = unit.getStat(10);
            int def2 = unit.getStat(32);
            int cost = unit.getStat(35);
            int capacity = unit.getStat(17);
            if (unit.isSiege()) {
                int ownerType = selectedUnit.getStat(0);
                primaryBonus += primaryBonus * getTypeValue(entryId, ownerType) / 100;
                secondaryBonus += secondaryBonus * getTypeValue(entryId, ownerType) / 100;
                if (primaryBonus != 0) {
                    addRow(1182, primaryBonus);
                }

                if (secondaryBonus != 0) {
                    addRow(1181, secondaryBonus);
                }
            }

            if (def2 != 0) {
                addRow(1180, def2 / 10);
            }

            if (atk2 > 1) {
                addRow(1183, atk2);
            }

            if (capacity > 0) {
                int labelId;
                if (unit.isAirbase()) {
                    labelId = 1186;
                } else {
                    labelId = 1185;
                }

                addRow(labelId, capacity);
            }

            if (cost != -1) {
                boolean alreadyOwned = selectedUnit.hasFlagFor(entryType, entryId);
                int count = unit.getStat(56);
                String countStr = count > 1 ? new StringBuffer().append(count).append(" ").toString() : "";
                addItem(1187, new StringBuffer().append(countStr).append(MainCanvas.getText(cost + 1658)).toString(), alreadyOwned);
            }
        } else {
            Engine.setElementVisible(12, 8, false);
            Engine.setElementVisible(12, 23, false);
            Engine.setElementTextId(12, 6, entryId + 1122);
            Engine.setElementTextId(12, 15, entryId + 1125);
        }

    }

    private static void addRow(int labelId, int val) {
        addItem(labelId, val == -1 ? "" : String.valueOf(val), false);
    }

    private static void addItem(int labelId, String text, boolean highlighted) {
        Engine.setElementStyle(12, 9 + menuRowCount, highlighted ? 1 : 0);
        Engine.setElementStyle(12, 17 + menuRowCount, highlighted ? 1 : 0);
        Engine.setElementTextId(12, 9 + menuRowCount, labelId);
        Engine.setElementText(12, 17 + menuRowCount, text);
        ++menuRowCount;
    }

    private static void applyUnit(MapUnit unit) {
        boolean isPlayer = isPlayerUnit(unit);
        int side = isPlayer ? 0 : 1;

        for(int index = 0; index < unit.upgradeFlags.length; ++index) {
            MapUnit upgrade = createUnit(3, 4, index, false);
            boolean unlocked = !lockedBuildings[side][index] && !unit.hasUpgrade(index);
            int requiredUpgrade = upgrade.getStat(28);
            int requiredTech = upgrade.getStat(29);
            boolean available = unlocked && !unit.hasUpgrade(index) && (requiredUpgrade == -1 || unit.hasUpgrade(requiredUpgrade)) && (requiredTech == -1 || isResearched(requiredTech, true));
            if (upgrade.needsFortress() || upgrade.isAirbase()) {
                available = available && unit.isFortified();
            }

            if (upgrade.isAirbase() && difficulty == 1) {
                available = false;
            }

            int flagState;
            if (available) {
                int costType = upgrade.getStat(35);
                int amount = upgrade.getStat(56);
                flagState = costType != -1 && getStatCost(unit.getStat(0), costType, true) < amount ? 3 : 1;
            } else {
                flagState = unit.hasUpgrade(index) ? 2 : 0;
            }

            unit.setUpgradeFlag(index, flagState);
        }

        int index;
        for(index = 0; index < unit.ownedFlags.length; ++index) {
            MapUnit candidate = createUnit(1, 4, index, false);
            boolean unblocked = !blockedTiles[side][index];
            int requiredTech = candidate.getStat(29);
            boolean available = unblocked && (requiredTech == -1 || isResearched(requiredTech, isPlayerUnit(unit))) && sprites[candidate.typeId] != null;
            if (candidate.isSpecialUnit()) {
                available = available && unit.isFortified() && unit.hasUpgrade(24);
            }

            if (currentSide == playerId && candidate.isTransport() && balanceTier == 3) {
                available = false;
            }

            int flagState;
            if (available) {
                int costType = candidate.getStat(35);
                if (unit.carried != null && unit.carried.getStat(4) == candidate.getStat(4)) {
                    costType = -1;
                }

                flagState = costType != -1 && getStatCost(unit.getStat(0), costType, true) <= 0 ? 3 : 1;
            } else {
                flagState = 0;
            }

            unit.setOwnedFlag(index, flagState);
        }

        candidates.clear();

        // collect units whose own state or successor state blocks them
        for(index = 0; index < unit.ownedFlags.length; ++index) {
            MapUnit candidate = createUnit(1, 4, index, false);
            int ownedState = unit.getOwnedFor(candidate);
            MapUnit successor = createUnit(1, 4, candidate.getStat(37), false);
            int successorState = successor == null ? 0 : unit.getOwnedFor(successor);
            boolean keep = (ownedState == 1 || ownedState == 3) && successorState == 0;
            if (!keep) {
                candidates.add(candidate);
            }
        }

        while(candidates.size > 0) {
            MapUnit removed = (MapUnit)candidates.items[0];
            candidates.removeAt(0);
            unit.setOwnedFlag(removed.getStat(4), 0);
        }

        int owner = unit.getOwner();
        int transportCount = 0;

        for(int i = 0; i < unitList.size; ++i) {
            MapUnit other = (MapUnit)unitList.items[i];
            if (other.getStat(0) == owner && other.isTransport()) {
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

                if (other.getStat(0) == owner && other.carried != null && other.carried.isTransport()) {
                    ++transportCount;
                }
            }
        }

        if (!(transportCount < 10) && (unit.carried == null || !unit.carried.isTransport())) {
            unit.setOwnedFlag(0, 0);
        }

    }

    private static void runState(int state) {
        int panel;
        switch(state) {
            case 0:
                restoreStates();
                showScreen(8);
                panel = 61;
                setStateWith(61, 2);
                panel = 62;
                setStateWith(62, 2);
                setStateWith(12, 4);
                actionDone = true;
                armyCount = 0;
                bonusDefense = 0;
                bonusArmor = 0;
                armyCursor = 0;
                bonusSpeed = 0;
                bonusRange = 0;
                activeSection = 0;
                Engine.setElementVisible(12, 27, showExitButton);
                Engine.loadElement(32, 2);
                lineHeight = Engine.elementHeight;
                Engine.loadElement(33, 5);
                rowHeight = Engine.elementHeight;
                applyUnit(selectedUnit);
                entryTable = new byte[selectedUnit.ownedFlags.length + selectedUnit.upgradeFlags.length][2];
                entryCount = 0;
                selectedEntry = 0;
                savedScrollOffset = 0;
                scrollOffset = 0;
                int carriedCategory = -1;
                int carriedId = -1;
                if (selectedUnit.carried != null) {
                    carriedCategory = selectedUnit.carried.category;
                    carriedId = selectedUnit.carried.getStat(4);
                }

                int index;
                for(index = 0; index < selectedUnit.ownedFlags.length; ++index) {
                    if (selectedUnit.isOwnedFlag(index) || selectedUnit.hasFlagFor(1, index)) {
                        entryTable[entryCount][0] = 1;
                        entryTable[entryCount][1] = (byte)index;
                        if (entryCount == 0) {
                            new StringBuffer().append("DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD==").append(entryTable[entryCount][1]);
                        }

                        if (carriedId == index && carriedCategory == 1) {
                            selectedEntry = entryCount;
                        }

                        ++entryCount;
                    }
                }

                armyCount = entryCount;
                dirtyFlags[0] = (byte)entryCount;

                for(index = 0; index < selectedUnit.upgradeFlags.length; ++index) {
                    if (selectedUnit.isUpgradePending(index) || selectedUnit.hasFlagFor(3, index)) {
                        entryTable[entryCount][0] = 3;
                        entryTable[entryCount][1] = (byte)index;
                        if (carriedId == index && carriedCategory == 3) {
                            selectedEntry = entryCount;
                        }

                        ++entryCount;
                    }
                }

                bonusDefense = entryCount - armyCount;
                dirtyFlags[secondSlot] = (byte)(entryCount - dirtyFlags[0]);
                dirtyFlags[sectionUpgrade] = 0;
                if (hasSpecials) {
                    entryTable[entryCount][0] = 4;
                    entryTable[entryCount][1] = 0;
                    ++entryCount;
                    if (isResearched(18, true)) {
                        entryTable[entryCount][0] = 4;
                        entryTable[entryCount][1] = 1;
                        ++entryCount;
                    }

                    if (isResearched(20, true)) {
                        entryTable[entryCount][0] = 4;
                        entryTable[entryCount][1] = 2;
                        ++entryCount;
                    }

                    bonusArmor = entryCount - armyCount - bonusDefense;
                    dirtyFlags[sectionUpgrade] = (byte)(entryCount - dirtyFlags[0] - dirtyFlags[secondSlot]);
                }

                Engine.loadElement(12, 29);
                scrollMin = -(lineHeight * 3 + entryCount * rowHeight - Engine.elementHeight);
                if (scrollMin > 0) {
                    scrollMin = 0;
                }

                for(index = 0; index < sectionCount; ++index) {
                    sectionY[index] = 0;
                    if (dirtyFlags[index] > 0) {
                        sectionY[index] = lineHeight + dirtyFlags[index] * rowHeight;
                    }
                }

                // scroll so that the carried unit's entry is visible
                if (scrollMin != 0 && carriedCategory != -1) {
                    scrollOffset = -(selectedEntry * rowHeight + lineHeight);
                    int afterFirstSection = selectedEntry >= dirtyFlags[secondSlot] ? 1 : 0;
                    scrollOffset -= afterFirstSection * lineHeight;
                    if (scrollOffset < scrollMin) {
                        scrollOffset = scrollMin;
                    } else if (scrollOffset > 0) {
                        scrollOffset = 0;
                    }

                    savedScrollOffset = scrollOffset;
                }

                for(index = 0; index < entryCount; ++index) {
                    byte type = entryTable[index][0];
                    byte id = entryTable[index][1];
                    boolean isCarried = selectedUnit.carried != null && selectedUnit.carried.category == type && id == selectedUnit.carried.getStat(4);
                    if (isCarried) {
                        selectedEntry = index;
                        if (selectedEntry < armyCount) {
                            activeSection = 0;
                            armyCursor = selectedEntry;
                        } else if (selectedEntry < armyCount + bonusDefense) {
                            activeSection = 1;
                            bonusSpeed = selectedEntry - armyCount;
                        }
                        break;
                    }
                }

                Engine.setElementVisible(12, 7, scrollMin != 0);
                Engine.setElementVisible(12, 24, scrollMin != 0);
                showEntryInfo();
                return;
            case 1:
                panel = 12;
                setState(12, 8);
                if (currentState == 8) {
                    clearMenuItems();
                }
                break;
            case 2:
                ++frameCounter2;
                if (frameCounter2 == 10000) {
                    frameCounter2 = 0;
                }

                if (MainCanvas.getKey() == 3 && !exitRequested) {
                    if (bonusHealth == 0) {
                        requestScreen(31, 1);
                        --activeSection;
                        if (activeSection < 0) {
                            activeSection = 2;
                        }
                    } else if (activeSection == 0) {
                        if (armyCount > 1) {
                            requestScreen(31, 1);
                        }

                        if (armyCount != 1) {
                            --armyCursor;
                            if (armyCursor < 0) {
                                armyCursor = armyCount - 1;
                            }
                        }
                    } else if (activeSection == 1) {
                        if (bonusDefense > 1) {
                            requestScreen(31, 1);
                        }

                        if (bonusDefense != 1) {
                            --bonusSpeed;
                            if (bonusSpeed < 0) {
                                bonusSpeed = bonusDefense - 1;
                            }
                        }
                    } else {
                        if (bonusArmor > 1) {
                            requestScreen(31, 1);
                        }

                        if (bonusArmor != 1) {
                            --bonusRange;
                            if (bonusRange < 0) {
                                bonusRange = bonusArmor - 1;
                            }
                        }
                    }
                }

                if (MainCanvas.getKey() == 4 && !exitRequested) {
                    if (bonusHealth == 0) {
                        requestScreen(31, 1);
                        ++activeSection;
                        if (activeSection >= 3) {
                            activeSection = 0;
                        }
                    } else if (activeSection == 0) {
                        if (armyCount > 1) {
                            requestScreen(31, 1);
                        }

                        if (armyCount != 1) {
                            ++armyCursor;
                            if (armyCursor >= armyCount) {
                                armyCursor = 0;
                            }
                        }
                    } else if (activeSection == 1) {
                        if (bonusDefense > 1) {
                            requestScreen(31, 1);
                        }

                        if (bonusDefense != 1) {
                            ++bonusSpeed;
                            if (bonusSpeed >= bonusDefense) {
                                bonusSpeed = 0;
                            }
                        }
                    } else {
                        if (bonusArmor > 1) {
                            requestScreen(31, 1);
                        }

                        if (bonusArmor != 1) {
                            ++bonusRange;
                            if (bonusRange > bonusArmor - 1) {
                                bonusRange = 0;
                            }
                        }
                    }
                }

                if ((MainCanvas.getKey() == 2 || MainCanvas.getKey() == 1) && !exitRequested) {
                    bonusHealth = (bonusHealth + 1) % 2;
                    if (!(activeSection == 0 && (armyCount == 0 || armyCount == 1) || activeSection == 1 && (bonusDefense == 0 || bonusDefense == 1)) && (activeSection != 2 || bonusArmor != 0 && bonusArmor != 1)) {
                        requestScreen(31, 1);
                    } else {
                        bonusHealth = 0;
                    }
                }

                advanceTurn2();
                if (MainCanvas.getKey() == 18) {
                    requestScreen(31, 1);
                    saveStates(currentScreen);
                    setAllStatesDone();
                    panel = 14;
                    queueScreen(14, true, true);
                }

                if (MainCanvas.getKey() == 19) {
                    requestScreen(31, 1);
                    Engine.loadElement(12, 27);
                    if (Engine.elementEnabled && Engine.elementFocused) {
                        saveStates(currentScreen);
                        queueScreen(17, true, true);
                    }
                }

                if (MainCanvas.getKey() == 5 || MainCanvas.getKey() == 11) {
                    byte type = entryTable[selectedEntry][0];
                    byte id = entryTable[selectedEntry][1];
                    boolean noCostUnit = type == 1 && id == 23;
                    boolean noCostUpgrade = type == 3 && id == 25;
                    if ((!noCostUnit && !noCostUpgrade || !enabled) && (activeSection != 1 || bonusDefense != 0) && (activeSection != 2 || bonusArmor != 0)) {
                        setFocus(12, 26, true);
                        confirmPending = true;
                        setFocus(-1, -1, false);
                        confirmShown = false;
                        focusedAction = -1;
                        focusedIndex = -1;
                    }
                }

                if (consumeActionPress()) {
                    saveStates(currentScreen);
                    requestBackIfIdle();
                    panel = 14;
                    queueScreen(14, true, true);
                    return;
                }

                advanceTurn2();
                if (confirmPending && lastKey == 12) {
                    switch(lastAction2) {
                        case 26:
                            byte type = entryTable[selectedEntry][0];
                            byte id = entryTable[selectedEntry][1];
                            boolean hasFlag = selectedUnit.hasFlagFor(type, id);
                            String costText = null;
                            if (hasFlag) {
                                MapUnit unit = createUnit(type, 4, id, false);
                                costText = formatIntArg(43, MainCanvas.getText(unit.getStat(35) + 1658));
                            }

                            Engine.loadElement(12, 26);
                            if (selectedUnit.carried != null) {
                                String carriedName = MainCanvas.getText(getUnitSprite(selectedUnit.carried, false));
                                boolean affordable;
                                if (Engine.elementFrame == 40) {
                                    affordable = accumulated >= 3 * selectedUnit.carried.getHpLimit();
                                    if (affordable) {
                                        showMenu(15, 7, formatKey(58, new String[]{carriedName, String.valueOf(3 * selectedUnit.carried.getHpLimit())}));
                                    } else {
                                        setStatusText(MainCanvas.getText(42), 18, true, true, 7);
                                    }
                                } else if (hasFlag) {
                                    setStatusText(costText, 18, true, true, 7);
                                } else {
                                    showMenu(16, 7, formatIntArg(59, carriedName));
                                }
                            } else if (hasFlag) {
                                setStatusText(costText, 18, true, true, 7);
                            } else {
                                closeEntryMenu();
                                panel = 8;
                                queueScreen(8, true, true);
                            }

                            requestScreen(31, 1);
                            break;
                        case 27:
                            requestScreen(31, 1);
                            panel = 12;
                            resetColumnState(panel, false);
                            break;
                        default:
                    }

                    if (exitOnBack && lastAction2 == 27) {
                        saveStates(currentScreen);
                        queueScreen(17, true, true);
                    }
                } else {
                    Engine.loadElement(12, 29);
                    if (activeSection == 0) {
                        selectedEntry = armyCursor;
                    } else if (activeSection == 1) {
                        selectedEntry = bonusSpeed + armyCount;
                    } else {
                        selectedEntry = bonusDefense + armyCount + bonusRange;
                    }

                    showEntryInfo();
                    Engine.refreshPanel(12);
                }
                break;
            case 3:
                saveClip();
                Engine.drawElement(12, 29);
                drawMenuRows();
                restoreClip();
                Engine.setElementVisible(12, 26, false);
                Engine.loadElement(12, 26);
                if (!enabled) {
                    spriteFrames[33].drawFrame(MainCanvas.graphics, 39, Engine.elementX, Engine.elementY, 0);
                    Engine.fonts[0].drawString(MainCanvas.graphics, MainCanvas.getText(1806), 120, 309, 17);
                } else {
                    byte type = entryTable[selectedEntry][0];
                    byte id = entryTable[selectedEntry][1];
                    boolean noCostUnit = type == 1 && id == 23;
                    boolean noCostUpgrade = type == 3 && id == 25;
                    if (!noCostUnit && !noCostUpgrade) {
                        spriteFrames[33].drawFrame(MainCanvas.graphics, 40, Engine.elementX, Engine.elementY, 0);
                        Engine.fonts[0].drawString(MainCanvas.graphics, MainCanvas.getText(1807), 120, 309, 17);
                        Engine.loadElement(12, 28);
                        Engine.fonts[0].setStyle(0);
                        Engine.fonts[0].drawString(MainCanvas.graphics, String.valueOf(3 * selectedUnit.carried.getHpLimit()), Engine.elementX, Engine.elementY, 36);
                    }
                }

                if (activeSection == 1 && bonusDefense == 0) {
                    MainCanvas.graphics.setColor(0);
                    MainCanvas.graphics.fillRect(0, 45, 240, 320);
                    MainCanvas.graphics.setClip(0, 45, 240, 300);
                    spriteFrames[26].drawFrame(MainCanvas.graphics, 0, 120, 160, 0);
                    Engine.fonts[0].drawString(MainCanvas.graphics, MainCanvas.getText(1808), 120, 125, 17);
                    Engine.loadElement(12, 27);
                    if (Engine.elementEnabled) {
                        spriteFrames[9].drawFrame(MainCanvas.graphics, Engine.elementFrame, Engine.elementX, Engine.elementY, 0);
                    }
                }

                if (activeSection == 2 && bonusArmor == 0) {
                    MainCanvas.graphics.setColor(0);
                    MainCanvas.graphics.fillRect(0, 45, 240, 320);
                    MainCanvas.graphics.setClip(0, 45, 240, 300);
                    spriteFrames[26].drawFrame(MainCanvas.graphics, 0, 120, 160, 0);
                    Engine.fonts[0].drawString(MainCanvas.graphics, MainCanvas.getText(1809), 120, 125, 17);
                    Engine.loadElement(12, 27);
                    if (Engine.elementEnabled) {
                        spriteFrames[9].drawFrame(MainCanvas.graphics, Engine.elementFrame, Engine.elementX, Engine.elementY, 0);
                    }
                }

                if (exitRequested) {
                    panel = 37;
                    setStateWith(37, 2);
                }

            default:
        }
    }

}
