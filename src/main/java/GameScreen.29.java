import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Engine
{

    private static short repaintMode = 0;

    public static int state = -1;

    private static int previousState = -1;

    public static int nextState = -1;

    private static int[] stateStack;

    private static int layoutWidth;

    private static boolean layoutReady;

    private static int menuIndex;

    private static int menuX;

    private static int menuY;

    private static final int[][] menuOrder = {{0, 1, 6, 3, 2, 4, 8, 9, 10, 11, 5, 12},
            {0, 1, 7, 12, 14, 13, 22, 16, 17, 15, 21, 20, 18, 19, 23}};

    private static boolean resourcesLoaded;

    private static byte[][] riverLayers;

    private static int roadCount;

    private static int[] tileColors;

    public static short[] cityYs;

    private static boolean cityViewOpen = false;

    private static short[] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};

    private static boolean paused;

    private static boolean hidden;

    private static short[][] tileCache;

    private static ObjectList pendingUnits = new ObjectList();

    public static ObjectList playerUnits = new ObjectList();

    public static Sprite[] unitSprites = new Sprite[34];

    private static Sprite[] cursorSprites = new Sprite[2];

    private static boolean musicEnabled = false;

    private static boolean soundEnabled = false;

    public static short[] softKeyIcons = new short[4];

    private static int screenWidth;

    public static int scrollY;

    public static int scrollLimit;

    private static int scrollStep;

    public static int scienceRate;

    public static int research;

    // list of side ids, -1 marks an empty slot
    private static byte[] techProgress = new byte[27];

    private static boolean messagesEnabled = true;

    private static boolean chartVisible;

    private static boolean dialogOpen;

    private static int[] overlayColors = {-1711279828, -1711341568, -1727941833};

    private static boolean justShown;

    private static short[] eventTable;

    private static byte[] unitMoves;

    private static short[] unitCosts;

    private static ObjectList unitStack;

    private static byte[][] productionLists;

    private static int diplomacyOffer;

    private static boolean aiAttacking;

    private static boolean reportOpen;

    private static boolean reportDirty;

    private static int minimapX;

    private static int minimapY;

    private static boolean pathBlocked;

    private static boolean pathByBoat;

    private static boolean pathRoadOnly;

    private static int goToX;

    private static int goToY;

    private static short[] leaderTraits;

    private static short[] leaderColors;

    private static int riverFrame;

    private static boolean availabilityDirty;

    public static short[][] replayEvents;

    static boolean replayFinished;

    private static int historyX;

    private static int historyY;

    private static int historyPage;

    private static int historyCount;

    private static byte[] historyData;

    private static byte[] historyOwners;

    private static byte[] historyTypes;

    private static int victoryType;

    private static int victoryTimer;

    private static int victoryStep;

    private static byte[] victoryFlags;

    private static int spaceshipParts;

    private static int[] spaceshipData;

    private static int spaceshipLaunchYear;

    private static int spaceshipArrivalYear;

    private static int spaceshipOwner;

    private static int spaceshipSpeed;

    private static String[] menuTexts;

    private static int menuTextCount;

    private static int menuTextWidth;

    private static int menuTop;

    private static int menuBottom;

    private static int menuLeft;

    private static int menuRight;

    private static int menuHighlight;

    private static boolean menuWrapped;

    private static int menuFrame;

    private static Sprite menuSprite;

    private static boolean menuArrowUp;

    // sums the population values of every listed side except the player and side 4
    private static int sumRivalPopulation()
    {
        int total = 0;
        for(int side = 0; side < replayEvents.length; side++)
        {
            if(hasSide(side) && side != scrollY && side != 4)
            {
                for(int k = 0; k < replayEvents[side].length; k++)
                    total += replayEvents[side][k];
            }
        }
        return total;
    }

    private static boolean checkTrigger(int trigger, int extra, int kind)
    {
        int side = scrollY;
        int owner = getTriggerParam(kind == 1 ? 3 : 5, trigger, 1);
        if(kind == 1)
        {
            int remaining = getTriggerParam(0, trigger, 1);
            int filter = getTriggerParam(6, trigger, 1);
            int unitType = getTriggerParam(2, trigger, 1);
            if(filter == 5)
            {
                for(int k = 0; k < unitStack.size; k++)
                {
                    MapUnit unit = (MapUnit)unitStack.items[k];
                    boolean ownerMatches = !(owner != -1 && unit.getStat(4) != owner);
                    if(unit.category == kind && unit.getStat(0) == unitType && ownerMatches)
                        remaining--;
                }
            } else
            {
                for(int k = 0; k < pendingUnits.size; k++)
                {
                    MapUnit unit = (MapUnit)pendingUnits.items[k];
                    boolean ownerMatches = !(owner != -1 && unit.getStat(4) != owner);
                    boolean filterMatches = !(filter != -1 && (filter != 6 || unit.getStat(34) == 0) && unit.getStat(34) != filter);
                    if(unit.category == kind && unit.getStat(0) == unitType && ownerMatches && filterMatches)
                        remaining--;
                }
            }
            if(remaining <= 0)
                return true;
        } else
        {
            for(int k = 0; k < playerUnits.size; k++)
            {
                MapUnit unit = (MapUnit)playerUnits.items[k];
                boolean ownerMatches = !(owner != -1 && unit.getStat(4) != owner);
                if(unit.category == kind && unit.getStat(0) == side && ownerMatches)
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
            short count = (params = tileCache[trigger])[offset++];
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
        replayFinished = false;
        for(int k = 0; k < pendingUnits.size; k++)
        {
            MapUnit unit;
            if((unit = (MapUnit)pendingUnits.items[k]).isCity() && isPlayerUnit(unit))
                updateActionFlag(unit);
        }
    }

    public static void updateActionFlag(MapUnit unit)
    {
        if(scrollLimit != scrollY)
            return;
        if(canPerform(unit, 1, null) && unit.movePoints > 0)
        {
            unit.ready = true;
            return;
        }
        unit.ready = false;
    }

    private static final void addSide(int side)
    {
        for(int k = 0; k < techProgress.length; k++)
        {
            if(techProgress[k] == side)
                return;
            if(techProgress[k] == -1)
            {
                techProgress[k] = (byte)side;
                // side 21 always moves to the front of the list
                if(side == 21)
                {
                    byte first = techProgress[0];
                    techProgress[0] = (byte)side;
                    techProgress[k] = first;
                }
                return;
            }
        }
    }

    // advances to the next listed side, wrapping around at the first empty slot
    private static final int nextSide()
    {
        if(++scrollStep >= techProgress.length)
            scrollStep = 0;
        byte side;
        if((side = techProgress[scrollStep]) == -1)
        {
            scrollStep = 0;
            side = techProgress[scrollStep];
        }
        return side;
    }

    private static boolean hasSide(int side)
    {
        for(int k = 0; k < techProgress.length; k++)
        {
            if(techProgress[k] == side)
                return true;
        }
        return false;
    }

    private static void updateStorage(int phase)
    {
        switch(phase)
        {
        case 0:
            restoreStates();
            showScreen(8);
            setStateWith(61, 2);
            setStateWith(62, 2);
            setStateWith(34, 4);
            if(nextState != 8)
                break;
            historyX = 0;
            for(int i = 0; i < 21; i++)
            {
                if(techProgress[i] != scrollY && (techProgress[i] == -1 || techProgress[i] == 4 || !hasFlag(techProgress[i], 2)))
                    continue;
                historyX++;
            }

            historyData = new byte[historyX];
            historyOwners = new byte[historyX];
            historyTypes = new byte[historyX];
            historyX = 0;
            historyY = 0;
            Engine.loadItemRect(36, 0);
            historyPage = Engine.itemHeight;
            historyCount = 0;
            for(int i = 0; i < 21; i++)
            {
                if(techProgress[i] != scrollY && (techProgress[i] == -1 || techProgress[i] == scrollY || techProgress[i] == 4 || !hasFlag(techProgress[i], 2)))
                    continue;
                historyData[historyX] = techProgress[i];
                historyOwners[historyX] = (byte)countEntitiesOfKind(techProgress[i]);
                int a1 = scoreSide(techProgress[i], false, true, true, true, true, true, true);
                int a2 = scoreSide(scrollY, false, true, true, true, true, true, true);
                // strength of the side compared with the player's, from 0 (much weaker) to 4 (much stronger)
                historyTypes[historyX] = (byte)(a1 > a2 ? a1 > a2 * 12 / 10 ? a1 > a2 << 1 ? 4 : 3 : 2 : a1 < (a2 << 3) / 10 ? a1 < (a2 << 2) / 10 ? 0 : 1 : 2);
                historyX++;
            }

            Engine.loadItemRect(34, 12);
            victoryType = Engine.itemHeight;
            victoryTimer = MathUtil.min(victoryTimer = -((historyPage * historyX) - victoryType), 0);
            Engine.setItemVisible(34, 5, victoryTimer != 0 ? true : false);
            Engine.setItemVisible(34, 8, victoryTimer != 0 ? true : false);
            boolean flag = historyData[historyY] != scrollY && availabilityDirty;
            Engine.setItemVisible(34, 4, historyX >= 1 ? false : true);
            Engine.setItemVisible(34, 11, flag);
            Engine.refreshPanel(34);
            break;

        case 1:
            if(previousState == 8)
            {
                historyData = null;
                historyOwners = null;
                historyTypes = null;
            }
            resetColumnState(34, false);
            justShown = true;
            break;

        case 2:
            if(MathUtil.getKey() == 19)
            {
                victoryStep = 0;
                minimapX = 95;
                minimapY = 80;
                queueScreen(8, true, true);
                requestScreen(31, 1);
            }
            if(consumeActionPress())
            {
                saveStates(state);
                requestBackIfIdle();
                queueScreen(14, true, true);
            } else
            if(pathByBoat)
            {
                if(goToX == 34 && goToY == 11)
                {
                    diplomacyOffer = historyData[historyY];
                    runCommand(riverFrame, productionLists[riverFrame][1]);
                    requestScreen(31, 1);
                } else
                if(goToX == 34 && goToY == 10)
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
                    if(++historyY > historyX - 1)
                    {
                        historyY = historyX - 1;
                    } else
                    {
                        if(victoryStep % 2 != 0)
                            if(historyY == historyX - 1)
                            {
                                victoryStep = ++victoryStep % 2;
                                historyCount -= 135;
                            } else
                            {
                                historyCount -= 270;
                            }
                        victoryStep = ++victoryStep % 2;
                    }
                    Engine.refreshPanel(34);
                }
                if(MathUtil.getKey() == 1)
                {
                    requestScreen(31, 1);
                    if(--historyY < 0)
                    {
                        historyY = 0;
                    } else
                    {
                        if(victoryStep % 2 != 1)
                            if(historyY == 0)
                            {
                                victoryStep = ++victoryStep % 2;
                                historyCount += 135;
                            } else
                            {
                                historyCount += 270;
                            }
                        victoryStep = ++victoryStep % 2;
                    }
                    Engine.refreshPanel(34);
                }
                Engine.setItemTextId(34, 8, 33);
                if(historyY > 0)
                    Engine.setItemVisible(34, 8, true);
                else
                    Engine.setItemVisible(34, 8, false);
                if(MathUtil.getKey() == 5 && historyY != 0)
                {
                    diplomacyOffer = historyData[historyY];
                    runCommand(riverFrame, productionLists[riverFrame][1]);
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
            for(int row = 0; row < historyX; row++)
            {
                int side = historyData[row];
                Engine.setItemFrame(36, 5, side);
                Engine.setItemVisible(36, 5, true);
                Engine.setItemFrame(36, 6, isBlocked(side) ? 1 : 0);
                Engine.setItemVisible(36, 6, side != scrollY);
                String s1 = formatIntPair(92, side + 139);
                String s2 = formatIntPair(160, side + 161);
                Engine.setItemText(36, 7, s1);
                Engine.setItemText(36, 8, s2);
                Engine.setItemText(36, 9, formatIntArg(1578, "" + historyOwners[row]));
                if(side == scrollY)
                {
                    Engine.setItemStyle(36, 10, 1);
                    Engine.setItemText(36, 10, MathUtil.getString(1586));
                } else
                {
                    Engine.setItemStyle(36, 10, 0);
                    Engine.setItemText(36, 10, MathUtil.getString(1580 + historyTypes[row]));
                }
                for(int stat = 0; stat < 5; stat++)
                {
                    int score = getScore(side, stat, false);
                    Engine.setItemText(36, stat + 16, formatIntArg(1636, score + " " + MathUtil.getString(stat + 1658)));
                    Engine.setItemVisible(36, stat + 16, true);
                    Engine.setItemVisible(36, stat + 11, true);
                }

                Engine.setItemVisible(36, 1, row != historyY ? false : true);
                Engine.setItemVisible(36, 2, row == historyY);
                Engine.drawPanel(MathUtil.graphics, 36, left, top + historyCount + (row * historyPage));
            }

            restoreClip();
            if(historyX > 1)
            {
                if(historyY != 0)
                    unitSprites[33].drawFrame(MathUtil.graphics, 2, 114, 25, 0);
                if(historyY != historyX - 1)
                    unitSprites[33].drawFrame(MathUtil.graphics, 4, 114, 273, 0);
            }
            int percent = 0;
            if(victoryTimer != 0)
                percent = MathUtil.clampPercent((historyCount * 100) / victoryTimer);
            boolean disableUpdate = historyX < 1;
            Engine.setItemVisible(34, 11, disableUpdate ? false : historyData[historyY] != scrollY && availabilityDirty);
            if(!disableUpdate)
                drawProgressBar(34, 5, percent);
            break;
        }
    }

    public static boolean isMarked(int i)
    {
        if(i >= 10)
            return false;
        if(victoryFlags[i] == 1)
            return true;
        return false;
    }

    private static void updateLevelSelect(int phase)
    {
        int i = 0;
        switch(phase)
        {
        case 0:
            restoreStates();
            showScreen(10);
            setStateWith(44, 4);
            setStateWith(61, 2);
            // bonusTable holds rows of four: required difficulty, unused, first choice, second choice
            for(i = 0; i < 5; i++)
            {
                if(research < spaceshipData[i << 2] || scienceRate < spaceshipParts || isMarked(spaceshipData[(i << 2) + 2]) || isMarked(spaceshipData[(i << 2) + 3]))
                    continue;
                spaceshipLaunchYear = spaceshipData[(i << 2) + 2];
                spaceshipArrivalYear = spaceshipData[(i << 2) + 3];
                break;
            }

            Engine.setItemTextId(44, 5, 1588 + spaceshipLaunchYear);
            Engine.setItemTextId(44, 12, 1588 + spaceshipArrivalYear);
            Engine.setItemTextId(44, 6, 1598 + spaceshipLaunchYear);
            Engine.setItemTextId(44, 13, 1598 + spaceshipArrivalYear);
            Engine.setItemTextId(44, 7, 1608 + (spaceshipLaunchYear << 1));
            Engine.setItemTextId(44, 8, 1609 + (spaceshipLaunchYear << 1));
            Engine.setItemTextId(44, 14, 1608 + (spaceshipArrivalYear << 1));
            Engine.setItemTextId(44, 15, 1609 + (spaceshipArrivalYear << 1));
            spaceshipOwner = spaceshipLaunchYear;
            updateCursorPosition();
            spaceshipOwner = spaceshipLaunchYear;
            break;

        case 2:
            if(MathUtil.getKey() == 2 || MathUtil.getKey() == 1)
            {
                if(spaceshipOwner == spaceshipLaunchYear)
                    spaceshipOwner = spaceshipArrivalYear;
                else
                    spaceshipOwner = spaceshipLaunchYear;
                updateCursorPosition();
            }
            if(MathUtil.getKey() == 19)
            {
                requestScreen(31, 1);
                pathRoadOnly = false;
                queueScreen(8, true, true);
            }
            if(MathUtil.getKey() == 5)
            {
                victoryFlags[spaceshipOwner] = 1;
                recalcScores(scrollY);
                if(spaceshipOwner == 3)
                {
                    for(i = 0; i < pendingUnits.size; i++)
                    {
                        MapUnit unit = (MapUnit)pendingUnits.items[i];
                        if(isPlayerUnit(unit) && unit.isActive() && !unit.isCity())
                        {
                            unit.setStat(12, 10);
                            unit.setStat(31, 10);
                        }
                    }

                }
                spaceshipParts = findBestRate();
                updateStatusPanel(true);
                reportDirty = true;
                requestScreen(31, 1);
                pathRoadOnly = false;
                queueScreen(8, true, true);
            } else
            if(consumeActionPress())
            {
                saveStates(state);
                requestBackIfIdle();
                queueScreen(14, true, true);
            } else
            if(pathByBoat)
            {
                switch(goToY)
                {
                default:
                    break;

                case 4:
                    if(spaceshipOwner != spaceshipLaunchYear)
                    {
                        spaceshipOwner = spaceshipLaunchYear;
                        updateCursorPosition();
                        requestScreen(31, 1);
                    }
                    break;

                case 11:
                    if(spaceshipOwner != spaceshipArrivalYear)
                    {
                        spaceshipOwner = spaceshipArrivalYear;
                        updateCursorPosition();
                        requestScreen(31, 1);
                    }
                    break;

                case 18:
                    victoryFlags[spaceshipOwner] = 1;
                    recalcScores(scrollY);
                    if(spaceshipOwner == 3)
                    {
                        for(int i2 = 0; i2 < pendingUnits.size; i2++)
                        {
                            MapUnit unit = (MapUnit)pendingUnits.items[i2];
                            if(isPlayerUnit(unit) && unit.isActive() && !unit.isCity())
                            {
                                unit.setStat(12, 10);
                                unit.setStat(31, 10);
                            }
                        }

                    }
                    spaceshipParts = findBestRate();
                    updateStatusPanel(true);
                    reportDirty = true;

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
        if(spaceshipOwner % 2 == 0)
            Engine.loadItemRect(44, 4);
        else
            Engine.loadItemRect(44, 11);
        int i1 = Engine.itemY;
        if(spaceshipOwner % 2 == 0)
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

    private static void updateScrollList(int phase)
    {
        switch(phase)
        {
        case 0:
            menuSprite = cursorSprites[0];
            Engine.setItemVisible(63, 7, !menuWrapped);
            Engine.setItemVisible(63, 8, menuWrapped);
            menuSprite.setStyle(4);
            menuLeft = spaceshipSpeed >> 2;
            Engine.loadItemRect(63, 4);
            menuTextCount = Engine.itemX;
            menuTextWidth = Engine.itemY;
            menuTop = Engine.itemWidth;
            menuBottom = Engine.itemHeight;
            menuRight = menuTextWidth + menuBottom;
            menuHighlight = 0;
            menuTexts = new String[104];
            int j = 0;
            for(int j1 = 893; j1 < 997; j1++)
            {
                menuTexts[j++] = MathUtil.getString(j1);
                if(menuTexts[j - 1] == null)
                    menuTexts[j - 1] = "";
                if(j1 == 894)
                    menuTexts[j - 1] += " " + ((MIDlet)GloftCIVI.instance).getAppProperty("MIDlet-Version");
                short lines[];
                menuHighlight += (lines = menuSprite.wrapText(menuTexts[j - 1], Engine.itemWidth, false))[0] * (menuSprite.getLineHeight() + menuSprite.getLineSpacing());
            }

            showScreen(18);
            setStateWith(63, 4);
            menuFrame = -1;
            break;

        case 1:
            menuTexts = null;
            break;

        case 2:
            int key = MathUtil.getKey();
            menuLeft = spaceshipSpeed >> 2;
            if(key == 19 && !menuWrapped)
            {
                requestScreen(31, 1);
                resetColumnState(63, false);
                queueScreen(4, true, true);
                menuWrapped = false;
            }
            if(key == 18)
                if(menuWrapped && Connection.isAvailable())
                {
                    menuArrowUp = false;
                    setStatusText(MathUtil.getString(64), 9, true, true, 2);
                    menuWrapped = false;
                } else
                if(menuWrapped)
                {
                    resetColumnState(63, false);
                    queueScreen(4, true, true);
                    menuWrapped = false;
                }
            if(MathUtil.isKeyDown(2))
                menuLeft = spaceshipSpeed >> 1;
            else
            if(MathUtil.isKeyDown(1))
                menuLeft = spaceshipSpeed >> 3;
            // wrap the scrolling text around once it has left the visible area
            if(menuRight > menuTextWidth + menuBottom)
                menuRight = menuTextWidth - menuHighlight;
            else
            if(menuRight + menuHighlight < menuTextWidth)
                menuRight = menuTextWidth + menuBottom;
            buildTileFrame(63, 4, softKeyIcons, 0, 0);
            if(MathUtil.isPointerIn(1, softKeyIcons[0], softKeyIcons[1], softKeyIcons[2], softKeyIcons[3]))
            {
                menuFrame = MathUtil.pointerY;
                menuLeft = 0;
            } else
            if(MathUtil.isPointerReleased() && menuFrame != -1)
            {
                if((menuLeft = menuFrame - MathUtil.pointerY) > spaceshipSpeed)
                    menuLeft = spaceshipSpeed;
                else
                if(menuLeft < -spaceshipSpeed)
                    menuLeft = -spaceshipSpeed;
                menuFrame = -1;
            } else
            if(MathUtil.isPointerDragged() && menuFrame != -1)
            {
                if(menuFrame != MathUtil.pointerY)
                {
                    menuRight -= menuFrame - MathUtil.pointerY;
                    menuFrame = MathUtil.pointerY;
                }
            }
            menuRight -= menuLeft;
            if(pathByBoat)
            {
                requestScreen(31, 1);
                resetColumnState(63, false);
            }
            if(pathBlocked)
            {
                if(menuWrapped && Connection.isAvailable())
                {
                    menuArrowUp = false;
                    setStatusText(MathUtil.getString(64), 9, true, true, 2);
                } else
                {
                    queueScreen(4, true, true);
                }
                menuWrapped = false;
            }
            break;

        case 3:
            saveClip();
            MathUtil.setClip(menuTextCount, menuTextWidth, menuTop, menuBottom);
            int y = menuRight;
            menuSprite.setPalette(0);
            int textId = 893;
            for(int line = 0; textId < 997 && y <= menuTextWidth + menuBottom; line++)
            {
                short wrapped[];
                int height = (wrapped = menuSprite.wrapText(menuTexts[line], menuTop, false))[0] * (menuSprite.getLineHeight() + menuSprite.getLineSpacing());
                if(y + menuBottom > menuTextWidth && y + height + menuSprite.getLineHeight() >= menuTextWidth)
                    menuSprite.drawWrappedText(MathUtil.graphics, menuTexts[line], wrapped, 120, y, 0, -1, 1);
                y += height;
                textId++;
            }

            restoreClip();
            break;
        }
    }
}
