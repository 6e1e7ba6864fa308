public final class GameScreen extends Engine {

    private static short mode = 0;
    public static int currentScreen = -1;
    public static int currentScreen2 = -1;
    private static boolean loaded;
    private static int[] valueTable;
    private static boolean busy = false;
    private static int currentLevel;
    private static boolean shown;
    private static int areaLeft;
    private static int areaTop;
    private static int areaRight;
    private static int areaBottom;
    private static int[] indexTable;
    private static int frameCounter;
    private static int actionCount = 0;
    private static boolean blinking = false;
    private static int selectedSlot;
    private static short[] layoutTable;
    private static short[] eraYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] yearMarks = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] eraValues = {100, 200, 300, 400, 500, 600, 700};
    private static byte[] eraPercents = {0, 6, 10, 20, 30, 40, 50};
    private static boolean dirty;
    private static boolean locked;
    private static int[] rowOffsets;
    private static int lastChoice = -1;
    private static int tileStride = 0;

    public static Tile[][] tileGrid;
    public static MapUnit selectedUnit = null;

    public static Sprite[] spriteFrames = new Sprite[34];
    public static Panel[] channels = new Panel[5];

    private static boolean paused = false;
    private static boolean suspended = false;

    public static int[] cellCoords = new int[4];
    public static short[] dragRect = new short[4];

    public static int cameraX;
    public static int cameraY;

    private static int lastCameraX;
    private static int lastCameraY;

    private static int boundLeft;
    private static int boundTop;
    private static int baseX;
    private static int animTick;

    public static int mapHeight;
    public static int gridHeight2;

    public static int playerId;

    private static int selectionMode = 1;

    private static boolean touchMode = false;

    private static boolean scrollingEnabled = true;

    private static boolean needsRedraw;

    private static long[] timers;

    private static boolean[] flags2;
    private static byte[] enabledStates;

    private static boolean restartPending;
    private static boolean allyNearby;
    static boolean autoMode;
    private static boolean timerPaused;
    private static boolean autoEndTurn;

    private static byte[] menuLengths;

    private static boolean yourTurnTriggered;
    private static boolean actionDone;
    private static int cursorColumn;

    private static int lastMenuIndex;
    private static int menuSelection;
    private static int levelCount;

    private static int dragDist;
    private static int dragDir;

    private static boolean forcedRedraw;
    private static int pulseFrame;
    private static boolean quitRequested;

    private static int multiCount;
    private static int listCursor;

    private static short[] menuX;
    private static short[] menuY;

    private static boolean confirmPressed;
    private static boolean focusChanged;
    private static boolean focusHeld;

    private static int lastFocusScreen;
    private static int lastFocusIndex;

    public static int focusedAction;
    public static int focusedIndex;

    private static int pressCount;
    private static int dragAnchorX;
    private static int dragAnchorY;
    private static int momentum;

    private static int targetX;
    private static int targetY;
    private static boolean isAnimating;
    private static ObjectList baseSet;
    private static int choiceState;

    private static int defaultChoice;
    private static int lastEvent;
    private static int inputMode;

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
            if (spriteFrames[elementSprite].rectCount(v) > 0) {
                spriteFrames[elementSprite].getRect(v, 0, cellCoords, 0);

                frameWidth = cellCoords[2];
                frameHeight = cellCoords[3];
                elementX += cellCoords[0];
                elementY += cellCoords[1];
            } else {
                elementX += spriteFrames[elementSprite].offsetX(v);
                elementY += spriteFrames[elementSprite].offsetY(v);
                frameHeight = spriteFrames[elementSprite].heightOf(v);
                frameWidth = spriteFrames[elementSprite].widthOf(v);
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
        if (currentScreen == 4
                || currentScreen == 15
                || currentScreen == 27) {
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
        short x = menuX[keyDown];
        short y = menuY[keyDown];

        if (lastMenuIndex != keyDown) {
            menuSelection = 4;
            levelCount = 0;
            actionCount = 0;
        }

        lastMenuIndex = keyDown;
        int command = MathUtil.lastKey();

        if (MathUtil.lastKey() == 19
                && currentScreen == 8) {
            selectElement(18, 0);
            if (elementFrame == 0) {
                if (!isEnabled(37) && !isEnabled(59) && !isEnabled(60)) {
                    MathUtil.clearKey();
                    return;
                }
            }
        }

        if ((focusedAction == 18
                || focusedAction == 38)
                && (MathUtil.lastKey() == 17
                || MathUtil.lastKey() == 6
                || MathUtil.lastKey() == 16)) {
            MathUtil.clearKey();
            return;
        }

        if ((focusedAction == 30 || focusedAction == 29)
                && (MathUtil.lastKey() == 17
                || MathUtil.lastKey() == 6 && focusHeld)) {
            MathUtil.clearKey();
            return;
        }

        if (focusedAction == 22) {
            if (MathUtil.lastKey() == 16
                    || MathUtil.lastKey() == 6) {
                MathUtil.clearKey();
                return;
            }
        }

        if (focusedAction == 25) {
            if (MathUtil.lastKey() == 17
                    || MathUtil.lastKey() == 6) {
                MathUtil.clearKey();
                return;
            }
        }

        if (MathUtil.lastKey() == 17
                && autoMode) {
            MathUtil.clearKey();
            return;
        }

        if (inputMode == 2
                && (command == 6
                || command == 17)) {
            return;
        }

        if (currentScreen == 22) {
            flipMenuOption(false);
            setState(37, 0);
        }
        if (isEnabled(37)
                && (lastEvent == 78
                || lastEvent == 98
                || lastEvent == 103)
                && currentScreen == 8) {
            flipMenuOption(false);
            setState(37, 0);
        }
        if (isEnabled(37)
                && currentLevel == 5
                && lastEvent == 99
                && currentScreen == 8) {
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

        pressCount = 0;
        if (keyDown == 35) {
            for (int i = maxIndex - 1; i >= 0; i--) {
                selectElement(keyDown, i);
                if (elementVisible && elementActive) {
                    pressCount++;
                }
            }
        }

        if (isEnabled(19) && keyDown == 19) {
            actionDone = false;
            multiCount = 0;
            for (int i = maxIndex - 1; i >= 0; i--) {
                selectElement(keyDown, i);
                if (elementVisible && elementActive) {
                    multiCount++;
                }
            }
            if (multiCount >= 2) {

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
                buildTileFrame(keyDown, i, dragRect, x, y);

                if (keyDown == 0) {
                    actionDone = true;

                    if (levelCount == 0) {
                        setFocus(keyDown, levelCount, true);
                    }
                    int focusedCount = min(9, 4);
                    // entries 3 and 4 are skipped when their option is unavailable
                    int hiddenCount = 0;

                    if (command == 2) {

                        if (levelCount < 8) {
                            requestScreen(31, 1);
                        }
                        levelCount++;

                        if (levelCount >= 3) {
                            if (!Connection.isAvailable()) {
                                hiddenCount++;
                            }
                            if (!Connection.isReady()) {
                                hiddenCount++;
                            }
                        }
                        if (levelCount == 3) {
                            if (!Connection.isAvailable()) {
                                levelCount++;
                            } else {
                                if (hiddenCount > 0) {
                                    hiddenCount--;
                                }
                            }
                        }
                        if (levelCount == 4) {
                            if (!Connection.isReady()) {
                                levelCount++;
                            }
                        }

                        if (levelCount >= 9) {
                            levelCount = 8;
                            return;
                        }

                        if (levelCount > actionCount + focusedCount + hiddenCount - 1) {
                            actionCount++;
                        }

                        if (levelCount == 9) {
                            levelCount = 0;
                            actionCount = 0;
                        }

                        setFocus(keyDown, levelCount, true);

                    }
                    if (command == 1) {
                        if (levelCount > 0) {
                            requestScreen(31, 1);
                        }
                        levelCount--;
                        if (levelCount < 0) {
                            levelCount = 0;
                            return;
                        }

                        int tmp = actionCount;

                        if (levelCount == 4) {
                            if (!Connection.isReady()) {
                                levelCount--;
                            }
                        }

                        if (levelCount == 3) {
                            if (!Connection.isAvailable()) {
                                levelCount--;
                            }
                        }

                        if (levelCount > 3) {
                            if (!Connection.isAvailable()) {
                                hiddenCount++;
                            }
                            if (!Connection.isReady()) {
                                hiddenCount++;
                            }
                        }

                        if (levelCount < tmp + hiddenCount && tmp > 0) {
                            actionCount--;
                        }

                        if (levelCount < 0) {
                            levelCount = 8;
                            int startCount = 9 - focusedCount;

                            if (!Connection.isAvailable()) {
                                startCount--;
                            }
                            if (!Connection.isReady()) {
                                startCount--;
                            }
                            actionCount = max(0, startCount);
                        }
                        setFocus(keyDown, levelCount, true);

                    }
                    if (command == 5 || command == 18) {
                        confirmPressed = true;

                        setFocus(-1, -1, false);
                        focusHeld = false;
                        focusedAction = -1;
                        focusedIndex = -1;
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
                        listCursor++;
                        if (listCursor > 8 + multiCount - 1) {
                            listCursor = 8;
                        }
                    }
                    if (command == 2) {
                        listCursor--;
                        if (listCursor < 8) {
                            listCursor = 8 + multiCount - 1;
                        }
                    }
                    setFocus(keyDown, listCursor, true);
                    if (command == 5) {
                        confirmPressed = true;
                        setFocus(-1, -1, false);
                        focusHeld = false;
                        focusedAction = -1;
                        focusedIndex = -1;
                        actionDone = true;

                        if (selectedUnit != null) {

                            int y_index2 = 19;

                            resetColumnState(19, false);
                        }
                        listCursor = 8;
                    }
                    return;
                }

                if (keyDown == 29) {

                    if (((command == 16) && inputMode == 2) && currentScreen == 8) {
                        pulseFrame = 19;
                        setFocus(29, pulseFrame, true);
                    }
                    if ((command == 16) && !isEnabled(27)) {
                        pulseFrame = 19;
                        setFocus(keyDown, 26, true);
                        focusChanged = true;
                        focusHeld = false;
                        confirmPressed = true;
                        return;
                    }

                    if (!actionDone) {
                        if (command == 1) {
                            pulseFrame++;
                            if (pulseFrame > 19 + countPath(0) - 1) {
                                pulseFrame = 19;
                            }
                            setFocus(29, pulseFrame, true);
                            focusChanged = true;
                            focusHeld = true;
                        }
                        if (command == 2) {
                            pulseFrame--;
                            if (pulseFrame < 19) {
                                pulseFrame = 19 + countPath(0) - 1;
                            }
                            setFocus(29, pulseFrame, true);
                            focusChanged = true;
                            focusHeld = true;

                        }
                        setFocus(29, pulseFrame, true);
                        focusChanged = true;
                        focusHeld = true;

                        if (command == 5) {
                            focusChanged = true;
                            System.out.println("GUI.SCENE_UNIT_ACTION");
                            confirmPressed = true;
                            setFocus(-1, -1, false);
                            focusHeld = true;
                            focusedAction = -1;
                            focusedIndex = -1;

                        }
                        return;
                    }
                }
                if (keyDown == 3 || keyDown == 35) {
                    int y_index = (keyDown == 3) ? 4 : 10;
                    focusChanged = true;
                    focusHeld = true;
                    if (command == 3) {
                        cursorColumn--;
                        if (cursorColumn < 0) {
                            cursorColumn = 0;
                        }
                    } else if (command == 4) {
                        cursorColumn++;
                        if (cursorColumn > 1) {
                            cursorColumn = 1;
                        }
                    }
                    if (pressCount == 1) {
                        cursorColumn = 0;
                    }

                    setFocus(keyDown, y_index + cursorColumn, true);
                    if (command == 19 && currentScreen2 == 4) {
                        if (choiceState != 1 && choiceState != 5) {
                            setFocus(keyDown, 7, true);

                            resetColumnState(defaultChoice, false);
                            setFocus(-1, -1, false);
                            focusHeld = false;
                            focusedAction = -1;
                            focusedIndex = -1;
                        }
                    }
                    if (command == 5 || command == 18) {
                        setFocus(keyDown, y_index + cursorColumn, true);
                        confirmPressed = true;
                        setFocus(-1, -1, false);
                        focusHeld = false;
                        focusedAction = -1;
                        focusedIndex = -1;
                    }
                    return;
                }

                if (keyDown == 10) {
                    if (command == 19) {
                        setFocus(keyDown, 35, true);
                        confirmPressed = true;
                        actionDone = true;
                    }
                    if (command == 5 && selectionMode == 1 && !isEnabled(27)) {
                        selectElement(keyDown, 33);
                        if (elementVisible && elementActive) {
                            setFocus(keyDown, 33, true);
                        }
                        selectElement(keyDown, 34);
                        if (elementVisible && elementActive) {
                            setFocus(keyDown, 34, true);
                        }
                        focusChanged = true;
                        focusHeld = true;
                        confirmPressed = true;
                    }
                } else if (keyDown == 9 && i == 4) {
                    if (command == 5 || command == 18) {
                        setFocus(keyDown, 4, true);
                        confirmPressed = true;
                        setFocus(-1, -1, false);
                        focusHeld = false;
                        focusedAction = -1;
                        focusedIndex = -1;
                    }
                    return;
                } else if (keyDown == 41) {
                    if (command == 6) {
                        setFocus(keyDown, 0, true);
                        confirmPressed = true;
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
                            focusChanged = true;
                            focusHeld = true;
                            confirmPressed = true;
                        }
                        command = -1;
                    }
                }
                if ((command == 18 && keyDown == 61) && i == 0) {
                    setFocus(keyDown, 0, true);
                    confirmPressed = true;
                }
                if ((command == 17 && keyDown == 22) && i == 12) {
                    setFocus(keyDown, 12, true);
                    confirmPressed = true;
                }

                if ((keyDown == 18 || keyDown == 30 || keyDown == 29) && autoMode) {
                    return;
                }

                if (hitTest(dragRect)) {
                    if (keyDown == 59 || keyDown == 41) {
                        return;
                    } else {
                        if (focusedAction != keyDown || focusedIndex != i) {
                            new StringBuffer().append("*****forcus =").append(keyDown).append(" ").append(i).append(" ").append(dragRect[0]).append(" ").append(" ").append(dragRect[1]).append(" ").append(dragRect[0]).append(" ").append(dragRect[2]).append(" ").append(dragRect[3]);
                            setFocus(keyDown, i, true);
                            focusChanged = true;
                            focusHeld = true;
                            needsRedraw = true;
                        }

                        if (command == 5) {

                            if (keyDown == 27 || keyDown == 26 || keyDown == 28) {
                                forcedRedraw = true;

                            }

                            confirmPressed = true;

                            setFocus(-1, -1, false);
                            if (keyDown == 39 && (i == 4 || i == 5)) {
                                setFocus(keyDown, i, true);
                            }
                            if (keyDown == 25) {
                                focusedAction = 25;
                                focusHeld = true;
                            }
                            if (keyDown == 22) {

                                focusedAction = -1;
                            }

                            if (keyDown == 16
                                    && i == 0) {
                                quitRequested = true;

                                return;
                            }

                        }
                        return;
                    }
                } else {
                    if (focusedAction == keyDown && focusedIndex == i) {

                        forcedRedraw = false;
                        setFocus(-1, -1, false);
                        focusHeld = false;
                        focusedAction = -1;
                        focusedIndex = -1;

                        needsRedraw = true;
                        return;
                    }
                }
            }
        }
    }

    private static void setFocus(int screen, int index, boolean focus) {
        if (focus) {
            undoMove(focusedAction, focusedIndex);
            int idx = index, scr = screen;
            if (currentScreen == 4
                    || currentScreen == 15
                    || currentScreen == 27) {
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

            lastFocusScreen = scr;
            lastFocusIndex = idx;
            focusedAction = scr;
            focusedIndex = idx;
        } else {
            undoMove(lastFocusScreen, lastFocusIndex);
        }
    }

    private static void updateScroll() {
        lastCameraX = cameraX;
        lastCameraY = cameraY;

        if (checkTimer(1) == false) {
            cameraX = lerp(targetX, cameraX, (int) timers[1], 1800, false);
            cameraY = lerp(targetY, cameraY, (int) timers[1], 1800, false);
        } else {
            if (flags2[1] == false) {
                if (dragDir > -1) {
                    if (dragAnchorX == -1) {
                        dragAnchorX = cameraX;
                        dragAnchorY = cameraY;
                        tryDropSelected();
                        resetDelay();
                    }

                    // step the camera one notch in the drag direction, larger for long drags
                    int dx = 0, dy = 0;
                    if (dragDir == 0) {
                        if (dragDist < 20) {
                            dy = 15;
                        } else {
                            dy = 30;
                        }
                    } else if (dragDir == 3) {
                        if (dragDist < 20) {
                            dy = -15;
                        } else {
                            dy = -30;
                        }
                    } else if (dragDir == 1) {
                        if (dragDist < 20) {
                            dx = 15;
                        } else {
                            dx = 30;
                        }
                    } else if (dragDir == 2) {
                        if (dragDist < 20) {
                            dx = -15;
                        } else {
                            dx = -30;
                        }
                    }
                    dragDir = -1;

                    cameraX -= dx;
                    cameraY -= dy;
                    momentum = MathUtil.max(momentum, MathUtil.abs(cameraY - dragAnchorY));
                    momentum = MathUtil.max(momentum, MathUtil.abs(cameraX - dragAnchorX));
                    baseSet.invalidate();
                }
            } else {

                cameraX = lerp(targetX, cameraX, (int) timers[1], 1800, false);
                cameraY = lerp(targetY, cameraY, (int) timers[1], 1800, false);
            }
        }

        int cmd;
        if ((cmd = MathUtil.heldKey()) == 1
                || cmd == 2
                || cmd == 3
                || cmd == 4
                || MathUtil.isPressed(6)) {
            momentum = -1;
        }

        updateScroll2();

        if ((lastCameraX == cameraX && lastCameraY == cameraY) && checkTimer(1) == false) {
            timers[1] = 0L;
        }
    }

    private static boolean isScrollBlocked() {

        if (!(momentum > 10 || (isAnimating && !isScrollIdle())) || autoMode || canAdvance()) {

            return false;
        } else {

            return true;
        }
    }

    private static void resetScroll() {
        dragAnchorX = -1;
        dragAnchorY = -1;
        momentum = -1;
    }

    static void centerOn(MapUnit me, boolean instant) {
        int TEMP_OFF_X = 120;
        int TEMP_OFF_Y = 160;
        scrollToPoint(me.row, me.column, TEMP_OFF_X, TEMP_OFF_Y, instant, true, true);
    }

    private static void scrollTo(MapUnit unit, int offX, int offY, boolean delay, boolean hasScroll) {
        scrollToPoint(unit.row, unit.column, offX, offY, delay, hasScroll, true);
    }

    private static void scrollToTile(int row, int col, boolean finish) {
        scrollToPoint(row, col, 120, 160, false, true, true);
    }

    private static void scrollToPoint(int row, int col, int offX, int offY, boolean delay, boolean hasScroll, boolean isPt) {
        isAnimating = isPt && !delay;

        targetX = tileColumnX(row, col) - offX;
        targetY = (row * tileStride) - offY;
        if (targetX == cameraX && targetY == cameraY) {
            return;
        }
        if (delay) {
            cameraX = targetX;
            cameraY = targetY;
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
        if (checkTimer(1) == false
                && (targetX != cameraX
                || targetY != cameraY)) {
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
            boundLeft = 0;
            boundTop = 0;
            baseX = mapHeight - 0;
            animTick = gridHeight2 - 1;
        } else {
            boundLeft = Integer.MAX_VALUE;
            boundTop = Integer.MAX_VALUE;
            baseX = Integer.MIN_VALUE;
            animTick = Integer.MIN_VALUE;
            for (int i = 1; i < mapHeight - 1; i++) {
                for (int j = 1; j < gridHeight2 - 1; j++) {
                    Tile t;
                    if ((t = tileGrid[j][i]).isVisible()) {
                        if (i < boundLeft) {
                            boundLeft = i;
                        }
                        if (i > baseX) {
                            baseX = i;
                        }
                        if (j < boundTop) {
                            boundTop = j;
                        }
                        if (j > animTick) {
                            animTick = j + 1;
                        }
                    }
                }
            }

            baseX += 5;
            animTick += 4;
            boundLeft -= 4;
            boundTop -= 4;

            boundTop = MathUtil.max(boundTop, 0);
            boundLeft = MathUtil.max(boundLeft, 0);
            animTick = MathUtil.min(animTick, gridHeight2 - 1);
            baseX = MathUtil.min(baseX, mapHeight);
        }
    }

    private static void centerOnSelection() {
        centerOnCursor(false, true);
    }

    private static void centerOnCursor(boolean instant, boolean idleCam) {
        MapUnit u;
        if ((u = findUnitAt(playerId, -1)) != null) {

            if (idleCam) {
                if (selectedUnit != u) {
                    if (inputMode == 2) {
                        beginPending();
                    }
                    deselectUnit();
                    handleTurn(u);
                    startRound();
                }
            }
            centerOn(u, instant);
        } else if (instant) {

            cameraX = tileColumnX(animTick >> 1, ((baseX >> 2) * 3) + 1) - 120;
            cameraY = ((animTick >> 1) + 1) * tileStride - 160;
        }
    }

}
