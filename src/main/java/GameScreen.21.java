import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Engine {
    private static boolean started = false;
    private static short tick = 0;
    public static int currentScreen = -1;
    private static int[] values;
    private static boolean dirty;
    private static boolean scrolling = false;
    private static boolean dragging;
    private static int viewLeft;
    private static int viewTop;
    private static int viewRight;
    private static int viewBottom;
    private static int scrollStepX;
    private static int scrollStepY;
    private static int[] offsets;
    private static boolean loaded = false;
    private static short[] eraYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] timelineYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] eraValues = {100, 200, 300, 400, 500, 600, 700};
    private static short[] eraThresholds = {0, 0, 100, 250, 450, 700, 999};
    private static int[] cache;
    private static int rowHeight = 0;
    public static Tile[][] tileGrid;
    private static Tile overlayTile;
    private static ObjectList unitList = new ObjectList();
    public static MapUnit selectedUnit = null;
    public static Sprite[] sprites = new Sprite[34];
    public static Sprite[] mapSprites = new Sprite[35];
    private static Sprite[] fonts = new Sprite[2];
    public static int[] coords = new int[4];
    public static int mapWidth;
    public static int mapHeight;
    public static int playerId;
    public static int selectedIndex;
    private static int inputMode = 0;
    private static boolean redrawMap;
    private static boolean redrawUnits;
    static boolean mapChanged;
    private static byte[] saveData;
    private static byte[] loadData;
    private static StringBuffer textBuffer;
    private static int[] counters;
    private static boolean waiting;
    private static ObjectList cityList;
    private static ObjectList enemyList;
    public static Panel panel;
    private static boolean menuVisible;
    private static boolean infoVisible;
    private static boolean helpVisible;
    private static boolean confirmVisible;
    private static boolean popupVisible;
    private static boolean tooltipVisible;
    private static boolean listVisible;
    private static boolean redrawPending;
    private static boolean cursorEnabled;
    private static int cursorX;
    private static int cursorY;
    private static int keyRepeat;
    private static int cursorEdge;
    private static int cursorWidth;
    private static int cursorHeight;
    private static boolean cursorFrozen;
    private static int hintFrame;
    // each entry: flags in the high 16 bits, phase in the low 16 bits
    private static int[] states;
    private static int[] openAnimation;
    private static int[] closeAnimation;
    private static short[] stateX;
    private static short[] stateY;
    private static boolean[] pinned;
    private static int[][] savedStates;
    private static boolean inputReady;
    private static boolean closing;
    private static boolean highlightActive;
    private static int highlightedState;
    public static int activeState;
    private static byte[] settings;
    private static Tile[] neighbors;
    public static ObjectList openList;
    private static ObjectList routeList;
    private static int gameMode;
    private static byte[] layoutData;
    private static byte[] frameData;

    private static void drawPath(Graphics graphics, ObjectList path) {
        if (path.size < 1) {
            return;
        }
        fonts[0].setPalette(0);
        Tile first = (Tile) path.items[0];
        int unitX = screenX(selectedUnit.row, selectedUnit.col);
        int unitY = screenY(selectedUnit.row, selectedUnit.col);
        int x = screenX(first.row, first.col);
        int y = screenY(first.row, first.col);
        drawDottedLine(graphics, x, y, unitX, unitY, 20);
        int cost = ((Tile) path.items[0]).moveCost;
        int turn = selectedUnit.movePoints > 0 ? 1 : 2;
        if (path.size == 1) {
            drawStepMarker(graphics, x, y, turn);
        }
        for (int k = 0; k < path.size - 1; k++) {
            int points = turn == 1 ? selectedUnit.movePoints : selectedUnit.getStat(32);
            // out of move points: the rest of the path belongs to the next turn
            if (points - cost <= 0) {
                fonts[0].drawString(graphics, String.valueOf(turn), x, y, 3);
                cost = 0;
                turn++;
            }
            Tile next = (Tile) path.items[k + 1];
            x = screenX(next.row, next.col);
            y = screenY(next.row, next.col);
            cost += next.moveCost;
            Tile previous = (Tile) path.items[k];
            drawDottedLine(graphics, x, y, screenX(previous.row, previous.col), screenY(previous.row, previous.col), 20);
            if (k == path.size - 2) {
                drawStepMarker(graphics, x, y, turn);
            }
        }
    }

    private static void drawStepMarker(Graphics graphics, int x, int y, int turn) {
        sprites[15].setPalette(0);
        sprites[15].drawFrame(graphics, 0, x, y, 0);
        if (isStateActive(25)) {
            int frame = 23;
            if (highlightActive && highlightedState == 25) {
                frame = 24;
            }
            sprites[22].drawFrame(graphics, frame, x, y, 0);
        }
        sprites[25].drawFrame(graphics, 2, x, y, 0);
        fonts[0].drawString(graphics, String.valueOf(turn), x, y, 3);
    }

    private static final void drawTiles(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight, boolean drawCoast,
            boolean drawBorders, boolean drawTerrain, boolean onlyMarked) {
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                Tile tile;
                if ((tile = tileGrid[row][col]) != null && (!onlyMarked || tile.inSight || tile.selectable)) {
                    int x;
                    int y;
                    if (graphics != null) {
                        tileToScreen(row, col, coords);
                        x = coords[0];
                        y = coords[1];
                    } else {
                        x = columnX(row, col);
                        y = row * rowHeight;
                    }
                    if (isInView(x, y, clipX, clipY, clipWidth, clipHeight)) {
                        if (drawTerrain && !isEdgeTile(tile.row, tile.col) && tile.isLand()) {
                            tile.draw(graphics, x, y);
                            if (tile.selectable && selectedUnit != null && selectedUnit.canAct()) {
                                drawSprite(graphics, mapSprites[33], 0, x, y, 0);
                            }
                            if (settings[5] == 0) {
                                overlayTile.draw(graphics, x, y);
                            }
                            if (!tile.explored) {
                                if (currentScreen == 8) {
                                    drawSprite(graphics, mapSprites[32], 0, x, y, 0);
                                } else {
                                    drawSprite(graphics, mapSprites[32], 1, x, y, 0);
                                }
                            }
                        }
                        if (drawBorders) {
                            for (int side = 0; side < 6; side++) {
                                if (tile.owner != null) {
                                    int ownerId = tile.owner.getId(0);
                                    int neighborId = -1;
                                    int leftId = -1;
                                    int rightId = -1;
                                    if (ownerId != -1) {
                                        int tileX;
                                        int tileY;
                                        if (graphics != null) {
                                            tileToScreen(tile.row, tile.col, coords);
                                            tileX = coords[0];
                                            tileY = coords[1];
                                        } else {
                                            tileX = columnX(tile.row, tile.col);
                                            tileY = tile.row * rowHeight;
                                        }
                                        neighborAt(tile.row, tile.col, side, coords);
                                        Tile neighbor;
                                        if ((neighbor = getTile(coords[0], coords[1])) != null && neighbor.owner != null) {
                                            neighborId = neighbor.owner.getId(0);
                                        }
                                        // a border is drawn only on sides facing another owner
                                        if (neighborId != ownerId) {
                                            int leftSide = (side + 6 - 1) % 6;
                                            int rightSide = (side + 6 + 1) % 6;
                                            neighborAt(tile.row, tile.col, leftSide, coords);
                                            Tile leftTile = getTile(coords[0], coords[1]);
                                            neighborAt(tile.row, tile.col, rightSide, coords);
                                            Tile rightTile = getTile(coords[0], coords[1]);
                                            if (leftTile != null && leftTile.owner != null) {
                                                leftId = leftTile.owner.getId(0);
                                            }
                                            if (rightTile != null && rightTile.owner != null) {
                                                rightId = rightTile.owner.getId(0);
                                            }
                                            int leftFrame = (side << 2) + (leftId == ownerId ? 1 : 0);
                                            int rightFrame = (side << 2) + (rightId == ownerId ? 3 : 2);
                                            if (ownerId != playerId) {
                                                mapSprites[30].setPalette(1);
                                            } else {
                                                mapSprites[30].setPalette(0);
                                            }
                                            drawSprite(graphics, mapSprites[30], leftFrame, tileX, tileY, 0);
                                            drawSprite(graphics, mapSprites[30], rightFrame, tileX, tileY, 0);
                                        }
                                    }
                                }
                            }
                        }
                        if (drawCoast) {
                            if (!tile.isLand() || isEdgeTile(tile.row, tile.col)) {
                                drawSprite(graphics, mapSprites[13], tile.waterFrame(0), x, y, 0);
                            }
                            if (tile.isLand() && !isEdgeTile(tile.row, tile.col)) {
                                for (int side = 0; side < 6; side++) {
                                    neighborAt(tile.row, tile.col, side, coords);
                                    int neighborRow = coords[0];
                                    int neighborCol = coords[1];
                                    Tile neighbor;
                                    if (isInBounds(neighborRow, neighborCol) && (neighbor = tileGrid[neighborRow][neighborCol]) != null
                                            && (!neighbor.isLand() || isEdgeTile(neighbor.row, neighbor.col))) {
                                        drawSprite(graphics, mapSprites[13], side + 3, x, y, 0);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static void drawSprite(Graphics graphics, Sprite sprite, int frame, int x, int y, int anchor) {
        if (graphics == null) {
            Panel.queueSprite(0, sprite, frame, x, y, 0, mapChanged);
        } else {
            sprite.drawFrame(graphics, frame, x, y, 0);
        }
    }

    public static final void markVisible(int row, int col, int range) {
        collectNearby(row, col, openList, range);
        for (int i = 0; i < openList.size; i++) {
            ((Tile) openList.items[i]).inSight = true;
        }
        mapChanged = true;
    }

    public static final void markTile(int row, int col) {
        Tile tile;
        tile = getTile(row, col);
        tile.needsUpdate = true;
        fillNeighbors(row, col, neighbors);
        for (int i = 0; i < neighbors.length; i++) {
            if (neighbors[i] != null) {
                neighbors[i].needsUpdate = true;
            }
        }
        setFlag(8, true);
    }

    private static final void refreshTiles() {
        if (!isFlagSet(8)) {
            return;
        }
        for (int i = 0; i < mapHeight; i++) {
            for (int i2 = 0; i2 < mapWidth; i2++) {
                if (tileGrid[i][i2].needsUpdate) {
                    tileGrid[i][i2].needsUpdate = false;
                    fillNeighbors(i, i2, neighbors);
                    tileGrid[i][i2].updateFrom(neighbors);
                    markVisible(i, i2, 1);
                }
            }
        }
        clearFlag(8);
    }

    private static void drawDottedLine(Graphics graphics, int fromX, int fromY, int toX, int toY, int spacing) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        int steps = MathUtil.sqrt(dx * dx + dy * dy) / 20;
        for (int k = 0; k < steps; k++) {
            int x = fromX + k * dx / steps;
            int y = fromY + k * dy / steps;
            int frame = k == 0 ? k : 1;
            sprites[25].drawFrame(graphics, frame, x, y, 0);
        }
    }

    private static void drawUnits(Graphics graphics, boolean citiesLast) {
        if (isFlagSet(3)) {
            // bubble sort by row, then column, so nearer units are drawn on top
            for (int last = unitList.size - 1; last > 0; last--) {
                for (int k = 0; k < last; k++) {
                    MapUnit unitA = (MapUnit) unitList.items[k];
                    MapUnit unitB = (MapUnit) unitList.items[k + 1];
                    if (unitA.row > unitB.row || unitA.row == unitB.row && unitA.col > unitB.col || unitA.row == unitB.row && unitA.col == unitB.col
                            && (unitA.type == 1 && unitB.type == 0 || !unitA.isCity() && unitA == selectedUnit && !unitB.isCity())) {
                        unitList.set(unitA, k + 1);
                        unitList.set(unitB, k);
                    }
                }
            }
        }
        if (citiesLast) {
            for (int k = 0; k < unitList.size; k++) {
                MapUnit unit;
                if (isOnScreen((unit = (MapUnit) unitList.items[k]).row, unit.col) && !unit.isCity()) {
                    unit.draw(graphics, citiesLast);
                }
            }
            for (int k = 0; k < unitList.size; k++) {
                MapUnit unit;
                if (isOnScreen((unit = (MapUnit) unitList.items[k]).row, unit.col) && unit.isCity()) {
                    unit.draw(graphics, citiesLast);
                }
            }
        } else {
            for (int k = 0; k < unitList.size; k++) {
                MapUnit unit;
                if (isOnScreen((unit = (MapUnit) unitList.items[k]).row, unit.col)) {
                    unit.draw(graphics, citiesLast);
                }
            }
        }
        for (int i7 = 0; i7 < cityList.size; i7++) {
            MapUnit unit;
            if ((unit = (MapUnit) cityList.items[i7]).isAnimating()) {
                unit.draw(MathUtil.graphics, false);
            }
        }
        for (int i8 = 0; i8 < enemyList.size; i8++) {
            MapUnit unit;
            if ((unit = (MapUnit) enemyList.items[i8]).isAnimating()) {
                unit.draw(MathUtil.graphics, false);
            }
        }
    }

    private static void drawOverlays(Graphics graphics, boolean upperLayer) {
        for (int i = 0; i < states.length; i++) {
            boolean visible = false;
            if (isEnabled(i) && (upperLayer && (getHighBits(i) & 2) != 0 || !upperLayer && (getHighBits(i) & 4) != 0)) {
                visible = true;
            }
            if (currentScreen == 8 && (isScrollBlocked() || isFlagSet(35))) {
                visible = false;
            }
            if (visible && (!isEnabled(19) && !isEnabled(59) && !isEnabled(60) && !isEnabled(37)
                    || i != 18 && i != 22 && i != 41 && i != 62 && i != 30) && (activeState != 38 || i != 26)) {
                if ((gameMode != 2 || i != 41 && i != 22) && (activeState != 26 || i != 22)
                        && (activeState != 18 && activeState != 38 || i != 22 && i != 29 && i != 30 && i != 41)
                        && (activeState != 30 && activeState != 25 && activeState != 29 || i != 22 && i != 41)
                        && (activeState != 22 || i != 41 && i != 30 && i != 29)) {
                    Engine.drawItem(graphics, i, stateX[i], stateY[i]);
                }
                if (Engine.hintsEnabled && gameMode == 2 && currentScreen == 8) {
                    Engine.prepareItem(29, hintFrame);
                    sprites[33].drawFrame(graphics, 47, 150, Engine.hintY, 0);
                }
            }
        }
    }

    public static final void setRedrawPending() {
        redrawPending = true;
    }

    private static void paintFrame(Graphics graphics) {
        saveClip();
        MathUtil.setClip(0, 0, 240, 320);
        Engine.drawItem(graphics, 40, 0, 0);
        restoreClip();
    }

    private static void handleCursorKeys() {
        if (cursorEnabled && inputMode != 2) {
            if (!isEnabled(59) && !isEnabled(37) && !isEnabled(60) && !cursorFrozen) {
                // the cursor speeds up after the key has been held for 20 frames
                if (MathUtil.isKeyDown(3)) {
                    if (++keyRepeat < 20) {
                        cursorX -= 7;
                    } else {
                        cursorX -= 14;
                    }
                    if (cursorX < 3) {
                        cursorX = 1;
                        cursorEdge = 1;
                    }
                } else if (MathUtil.isKeyDown(4)) {
                    if (++keyRepeat < 20) {
                        cursorX += 7;
                    } else {
                        cursorX += 14;
                    }
                    if (cursorX >= 240 - cursorWidth - 1) {
                        cursorX = 240 - cursorWidth;
                        cursorEdge = 2;
                    }
                } else if (MathUtil.isKeyDown(1)) {
                    if (++keyRepeat < 20) {
                        cursorY -= 7;
                    } else {
                        cursorY -= 14;
                    }
                    if (cursorY < 19) {
                        cursorY = 20;
                        cursorEdge = 0;
                    }
                } else if (MathUtil.isKeyDown(2)) {
                    if (++keyRepeat < 20) {
                        cursorY += 7;
                    } else {
                        cursorY += 14;
                    }
                    if (cursorY > 320 - cursorHeight - 1) {
                        cursorY = 320 - cursorHeight;
                        cursorEdge = 3;
                    }
                } else {
                    keyRepeat = 0;
                }
                if (cursorEdge != -1) {
                    highlightActive = false;
                }
            }
        }
    }

    private static void setFlagBits(int index, int value) {
        states[index] |= value << 16;
    }

    private static int getHighBits(int index) {
        return states[index] >> 16 & 65535;
    }

    private static int getLowBits(int index) {
        return states[index] & 65535;
    }

    private static boolean isStateActive(int index) {
        int state;

        if ((state = states[index] & 65535) > 0 && state < 8) {
            return true;
        }
        return false;
    }

    private static void setState(int index, int state) {
        if (state == 2) {
            inputReady = false;
            int animation = openAnimation[index];
            openAnimation[index] = -1;
            Engine.startAnimation(index, animation == -1 ? 0 : animation, false);
            state = 3;
        } else if (state == 5) {
            inputReady = false;
            int animation = closeAnimation[index];
            closeAnimation[index] = -1;
            int frame = animation == -1 ? 1 : animation;
            if (!Engine.hasAnimation(index, frame)) {
                state = 7;
                closing = true;
            } else {
                state = 6;
                Engine.startAnimation(index, frame, false);
            }
        }
        states[index] = getHighBits(index) << 16 | state;
        if (state == 0 || state == 8) {
            Engine.stopAnimation(index);
        }
    }

    private static void holdState(int index) {
        setStateWith(index, 2);
    }

    private static void holdStateFlag(int index, boolean pin) {
        applyState(index, 0, 0, 2, pin);
    }

    private static void setStateWith(int index, int flags) {
        applyState(index, 0, 0, flags, true);
    }

    private static void applyState(int index, int ignoredA, int ignoredB, int flags, boolean pin) {
        if ((index == 59 || index == 60) && !Engine.keepTimer) {
            Engine.timer = 0;
        }
        if (getLowBits(index) == 1) {
            stateX[index] = 0;
            stateY[index] = 0;
            setState(index, 4);
            setFlagBits(index, flags);
        } else {
            stateX[index] = 0;
            stateY[index] = 0;
            setState(index, 2);
            setFlagBits(index, flags);
        }
        if (pin) {
            pinned[index] = true;
        }
        Engine.onStateChanged(index);
    }

    private static void resetState(int index) {
        resetColumnState(index, false);
    }

    private static void resetColumnState(int index, boolean columnOnly) {
        if (columnOnly) {
            for (int i2 = 0; i2 < savedStates.length; i2++) {
                savedStates[i2][index] = getHighBits(index) << 16;
            }
            setState(index, 0);
            return;
        }
        if (getLowBits(index) == 4) {
            setState(index, 5);
        }
    }

    private static void resetAllStates() {
        resetStates(true);
    }

    private static void resetStates(boolean resetAll) {
        if (resetAll) {
            for (int i = 0; i < savedStates.length; i++) {
                for (int j2 = 0; j2 < states.length; j2++) {
                    savedStates[i][j2] = getHighBits(j2) << 16;
                    setState(j2, 0);
                }
            }
            return;
        }
        for (int i2 = 0; i2 < states.length; i2++) {
            setState(i2, 0);
        }
    }

    private static void setStateActive(int index) {
        setState(index, 4);
        if (getHighBits(index) == 0) {
            setFlagBits(index, 2);
        }
    }

    private static void setStateDone(int index) {
        setState(index, 8);
    }

    private static void setAllStatesDone() {
        for (int i = 0; i < states.length; i++) {
            setState(i, 8);
        }
    }

    private static void releaseState(int index) {
        if (getLowBits(index) == 0) {
            return;
        }
        setState(index, 7);
        closing = true;
        int frame = closeAnimation[index] == -1 ? 1 : closeAnimation[index];
        closeAnimation[index] = -1;
        if (!Engine.hasAnimation(index, frame)) {
            return;
        }
        Engine.startAnimation(index, frame, false);
        boolean done = false;
        while (!done) {
            done = Engine.stepAnimation(index);
        }
    }

    private static void cancelState(int index) {
        setState(index, 1);
        int frame = openAnimation[index] == -1 ? 0 : openAnimation[index];
        openAnimation[index] = -1;
        if (!Engine.hasAnimation(index, frame)) {
            return;
        }
        Engine.startAnimation(index, frame, false);
        boolean done = false;
        while (!done) {
            done = Engine.stepAnimation(index);
        }
    }

    private static void saveCurrentStates() {
        saveStates(currentScreen);
    }

    private static void saveStates(int targetScreen) {
        System.arraycopy(states, 0, savedStates[targetScreen], 0, states.length);
        if (targetScreen == 8 && selectedUnit == null) {
            setState(29, 0);
        }
    }

    private static void restoreStates() {
        System.arraycopy(savedStates[currentScreen], 0, states, 0, states.length);
    }

    private static boolean isEnabled(int index) {
        if (getLowBits(index) != 0 && getLowBits(index) != 2 && getLowBits(index) != 8) {
            return true;
        }
        return false;
    }

    private static boolean isFlagged(int index) {
        return pinned[index];
    }

    private static void setFlagged(int index, boolean value) {
        pinned[index] = value;
    }
}
