import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
    private static short repaintMode = 0;
    public static int state = -1;
    private static int previousState = -1;
    private static boolean menuClosing = false;
    private static boolean resourcesLoaded;
    private static int riverCount;
    private static int roadCount;
    private static int[] tileColors;
    private static short[] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] eraScores = {100, 200, 300, 400, 500, 600, 700};
    private static boolean paused;
    private static boolean hidden;
    private static ObjectList pendingUnits = new ObjectList();
    public static MapUnit activeUnit = null;
    public static Sprite[] unitSprites = new Sprite[34];
    public static Sprite[] iconSprites = new Sprite[35];
    public static Image[] iconImages = new Image[35];
    private static boolean musicEnabled = false;
    public static int scrollX;
    public static int scrollY;
    public static int scrollLimit;
    private static int scrollStep;
    public static int defenseStrength;
    public static int gold;
    public static int research;
    public static int researchCost;
    private static boolean techScreenOpen = false;
    private static int messageIndex;
    private static byte[][] messages;
    private static int messageTimer;
    private static boolean messagesEnabled = true;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static int popupHeight;
    private static int popupLines;
    private static int popupScroll;
    private static int popupSelection;
    private static int popupType;
    private static int popupResult;
    private static int rowStart = 0;
    private static int columnShields = 1;
    private static int columnTrade = 2;
    private static int columnCount = 3;
    private static byte[] columnWidths = new byte[3];
    private static boolean chartVisible;
    private static int[] columnTotals = new int[columnCount];
    private static int chartX;
    private static int chartY;
    private static int chartWidth;
    private static int chartHeight;
    private static int chartMax;
    private static boolean dialogOpen;
    private static byte[] tutorialPages;
    private static boolean textWrap;
    private static boolean resourceError;
    private static boolean resourceBusy;
    private static boolean resourceDone;
    private static boolean unitListOpen;
    private static boolean reportDirty;
    private static boolean needsRedraw;
    private static boolean pathFound;
    private static boolean pathBlocked;
    private static boolean pathByBoat;
    private static int goToX;
    private static int goToY;
    public static int targetX;
    public static int targetY;
    private static int musicIndex;
    private static boolean edgesDirty;
    public static ObjectList nearbyUnits;
    private static boolean[][] unitAvailable;
    private static boolean[][] buildingAvailable;

    private static void showEntryInfo() {
        byte entryType = messages[messageIndex][0];
        byte entryId = messages[messageIndex][1];
        boolean isCarried = activeUnit.carried != null && activeUnit.carried.category == entryType && entryId == activeUnit.carried.getStat(4);
        boolean noCostUnit = entryType == 1 && entryId == 23;
        boolean noCostUpgrade = entryType == 3 && entryId == 25;
        Engine.loadElement(12, 26);
        Engine.elementSprite = 33;
        Engine.elementFrame = isCarried ? 40 : 39;
        messagesEnabled = isCarried;
        Engine.elementEnabled = !isCarried || !noCostUnit && !noCostUpgrade;
        Engine.commitElement(12, 26);
        Engine.setElementVisible(12, 28, isCarried && !noCostUnit && !noCostUpgrade);
        if (isCarried && !noCostUnit && !noCostUpgrade) {
            Engine.setElementText(12, 28, String.valueOf(3 * activeUnit.carried.getRemainingCost()));
        }

        // clear the six info rows before filling them
        popupX = 0;
        for(int row = 0; row < 6; ++row) {
            addRow(-1, -1);
        }

        popupX = 0;
        if (entryType != 4) {
            Engine.setElementVisible(12, 8, true);
            Engine.elementEnabled = true;
            MapUnit unit = isCarried ? activeUnit.carried : createUnit(entryType, 4, entryId, false);
            MathUtil.getText(getUnitSprite(unit, false));
            Engine.setElementVisible(12, 8, !noCostUnit && !noCostUpgrade);
            Engine.setElementVisible(12, 23, !noCostUnit && !noCostUpgrade);
            if (!noCostUnit) {
                Engine.setElementText(12, 23, String.valueOf(3 * unit.getRemainingCost()));
            }

            Engine.setElementTextId(12, 6, getUnitSprite(unit, false));
            Engine.setElementTextId(12, 15, entryId + (entryType == 1 ? 1154 : 1128));
            int primaryBonus = unit.getStat(12);
            int secondaryBonus = unit.getStat(31);
            int atk2 = unit.getStat(10);
            int def2 = unit.getStat(32);
            int cost = unit.getStat(35);
            int capacity = unit.getStat(17);
            if (unit.isCombatant()) {
                int ownerType = activeUnit.getStat(0);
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
                boolean alreadyOwned = activeUnit.isFlagLocked(entryType, entryId);
                int count = unit.getStat(56);
                String countStr = count > 1 ? new StringBuffer().append(count).append(" ").toString() : "";
                addItem(1187, new StringBuffer().append(countStr).append(MathUtil.getText(cost + 1658)).toString(), alreadyOwned);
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
        Engine.setElementStyle(12, 9 + popupX, highlighted ? 1 : 0);
        Engine.setElementStyle(12, 17 + popupX, highlighted ? 1 : 0);
        Engine.setElementTextId(12, 9 + popupX, labelId);
        Engine.setElementText(12, 17 + popupX, text);
        ++popupX;
    }

    private static void applyUnit(MapUnit unit) {
        boolean isPlayer = isPlayerUnit(unit);
        int side = isPlayer ? 0 : 1;

        for(int index = 0; index < unit.upgradeFlags.length; ++index) {
            MapUnit upgrade = createUnit(3, 4, index, false);
            boolean unlocked = !buildingAvailable[side][index] && !unit.hasUpgrade(index);
            int requiredUpgrade = upgrade.getStat(28);
            int requiredTech = upgrade.getStat(29);
            boolean available = unlocked && !unit.hasUpgrade(index) && (requiredUpgrade == -1 || unit.hasUpgrade(requiredUpgrade)) && (requiredTech == -1 || isResearched(requiredTech, true));
            if (upgrade.needsFortress() || upgrade.isAirbase()) {
                available = available && unit.isCapital();
            }

            if (upgrade.isAirbase() && musicIndex == 1) {
                available = false;
            }

            int flagState;
            if (available) {
                int costType = upgrade.getStat(35);
                int amount = upgrade.getStat(56);
                flagState = costType != -1 && getScore(unit.getStat(0), costType, true) < amount ? 3 : 1;
            } else {
                flagState = unit.hasUpgrade(index) ? 2 : 0;
            }

            unit.setUpgradeFlag(index, flagState);
        }

        int index;
        for(index = 0; index < unit.ownedFlags.length; ++index) {
            MapUnit candidate = createUnit(1, 4, index, false);
            boolean unblocked = !unitAvailable[side][index];
            int requiredTech = candidate.getStat(29);
            boolean available = unblocked && (requiredTech == -1 || isResearched(requiredTech, isPlayerUnit(unit))) && iconSprites[candidate.typeId] != null;
            if (candidate.isSpecialUnit()) {
                available = available && unit.isCapital() && unit.hasUpgrade(24);
            }

            if (scrollLimit == scrollY && candidate.isTransport() && defenseStrength == 3) {
                available = false;
            }

            int flagState;
            if (available) {
                int costType = candidate.getStat(35);
                if (unit.carried != null && unit.carried.getStat(4) == candidate.getStat(4)) {
                    costType = -1;
                }

                flagState = costType != -1 && getScore(unit.getStat(0), costType, true) <= 0 ? 3 : 1;
            } else {
                flagState = 0;
            }

            unit.setOwnedFlag(index, flagState);
        }

        nearbyUnits.clear();

        // collect units whose own state or successor state blocks them
        for(index = 0; index < unit.ownedFlags.length; ++index) {
            MapUnit candidate = createUnit(1, 4, index, false);
            int ownedState = unit.getOwnedFlag(candidate);
            MapUnit successor = createUnit(1, 4, candidate.getStat(37), false);
            int successorState = successor == null ? 0 : unit.getOwnedFlag(successor);
            boolean keep = (ownedState == 1 || ownedState == 3) && successorState == 0;
            if (!keep) {
                nearbyUnits.add(candidate);
            }
        }

        while(nearbyUnits.size > 0) {
            MapUnit removed = (MapUnit)nearbyUnits.items[0];
            nearbyUnits.removeAt(0);
            unit.setOwnedFlag(removed.getStat(4), 0);
        }

        int owner = unit.getOwner();
        int transportCount = 0;

        for(int i = 0; i < pendingUnits.size; ++i) {
            MapUnit other = (MapUnit)pendingUnits.items[i];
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

    private static void runState(int phase) {
        int panel;
        switch(phase) {
            case 0:
                restoreStates();
                showScreen(8);
                panel = 61;
                setStateWith(61, 2);
                panel = 62;
                setStateWith(62, 2);
                setStateWith(12, 4);
                needsRedraw = true;
                popupScroll = 0;
                popupSelection = 0;
                popupType = 0;
                popupWidth = 0;
                popupHeight = 0;
                popupLines = 0;
                popupResult = 0;
                Engine.setElementVisible(12, 27, chartVisible);
                Engine.loadElement(32, 2);
                chartY = Engine.elementHeight;
                Engine.loadElement(33, 5);
                chartX = Engine.elementHeight;
                applyUnit(activeUnit);
                messages = new byte[activeUnit.ownedFlags.length + activeUnit.upgradeFlags.length][2];
                messageTimer = 0;
                messageIndex = 0;
                chartHeight = 0;
                chartWidth = 0;
                int carriedCategory = -1;
                int carriedId = -1;
                if (activeUnit.carried != null) {
                    carriedCategory = activeUnit.carried.category;
                    carriedId = activeUnit.carried.getStat(4);
                }

                int index;
                for(index = 0; index < activeUnit.ownedFlags.length; ++index) {
                    if (activeUnit.isOwned(index) || activeUnit.isFlagLocked(1, index)) {
                        messages[messageTimer][0] = 1;
                        messages[messageTimer][1] = (byte)index;
                        if (messageTimer == 0) {
                            new StringBuffer().append("DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD==").append(messages[messageTimer][1]);
                        }

                        if (carriedId == index && carriedCategory == 1) {
                            messageIndex = messageTimer;
                        }

                        ++messageTimer;
                    }
                }

                popupScroll = messageTimer;
                columnWidths[0] = (byte)messageTimer;

                for(index = 0; index < activeUnit.upgradeFlags.length; ++index) {
                    if (activeUnit.isUpgradeAvailable(index) || activeUnit.isFlagLocked(3, index)) {
                        messages[messageTimer][0] = 3;
                        messages[messageTimer][1] = (byte)index;
                        if (carriedId == index && carriedCategory == 3) {
                            messageIndex = messageTimer;
                        }

                        ++messageTimer;
                    }
                }

                popupSelection = messageTimer - popupScroll;
                columnWidths[columnShields] = (byte)(messageTimer - columnWidths[0]);
                columnWidths[columnTrade] = 0;
                if (edgesDirty) {
                    messages[messageTimer][0] = 4;
                    messages[messageTimer][1] = 0;
                    ++messageTimer;
                    if (isResearched(18, true)) {
                        messages[messageTimer][0] = 4;
                        messages[messageTimer][1] = 1;
                        ++messageTimer;
                    }

                    if (isResearched(20, true)) {
                        messages[messageTimer][0] = 4;
                        messages[messageTimer][1] = 2;
                        ++messageTimer;
                    }

                    popupType = messageTimer - popupScroll - popupSelection;
                    columnWidths[columnTrade] = (byte)(messageTimer - columnWidths[0] - columnWidths[columnShields]);
                }

                Engine.loadElement(12, 29);
                chartMax = -(chartY * 3 + messageTimer * chartX - Engine.elementHeight);
                if (chartMax > 0) {
                    chartMax = 0;
                }

                for(index = 0; index < columnCount; ++index) {
                    columnTotals[index] = 0;
                    if (columnWidths[index] > 0) {
                        columnTotals[index] = chartY + columnWidths[index] * chartX;
                    }
                }

                // scroll so that the carried unit's entry is visible
                if (chartMax != 0 && carriedCategory != -1) {
                    chartWidth = -(messageIndex * chartX + chartY);
                    int afterFirstSection = messageIndex >= columnWidths[columnShields] ? 1 : 0;
                    chartWidth -= afterFirstSection * chartY;
                    if (chartWidth < chartMax) {
                        chartWidth = chartMax;
                    } else if (chartWidth > 0) {
                        chartWidth = 0;
                    }

                    chartHeight = chartWidth;
                }

                for(index = 0; index < messageTimer; ++index) {
                    byte type = messages[index][0];
                    byte id = messages[index][1];
                    boolean isCarried = activeUnit.carried != null && activeUnit.carried.category == type && id == activeUnit.carried.getStat(4);
                    if (isCarried) {
                        messageIndex = index;
                        if (messageIndex < popupScroll) {
                            popupResult = 0;
                            popupWidth = messageIndex;
                        } else if (messageIndex < popupScroll + popupSelection) {
                            popupResult = 1;
                            popupHeight = messageIndex - popupScroll;
                        }
                        break;
                    }
                }

                Engine.setElementVisible(12, 7, chartMax != 0);
                Engine.setElementVisible(12, 24, chartMax != 0);
                showEntryInfo();
                return;
            case 1:
                panel = 12;
                setState(12, 8);
                if (previousState == 8) {
                    clearMenuItems();
                }
                break;
            case 2:
                ++rowStart;
                if (rowStart == 10000) {
                    rowStart = 0;
                }

                if (MathUtil.getKey() == 3 && !reportDirty) {
                    if (popupY == 0) {
                        requestScreen(31, 1);
                        --popupResult;
                        if (popupResult < 0) {
                            popupResult = 2;
                        }
                    } else if (popupResult == 0) {
                        if (popupScroll > 1) {
                            requestScreen(31, 1);
                        }

                        if (popupScroll != 1) {
                            --popupWidth;
                            if (popupWidth < 0) {
                                popupWidth = popupScroll - 1;
                            }
                        }
                    } else if (popupResult == 1) {
                        if (popupSelection > 1) {
                            requestScreen(31, 1);
                        }

                        if (popupSelection != 1) {
                            --popupHeight;
                            if (popupHeight < 0) {
                                popupHeight = popupSelection - 1;
                            }
                        }
                    } else {
                        if (popupType > 1) {
                            requestScreen(31, 1);
                        }

                        if (popupType != 1) {
                            --popupLines;
                            if (popupLines < 0) {
                                popupLines = popupType - 1;
                            }
                        }
                    }
                }

                if (MathUtil.getKey() == 4 && !reportDirty) {
                    if (popupY == 0) {
                        requestScreen(31, 1);
                        ++popupResult;
                        if (popupResult >= 3) {
                            popupResult = 0;
                        }
                    } else if (popupResult == 0) {
                        if (popupScroll > 1) {
                            requestScreen(31, 1);
                        }

                        if (popupScroll != 1) {
                            ++popupWidth;
                            if (popupWidth >= popupScroll) {
                                popupWidth = 0;
                            }
                        }
                    } else if (popupResult == 1) {
                        if (popupSelection > 1) {
                            requestScreen(31, 1);
                        }

                        if (popupSelection != 1) {
                            ++popupHeight;
                            if (popupHeight >= popupSelection) {
                                popupHeight = 0;
                            }
                        }
                    } else {
                        if (popupType > 1) {
                            requestScreen(31, 1);
                        }

                        if (popupType != 1) {
                            ++popupLines;
                            if (popupLines > popupType - 1) {
                                popupLines = 0;
                            }
                        }
                    }
                }

                if ((MathUtil.getKey() == 2 || MathUtil.getKey() == 1) && !reportDirty) {
                    popupY = (popupY + 1) % 2;
                    if (!(popupResult == 0 && (popupScroll == 0 || popupScroll == 1) || popupResult == 1 && (popupSelection == 0 || popupSelection == 1)) && (popupResult != 2 || popupType != 0 && popupType != 1)) {
                        requestScreen(31, 1);
                    } else {
                        popupY = 0;
                    }
                }

                advanceTurn2();
                if (MathUtil.getKey() == 18) {
                    requestScreen(31, 1);
                    saveStates(state);
                    setAllStatesDone();
                    panel = 14;
                    queueScreen(14, true, true);
                }

                if (MathUtil.getKey() == 19) {
                    requestScreen(31, 1);
                    Engine.loadElement(12, 27);
                    if (Engine.elementEnabled && Engine.elementFocused) {
                        saveStates(state);
                        queueScreen(17, true, true);
                    }
                }

                if (MathUtil.getKey() == 5 || MathUtil.getKey() == 11) {
                    byte type = messages[messageIndex][0];
                    byte id = messages[messageIndex][1];
                    boolean noCostUnit = type == 1 && id == 23;
                    boolean noCostUpgrade = type == 3 && id == 25;
                    if ((!noCostUnit && !noCostUpgrade || !messagesEnabled) && (popupResult != 1 || popupSelection != 0) && (popupResult != 2 || popupType != 0)) {
                        setFocus(12, 26, true);
                        pathBlocked = true;
                        setFocus(-1, -1, false);
                        pathByBoat = false;
                        targetX = -1;
                        targetY = -1;
                    }
                }

                if (consumeActionPress()) {
                    saveStates(state);
                    requestBackIfIdle();
                    panel = 14;
                    queueScreen(14, true, true);
                    return;
                }

                advanceTurn2();
                if (pathBlocked && goToX == 12) {
                    switch(goToY) {
                        case 26:
                            byte type = messages[messageIndex][0];
                            byte id = messages[messageIndex][1];
                            boolean hasFlag = activeUnit.isFlagLocked(type, id);
                            String costText = null;
                            if (hasFlag) {
                                MapUnit unit = createUnit(type, 4, id, false);
                                costText = formatIntArg(43, MathUtil.getText(unit.getStat(35) + 1658));
                            }

                            Engine.loadElement(12, 26);
                            if (activeUnit.carried != null) {
                                String carriedName = MathUtil.getText(getUnitSprite(activeUnit.carried, false));
                                boolean affordable;
                                if (Engine.elementFrame == 40) {
                                    affordable = gold >= 3 * activeUnit.carried.getRemainingCost();
                                    if (affordable) {
                                        showMenu(15, 7, formatKey(58, new String[]{carriedName, String.valueOf(3 * activeUnit.carried.getRemainingCost())}));
                                    } else {
                                        setStatusText(MathUtil.getText(42), 18, true, true, 7);
                                    }
                                } else if (hasFlag) {
                                    setStatusText(costText, 18, true, true, 7);
                                } else {
                                    showMenu(16, 7, formatIntArg(59, carriedName));
                                }
                            } else if (hasFlag) {
                                setStatusText(costText, 18, true, true, 7);
                            } else {
                                selectEntry();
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

                    if (pathFound && goToY == 27) {
                        saveStates(state);
                        queueScreen(17, true, true);
                    }
                } else {
                    Engine.loadElement(12, 29);
                    if (popupResult == 0) {
                        messageIndex = popupWidth;
                    } else if (popupResult == 1) {
                        messageIndex = popupHeight + popupScroll;
                    } else {
                        messageIndex = popupSelection + popupScroll + popupLines;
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
                if (!messagesEnabled) {
                    unitSprites[33].drawFrame(MathUtil.graphics, 39, Engine.elementX, Engine.elementY, 0);
                    Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1806), 120, 309, 17);
                } else {
                    byte type = messages[messageIndex][0];
                    byte id = messages[messageIndex][1];
                    boolean noCostUnit = type == 1 && id == 23;
                    boolean noCostUpgrade = type == 3 && id == 25;
                    if (!noCostUnit && !noCostUpgrade) {
                        unitSprites[33].drawFrame(MathUtil.graphics, 40, Engine.elementX, Engine.elementY, 0);
                        Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1807), 120, 309, 17);
                        Engine.loadElement(12, 28);
                        Engine.fonts[0].setStyle(0);
                        Engine.fonts[0].drawString(MathUtil.graphics, String.valueOf(3 * activeUnit.carried.getRemainingCost()), Engine.elementX, Engine.elementY, 36);
                    }
                }

                if (popupResult == 1 && popupSelection == 0) {
                    MathUtil.graphics.setColor(0);
                    MathUtil.graphics.fillRect(0, 45, 240, 320);
                    MathUtil.graphics.setClip(0, 45, 240, 300);
                    unitSprites[26].drawFrame(MathUtil.graphics, 0, 120, 160, 0);
                    Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1808), 120, 125, 17);
                    Engine.loadElement(12, 27);
                    if (Engine.elementEnabled) {
                        unitSprites[9].drawFrame(MathUtil.graphics, Engine.elementFrame, Engine.elementX, Engine.elementY, 0);
                    }
                }

                if (popupResult == 2 && popupType == 0) {
                    MathUtil.graphics.setColor(0);
                    MathUtil.graphics.fillRect(0, 45, 240, 320);
                    MathUtil.graphics.setClip(0, 45, 240, 300);
                    unitSprites[26].drawFrame(MathUtil.graphics, 0, 120, 160, 0);
                    Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getText(1809), 120, 125, 17);
                    Engine.loadElement(12, 27);
                    if (Engine.elementEnabled) {
                        unitSprites[9].drawFrame(MathUtil.graphics, Engine.elementFrame, Engine.elementX, Engine.elementY, 0);
                    }
                }

                if (reportDirty) {
                    panel = 37;
                    setStateWith(37, 2);
                }

            default:
        }
    }

}
