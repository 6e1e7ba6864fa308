public final class GameScreen extends Engine {

    private static short repaintMode = 0;
    public static int state = -1;
    public static int nextState = -1;
    private static boolean stateChanged;
    private static int[] stateStack;
    private static boolean menuClosing = false;
    private static int menuItemCount;
    private static boolean resourcesLoaded;
    private static int specialCount;
    private static int mapWidth;
    private static int mapHeight;
    private static int viewX;
    private static int[] tileColors;
    private static int visibilityCount;
    private static int cityCount = 0;
    private static boolean cityViewOpen = false;
    private static int selectedCity;
    private static short[] yearSteps;
    private static short[] eraStartYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] eraScores = {100, 200, 300, 400, 500, 600, 700};
    private static byte[] eraBonuses = {0, 6, 10, 20, 30, 40, 50};
    private static boolean paused;
    private static boolean hidden;
    private static int[] scoreTable;
    private static int selectedIndex = -1;
    private static int listSize = 0;

    public static Tile[][] tiles;
    public static MapUnit activeUnit = null;

    public static Sprite[] unitSprites = new Sprite[34];
    public static Panel[] soundEffects = new Panel[5];

    private static boolean musicEnabled = false;
    private static boolean soundEnabled = false;

    public static int[] softKeyLabels = new int[4];
    public static short[] softKeyIcons = new short[4];

    public static int screenWidth;
    public static int screenHeight;

    private static int clipX;
    private static int clipY;

    private static int clipWidth;
    private static int clipHeight;
    private static int centerX;
    private static int centerY;

    public static int mapPixelWidth;
    public static int mapPixelHeight;

    public static int scrollY;

    private static int techLevel = 1;

    private static boolean techScreenOpen = false;

    private static boolean messagesEnabled = true;

    private static boolean justShown;

    private static long[] timers;

    private static boolean[] timerRepeat;
    private static byte[] channelVolumes;

    private static boolean soundReady;
    private static boolean resourceDone;
    static boolean lowMemory;
    private static boolean unitListOpen;
    private static boolean treatyPending;

    private static byte[] aiTargets;

    private static boolean showGrid;
    private static boolean needsRedraw;
    private static int inputDelay;

    private static int lastKey;
    private static int keyRepeatDelay;
    private static int keyRepeatTimer;

    private static int minimapOffset;
    private static int minimapSelection;

    private static boolean minimapOpen;
    private static int minimapSize;
    private static boolean zoomedOut;

    private static int zoomLevel;
    private static int zoomTileSize;

    private static short[] pathParents;
    private static short[] pathDepths;

    private static boolean pathFound;
    private static boolean pathBlocked;
    private static boolean pathByBoat;

    private static int goToX;
    private static int goToY;

    public static int targetX;
    public static int targetY;

    private static int goToMode;
    private static int lastTargetX;
    private static int lastTargetY;
    private static int lastTargetUnit;

    private static int moveStep;
    private static int moveFrame;
    private static boolean moving;
    private static ObjectList visibleCities;
    private static int subState;

    private static int subStateCount;
    private static int titleTimer;
    private static int replayIndex;

    private static short[] buildTileFrame(int screen, int index, short[] rect, int offsetX, int offsetY) {
        short[] frame = rect;
        if (rect == null) {
            frame = new short[4];
        }
        selectElement(screen, index);

        int frameHeight = 0;
        int frameWidth = 0;
        if (elementType == 1) {
            frameHeight = elementHeight;
            frameWidth = elementWidth;
        } else if (elementType == 12) {
            int v;
            if ((v = elementFrame) == -1) {
                frame[0] = 0;
                frame[1] = 0;
                frame[2] = 0;
                frame[3] = 0;
                return frame;
            }
            if (unitSprites[elementSprite].rectCount(v) > 0) {
                unitSprites[elementSprite].getRect(v, 0, softKeyLabels, 0);

                frameWidth = softKeyLabels[2];
                frameHeight = softKeyLabels[3];
                elementX += softKeyLabels[0];
                elementY += softKeyLabels[1];
            } else {
                elementX += unitSprites[elementSprite].offsetX(v);
                elementY += unitSprites[elementSprite].offsetY(v);
                frameHeight = unitSprites[elementSprite].heightOf(v);
                frameWidth = unitSprites[elementSprite].widthOf(v);
            }
        }

        if (screen == 29 && index >= 19 && index <= 24) {
            frameWidth = 0;
            frameHeight = 0;
        }

        setShortRect(frame, 0, elementX + offsetX, elementY + offsetY, frameWidth, frameHeight);
        if (screen == 26 && index == 1) {
            setShortRect(frame, 0, elementX + offsetX, elementY + offsetY, frameWidth, frameHeight + 20);
        }

        return frame;
    }

    private final static void undoMove(int screen, int index) {
        if (screen == -1) {
            return;
        }
        if (state == 4
                || state == 15
                || state == 27) {
            selectElement(screen, index);
            if (elementAnimation != -1) {
                setAnimationFocus(screen, index, false);
            } else {
                if (elementSubFrame >= 0) {
                    elementSubFrame--;
                    refreshSubFrame(screen);
                } else {
                    elementFrame--;
                }
            }
            commitElement(screen, index);
            repaintElement(screen, index);
            return;
        }
        setElementFocus(screen, index, false);
    }

    private static void handleKey(int keyDown) {
        int maxIndex = elementCount(keyDown);
        short x = pathParents[keyDown];
        short y = pathDepths[keyDown];

        if (lastKey != keyDown) {
            keyRepeatDelay = 4;
            keyRepeatTimer = 0;
            cityCount = 0;
        }

        lastKey = keyDown;
        int command = MathUtil.lastKey();

        if (MathUtil.lastKey() == 19
                && state == 8) {
            selectElement(18, 0);
            if (elementFrame == 0) {
                if (!isEnabled(37) && !isEnabled(59) && !isEnabled(60)) {
                    MathUtil.clearKey();
                    return;
                }
            }
        }

        if ((targetX == 18
                || targetX == 38)
                && (MathUtil.lastKey() == 17
                || MathUtil.lastKey() == 6
                || MathUtil.lastKey() == 16)) {
            MathUtil.clearKey();
            return;
        }

        if ((targetX == 30 || targetX == 29)
                && (MathUtil.lastKey() == 17
                || MathUtil.lastKey() == 6 && pathByBoat)) {
            MathUtil.clearKey();
            return;
        }

        if (targetX == 22) {
            if (MathUtil.lastKey() == 16
                    || MathUtil.lastKey() == 6) {
                MathUtil.clearKey();
                return;
            }
        }

        if (targetX == 25) {
            if (MathUtil.lastKey() == 17
                    || MathUtil.lastKey() == 6) {
                MathUtil.clearKey();
                return;
            }
        }

        if (MathUtil.lastKey() == 17
                && lowMemory) {
            MathUtil.clearKey();
            return;
        }

        if (replayIndex == 2
                && (command == 6
                || command == 17)) {
            return;
        }

        if (state == 22) {
            flipMenuOption(false);
            setState(37, 0);
        }
        if (isEnabled(37)
                && (titleTimer == 78
                || titleTimer == 98
                || titleTimer == 103)
                && state == 8) {
            flipMenuOption(false);
            setState(37, 0);
        }
        if (isEnabled(37)
                && menuItemCount == 5
                && titleTimer == 99
                && state == 8) {
            flipMenuOption(false);
            setState(37, 0);
        }

        if (isEnabled(37)) {
            if (command == 5) {
                if ((textScroll + 3) < textLineCount) {
                    if (textLineCount == 4) {
                        textScroll += 2;
                    } else {
                        textScroll += 3;
                    }
                } else {
                    if (!isEnabled(59)) {
                        flipMenuOption(false);
                        setState(37, 0);
                        MathUtil.clearKey();
                        return;
                    }
                }
                if (!isEnabled(59)) {
                    MathUtil.clearKey();
                }
            }

            if (isEnabled(37) && command != 5
                    && command != 18 && command != 1 && command != 2 && command != 3 && command != 4
                    && !MathUtil.wasPressed(3) && !MathUtil.wasPressed(4) && !MathUtil.wasPressed(2) && !MathUtil.wasPressed(1)) {
                MathUtil.clearKey();
                return;
            }
        }

        goToMode = 0;
        if (keyDown == 35) {
            for (int i = maxIndex - 1; i >= 0; i--) {
                selectElement(keyDown, i);
                if (elementVisible && elementActive) {
                    goToMode++;
                }
            }
        }

        if (isEnabled(19) && keyDown == 19) {
            needsRedraw = false;
            zoomLevel = 0;
            for (int i = maxIndex - 1; i >= 0; i--) {
                selectElement(keyDown, i);
                if (elementVisible && elementActive) {
                    zoomLevel++;
                }
            }
            if (zoomLevel >= 2) {

                if (command != 2
                        && command != 1
                        && command != 18
                        && command != 5) {
                    MathUtil.clearKey();
                }
            }
        }

        for (int i = maxIndex - 1; i >= 0; i--) {
            boolean iw;
            selectElement(keyDown, i);
            iw = elementVisible && elementActive;
            if (iw) {
                buildTileFrame(keyDown, i, softKeyIcons, x, y);

                if (keyDown == 0) {
                    needsRedraw = true;

                    if (keyRepeatTimer == 0) {
                        setFocus(keyDown, keyRepeatTimer, true);
                    }
                    int focusedCount = min(9, 4);
                    // entries 3 and 4 are skipped when their option is unavailable
                    int hiddenCount = 0;

                    if (command == 2) {

                        if (keyRepeatTimer < 8) {
                            requestScreen(31, 1);
                        }
                        keyRepeatTimer++;

                        if (keyRepeatTimer >= 3) {
                            if (!Connection.isAvailable()) {
                                hiddenCount++;
                            }
                            if (!Connection.isReady()) {
                                hiddenCount++;
                            }
                        }
                        if (keyRepeatTimer == 3) {
                            if (!Connection.isAvailable()) {
                                keyRepeatTimer++;
                            } else {
                                if (hiddenCount > 0) {
                                    hiddenCount--;
                                }
                            }
                        }
                        if (keyRepeatTimer == 4) {
                            if (!Connection.isReady()) {
                                keyRepeatTimer++;
                            }
                        }

                        if (keyRepeatTimer >= 9) {
                            keyRepeatTimer = 8;
                            return;
                        }

                        if (keyRepeatTimer > cityCount + focusedCount + hiddenCount - 1) {
                            cityCount++;
                        }

                        if (keyRepeatTimer == 9) {
                            keyRepeatTimer = 0;
                            cityCount = 0;
                        }

                        setFocus(keyDown, keyRepeatTimer, true);

                    }
                    if (command == 1) {
                        if (keyRepeatTimer > 0) {
                            requestScreen(31, 1);
                        }
                        keyRepeatTimer--;
                        if (keyRepeatTimer < 0) {
                            keyRepeatTimer = 0;
                            return;
                        }

                        int tmp = cityCount;

                        if (keyRepeatTimer == 4) {
                            if (!Connection.isReady()) {
                                keyRepeatTimer--;
                            }
                        }

                        if (keyRepeatTimer == 3) {
                            if (!Connection.isAvailable()) {
                                keyRepeatTimer--;
                            }
                        }

                        if (keyRepeatTimer > 3) {
                            if (!Connection.isAvailable()) {
                                hiddenCount++;
                            }
                            if (!Connection.isReady()) {
                                hiddenCount++;
                            }
                        }

                        if (keyRepeatTimer < tmp + hiddenCount && tmp > 0) {
                            cityCount--;
                        }

                        if (keyRepeatTimer < 0) {
                            keyRepeatTimer = 8;
                            int startCount = 9 - focusedCount;

                            if (!Connection.isAvailable()) {
                                startCount--;
                            }
                            if (!Connection.isReady()) {
                                startCount--;
                            }
                            cityCount = max(0, startCount);
                        }
                        setFocus(keyDown, keyRepeatTimer, true);

                    }
                    if (command == 5 || command == 18) {
                        pathFound = true;

                        setFocus(-1, -1, false);
                        pathByBoat = false;
                        targetX = -1;
                        targetY = -1;
                        try {
                            Thread.sleep(200L);
                        } catch (Exception e_) {
                        }
                        MathUtil.clearKey();
                        return;
                    }
                    return;
                }
                if (keyDown == 1 || keyDown == 5) {
                    return;
                }

                if (keyDown == 19) {
                    if (command == 1) {
                        zoomTileSize++;
                        if (zoomTileSize > 8 + zoomLevel - 1) {
                            zoomTileSize = 8;
                        }
                    }
                    if (command == 2) {
                        zoomTileSize--;
                        if (zoomTileSize < 8) {
                            zoomTileSize = 8 + zoomLevel - 1;
                        }
                    }
                    setFocus(keyDown, zoomTileSize, true);
                    if (command == 5) {
                        pathFound = true;
                        setFocus(-1, -1, false);
                        pathByBoat = false;
                        targetX = -1;
                        targetY = -1;
                        needsRedraw = true;

                        if (activeUnit != null) {

                            int y_index2 = 19;

                            resetColumnState(19, false);
                        }
                        zoomTileSize = 8;
                    }
                    return;
                }

                if (keyDown == 29) {

                    if (((command == 16) && replayIndex == 2) && state == 8) {
                        minimapSize = 19;
                        setFocus(29, minimapSize, true);
                    }
                    if ((command == 16) && !isEnabled(27)) {
                        minimapSize = 19;
                        setFocus(keyDown, 26, true);
                        pathBlocked = true;
                        pathByBoat = false;
                        pathFound = true;
                        return;
                    }

                    if (!needsRedraw) {
                        if (command == 1) {
                            minimapSize++;
                            if (minimapSize > 19 + countPath(0) - 1) {
                                minimapSize = 19;
                            }
                            setFocus(29, minimapSize, true);
                            pathBlocked = true;
                            pathByBoat = true;
                        }
                        if (command == 2) {
                            minimapSize--;
                            if (minimapSize < 19) {
                                minimapSize = 19 + countPath(0) - 1;
                            }
                            setFocus(29, minimapSize, true);
                            pathBlocked = true;
                            pathByBoat = true;

                        }
                        setFocus(29, minimapSize, true);
                        pathBlocked = true;
                        pathByBoat = true;

                        if (command == 5) {
                            pathBlocked = true;
                            System.out.println("GUI.SCENE_UNIT_ACTION");
                            pathFound = true;
                            setFocus(-1, -1, false);
                            pathByBoat = true;
                            targetX = -1;
                            targetY = -1;

                        }
                        return;
                    }
                }
                if (keyDown == 3 || keyDown == 35) {
                    int y_index = (keyDown == 3) ? 4 : 10;
                    pathBlocked = true;
                    pathByBoat = true;
                    if (command == 3) {
                        inputDelay--;
                        if (inputDelay < 0) {
                            inputDelay = 0;
                        }
                    } else if (command == 4) {
                        inputDelay++;
                        if (inputDelay > 1) {
                            inputDelay = 1;
                        }
                    }
                    if (goToMode == 1) {
                        inputDelay = 0;
                    }

                    setFocus(keyDown, y_index + inputDelay, true);
                    if (command == 19 && nextState == 4) {
                        if (subState != 1 && subState != 5) {
                            setFocus(keyDown, 7, true);

                            resetColumnState(subStateCount, false);
                            setFocus(-1, -1, false);
                            pathByBoat = false;
                            targetX = -1;
                            targetY = -1;
                        }
                    }
                    if (command == 5 || command == 18) {
                        setFocus(keyDown, y_index + inputDelay, true);
                        pathFound = true;
                        setFocus(-1, -1, false);
                        pathByBoat = false;
                        targetX = -1;
                        targetY = -1;
                    }
                    return;
                }

                if (keyDown == 10) {
                    if (command == 19) {
                        setFocus(keyDown, 35, true);
                        pathFound = true;
                        needsRedraw = true;
                    }
                    if (command == 5 && techLevel == 1 && !isEnabled(27)) {
                        selectElement(keyDown, 33);
                        if (elementVisible && elementActive) {
                            setFocus(keyDown, 33, true);
                        }
                        selectElement(keyDown, 34);
                        if (elementVisible && elementActive) {
                            setFocus(keyDown, 34, true);
                        }
                        pathBlocked = true;
                        pathByBoat = true;
                        pathFound = true;
                    }
                } else if (keyDown == 9 && i == 4) {
                    if (command == 5 || command == 18) {
                        setFocus(keyDown, 4, true);
                        pathFound = true;
                        setFocus(-1, -1, false);
                        pathByBoat = false;
                        targetX = -1;
                        targetY = -1;
                    }
                    return;
                } else if (keyDown == 41) {
                    if (command == 6) {
                        setFocus(keyDown, 0, true);
                        pathFound = true;
                    }
                } else if (keyDown == 2 || keyDown == 1) {
                    return;
                }

                if (keyDown == 59 || keyDown == 60) {
                    if ((command == 5) || command == 19) {
                        if ((popupScroll + 3) < textLineCount && command == 5) {

                            if (textLineCount == 4) {
                                popupScroll += 2;
                            } else {
                                popupScroll += 3;
                            }
                        } else {
                            if (keyDown == 60) {
                                popupClosed = true;
                                popupDone = true;
                                popupResult = 1;
                            }
                            setFocus(keyDown, i, true);
                            pathBlocked = true;
                            pathByBoat = true;
                            pathFound = true;
                        }
                        command = -1;
                    }
                }
                if ((command == 18 && keyDown == 61) && i == 0) {
                    setFocus(keyDown, 0, true);
                    pathFound = true;
                }
                if ((command == 17 && keyDown == 22) && i == 12) {
                    setFocus(keyDown, 12, true);
                    pathFound = true;
                }

                if ((keyDown == 18 || keyDown == 30 || keyDown == 29) && lowMemory) {
                    return;
                }

                if (hitTest(softKeyIcons)) {
                    if (keyDown == 59 || keyDown == 41) {
                        return;
                    } else {
                        if (targetX != keyDown || targetY != i) {
                            new StringBuffer().append("*****forcus =").append(keyDown).append(" ").append(i).append(" ").append(softKeyIcons[0]).append(" ").append(" ").append(softKeyIcons[1]).append(" ").append(softKeyIcons[0]).append(" ").append(softKeyIcons[2]).append(" ").append(softKeyIcons[3]);
                            setFocus(keyDown, i, true);
                            pathBlocked = true;
                            pathByBoat = true;
                            justShown = true;
                        }

                        if (command == 5) {

                            if (keyDown == 27 || keyDown == 26 || keyDown == 28) {
                                minimapOpen = true;

                            }

                            pathFound = true;

                            setFocus(-1, -1, false);
                            if (keyDown == 39 && (i == 4 || i == 5)) {
                                setFocus(keyDown, i, true);
                            }
                            if (keyDown == 25) {
                                targetX = 25;
                                pathByBoat = true;
                            }
                            if (keyDown == 22) {

                                targetX = -1;
                            }

                            if (keyDown == 16
                                    && i == 0) {
                                zoomedOut = true;

                                return;
                            }

                        }
                        return;
                    }
                } else {
                    if (targetX == keyDown && targetY == i) {

                        minimapOpen = false;
                        setFocus(-1, -1, false);
                        pathByBoat = false;
                        targetX = -1;
                        targetY = -1;

                        justShown = true;
                        return;
                    }
                }
            }
        }
    }

    private static void setFocus(int screen, int index, boolean focus) {
        if (focus) {
            undoMove(targetX, targetY);
            int idx = index, scr = screen;
            if (state == 4
                    || state == 15
                    || state == 27) {
                selectElement(scr, idx);
                if (elementAnimation != -1) {
                    setAnimationFocus(scr, idx, true);
                } else {
                    if (elementSubFrame >= 0) {
                        elementSubFrame++;
                        refreshSubFrame(scr);
                    } else {
                        elementFrame++;
                    }
                }
                commitElement(scr, idx);
                repaintElement(scr, idx);
            } else {
                setElementFocus(scr, idx, true);
            }

            goToX = scr;
            goToY = idx;
            targetX = scr;
            targetY = idx;
        } else {
            undoMove(goToX, goToY);
        }
    }

    private static void updateScroll() {
        clipX = screenWidth;
        clipY = screenHeight;

        if (isTimerExpired(1) == false) {
            screenWidth = lerp(moveStep, screenWidth, (int) timers[1], 1800, false);
            screenHeight = lerp(moveFrame, screenHeight, (int) timers[1], 1800, false);
        } else {
            if (timerRepeat[1] == false) {
                if (minimapSelection > -1) {
                    if (lastTargetX == -1) {
                        lastTargetX = screenWidth;
                        lastTargetY = screenHeight;
                        tryDropSelected();
                        resetDelay();
                    }

                    // step the camera one notch in the drag direction, larger for long drags
                    int dx = 0, dy = 0;
                    if (minimapSelection == 0) {
                        if (minimapOffset < 20) {
                            dy = 15;
                        } else {
                            dy = 30;
                        }
                    } else if (minimapSelection == 3) {
                        if (minimapOffset < 20) {
                            dy = -15;
                        } else {
                            dy = -30;
                        }
                    } else if (minimapSelection == 1) {
                        if (minimapOffset < 20) {
                            dx = 15;
                        } else {
                            dx = 30;
                        }
                    } else if (minimapSelection == 2) {
                        if (minimapOffset < 20) {
                            dx = -15;
                        } else {
                            dx = -30;
                        }
                    }
                    minimapSelection = -1;

                    screenWidth -= dx;
                    screenHeight -= dy;
                    lastTargetUnit = MathUtil.max(lastTargetUnit, MathUtil.abs(screenHeight - lastTargetY));
                    lastTargetUnit = MathUtil.max(lastTargetUnit, MathUtil.abs(screenWidth - lastTargetX));
                    visibleCities.invalidate();
                }
            } else {

                screenWidth = lerp(moveStep, screenWidth, (int) timers[1], 1800, false);
                screenHeight = lerp(moveFrame, screenHeight, (int) timers[1], 1800, false);
            }
        }

        int cmd;
        if ((cmd = MathUtil.heldKey()) == 1
                || cmd == 2
                || cmd == 3
                || cmd == 4
                || MathUtil.isPressed(6)) {
            lastTargetUnit = -1;
        }

        updateScroll2();

        if ((clipX == screenWidth && clipY == screenHeight) && isTimerExpired(1) == false) {
            timers[1] = 0L;
        }
    }

    private static boolean isScrollBlocked() {

        if (!(lastTargetUnit > 10 || (moving && !isScrollIdle())) || lowMemory || canAdvance()) {

            return false;
        } else {

            return true;
        }
    }

    private static void resetScroll() {
        lastTargetX = -1;
        lastTargetY = -1;
        lastTargetUnit = -1;
    }

    static void centerOn(MapUnit me, boolean instant) {
        int TEMP_OFF_X = 120;
        int TEMP_OFF_Y = 160;
        scrollToPoint(me.posX, me.posY, TEMP_OFF_X, TEMP_OFF_Y, instant, true, true);
    }

    private static void scrollTo(MapUnit unit, int offX, int offY, boolean delay, boolean hasScroll) {
        scrollToPoint(unit.posX, unit.posY, offX, offY, delay, hasScroll, true);
    }

    private static void scrollToTile(int row, int col, boolean finish) {
        scrollToPoint(row, col, 120, 160, false, true, true);
    }

    private static void scrollToPoint(int row, int col, int offX, int offY, boolean delay, boolean hasScroll, boolean isPt) {
        moving = isPt && !delay;

        moveStep = tileColumnX(row, col) - offX;
        moveFrame = (row * listSize) - offY;
        if (moveStep == screenWidth && moveFrame == screenHeight) {
            return;
        }
        if (delay) {
            screenWidth = moveStep;
            screenHeight = moveFrame;
            computeBounds(true);
            if (hasScroll) {
                updateScroll2();
            }
        } else {
            setTimer(1, 1800L, 8);
        }
        tryDropSelected();
        resetScroll();
    }

    public static boolean isScrollIdle() {
        boolean finish = true;
        if (isTimerExpired(1) == false
                && (moveStep != screenWidth
                || moveFrame != screenHeight)) {
            finish = false;
        }
        return finish;
    }

    private final static void resetBounds() {
        computeBounds(true);
    }

    // bounding box of the visible tiles, padded and clamped to the map
    private final static void computeBounds(boolean iter) {
        if (!iter) {
            clipWidth = 0;
            clipHeight = 0;
            centerX = mapPixelWidth - 0;
            centerY = mapPixelHeight - 1;
        } else {
            clipWidth = Integer.MAX_VALUE;
            clipHeight = Integer.MAX_VALUE;
            centerX = Integer.MIN_VALUE;
            centerY = Integer.MIN_VALUE;
            for (int i = 1; i < mapPixelWidth - 1; i++) {
                for (int j = 1; j < mapPixelHeight - 1; j++) {
                    Tile t;
                    if ((t = tiles[j][i]).isVisible()) {
                        if (i < clipWidth) {
                            clipWidth = i;
                        }
                        if (i > centerX) {
                            centerX = i;
                        }
                        if (j < clipHeight) {
                            clipHeight = j;
                        }
                        if (j > centerY) {
                            centerY = j + 1;
                        }
                    }
                }
            }

            centerX += 5;
            centerY += 4;
            clipWidth -= 4;
            clipHeight -= 4;

            clipHeight = MathUtil.max(clipHeight, 0);
            clipWidth = MathUtil.max(clipWidth, 0);
            centerY = MathUtil.min(centerY, mapPixelHeight - 1);
            centerX = MathUtil.min(centerX, mapPixelWidth);
        }
    }

    private static void centerOnSelection() {
        centerOnCursor(false, true);
    }

    private static void centerOnCursor(boolean instant, boolean idleCam) {
        MapUnit u;
        if ((u = findUnitAt(scrollY, -1)) != null) {

            if (idleCam) {
                if (activeUnit != u) {
                    if (replayIndex == 2) {
                        beginPending();
                    }
                    deselectUnit();
                    handleTurn(u);
                    startRound();
                }
            }
            centerOn(u, instant);
        } else if (instant) {

            screenWidth = tileColumnX(centerY >> 1, ((centerX >> 2) * 3) + 1) - 120;
            screenHeight = ((centerY >> 1) + 1) * listSize - 160;
        }
    }

}
