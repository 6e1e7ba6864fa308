import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Engine
{

    private static short mode = 0;

    public static int currentScreen = -1;

    private static int currentState = -1;

    public static int currentScreen2 = -1;

    private static int[] packProgress;

    private static int stateCounter;

    private static boolean flagS;

    private static int actionPoints;

    private static int barStartX;

    private static int barStartY;

    private static final int[][] groupTable = {{0, 1, 6, 3, 2, 4, 8, 9, 10, 11, 5, 12},
            {0, 1, 7, 12, 14, 13, 22, 16, 17, 15, 21, 20, 18, 19, 23}};

    private static boolean active2;

    private static byte[][] stateTable;

    private static int comboCount;

    private static int[] counts;

    public static short[] bonusFlags2;

    private static boolean active3 = false;

    private static short[] levelThresholds2 = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};

    private static boolean flagZ2;

    private static boolean flagA;

    private static short[][] pendingEvents;

    private static ObjectList unitList = new ObjectList();

    public static ObjectList playerList = new ObjectList();

    public static Sprite[] spriteFrames = new Sprite[34];

    private static Sprite[] panels = new Sprite[2];

    private static boolean flagB = false;

    private static boolean flagC = false;

    public static short[] dragRect = new short[4];

    private static int lastUpdateTime;

    public static int playerId;

    public static int currentSide;

    private static int sideCursor;

    public static int elapsedTime;

    public static int difficulty2;

    // list of side ids, -1 marks an empty slot
    private static byte[] dirtySides = new byte[27];

    private static boolean enabled = true;

    private static boolean flagH;

    private static boolean flagI;

    private static int[] keyHashes = {-1711279828, -1711341568, -1727941833};

    private static boolean dirty;

    private static short[] setA;

    private static byte[] cityFlagData;

    private static short[] cityCosts;

    private static ObjectList cityList2;

    private static byte[][] actionTable;

    private static int chosenCell;

    private static boolean flagAe;

    private static boolean flagAh;

    private static boolean flagAk;

    private static int cursorX4;

    private static int cursorY4;

    private static boolean flagAt;

    private static boolean flagAu;

    private static boolean flagAw;

    private static int lastKey;

    private static int lastAction2;

    private static short[] labelXs;

    private static short[] labelYs;

    private static int dayCount;

    private static boolean fieldLocked;

    public static short[][] cityPopulations;

    static boolean hasChanges;

    private static int cellCount;

    private static int selectedCell;

    private static int cellWidth2;

    private static int scrollOffset3;

    private static byte[] byteTableJ;

    private static byte[] aliasTable;

    private static byte[] cellRatings;

    private static int totalWidth;

    private static int scrollLimit;

    private static int parity;

    private static byte[] iconMask;

    private static int bestScore;

    private static int[] bonusTable;

    private static int selectedTeamA;

    private static int selectedTeamB;

    private static int selectedTeam2;

    private static int scrollRange;

    private static String[] labels2;

    private static int listX;

    private static int listTop;

    private static int listTop2;

    private static int listHeight;

    private static int scrollSpeed;

    private static int listPosition;

    private static int totalListHeight;

    private static boolean flagAx;

    private static int dragStart;

    private static Sprite aiPlanner;

    private static boolean expertMode;

    // sums the population values of every listed side except the player and side 4
    private static int sumRivalPopulation()
    {
        int total = 0;
        for(int side = 0; side < cityPopulations.length; side++)
        {
            if(hasSide(side) && side != playerId && side != 4)
            {
                for(int k = 0; k < cityPopulations[side].length; k++)
                    total += cityPopulations[side][k];
            }
        }
        return total;
    }

    private static boolean checkTrigger(int trigger, int extra, int kind)
    {
        int side = playerId;
        int owner = getTriggerParam(kind == 1 ? 3 : 5, trigger, 1);
        if(kind == 1)
        {
            int remaining = getTriggerParam(0, trigger, 1);
            int filter = getTriggerParam(6, trigger, 1);
            int unitType = getTriggerParam(2, trigger, 1);
            if(filter == 5)
            {
                for(int k = 0; k < cityList2.size; k++)
                {
                    MapUnit unit = (MapUnit)cityList2.items[k];
                    boolean ownerMatches = !(owner != -1 && unit.getAttribute(4) != owner);
                    if(unit.type == kind && unit.getAttribute(0) == unitType && ownerMatches)
                        remaining--;
                }
            } else
            {
                for(int k = 0; k < unitList.size; k++)
                {
                    MapUnit unit = (MapUnit)unitList.items[k];
                    boolean ownerMatches = !(owner != -1 && unit.getAttribute(4) != owner);
                    boolean filterMatches = !(filter != -1 && (filter != 6 || unit.getAttribute(34) == 0) && unit.getAttribute(34) != filter);
                    if(unit.type == kind && unit.getAttribute(0) == unitType && ownerMatches && filterMatches)
                        remaining--;
                }
            }
            if(remaining <= 0)
                return true;
        } else
        {
            for(int k = 0; k < playerList.size; k++)
            {
                MapUnit unit = (MapUnit)playerList.items[k];
                boolean ownerMatches = !(owner != -1 && unit.getAttribute(4) != owner);
                if(unit.type == kind && unit.getAttribute(0) == side && ownerMatches)
                    return true;
            }
        }
        return false;
    }

    // trigger data: a count at the offset, followed by that many key/value pairs
    private static int getTriggerParam(int key, int trigger, int offset)
    {
        try
        {
            short[] params;
            short count = (params = pendingEvents[trigger])[offset++];
            for(int k = offset; k < offset + (count << 1); k += 2)
            {
                if(params[k] == key)
                    return params[k + 1];
            }
            throw new Exception("Can't find trigger param");
        }
        catch(Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    public static void refreshUnitFlags()
    {
        hasChanges = false;
        for(int k = 0; k < unitList.size; k++)
        {
            MapUnit unit;
            if((unit = (MapUnit)unitList.items[k]).isCity() && isPlayerUnit(unit))
                updateActionFlag(unit);
        }
    }

    public static void updateActionFlag(MapUnit unit)
    {
        if(currentSide != playerId)
            return;
        if(canPerform(unit, 1, null) && unit.movesLeft > 0)
        {
            unit.ready = true;
            return;
        }
        unit.ready = false;
    }

    private static final void addSide(int side)
    {
        for(int k = 0; k < dirtySides.length; k++)
        {
            if(dirtySides[k] == side)
                return;
            if(dirtySides[k] == -1)
            {
                dirtySides[k] = (byte)side;
                // side 21 always moves to the front of the list
                if(side == 21)
                {
                    byte first = dirtySides[0];
                    dirtySides[0] = (byte)side;
                    dirtySides[k] = first;
                }
                return;
            }
        }
    }

    // advances to the next listed side, wrapping around at the first empty slot
    private static final int nextSide()
    {
        if(++sideCursor >= dirtySides.length)
            sideCursor = 0;
        byte side;
        if((side = dirtySides[sideCursor]) == -1)
        {
            sideCursor = 0;
            side = dirtySides[sideCursor];
        }
        return side;
    }

    private static boolean hasSide(int side)
    {
        for(int k = 0; k < dirtySides.length; k++)
        {
            if(dirtySides[k] == side)
                return true;
        }
        return false;
    }

    private static void updateStorage(int state)
    {
        switch(state)
        {
        case 0:
            restoreStates();
            showScreen(8);
            setStateWith(61, 2);
            setStateWith(62, 2);
            setStateWith(34, 4);
            if(currentScreen2 != 8)
                break;
            cellCount = 0;
            for(int i = 0; i < 21; i++)
            {
                if(dirtySides[i] != playerId && (dirtySides[i] == -1 || dirtySides[i] == 4 || !hasFlag(dirtySides[i], 2)))
                    continue;
                cellCount++;
            }

            byteTableJ = new byte[cellCount];
            aliasTable = new byte[cellCount];
            cellRatings = new byte[cellCount];
            cellCount = 0;
            selectedCell = 0;
            Engine.loadItemRect(36, 0);
            cellWidth2 = Engine.itemHeight;
            scrollOffset3 = 0;
            for(int i = 0; i < 21; i++)
            {
                if(dirtySides[i] != playerId && (dirtySides[i] == -1 || dirtySides[i] == playerId || dirtySides[i] == 4 || !hasFlag(dirtySides[i], 2)))
                    continue;
                byteTableJ[cellCount] = dirtySides[i];
                aliasTable[cellCount] = (byte)countEntitiesOfKind(dirtySides[i]);
                int a1 = scoreSide(dirtySides[i], false, true, true, true, true, true, true);
                int a2 = scoreSide(playerId, false, true, true, true, true, true, true);
                // strength of the side compared with the player's, from 0 (much weaker) to 4 (much stronger)
                cellRatings[cellCount] = (byte)(a1 > a2 ? a1 > a2 * 12 / 10 ? a1 > a2 << 1 ? 4 : 3 : 2 : a1 < (a2 << 3) / 10 ? a1 < (a2 << 2) / 10 ? 0 : 1 : 2);
                cellCount++;
            }

            Engine.loadItemRect(34, 12);
            totalWidth = Engine.itemHeight;
            scrollLimit = MathUtil.min(scrollLimit = -((cellWidth2 * cellCount) - totalWidth), 0);
            Engine.setItemVisible(34, 5, scrollLimit != 0 ? true : false);
            Engine.setItemVisible(34, 8, scrollLimit != 0 ? true : false);
            boolean flag = byteTableJ[selectedCell] != playerId && fieldLocked;
            Engine.setItemVisible(34, 4, cellCount >= 1 ? false : true);
            Engine.setItemVisible(34, 11, flag);
            Engine.refreshPanel(34);
            break;

        case 1:
            if(currentState == 8)
            {
                byteTableJ = null;
                aliasTable = null;
                cellRatings = null;
            }
            resetColumnState(34, false);
            dirty = true;
            break;

        case 2:
            if(MathUtil.getKey() == 19)
            {
                parity = 0;
                cursorX4 = 95;
                cursorY4 = 80;
                queueScreen(8, true, true);
                requestScreen(31, 1);
            }
            if(consumeActionPress())
            {
                saveStates(currentScreen);
                requestBackIfIdle();
                queueScreen(14, true, true);
            } else
            if(flagAu)
            {
                if(lastKey == 34 && lastAction2 == 11)
                {
                    chosenCell = byteTableJ[selectedCell];
                    runCommand(dayCount, actionTable[dayCount][1]);
                    requestScreen(31, 1);
                } else
                if(lastKey == 34 && lastAction2 == 10)
                {
                    queueScreen(8, true, true);
                    requestScreen(31, 1);
                }
            } else
            {
                Engine.loadItemRect(34, 12);
                if(MathUtil.getKey() == 2)
                {
                    requestScreen(31, 1);
                    if(++selectedCell > cellCount - 1)
                    {
                        selectedCell = cellCount - 1;
                    } else
                    {
                        if(parity % 2 != 0)
                            if(selectedCell == cellCount - 1)
                            {
                                parity = ++parity % 2;
                                scrollOffset3 -= 135;
                            } else
                            {
                                scrollOffset3 -= 270;
                            }
                        parity = ++parity % 2;
                    }
                    Engine.refreshPanel(34);
                }
                if(MathUtil.getKey() == 1)
                {
                    requestScreen(31, 1);
                    if(--selectedCell < 0)
                    {
                        selectedCell = 0;
                    } else
                    {
                        if(parity % 2 != 1)
                            if(selectedCell == 0)
                            {
                                parity = ++parity % 2;
                                scrollOffset3 += 135;
                            } else
                            {
                                scrollOffset3 += 270;
                            }
                        parity = ++parity % 2;
                    }
                    Engine.refreshPanel(34);
                }
                Engine.setItemTextId(34, 8, 33);
                if(selectedCell > 0)
                    Engine.setItemVisible(34, 8, true);
                else
                    Engine.setItemVisible(34, 8, false);
                if(MathUtil.getKey() == 5 && selectedCell != 0)
                {
                    chosenCell = byteTableJ[selectedCell];
                    runCommand(dayCount, actionTable[dayCount][1]);
                    requestScreen(31, 1);
                }
            }
            break;

        case 3:
            saveClip();
            Engine.clipToItem(34, 13);
            Engine.loadItemRect(34, 12);
            int left = Engine.itemX;
            int top = Engine.itemY;
            for(int row = 0; row < cellCount; row++)
            {
                int side = byteTableJ[row];
                Engine.setItemFrame(36, 5, side);
                Engine.setItemVisible(36, 5, true);
                Engine.setItemFrame(36, 6, isBlocked(side) ? 1 : 0);
                Engine.setItemVisible(36, 6, side != playerId);
                String s1 = formatIntPair(92, side + 139);
                String s2 = formatIntPair(160, side + 161);
                Engine.setItemText(36, 7, s1);
                Engine.setItemText(36, 8, s2);
                Engine.setItemText(36, 9, formatIntArg(1578, "" + aliasTable[row]));
                if(side == playerId)
                {
                    Engine.setItemStyle(36, 10, 1);
                    Engine.setItemText(36, 10, MathUtil.getString(1586));
                } else
                {
                    Engine.setItemStyle(36, 10, 0);
                    Engine.setItemText(36, 10, MathUtil.getString(1580 + cellRatings[row]));
                }
                for(int stat = 0; stat < 5; stat++)
                {
                    int score = getScore(side, stat, false);
                    Engine.setItemText(36, stat + 16, formatIntArg(1636, score + " " + MathUtil.getString(stat + 1658)));
                    Engine.setItemVisible(36, stat + 16, true);
                    Engine.setItemVisible(36, stat + 11, true);
                }

                Engine.setItemVisible(36, 1, row != selectedCell ? false : true);
                Engine.setItemVisible(36, 2, row == selectedCell);
                Engine.drawPanel(MathUtil.graphics, 36, left, top + scrollOffset3 + (row * cellWidth2));
            }

            restoreClip();
            if(cellCount > 1)
            {
                if(selectedCell != 0)
                    spriteFrames[33].drawFrame(MathUtil.graphics, 2, 114, 25, 0);
                if(selectedCell != cellCount - 1)
                    spriteFrames[33].drawFrame(MathUtil.graphics, 4, 114, 273, 0);
            }
            int percent = 0;
            if(scrollLimit != 0)
                percent = MathUtil.clampPercent((scrollOffset3 * 100) / scrollLimit);
            boolean disableUpdate = cellCount < 1;
            Engine.setItemVisible(34, 11, disableUpdate ? false : byteTableJ[selectedCell] != playerId && fieldLocked);
            if(!disableUpdate)
                drawProgressBar(34, 5, percent);
            break;
        }
    }

    public static boolean isMarked(int i)
    {
        if(i >= 10)
            return false;
        if(iconMask[i] == 1)
            return true;
        return false;
    }

    private static void updateLevelSelect(int state)
    {
        int i = 0;
        switch(state)
        {
        case 0:
            restoreStates();
            showScreen(10);
            setStateWith(44, 4);
            setStateWith(61, 2);
            // bonusTable holds rows of four: required difficulty, unused, first choice, second choice
            for(i = 0; i < 5; i++)
            {
                if(difficulty2 < bonusTable[i << 2] || elapsedTime < bestScore || isMarked(bonusTable[(i << 2) + 2]) || isMarked(bonusTable[(i << 2) + 3]))
                    continue;
                selectedTeamA = bonusTable[(i << 2) + 2];
                selectedTeamB = bonusTable[(i << 2) + 3];
                break;
            }

            Engine.setItemTextId(44, 5, 1588 + selectedTeamA);
            Engine.setItemTextId(44, 12, 1588 + selectedTeamB);
            Engine.setItemTextId(44, 6, 1598 + selectedTeamA);
            Engine.setItemTextId(44, 13, 1598 + selectedTeamB);
            Engine.setItemTextId(44, 7, 1608 + (selectedTeamA << 1));
            Engine.setItemTextId(44, 8, 1609 + (selectedTeamA << 1));
            Engine.setItemTextId(44, 14, 1608 + (selectedTeamB << 1));
            Engine.setItemTextId(44, 15, 1609 + (selectedTeamB << 1));
            selectedTeam2 = selectedTeamA;
            updateCursorPosition();
            selectedTeam2 = selectedTeamA;
            break;

        case 2:
            if(MathUtil.getKey() == 2 || MathUtil.getKey() == 1)
            {
                if(selectedTeam2 == selectedTeamA)
                    selectedTeam2 = selectedTeamB;
                else
                    selectedTeam2 = selectedTeamA;
                updateCursorPosition();
            }
            if(MathUtil.getKey() == 19)
            {
                requestScreen(31, 1);
                flagAw = false;
                queueScreen(8, true, true);
            }
            if(MathUtil.getKey() == 5)
            {
                iconMask[selectedTeam2] = 1;
                recalcScores(playerId);
                if(selectedTeam2 == 3)
                {
                    for(i = 0; i < unitList.size; i++)
                    {
                        MapUnit unit = (MapUnit)unitList.items[i];
                        if(isPlayerUnit(unit) && unit.isActive() && !unit.isCity())
                        {
                            unit.setAttribute(12, 10);
                            unit.setAttribute(31, 10);
                        }
                    }

                }
                bestScore = findBestRate();
                updateStatusPanel(true);
                flagAk = true;
                requestScreen(31, 1);
                flagAw = false;
                queueScreen(8, true, true);
            } else
            if(consumeActionPress())
            {
                saveStates(currentScreen);
                requestBackIfIdle();
                queueScreen(14, true, true);
            } else
            if(flagAu)
            {
                switch(lastAction2)
                {
                default:
                    break;

                case 4:
                    if(selectedTeam2 != selectedTeamA)
                    {
                        selectedTeam2 = selectedTeamA;
                        updateCursorPosition();
                        requestScreen(31, 1);
                    }
                    break;

                case 11:
                    if(selectedTeam2 != selectedTeamB)
                    {
                        selectedTeam2 = selectedTeamB;
                        updateCursorPosition();
                        requestScreen(31, 1);
                    }
                    break;

                case 18:
                    iconMask[selectedTeam2] = 1;
                    recalcScores(playerId);
                    if(selectedTeam2 == 3)
                    {
                        for(int i2 = 0; i2 < unitList.size; i2++)
                        {
                            MapUnit unit = (MapUnit)unitList.items[i2];
                            if(isPlayerUnit(unit) && unit.isActive() && !unit.isCity())
                            {
                                unit.setAttribute(12, 10);
                                unit.setAttribute(31, 10);
                            }
                        }

                    }
                    bestScore = findBestRate();
                    updateStatusPanel(true);
                    flagAk = true;

                case 19:
                    requestScreen(31, 1);
                    queueScreen(8, true, true);
                    break;
                }
            }
            break;

        case 3:
            Engine.drawPanel(MathUtil.graphics, 44, 0, 0);
            break;
        }
    }

    private static void updateCursorPosition()
    {
        if(selectedTeam2 % 2 == 0)
            Engine.loadItemRect(44, 4);
        else
            Engine.loadItemRect(44, 11);
        int i1 = Engine.itemY;
        if(selectedTeam2 % 2 == 0)
        {
            Engine.setItemY(44, 2, i1 - 6);
            Engine.setItemY(44, 3, i1 - 6);
            Engine.setItemFrame(44, 20, 50);
            Engine.setItemFrame(44, 21, 49);
        } else
        {
            Engine.setItemY(44, 2, i1 - 4);
            Engine.setItemY(44, 3, i1 - 4);
            Engine.setItemFrame(44, 20, 49);
            Engine.setItemFrame(44, 21, 50);
        }
    }

    private static void updateScrollList(int state)
    {
        switch(state)
        {
        case 0:
            aiPlanner = panels[0];
            Engine.setItemVisible(63, 7, !flagAx);
            Engine.setItemVisible(63, 8, flagAx);
            aiPlanner.setStyle(4);
            scrollSpeed = scrollRange >> 2;
            Engine.loadItemRect(63, 4);
            listX = Engine.itemX;
            listTop = Engine.itemY;
            listTop2 = Engine.itemWidth;
            listHeight = Engine.itemHeight;
            listPosition = listTop + listHeight;
            totalListHeight = 0;
            labels2 = new String[104];
            int j = 0;
            for(int j1 = 893; j1 < 997; j1++)
            {
                labels2[j++] = MathUtil.getString(j1);
                if(labels2[j - 1] == null)
                    labels2[j - 1] = "";
                if(j1 == 894)
                    labels2[j - 1] += " " + ((MIDlet)GloftCIVI.instance).getAppProperty("MIDlet-Version");
                short lines[];
                totalListHeight += (lines = aiPlanner.wrapText(labels2[j - 1], Engine.itemWidth, false))[0] * (aiPlanner.getLineHeight() + aiPlanner.getLineSpacing());
            }

            showScreen(18);
            setStateWith(63, 4);
            dragStart = -1;
            break;

        case 1:
            labels2 = null;
            break;

        case 2:
            int key = MathUtil.getKey();
            scrollSpeed = scrollRange >> 2;
            if(key == 19 && !flagAx)
            {
                requestScreen(31, 1);
                resetColumnState(63, false);
                queueScreen(4, true, true);
                flagAx = false;
            }
            if(key == 18)
                if(flagAx && Connection.isAvailable())
                {
                    expertMode = false;
                    setStatusText(MathUtil.getString(64), 9, true, true, 2);
                    flagAx = false;
                } else
                if(flagAx)
                {
                    resetColumnState(63, false);
                    queueScreen(4, true, true);
                    flagAx = false;
                }
            if(MathUtil.isKeyDown(2))
                scrollSpeed = scrollRange >> 1;
            else
            if(MathUtil.isKeyDown(1))
                scrollSpeed = scrollRange >> 3;
            // wrap the scrolling text around once it has left the visible area
            if(listPosition > listTop + listHeight)
                listPosition = listTop - totalListHeight;
            else
            if(listPosition + totalListHeight < listTop)
                listPosition = listTop + listHeight;
            buildTileFrame(63, 4, dragRect, 0, 0);
            if(MathUtil.isPointerIn(1, dragRect[0], dragRect[1], dragRect[2], dragRect[3]))
            {
                dragStart = MathUtil.pointerY;
                scrollSpeed = 0;
            } else
            if(MathUtil.isPointerReleased() && dragStart != -1)
            {
                if((scrollSpeed = dragStart - MathUtil.pointerY) > scrollRange)
                    scrollSpeed = scrollRange;
                else
                if(scrollSpeed < -scrollRange)
                    scrollSpeed = -scrollRange;
                dragStart = -1;
            } else
            if(MathUtil.isPointerDragged() && dragStart != -1)
            {
                if(dragStart != MathUtil.pointerY)
                {
                    listPosition -= dragStart - MathUtil.pointerY;
                    dragStart = MathUtil.pointerY;
                }
            }
            listPosition -= scrollSpeed;
            if(flagAu)
            {
                requestScreen(31, 1);
                resetColumnState(63, false);
            }
            if(flagAt)
            {
                if(flagAx && Connection.isAvailable())
                {
                    expertMode = false;
                    setStatusText(MathUtil.getString(64), 9, true, true, 2);
                } else
                {
                    queueScreen(4, true, true);
                }
                flagAx = false;
            }
            break;

        case 3:
            saveClip();
            MathUtil.setClip(listX, listTop, listTop2, listHeight);
            int y = listPosition;
            aiPlanner.setPalette(0);
            int textId = 893;
            for(int line = 0; textId < 997 && y <= listTop + listHeight; line++)
            {
                short wrapped[];
                int height = (wrapped = aiPlanner.wrapText(labels2[line], listTop2, false))[0] * (aiPlanner.getLineHeight() + aiPlanner.getLineSpacing());
                if(y + listHeight > listTop && y + height + aiPlanner.getLineHeight() >= listTop)
                    aiPlanner.drawWrappedText(MathUtil.graphics, labels2[line], wrapped, 120, y, 0, -1, 1);
                y += height;
                textId++;
            }

            restoreClip();
            break;
        }
    }
}
