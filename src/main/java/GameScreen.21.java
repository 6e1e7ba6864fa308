import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Engine {
    private static boolean gameStarted = false;
    private static short repaintMode = 0;
    public static int state = -1;
    private static int[] paletteColors;
    private static boolean layoutReady;
    private static boolean layoutDirty = false;
    private static boolean menuOpen;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuScroll;
    private static int menuItemCount;
    private static int[] tileColors;
    private static boolean cityViewOpen = false;
    private static short[] eraStartYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] eraScores = {100, 200, 300, 400, 500, 600, 700};
    private static short[] eraThresholds = {0, 0, 100, 250, 450, 700, 999};
    private static int[] scoreTable;
    private static int listSize = 0;
    public static Tile[][] tiles;
    private static Tile selectedTile;
    private static ObjectList pendingUnits = new ObjectList();
    public static MapUnit activeUnit = null;
    public static Sprite[] unitSprites = new Sprite[34];
    public static Sprite[] iconSprites = new Sprite[35];
    private static Sprite[] cursorSprites = new Sprite[2];
    public static int[] softKeyLabels = new int[4];
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int scrollY;
    public static int techLevel;
    private static int techCount = 0;
    private static boolean tutorialActive;
    private static boolean justShown;
    static boolean bufferDirty;
    private static byte[] channelVolumes;
    private static byte[] channelTracks;
    private static StringBuffer textBuffer;
    private static int[] unitStringIds;
    private static boolean unitListOpen;
    private static ObjectList unitStack;
    private static ObjectList unitPath;
    public static Panel clickSound;
    private static boolean aiSkipped;
    private static boolean aiAttacking;
    private static boolean aiDefending;
    private static boolean aiExpanding;
    private static boolean reportOpen;
    private static boolean reportDirty;
    private static boolean showGrid;
    private static boolean needsRedraw;
    private static boolean showTerrain;
    private static int minimapX;
    private static int minimapY;
    private static int minimapOffset;
    private static int minimapSelection;
    private static int minimapScrollX;
    private static int minimapScrollY;
    private static boolean minimapOpen;
    private static int minimapSize;
    // each entry: flags in the high 16 bits, phase in the low 16 bits
    private static int[] pathXs;
    private static int[] pathYs;
    private static int[] pathCosts;
    private static short[] pathParents;
    private static short[] pathDepths;
    private static boolean[] pathClosed;
    private static int[][] unitPathCosts;
    private static boolean pathValid;
    private static boolean pathFound;
    private static boolean pathBlocked;
    private static int goToX;
    public static int targetX;
    private static byte[] directionXs;
    private static Tile[] adjacentTiles;
    public static ObjectList visibleUnits;
    private static ObjectList escortUnits;
    private static int scrollTextSpeed;
    private static byte[] historyData;
    private static byte[] historyTypes;

    private static void drawPath(Graphics graphics, ObjectList path) {
        if (path.size < 1) {
            return;
        }
        cursorSprites[0].setPalette(0);
        Tile first = (Tile) path.items[0];
        int unitX = tileScreenX(activeUnit.posX, activeUnit.posY);
        int unitY = tileScreenY(activeUnit.posX, activeUnit.posY);
        int x = tileScreenX(first.row, first.col);
        int y = tileScreenY(first.row, first.col);
        drawDottedLine(graphics, x, y, unitX, unitY, 20);
        int cost = ((Tile) path.items[0]).moveCost;
        int turn = activeUnit.movePoints > 0 ? 1 : 2;
        if (path.size == 1) {
            drawStepMarker(graphics, x, y, turn);
        }
        for (int k = 0; k < path.size - 1; k++) {
            int points = turn == 1 ? activeUnit.movePoints : activeUnit.getStat(32);
            // out of move points: the rest of the path belongs to the next turn
            if (points - cost <= 0) {
                cursorSprites[0].drawString(graphics, String.valueOf(turn), x, y, 3);
                cost = 0;
                turn++;
            }
            Tile next = (Tile) path.items[k + 1];
            x = tileScreenX(next.row, next.col);
            y = tileScreenY(next.row, next.col);
            cost += next.moveCost;
            Tile previous = (Tile) path.items[k];
            drawDottedLine(graphics, x, y, tileScreenX(previous.row, previous.col), tileScreenY(previous.row, previous.col), 20);
            if (k == path.size - 2) {
                drawStepMarker(graphics, x, y, turn);
            }
        }
    }

    private static void drawStepMarker(Graphics graphics, int x, int y, int turn) {
        unitSprites[15].setPalette(0);
        unitSprites[15].drawFrame(graphics, 0, x, y, 0);
        if (isStateActive(25)) {
            int frame = 23;
            if (pathBlocked && goToX == 25) {
                frame = 24;
            }
            unitSprites[22].drawFrame(graphics, frame, x, y, 0);
        }
        unitSprites[25].drawFrame(graphics, 2, x, y, 0);
        cursorSprites[0].drawString(graphics, String.valueOf(turn), x, y, 3);
    }

    private static final void drawTiles(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight, boolean drawCoast,
            boolean drawBorders, boolean drawTerrain, boolean onlyMarked) {
        for (int row = 0; row < mapPixelHeight; row++) {
            for (int col = 0; col < mapPixelWidth; col++) {
                Tile tile;
                if ((tile = tiles[row][col]) != null && (!onlyMarked || tile.inSight || tile.selectable)) {
                    int x;
                    int y;
                    if (graphics != null) {
                        tileToScreen(row, col, softKeyLabels);
                        x = softKeyLabels[0];
                        y = softKeyLabels[1];
                    } else {
                        x = tileColumnX(row, col);
                        y = row * listSize;
                    }
                    if (isNearRect(x, y, clipX, clipY, clipWidth, clipHeight)) {
                        if (drawTerrain && !isBorderTile(tile.row, tile.col) && tile.isLand()) {
                            tile.draw(graphics, x, y);
                            if (tile.selectable && activeUnit != null && activeUnit.canAct()) {
                                drawSprite(graphics, iconSprites[33], 0, x, y, 0);
                            }
                            if (directionXs[5] == 0) {
                                selectedTile.draw(graphics, x, y);
                            }
                            if (!tile.explored) {
                                if (state == 8) {
                                    drawSprite(graphics, iconSprites[32], 0, x, y, 0);
                                } else {
                                    drawSprite(graphics, iconSprites[32], 1, x, y, 0);
                                }
                            }
                        }
                        if (drawBorders) {
                            for (int side = 0; side < 6; side++) {
                                if (tile.owner != null) {
                                    int ownerId = tile.owner.getStat(0);
                                    int neighborId = -1;
                                    int leftId = -1;
                                    int rightId = -1;
                                    if (ownerId != -1) {
                                        int tileX;
                                        int tileY;
                                        if (graphics != null) {
                                            tileToScreen(tile.row, tile.col, softKeyLabels);
                                            tileX = softKeyLabels[0];
                                            tileY = softKeyLabels[1];
                                        } else {
                                            tileX = tileColumnX(tile.row, tile.col);
                                            tileY = tile.row * listSize;
                                        }
                                        getNeighborOffset(tile.row, tile.col, side, softKeyLabels);
                                        Tile neighbor;
                                        if ((neighbor = getTile(softKeyLabels[0], softKeyLabels[1])) != null && neighbor.owner != null) {
                                            neighborId = neighbor.owner.getStat(0);
                                        }
                                        // a border is drawn only on sides facing another owner
                                        if (neighborId != ownerId) {
                                            int leftSide = (side + 6 - 1) % 6;
                                            int rightSide = (side + 6 + 1) % 6;
                                            getNeighborOffset(tile.row, tile.col, leftSide, softKeyLabels);
                                            Tile leftTile = getTile(softKeyLabels[0], softKeyLabels[1]);
                                            getNeighborOffset(tile.row, tile.col, rightSide, softKeyLabels);
                                            Tile rightTile = getTile(softKeyLabels[0], softKeyLabels[1]);
                                            if (leftTile != null && leftTile.owner != null) {
                                                leftId = leftTile.owner.getStat(0);
                                            }
                                            if (rightTile != null && rightTile.owner != null) {
                                                rightId = rightTile.owner.getStat(0);
                                            }
                                            int leftFrame = (side << 2) + (leftId == ownerId ? 1 : 0);
                                            int rightFrame = (side << 2) + (rightId == ownerId ? 3 : 2);
                                            if (ownerId != scrollY) {
                                                iconSprites[30].setPalette(1);
                                            } else {
                                                iconSprites[30].setPalette(0);
                                            }
                                            drawSprite(graphics, iconSprites[30], leftFrame, tileX, tileY, 0);
                                            drawSprite(graphics, iconSprites[30], rightFrame, tileX, tileY, 0);
                                        }
                                    }
                                }
                            }
                        }
                        if (drawCoast) {
                            if (!tile.isLand() || isBorderTile(tile.row, tile.col)) {
                                drawSprite(graphics, iconSprites[13], tile.waterFrame(0), x, y, 0);
                            }
                            if (tile.isLand() && !isBorderTile(tile.row, tile.col)) {
                                for (int side = 0; side < 6; side++) {
                                    getNeighborOffset(tile.row, tile.col, side, softKeyLabels);
                                    int neighborRow = softKeyLabels[0];
                                    int neighborCol = softKeyLabels[1];
                                    Tile neighbor;
                                    if (isInBounds(neighborRow, neighborCol) && (neighbor = tiles[neighborRow][neighborCol]) != null
                                            && (!neighbor.isLand() || isBorderTile(neighbor.row, neighbor.col))) {
                                        drawSprite(graphics, iconSprites[13], side + 3, x, y, 0);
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
            Panel.queueSprite(0, sprite, frame, x, y, 0, bufferDirty);
        } else {
            sprite.drawFrame(graphics, frame, x, y, 0);
        }
    }

    public static final void markVisible(int row, int col, int range) {
        collectNearby(row, col, visibleUnits, range);
        for (int i = 0; i < visibleUnits.size; i++) {
            ((Tile) visibleUnits.items[i]).inSight = true;
        }
        bufferDirty = true;
    }

    public static final void markTile(int row, int col) {
        Tile tile;
        tile = getTile(row, col);
        tile.needsUpdate = true;
        fillNeighbors(row, col, adjacentTiles);
        for (int i = 0; i < adjacentTiles.length; i++) {
            if (adjacentTiles[i] != null) {
                adjacentTiles[i].needsUpdate = true;
            }
        }
        setFlag(8, true);
    }

    private static final void refreshTiles() {
        if (!isFlagSet(8)) {
            return;
        }
        for (int i = 0; i < mapPixelHeight; i++) {
            for (int i2 = 0; i2 < mapPixelWidth; i2++) {
                if (tiles[i][i2].needsUpdate) {
                    tiles[i][i2].needsUpdate = false;
                    fillNeighbors(i, i2, adjacentTiles);
                    tiles[i][i2].updateFrom(adjacentTiles);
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
            unitSprites[25].drawFrame(graphics, frame, x, y, 0);
        }
    }

    private static void drawUnits(Graphics graphics, boolean citiesLast) {
        if (isFlagSet(3)) {
            // bubble sort by row, then column, so nearer units are drawn on top
            for (int last = pendingUnits.size - 1; last > 0; last--) {
                for (int k = 0; k < last; k++) {
                    MapUnit unitA = (MapUnit) pendingUnits.items[k];
                    MapUnit unitB = (MapUnit) pendingUnits.items[k + 1];
                    if (unitA.posX > unitB.posX || unitA.posX == unitB.posX && unitA.posY > unitB.posY || unitA.posX == unitB.posX && unitA.posY == unitB.posY
                            && (unitA.category == 1 && unitB.category == 0 || !unitA.isCity() && unitA == activeUnit && !unitB.isCity())) {
                        pendingUnits.set(unitA, k + 1);
                        pendingUnits.set(unitB, k);
                    }
                }
            }
        }
        if (citiesLast) {
            for (int k = 0; k < pendingUnits.size; k++) {
                MapUnit unit;
                if (isTileOnScreen((unit = (MapUnit) pendingUnits.items[k]).posX, unit.posY) && !unit.isCity()) {
                    unit.draw(graphics, citiesLast);
                }
            }
            for (int k = 0; k < pendingUnits.size; k++) {
                MapUnit unit;
                if (isTileOnScreen((unit = (MapUnit) pendingUnits.items[k]).posX, unit.posY) && unit.isCity()) {
                    unit.draw(graphics, citiesLast);
                }
            }
        } else {
            for (int k = 0; k < pendingUnits.size; k++) {
                MapUnit unit;
                if (isTileOnScreen((unit = (MapUnit) pendingUnits.items[k]).posX, unit.posY)) {
                    unit.draw(graphics, citiesLast);
                }
            }
        }
        for (int i7 = 0; i7 < unitStack.size; i7++) {
            MapUnit unit;
            if ((unit = (MapUnit) unitStack.items[i7]).isAnimating()) {
                unit.draw(MathUtil.graphics, false);
            }
        }
        for (int i8 = 0; i8 < unitPath.size; i8++) {
            MapUnit unit;
            if ((unit = (MapUnit) unitPath.items[i8]).isAnimating()) {
                unit.draw(MathUtil.graphics, false);
            }
        }
    }

    private static void drawOverlays(Graphics graphics, boolean upperLayer) {
        for (int i = 0; i < pathXs.length; i++) {
            boolean visible = false;
            if (isEnabled(i) && (upperLayer && (getHighBits(i) & 2) != 0 || !upperLayer && (getHighBits(i) & 4) != 0)) {
                visible = true;
            }
            if (state == 8 && (isScrollBlocked() || isFlagSet(35))) {
                visible = false;
            }
            if (visible && (!isEnabled(19) && !isEnabled(59) && !isEnabled(60) && !isEnabled(37)
                    || i != 18 && i != 22 && i != 41 && i != 62 && i != 30) && (targetX != 38 || i != 26)) {
                if ((scrollTextSpeed != 2 || i != 41 && i != 22) && (targetX != 26 || i != 22)
                        && (targetX != 18 && targetX != 38 || i != 22 && i != 29 && i != 30 && i != 41)
                        && (targetX != 30 && targetX != 25 && targetX != 29 || i != 22 && i != 41)
                        && (targetX != 22 || i != 41 && i != 30 && i != 29)) {
                    Engine.drawItem(graphics, i, pathParents[i], pathDepths[i]);
                }
                if (Engine.hintsEnabled && scrollTextSpeed == 2 && state == 8) {
                    Engine.prepareItem(29, minimapSize);
                    unitSprites[33].drawFrame(graphics, 47, 150, Engine.hintY, 0);
                }
            }
        }
    }

    public static final void setRedrawPending() {
        needsRedraw = true;
    }

    private static void paintFrame(Graphics graphics) {
        saveClip();
        MathUtil.setClip(0, 0, 240, 320);
        Engine.drawItem(graphics, 40, 0, 0);
        restoreClip();
    }

    private static void handleCursorKeys() {
        if (showTerrain && techCount != 2) {
            if (!isEnabled(59) && !isEnabled(37) && !isEnabled(60) && !minimapOpen) {
                // the cursor speeds up after the key has been held for 20 frames
                if (MathUtil.isKeyDown(3)) {
                    if (++minimapOffset < 20) {
                        minimapX -= 7;
                    } else {
                        minimapX -= 14;
                    }
                    if (minimapX < 3) {
                        minimapX = 1;
                        minimapSelection = 1;
                    }
                } else if (MathUtil.isKeyDown(4)) {
                    if (++minimapOffset < 20) {
                        minimapX += 7;
                    } else {
                        minimapX += 14;
                    }
                    if (minimapX >= 240 - minimapScrollX - 1) {
                        minimapX = 240 - minimapScrollX;
                        minimapSelection = 2;
                    }
                } else if (MathUtil.isKeyDown(1)) {
                    if (++minimapOffset < 20) {
                        minimapY -= 7;
                    } else {
                        minimapY -= 14;
                    }
                    if (minimapY < 19) {
                        minimapY = 20;
                        minimapSelection = 0;
                    }
                } else if (MathUtil.isKeyDown(2)) {
                    if (++minimapOffset < 20) {
                        minimapY += 7;
                    } else {
                        minimapY += 14;
                    }
                    if (minimapY > 320 - minimapScrollY - 1) {
                        minimapY = 320 - minimapScrollY;
                        minimapSelection = 3;
                    }
                } else {
                    minimapOffset = 0;
                }
                if (minimapSelection != -1) {
                    pathBlocked = false;
                }
            }
        }
    }

    private static void setFlagBits(int index, int value) {
        pathXs[index] |= value << 16;
    }

    private static int getHighBits(int index) {
        return pathXs[index] >> 16 & 65535;
    }

    private static int getLowBits(int index) {
        return pathXs[index] & 65535;
    }

    private static boolean isStateActive(int index) {
        int state;

        if ((state = pathXs[index] & 65535) > 0 && state < 8) {
            return true;
        }
        return false;
    }

    private static void setState(int index, int state) {
        if (state == 2) {
            pathValid = false;
            int animation = pathYs[index];
            pathYs[index] = -1;
            Engine.startAnimation(index, animation == -1 ? 0 : animation, false);
            state = 3;
        } else if (state == 5) {
            pathValid = false;
            int animation = pathCosts[index];
            pathCosts[index] = -1;
            int frame = animation == -1 ? 1 : animation;
            if (!Engine.hasAnimation(index, frame)) {
                state = 7;
                pathFound = true;
            } else {
                state = 6;
                Engine.startAnimation(index, frame, false);
            }
        }
        pathXs[index] = getHighBits(index) << 16 | state;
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
            pathParents[index] = 0;
            pathDepths[index] = 0;
            setState(index, 4);
            setFlagBits(index, flags);
        } else {
            pathParents[index] = 0;
            pathDepths[index] = 0;
            setState(index, 2);
            setFlagBits(index, flags);
        }
        if (pin) {
            pathClosed[index] = true;
        }
        Engine.onStateChanged(index);
    }

    private static void resetState(int index) {
        resetColumnState(index, false);
    }

    private static void resetColumnState(int index, boolean columnOnly) {
        if (columnOnly) {
            for (int i2 = 0; i2 < unitPathCosts.length; i2++) {
                unitPathCosts[i2][index] = getHighBits(index) << 16;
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
            for (int i = 0; i < unitPathCosts.length; i++) {
                for (int j2 = 0; j2 < pathXs.length; j2++) {
                    unitPathCosts[i][j2] = getHighBits(j2) << 16;
                    setState(j2, 0);
                }
            }
            return;
        }
        for (int i2 = 0; i2 < pathXs.length; i2++) {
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
        for (int i = 0; i < pathXs.length; i++) {
            setState(i, 8);
        }
    }

    private static void releaseState(int index) {
        if (getLowBits(index) == 0) {
            return;
        }
        setState(index, 7);
        pathFound = true;
        int frame = pathCosts[index] == -1 ? 1 : pathCosts[index];
        pathCosts[index] = -1;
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
        int frame = pathYs[index] == -1 ? 0 : pathYs[index];
        pathYs[index] = -1;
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
        saveStates(state);
    }

    private static void saveStates(int targetScreen) {
        System.arraycopy(pathXs, 0, unitPathCosts[targetScreen], 0, pathXs.length);
        if (targetScreen == 8 && activeUnit == null) {
            setState(29, 0);
        }
    }

    private static void restoreStates() {
        System.arraycopy(unitPathCosts[state], 0, pathXs, 0, pathXs.length);
    }

    private static boolean isEnabled(int index) {
        if (getLowBits(index) != 0 && getLowBits(index) != 2 && getLowBits(index) != 8) {
            return true;
        }
        return false;
    }

    private static boolean isFlagged(int index) {
        return pathClosed[index];
    }

    private static void setFlagged(int index, boolean value) {
        pathClosed[index] = value;
    }
}
