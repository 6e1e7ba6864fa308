import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends Engine {
    private static boolean volumeSyncSuspended;
    private static int frameDelta;
    private static int selfContextInt;
    private static short mode = 0;
    public static int currentScreen = -1;
    private static int currentState = -1;
    public static int currentScreen2 = -1;
    private static boolean paused2;
    private static boolean dirty2;
    private static int moveCount;
    private static int[] screenHistory = new int[5];
    private static int[] dialogTimes = new int[20];
    private static boolean busy;
    private static boolean started = false;
    private static boolean finished;
    private static int screenParam;
    private static int screenFlags;
    public static short[] bonusFlags2;
    private static short[] eraStartYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] yearMarks = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static ObjectList unitList = new ObjectList();
    public static MapUnit selectedUnit = null;
    public static Panel[] channels = new Panel[5];
    public static int sceneIndex;
    public static int currentPlayer;
    public static int selectedIndex;
    public static int balance;
    public static int balanceTier;
    private static int weightedScore;
    private static int revenueOffset;
    public static int funds;
    private static int costRate;
    private static int incomeRate;
    private static int cappedSum;
    public static int accumulatedPoints;
    private static boolean dirty;
    private static short[] shortTable;
    private static long[] timers;
    private static int[] timerScreens;
    private static boolean[] timerActive;
    private static boolean[] timerExpired;
    private static byte[] fieldData;
    private static final byte[] constTable;
    private static byte[] kindTable;
    private static byte[] weightTable;
    private static ObjectList cityList2;
    private static ObjectList enemyList;
    private static boolean loaded;
    private static boolean keyHandled;
    private static boolean keyPressed;
    private static boolean keyReleased;
    private static boolean countdownFinished;
    private static int[] channelStates;
    private static boolean[] slotEnabled;
    private static boolean allReady;
    private static boolean dragDone;
    private static boolean transitionDone;
    private static boolean tapped;
    private static boolean dragBlocked;
    private static boolean transitionActive;
    private static boolean useSystemVolume;
    private static byte[] byteGameData;
    private static byte[] aliasData;
    private static int linkedIndex;
    private static Sprite overlaySprite;
    private static boolean volumeSyncEnabled;
    private static int volumeLevel;
    private static int lastSystemVolume;

    public final void update() {
        if (mode != 0 && --mode == 0 && (currentScreen == 8 || currentScreen == 32)) {
            countdownFinished = true;
        }
        try {
            int delta = frameDelta = MathUtil.frameDelta;
            for (int i = 0; i < 5; ++i) {
                if (channels != null && channels[i] != null) {
                    channels[i].tick(delta);
                }
            }
            if (tapped || transitionDone) {
                tapped = false;
            }
            for (int fili = 0; fili < channelStates.length; ++fili) {
                if (aliasTable(fili) == 4 && allReady && !dragDone && slotEnabled[fili]) {
                    handleKey(fili);
                }
            }
            if (MathUtil.isPointerPressed()) {
                if (currentScreen == 8 || currentScreen == 25) {
                    dragDone = !dragBlocked;
                }
            }
            if (MathUtil.isPointerReleased()) {
                if (System.currentTimeMillis() < 100L && MathUtil.pointerX > 0 && MathUtil.pointerX < 240 && MathUtil.pointerY > 0 && MathUtil.pointerY < 320) {
                    tapped = true;
                }
                if (dragDone) {
                    dragDone = false;
                }
            }
            if (paused2) {
                handleSceneEvent(currentScreen, 0);
                paused2 = false;
            }
            int n4 = frameDelta;
            // count down the active timers of this screen and flag those that ran out
            for (int n6 = 0; n6 < 7; ++n6) {
                timerExpired[n6] = false;
                if ((timerScreens[n6] == currentScreen || timerScreens[n6] == -1) && timerActive[n6] && timers[n6] > 0L) {
                    timers[n6] -= n4;
                    if (timers[n6] <= 0L) {
                        timerExpired[n6] = true;
                        timers[n6] = 0L;
                    }
                }
            }
            handleSceneEvent(currentScreen, 2);
            handleSceneEvent(currentScreen, 3);
            if (dirty2) {
                handleSceneEvent(currentScreen, 1);
                dirty2 = false;
            }
            if (transitionDone) {
                transitionDone = false;
                transitionActive = false;
                allReady = true;
            }
            boolean b2 = true;
            for (int n7 = 0; n7 < channelStates.length; ++n7) {
                if (aliasTable(n7) != 0) {
                    Engine.updateChannel(n7);
                    if (Engine.isChannelFinished(n7)) {
                        if (aliasTable(n7) == 3) {
                            setState(n7, 4);
                            allReady = true;
                        } else if (aliasTable(n7) == 6) {
                            transitionDone = true;
                            setState(n7, 7);
                        } else if (aliasTable(n7) == 7) {
                            setState(n7, 0);
                        }
                    }
                }
                if (!allReady && !Engine.isChannelFinished(n7)) {
                    b2 = false;
                }
            }
            if (!allReady) {
                allReady = b2;
            }
            for (int n8 = 0; n8 < channelStates.length; ++n8) {
                if (aliasTable(n8) == 4) {
                    Engine.advanceChannel(n8, frameDelta);
                }
            }
            if (MathUtil.isPointerReleased()) {
                dragBlocked = false;
            }
            // follow the device volume while sound is playing
            if (volumeSyncEnabled && !volumeSyncSuspended && currentScreen != 3 && byteGameData != null && byteGameData[118] != 2) {
                try {
                    final Controllable controllable;
                    if ((controllable = Panel.getControllable(0)) != null) {
                        int level = ((VolumeControl) controllable.getControl("VolumeControl")).getLevel();
                        if (!useSystemVolume) {
                            level = 80;
                        }
                        if (level < 1) {
                            level = 1;
                        }
                        if (lastSystemVolume != level) {
                            lastSystemVolume = level;
                            if (level > 95) {
                                level = 100;
                            } else if (level < 1) {
                                level = 1;
                            }
                            volumeLevel = level;
                            saveSys();
                        }
                    }
                }
                catch (Exception ex) {}
            }
            applyPendingScreen();
            for (int n10 = 0; n10 < dialogTimes.length; ++n10) {
                if (dialogTimes[n10] > 0) {
                    dialogTimes[n10] = 0;
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static void broadcastEvent(final int n) {
        MapUnit.changed = false;
        MapUnit mapUnit = null;
        for (int i = 0; i < unitList.size; ++i) {
            mapUnit = (MapUnit) unitList.items[i];
            mapUnit.handleEvent(n);
        }
        for (int j = 0; j < cityList2.size; ++j) {
            mapUnit = (MapUnit) cityList2.items[j];
            mapUnit.handleEvent(n);
        }
        for (int k = 0; k < enemyList.size; ++k) {
            mapUnit = (MapUnit) enemyList.items[k];
            mapUnit.handleEvent(n);
        }
        if (containsId(9) && selectedUnit != null) {
            requestScreen(48, 1);
            addEffect(selectedUnit.mapX, selectedUnit.mapY, 6, true);
            removeUnit(selectedUnit, true, true);
            updateStatusPanel(true);
        }
    }

    static void refreshTotals(final boolean b, final boolean b2) {
        if (b) {
            computeRates();
            funds += incomeRate - costRate;
        }
        if (b2 && linkedIndex != -1) {
            accumulatedPoints += sumField(currentPlayer, 19);
        }
        cappedSum = MathUtil.min(sumField(currentPlayer, 23), 999);
        weightedScore = computeWeightedScore(currentPlayer);
        final int sumField = sumField(currentPlayer, 2);
        final int computeExpenses = computeExpenses();
        final int revenue = sumRevenue(currentPlayer) - revenueOffset;
        balance = sumField + weightedScore + selfContextInt - computeExpenses - revenue;
        funds = MathUtil.min(funds = MathUtil.max(0, funds), 99999);
        final int tier = computeBalanceTier();
        if (tier != balanceTier) {
            updateStatusPanel(true);
        }
    }

    public static void computeRates() {
        incomeRate = sumField(currentPlayer, 15);
        incomeRate += sumField(currentPlayer, 16);
        costRate = computeRepairCost();
        costRate += computeUpkeep();
        costRate += computeLevelScore() / 10;
    }

    private static int computeExpenses() {
        int i = 2 * countEntitiesOfKind(currentPlayer);
        if(isMarked(1)) {
            for(int j = 0; j < unitList.size; j++) {
                MapUnit mapunit = (MapUnit)unitList.items[j];
                if(isPlayerUnit(mapunit) && mapunit.isAlive() && mapunit.isExempt())
                    i--;
            }
        }

        return i;
    }

    private static int sumRevenue(final int n) {
        int n2 = 0;
        for (int i = 0; i < unitList.size; ++i) {
            final MapUnit mapUnit = (MapUnit) unitList.items[i];
            if (mapUnit.isAlive() && mapUnit.getOwner() == n && mapUnit.output != 0) {
                n2 += mapUnit.getRevenue(1);
            }
        }
        int n3 = n2 / 2;
        if (n == currentPlayer && isMarked(4)) {
            n3 += n3 * -25 / 100;
        }
        return n3;
    }

    private static void updateBalanceTier() {
        balanceTier = computeBalanceTier();
    }

    private static int computeBalanceTier() {
        int n = 0;
        if (balance >= 11) {
            n = 1;
        } else if (balance >= 0) {
            n = 0;
        } else if (balance > -10) {
            n = 2;
        } else if (balance > -20) {
            n = 3;
        } else {
            n = 4;
        }
        return n;
    }

    private static void applyPendingScreen() {
        if (currentState != -1) {
            // state 0 goes back to the previous screen in the history ring
            if (currentState == 0 && moveCount > 0) {
                --moveCount;
                currentScreen = screenHistory[moveCount % 5];
            } else {
                screenHistory[moveCount % 5] = currentScreen;
                ++moveCount;
                currentScreen = currentState;
            }
            currentState = -1;
            screenFlags = 0;
            switch (currentScreen) {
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
                    screenFlags |= 8;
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

    private static void queueScreen(final int currentState, final boolean dirty2, final boolean paused2) {
        GameScreen.currentScreen2 = currentScreen;
        GameScreen.currentState = currentState;
        if (dirty2) {
            GameScreen.dirty2 = true;
        }
        if (paused2) {
            GameScreen.paused2 = true;
        }
        dirty = true;
    }

    private static void resetScreen(final boolean b, final boolean b2) {
        queueScreen(0, true, b2);
    }
}
