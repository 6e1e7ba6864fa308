import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends Engine {
    private static boolean gameStarted;
    private static int frameCount;
    private static int tickCount;
    private static short repaintMode = 0;
    public static int state = -1;
    private static int previousState = -1;
    public static int nextState = -1;
    private static boolean stateChanged;
    private static boolean stateLocked;
    private static int stateTimer;
    private static int[] stateStack = new int[5];
    private static int[] keyBuffer = new int[20];
    private static boolean layoutReady;
    private static boolean menuClosing = false;
    private static boolean resourcesLoaded;
    private static int terrainSize;
    private static int cursorX;
    public static short[] cityYs;
    private static short[] eraStartYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static ObjectList pendingUnits = new ObjectList();
    public static MapUnit activeUnit = null;
    public static Panel[] soundEffects = new Panel[5];
    public static int screenWidth;
    public static int scrollY;
    public static int scrollLimit;
    public static int attackStrength;
    public static int defenseStrength;
    private static int combatResult;
    private static int combatFrame;
    public static int gold;
    private static int goldIncome;
    private static int scienceIncome;
    private static int taxRate;
    public static int scienceRate;
    private static boolean justShown;
    private static short[] bufferRegions;
    private static long[] timers;
    private static int[] timerDurations;
    private static boolean[] timerActive;
    private static boolean[] timerRepeat;
    private static byte[] channelVolumes;
    private static final byte[] resourcePairs;
    private static byte[] unitAttack;
    private static byte[] unitDefense;
    private static ObjectList unitStack;
    private static ObjectList unitPath;
    private static boolean fortifyPending;
    private static boolean buildMenuOpen;
    private static boolean buildQueued;
    private static boolean treatyPending;
    private static boolean needsRedraw;
    private static int[] pathXs;
    private static boolean[] pathClosed;
    private static boolean pathValid;
    private static boolean pathFound;
    private static boolean pathBlocked;
    private static boolean pathByBoat;
    private static boolean pathByAir;
    private static boolean pathRoadOnly;
    private static boolean exploring;
    private static byte[] exploreXs;
    private static byte[] exploreYs;
    private static int spaceshipParts;
    private static Sprite menuSprite;
    private static boolean menuArrowDown;
    private static int menuArrowTimer;
    private static int keyboardRow;

    public final void update() {
        if (repaintMode != 0 && --repaintMode == 0 && (state == 8 || state == 32)) {
            needsRedraw = true;
        }
        try {
            int delta = frameCount = MathUtil.frameDelta;
            for (int i = 0; i < 5; ++i) {
                if (soundEffects != null && soundEffects[i] != null) {
                    soundEffects[i].tick(delta);
                }
            }
            if (pathByBoat || pathBlocked) {
                pathByBoat = false;
            }
            for (int fili = 0; fili < pathXs.length; ++fili) {
                if (getLowBits(fili) == 4 && pathValid && !pathFound && pathClosed[fili]) {
                    handleKey(fili);
                }
            }
            if (MathUtil.isPointerPressed()) {
                if (state == 8 || state == 25) {
                    pathFound = !pathByAir;
                }
            }
            if (MathUtil.isPointerReleased()) {
                if (System.currentTimeMillis() < 100L && MathUtil.pointerX > 0 && MathUtil.pointerX < 240 && MathUtil.pointerY > 0 && MathUtil.pointerY < 320) {
                    pathByBoat = true;
                }
                if (pathFound) {
                    pathFound = false;
                }
            }
            if (stateChanged) {
                updateState(state, 0);
                stateChanged = false;
            }
            int n4 = frameCount;
            // count down the active timers of this screen and flag those that ran out
            for (int n6 = 0; n6 < 7; ++n6) {
                timerRepeat[n6] = false;
                if ((timerDurations[n6] == state || timerDurations[n6] == -1) && timerActive[n6] && timers[n6] > 0L) {
                    timers[n6] -= n4;
                    if (timers[n6] <= 0L) {
                        timerRepeat[n6] = true;
                        timers[n6] = 0L;
                    }
                }
            }
            updateState(state, 2);
            updateState(state, 3);
            if (stateLocked) {
                updateState(state, 1);
                stateLocked = false;
            }
            if (pathBlocked) {
                pathBlocked = false;
                pathRoadOnly = false;
                pathValid = true;
            }
            boolean b2 = true;
            for (int n7 = 0; n7 < pathXs.length; ++n7) {
                if (getLowBits(n7) != 0) {
                    Engine.updateChannel(n7);
                    if (Engine.isChannelFinished(n7)) {
                        if (getLowBits(n7) == 3) {
                            setState(n7, 4);
                            pathValid = true;
                        } else if (getLowBits(n7) == 6) {
                            pathBlocked = true;
                            setState(n7, 7);
                        } else if (getLowBits(n7) == 7) {
                            setState(n7, 0);
                        }
                    }
                }
                if (!pathValid && !Engine.isChannelFinished(n7)) {
                    b2 = false;
                }
            }
            if (!pathValid) {
                pathValid = b2;
            }
            for (int n8 = 0; n8 < pathXs.length; ++n8) {
                if (getLowBits(n8) == 4) {
                    Engine.advanceChannel(n8, frameCount);
                }
            }
            if (MathUtil.isPointerReleased()) {
                pathByAir = false;
            }
            // follow the device volume while sound is playing
            if (menuArrowDown && !gameStarted && state != 3 && exploreXs != null && exploreXs[118] != 2) {
                try {
                    final Controllable controllable;
                    if ((controllable = Panel.getControllable(0)) != null) {
                        int level = ((VolumeControl) controllable.getControl("VolumeControl")).getLevel();
                        if (!exploring) {
                            level = 80;
                        }
                        if (level < 1) {
                            level = 1;
                        }
                        if (keyboardRow != level) {
                            keyboardRow = level;
                            if (level > 95) {
                                level = 100;
                            } else if (level < 1) {
                                level = 1;
                            }
                            menuArrowTimer = level;
                            saveSys();
                        }
                    }
                }
                catch (Exception ex) {}
            }
            applyPendingScreen();
            for (int n10 = 0; n10 < keyBuffer.length; ++n10) {
                if (keyBuffer[n10] > 0) {
                    keyBuffer[n10] = 0;
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void broadcastEvent(final int n) {
        MapUnit.actionTakenThisTurn = false;
        MapUnit mapUnit = null;
        for (int i = 0; i < pendingUnits.size; ++i) {
            mapUnit = (MapUnit) pendingUnits.items[i];
            mapUnit.tick(n);
        }
        for (int j = 0; j < unitStack.size; ++j) {
            mapUnit = (MapUnit) unitStack.items[j];
            mapUnit.tick(n);
        }
        for (int k = 0; k < unitPath.size; ++k) {
            mapUnit = (MapUnit) unitPath.items[k];
            mapUnit.tick(n);
        }
        if (hasEntry(9) && activeUnit != null) {
            requestScreen(48, 1);
            addEffect(activeUnit.posX, activeUnit.posY, 6, true);
            removeUnit(activeUnit, true, true);
            updateStatusPanel(true);
        }
    }

    static void refreshTotals(final boolean b, final boolean b2) {
        if (b) {
            computeRates();
            gold += scienceIncome - goldIncome;
        }
        if (b2 && spaceshipParts != -1) {
            scienceRate += sumField(scrollY, 19);
        }
        taxRate = MathUtil.min(sumField(scrollY, 23), 999);
        combatResult = computeWeightedScore(scrollY);
        final int sumField = sumField(scrollY, 2);
        final int computeExpenses = computeExpenses();
        final int revenue = sumRevenue(scrollY) - combatFrame;
        attackStrength = sumField + combatResult + tickCount - computeExpenses - revenue;
        gold = MathUtil.min(gold = MathUtil.max(0, gold), 99999);
        final int tier = computeBalanceTier();
        if (tier != defenseStrength) {
            updateStatusPanel(true);
        }
    }

    public static void computeRates() {
        scienceIncome = sumField(scrollY, 15);
        scienceIncome += sumField(scrollY, 16);
        goldIncome = computeRepairCost();
        goldIncome += computeUpkeep();
        goldIncome += computeLevelScore() / 10;
    }

    private static int computeExpenses() {
        int i = 2 * countEntitiesOfKind(scrollY);
        if(isMarked(1)) {
            for(int j = 0; j < pendingUnits.size; j++) {
                MapUnit mapunit = (MapUnit)pendingUnits.items[j];
                if(isPlayerUnit(mapunit) && mapunit.isAlive() && mapunit.isExempt())
                    i--;
            }
        }

        return i;
    }

    private static int sumRevenue(final int n) {
        int n2 = 0;
        for (int i = 0; i < pendingUnits.size; ++i) {
            final MapUnit mapUnit = (MapUnit) pendingUnits.items[i];
            if (mapUnit.isAlive() && mapUnit.getOwner() == n && mapUnit.output != 0) {
                n2 += mapUnit.getRevenue(1);
            }
        }
        int n3 = n2 / 2;
        if (n == scrollY && isMarked(4)) {
            n3 += n3 * -25 / 100;
        }
        return n3;
    }

    private static void updateBalanceTier() {
        defenseStrength = computeBalanceTier();
    }

    private static int computeBalanceTier() {
        int n = 0;
        if (attackStrength >= 11) {
            n = 1;
        } else if (attackStrength >= 0) {
            n = 0;
        } else if (attackStrength > -10) {
            n = 2;
        } else if (attackStrength > -20) {
            n = 3;
        } else {
            n = 4;
        }
        return n;
    }

    private static void applyPendingScreen() {
        if (previousState != -1) {
            // state 0 goes back to the previous screen in the history ring
            if (previousState == 0 && stateTimer > 0) {
                --stateTimer;
                state = stateStack[stateTimer % 5];
            } else {
                stateStack[stateTimer % 5] = state;
                ++stateTimer;
                state = previousState;
            }
            previousState = -1;
            cursorX = 0;
            switch (state) {
                case 1:
                case 2:
                case 4:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 19:
                case 23:
                case 27:
                case 33: {
                    cursorX |= 8;
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    private static void goToScreen(final int n) {
        queueScreen(n, true, true);
    }

    private static void queueScreen(final int previousState, final boolean stateLocked, final boolean stateChanged) {
        GameScreen.nextState = state;
        GameScreen.previousState = previousState;
        if (stateLocked) {
            GameScreen.stateLocked = true;
        }
        if (stateChanged) {
            GameScreen.stateChanged = true;
        }
        justShown = true;
    }

    private static void resetScreen(final boolean b, final boolean b2) {
        queueScreen(0, true, b2);
    }
}
