import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
	
	private static boolean initialized;
	private static boolean paused;
	private static short mode;
	public static int currentScreen = -1;
	public static int currentScreen2 = -1;
	private static boolean paused2;
	private static byte[] buffer;
	private static int[] pathBuffer;
	private static byte[] cursorSteps = {0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2};
	private static Panel cursorSprite;
	private static boolean active2;
	private static int[] counts;
	private static int offsetRow;
	private static int offsetCol;
	private static int actionCount;
	private static int actionCount2;
	private static short[] levelThresholds = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
	private static short[] levelThresholds2 = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
	private static short[] stepTable = {100, 200, 300, 400, 500, 600, 700};
	private static short[] defenseTable = {0, 0, 100, 250, 450, 700, 999};
	private static int lastChoice = -1;
	private static int cellScaleX;
	private static int tileStride;
	public static Tile[][] tileGrid;
	private static Tile[] tileList;
	private static ObjectList unitList = new ObjectList();
	public static ObjectList playerList = new ObjectList();
	public static MapUnit selectedUnit;
	public static Image[] images = new Image[35];
	public static Panel[] channels = new Panel[5];
	private static boolean flagB;
	public static int[] cellCoords = new int[4];
	public static int cameraX;
	public static int cameraY;
	public static int mapHeight;
	public static int gridHeight2;
	private static int levelWidth;
	public static int goldValue;
	public static int playerId;
	public static int currentSide;
	public static int enemyId;
	private static boolean enabled = true;
	private static long demoStartTime;
	private static boolean[] visited = new boolean[55];
	static boolean allResearched;
	private static long[] timers;
	private static byte[] actorTable;
	private static StringBuffer logBuffer;
	private static boolean[] activeFlags;
	private static boolean inputLocked;
	private static boolean pendingFlag;
	private static String[] labels;
	public static Panel activeSound;
	private static String message;
	private static byte[][] mapLayerB;
	private static ObjectList[] slotLists;
	private static byte[] captureFlags;
	private static boolean flagAe;
	private static boolean flagAf;
	private static int[] healthValues;
	private static int[] ammoValues;
	private static int[] directionIndex;
	private static boolean flagAu;
	private static int lastKey;
	private static int lastAction2;
	private static boolean[][] openSet;
	public  static ObjectList openList;
	private static ObjectList baseSet;
	public static ObjectList candidates;
	private static ObjectList candidateSet;
	private static int cursorX3;
	private static int cursorY3;
	public static short[][] boardState;
	private static int inputMode;
	
	private static MapUnit findSelectableUnit() {
		for (int i = 0; i < unitList.size; i++) {
			MapUnit u;
			if ((u = (MapUnit)unitList.items[i]).category == 0 && u.carryStatus == -2 && isPlayerUnit(u) && !inputLocked)
				return u;
		}
		return null;
	}
	
	static final int lerp(int from, int to, int progress, int total, boolean round) {
		int value = from + ((to - from) * progress) / total;
		return value;
	}

	// Builds an image padded by blurRadius on every side: pixels of src above the alpha
	// threshold become solid blurColor, the rest get a blurred alpha of blurColor.
	private static Image blurImage(int[] src, int width, int height, int blurRadius, int blurColor, int ge) {
		if (src == null)
			return null;
		int newWidth = width + (blurRadius << 1);
		int newHeight = height + (blurRadius << 1);
		int arraySize = newWidth * newHeight;
		int[] newData = new int[arraySize];
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                int newPixelIndex = y * newWidth + x;
                int curY = y - blurRadius;
                int curX = x - blurRadius;
                int aTotal = 0;
                int startY = curY - blurRadius;
                int endY = curY + blurRadius;
                int startX = curX - blurRadius;
                int endX = curX + blurRadius;
                int vr = getRed(blurColor);
                int vg = getGreen(blurColor);
                int vb = getBlue(blurColor);
                int maxC = blurRadius * blurRadius;
                
                if (curX >= 0 && curX < width && curY >= 0 && curY < height
                		&& getAlpha(src[curY * width + curX]) > ge) {
                	newData[newPixelIndex] = 0xFF000000 | blurColor;
                } else {
	                for (int u = startY; u < endY; u++) {
	                	for (int v = startX; v < endX; v++) {
		               		if (u < 0 || u >= height || v < 0 || v >= width)
		               			continue;
		               		int pixelIndex = u * width + v;
		               		int pixelAlpha = getAlpha(src[pixelIndex]);
		               		aTotal += pixelAlpha;
		               	}
	               	}
	               	int avgAlpha = aTotal / maxC;
	               	int newColor = packArgb(avgAlpha, vr, vg, vb);
	               	newData[newPixelIndex] = newColor;
                }
            }
        }
        Image img = Image.createRGBImage(newData, newWidth, newHeight, true);
        return img;
	}
	
	private static int getAlpha(int argb) {
		return (argb) >>> 24;
	}
	
	private static int getRed(int argb) {
		return (argb >> 16) & 0xFF;
	}
	
	private static int getGreen(int argb) {
		return (argb >> 8) & 0xFF;
	}
	
	private static int getBlue(int argb) {
		return argb & 0xFF;
	}
	
	private static int packArgb(int a, int r, int g, int b) {
		if (a > 255)
			a = 255;
		if (r > 255)
			r = 255;
		if (g > 255)
			g = 255;
		if (b > 255)
			b = 255;
		int argb = (a << 24) | (r << 16) | (g << 8) | b;
		return argb;
	}
	
	public static void markMoveTargets() {
		MapUnit mover;
		if ((mover = findMatchingUnit(currentSide)) == null)
			return;

		openList.clear();
		collectReachableTiles(openList, getTile(mover.posX, mover.posY), -1, true);
		for (int i = 0; i < unitList.size; i++) {
			MapUnit u;
			if ((u = (MapUnit)unitList.items[i]).defending() && u.getOwner() == currentSide && !u.isFortified()) {
				if (openList.indexOf(getTile(u.posX, u.posY), 0) != -1) {
					u.linkedUnit = mover;
					addEffect(30, false);
				}
			}
		}
	}

	// Flood fill over connected tiles of the same region (any region when owner is -1).
	private static void collectReachableTiles(ObjectList list, Tile from, int owner, boolean reset) {
		if (reset)
			clearFlags(openSet);
		int cx = from.posX;
		int cy = from.posY;
		for (int dir = 0; dir < 6; dir++) {
			getNeighborOffset(cx, cy, dir, cellCoords);
			Tile tile;
			if ((tile = getTile(cellCoords[0], cellCoords[1])).region == -1)
				continue;
			if (owner != -1 && tile.region != owner)
				continue;

			if (!isVisited(openSet, tile)) {
				list.add(tile);
				markVisited(tile, openSet);
				collectReachableTiles(list, tile, owner, false);
			}
		}
	}
	
	private static void resetIdleUnits() {
		for (int i = 0; i < unitList.size; i++) {
			MapUnit u;
			if (!isPlayerUnit(u = (MapUnit)unitList.items[i])) {
				if (u.getOwner() == 4)
					continue;
				if (u.defending() || !u.isSiege())
					continue;
				u.setOrder(6);
			}
		}
	}
	
	private static void fillVisitedFlags(boolean value) {
		for (int i = 0; i < activeFlags.length; i++)
			activeFlags[i] = !value;
	}
	
	public static Tile pickRandomTile(Tile origin, boolean randTerrain) {
		candidateSet.clear();
		for (int i = 0; i < tileList.length; i++) {
			Tile t = tileList[i];
			int check = randTerrain ? t.techId : -1;
			if (t.nextTypeId == origin.typeId && (check == -1 || isResearched(check, origin.getOwner() == playerId))) {
				candidateSet.add(tileList[i].copy());
			}
		}
		if (candidateSet.size > 0)
			return (Tile)candidateSet.items[MathUtil.randomInt(0, candidateSet.size)];
		else
			return null;
	}
	
	public static boolean hasMultipleUnits(int tx, int ty, boolean siege) {
		int count = 0;
		Tile t;
		for (MapUnit m = (t = getTile(tx, ty)).firstUnit(); m != null;
			m = t.nextUnit()) {
			if ((siege && m.isSiege() && !m.defending()) || (!siege && !m.isSiege())) {
				if (m.getStat(8) > 0) {
					count++;
				}
			}
		}
		if (count > 1)
			return true;
		return false;
	}

	private static boolean hasOwnedUnit(Tile tile) {
		MapUnit m = tile.firstUnit();
		do {
			if (m != null && m.isSiege())
				return true;
		} while ((m = tile.nextUnit()) != null);
		return false;
	}

	private static MapUnit findPlayerUnit(int tx, int ty) {
		Tile t;
		MapUnit m = (t = getTile(tx, ty)).firstUnit();
		do {
			if (m != null && m.defending())
				return m;
		} while ((m = t.nextUnit()) != null);
		return null;
	}

	private static void activateUnit(int x, int y, boolean playerUnit, int index) {
		activateUnitAction(x, y, playerUnit, 0, index);
	}
	
	// Picks the action-th unit of category cat at the cell and hands it the turn.
	private static void activateUnitAction(int cx, int cy, boolean playerUnit, int action, int cat) {
		int count = 0;
		int size = countUnitsAt(cx, cy, candidates);
		for (int i = 0; i < size; i++) {
			MapUnit m;
			if ((m = (MapUnit)candidates.items[i]).category != cat)
				continue;
			if (m.isSiege() != playerUnit)
				continue;
			if (count == action) {
				if (cat != 0) {
					if (playerUnit)
						requestScreen(59, 1);
					deselectUnit();
					handleTurn(m);
					startRound();
				} else {
					if (!inputLocked && !pendingFlag) {
						saveStates(currentScreen);
						requestScreen(53, 1);
						queueScreen(17, false, true);
						deselectUnit();
						handleTurn(m);
					}
				}
				return;
			}
			count++; 
		}
	}
	
	public static boolean isOwnedTileFlag(Tile tile, boolean neutral) {
		if (neutral) {
			if (tile.improvement != -1 && tile.improvement < 5)
				return true;
			return false;
		} else {
			if (tile.improvement != -1)
				return true;
			return false;
		}
	}

	public static boolean expandTerritory(int x, int y, int newOwner) {
		boolean expanded = false;
		ObjectList ls = collectNearby(x, y, candidateSet, newOwner);
		for (int i = 0; i < ls.size; i++) {
			Tile t;
			if (!(t = (Tile)ls.items[i]).isClaimed()) {
				expanded = true;
				t.addClaim(1);
				if (t.spreads()) {
					expandTerritory(t.posX, t.posY, 1);
				}
				t.dirty = true;
				collectNearby(t.posX, t.posY, openList, 1);
				for (int j = 0; j < openList.size; j++) {
					Tile t2 = (Tile)openList.items[j];
					t2.dirty = true;
				}
			}
		}
        if (expanded) {
            allResearched = true;
            computeBounds(true);
        }
        return expanded;
    }

	public static final boolean isNearRect(int x, int y, int rx, int ry, int rw, int rh) {
		boolean hovering = false;
        int margin = MathUtil.max(cellScaleX, tileStride);
        if (x + margin > rx && x - margin < rx + rw && y + margin > ry && y - margin < ry + rh) {
            hovering = true;
        }
        return hovering;
    }

    public static final void setTile(int mx, int my, Tile tile) {
        Tile other = tileGrid[mx][my];
        tile.frame = other.frame;
        tile.controller = other.controller;
        tile.overlay = other.overlay;
        tile.posX = mx;
        tile.posY = my;
        tile.variant = other.variant;
        tile.region = other.region;
        tile.borderMask = other.borderMask;
        if (tile.region != -1) {
            tile.capacity = other.capacity;
            tile.movement = other.movement;
        }
        tileGrid[mx][my] = tile;
        markTile(mx, my);
    }
    
	public static final void updateTileOwner(int x, int y, int owner, int move) {
		tileGrid[x][y].setOwner(owner);
		tileGrid[x][y].movement = move;
		markTile(x, y);
	}
	
	private static boolean isTileLocked(int x, int y) {
		return tileGrid[x][y].isClaimed();
	}
	
	// Even rows are shifted by half a cell, odd rows are not.
	private static void screenToTile(int px, int py, int[] out) {
		int viewY = py + cameraY;
		int viewX = px + cameraX;
		int row = (viewY + tileStride / 2) / tileStride;
		int col = (viewX + (1 - (row % 2)) * cellScaleX / 2)
				/ cellScaleX;
		out[0] = row;
		out[1] = col;
	}
		
	public static final Tile getTile(int x, int y) {
		Tile t;
		if (isInBounds(x, y))
			t = tileGrid[x][y];
		else
			t = null;
		return t;
	}
	
	static void tileToScreen(int mx, int my, int[] out) {
		out[0] = tileColumnX(mx, my) - cameraX;
		out[1] = tileRowY(mx) - cameraY;
	}
	
	private static int tileScreenX(int mx, int my) {
		return tileColumnX(mx, my) - cameraX;
	}
	
	private static int tileScreenY(int mx, int my) {
		return tileRowY(mx) - cameraY;
	}
	
	static int toViewX(int wx) {
		return wx - cameraX;
	}
	
	static int toViewY(int wy) {
		return wy - cameraY;
	}
	
	static void viewToWorld(int sx, int sy, int[] out) {
		out[0] = sx + cameraX;
		out[1] = sy + cameraY;
	}
	
	static int tileColumnX(int mx, int my) {
		return my * cellScaleX + cellScaleX * (mx % 2) / 2;
	}
	
	static int tileRowY(int mx) {
		return mx * tileStride;
	}
	
	private static int unitDistanceToTile(MapUnit unit, Tile tile) {
		return manhattanDistance(unit.posX, unit.posY, tile.posX, tile.posY);
	}
	
	static final int unitDistance(MapUnit a, MapUnit b) {
		return manhattanDistance(a.posX, a.posY, b.posX, b.posY);
	}
	
	// Counts the steps taken when walking cell by cell towards the target.
	private static int manhattanDistance(int cx, int cy, int tx, int ty) {
		int distance = 0;
		int tempX = cx;
		int tempY = cy;
		while (tempX != tx || tempY != ty) {
			int dir = distanceDirection(tempX, tempY, tx, ty);
			decodeDirection(tempX, dir, cellCoords);
			tempX += cellCoords[0];
			tempY += cellCoords[1];
			distance++;
		}
		return distance;
	}
	
	public static final boolean isTileOnScreen(int my, int mx) {
		int cxr = tileColumnX(my, mx);
		int cyr = tileRowY(my);
		return isNearRect(cxr, cyr, cameraX, cameraY, 240, 320);
	}
	

	
	static boolean isBorderTile(int tx, int ty) {
		if (tx < 1 || tx >= gridHeight2 - 1 || ty < 1 || ty >= mapHeight - 1) {
			return true;
		}
		return false;
	}
	
	private static boolean inBounds(int x, int y) {
		if (x <= 4 || x >= gridHeight2 - 4 || y <= 4 || y >= mapHeight - 4)
			return false;
		else
			return true;
	}
	
	private static boolean isInBounds(int cx, int cy) {
		if (cx < 0 || cx >= gridHeight2 || cy < 0 || cy >= mapHeight)
			return false;
		else
			return true;
	}
	
	static boolean isInLevelBounds(int lx, int ly) {
		if (lx < 0 || lx >= levelWidth || ly < 0 || ly >= goldValue)
			return false;
		else
			return true;
	}
	
	// Each bit of side rules out one kind of unit on the tile; bit 64 requires a compatible tile owner.
	static boolean canMoveTo(Tile tile, int side, int owner) {
		boolean result = true;
		boolean carrier = false;
		boolean enemyU = false;
		boolean enemyC = false;
		boolean ownedC = false;
		boolean flagT = false;
		boolean flagCT = false;
		boolean flagOA = false;
		MapUnit m = tile.firstUnit();
		int tileowner = tile.getOwner();
		if (owner == -1 || tileowner == -1 || tileowner == owner || (flagOpposing(owner, tileowner))) {
			flagOA = true;
		}
		while (m != null) {
			if (m.defending()) { 
				if (owner != m.getOwner()) {
					enemyU = true;
				} else {
					ownedC = true;
				}
			} else if (m.isSiege()) {
				if (owner != m.getOwner()) {
					enemyC = true;
				} else {
					carrier = true;
				}	
			} else {
				if (owner != m.getOwner()) {
					flagT = true;
				} else {
					flagCT = true;
				}
			}
			m = tile.nextUnit();
		}
		if ((side & 1) != 0) 
			result = !enemyC;
		if ((side & 2) != 0)
			result = result && !flagT;
		if ((side & 4) != 0) 
			result = result && !enemyU;
		if ((side & 16) != 0)
			result = result && !carrier;
		if ((side & 8) != 0)
			result = result && !flagCT;
		if ((side & 32) != 0)
			result = result && !ownedC;	
		if ((side & 64) != 0)
			result = result && flagOA;
		return result;
	}

	public static final ObjectList collectNearby(int x, int y, ObjectList list, int distance) {
		collectInRadius(x, y, list, distance, true);
		return list;
	}
	
	private static void fillNeighbors(int x, int y, Tile[] out) {
        for (int dir = 0; dir < 6; dir++) {
            getNeighborOffset(x, y, dir, cellCoords);
            if (isInBounds(cellCoords[0], cellCoords[1])) {
                out[dir] = getTile(cellCoords[0], cellCoords[1]);
            } else {
                out[dir] = null;
            }
        }
    }
    
    public static final void expandRegion(int x, int y, int range, MapUnit unit) {
    	ObjectList ls = openList;
    	openList.clear();
    	ls.add(tileGrid[x][y]);
    	assignTileUnit(x, y, unit);
    	moveUnitToCell(tileGrid[x][y]);
    	
    	for (int i = 0; i < 1; i++) {
    		int len = ls.size;
    		for (int k = 0; k < len; k++) {
    			Tile t = (Tile)ls.items[k];
    			for (int dir = 0; dir < 6; dir++) {
    				getNeighborOffset(t.posX, t.posY, dir, cellCoords);
    				if (isInBounds(cellCoords[0], cellCoords[1])
    					&& !ls.contains(tileGrid[cellCoords[0]][cellCoords[1]])
    					&& getTile(cellCoords[0], cellCoords[1]).controller == null) {
    					ls.add(tileGrid[cellCoords[0]][cellCoords[1]]);
    					assignTileUnit(cellCoords[0], cellCoords[1], unit);
    					moveUnitToCell(tileGrid[cellCoords[0]][cellCoords[1]]);
    				}
    			}
   			}
   		}
   	}

    private static void assignTileUnit(int x, int y, MapUnit unit) {
    	setTileOwner(getTile(x, y), unit);
	}
	
	private static void setTileOwner(Tile tile, MapUnit unit) {
		tile.controller = unit;
		unit.setStat(27, 1);
	}
	
	private static void getNeighborOffset(int x, int y, int dir, int[] out) {
        decodeDirection(x, dir, out);
        out[0] += x;
        out[1] += y;
    }
	

	public static final Tile getNeighborAt(int x, int y, int dir) {
		decodeDirection(x, dir, cellCoords);
        int newX = x + cellCoords[0];
        int newY = y + cellCoords[1];
        if (newX < 0 )
        	newX = 0;
        if (newX > gridHeight2 - 1)
        	newX = gridHeight2 - 1;
        if (newY < 0)
        	newY = 0;
        if (newY > mapHeight - 1)
        	newY = mapHeight - 1;
        Tile tile;
        tile = getTile(newX, newY);
        return tile;
	}

	public static final Tile findFreeNeighbor(int x, int y) {
		for (int dir = 0; dir < 6; dir++) { 
			getNeighborOffset(x, y, dir, cellCoords);
	        Tile tile;
	        if ((tile = getTile(cellCoords[0], cellCoords[1])) != null) {
	        	if (tile.capacity > 0 && !isOccupied(cellCoords[0], cellCoords[1]))
	        	return tile;
	        }
        }
		return null;
	}
	
	private static Tile createTile(int id, boolean city) {
		int size = tileList.length;
		for (int i = 0; i < size; i++) {
			if (tileList[i].typeId == id) {
				Tile t;
				if (city)
					t = tileList[i].copy();
				else 
					t = tileList[i];
				return t;
			}
		}
		return null;		
	}
	
	public static void refreshUnit(Tile tile) {
		updateTile(tile, true);
	}
	
	private static void updateTile(Tile tile, boolean tileLock) {
		if (tile.canTransform()) {
			Tile t = createTile(tile.nextTypeId, true);
			setTile(tile.posX, tile.posY, t);
			int id = getMappedIndex(tile.improvement);
			int owner = tile.getOwner();
			if (tileLock && tile.improvement != -1 && (id == -1 || isResearched(id, owner == playerId))) {
				refreshDirtyMaps();
			}
			addTileEffect(tile.posX, tile.posY, 8, true);
			requestScreen(30, 1);
		}
	}
	
	private static void handleSelection() {
		if (lastKey == 19 && flagAu) {
			Engine.handleMenuKey(lastKey, lastAction2);
			int choice = menuResult;
			resetDelay();
			switch (choice) {
				case 24:
				activateUnit(cursorX3, cursorY3, true, 0);
				break;
			default:
				boolean playerU = allUnitsOf(1, 4, choice, false).isSiege();
				int option = 0;
				boolean hasMulti = false;
				if (hasMultipleUnits(cursorX3, cursorY3, true) || hasMultipleUnits(cursorX3, cursorY3, false))
					hasMulti = true;
				if (hasMulti) {
					option = lastAction2 - 8;
				} 
				activateUnitAction(cursorX3, cursorY3, playerU, option, 1);
			}
		}
	}
	
	private static void resetLastTile() {
		if (baseSet.size == 0) {
			return;
		} else {
			ObjectList.copyInto(baseSet, selectedUnit.route);
			baseSet.clear();
			selectedUnit.targetX = -1;
			selectedUnit.targetY = -1;
			selectedUnit.stopMoving();
			selectedUnit.moving = false;
			if (inputMode == 2 && selectedUnit.pendingMoves > 0)
				beginPending();
		}
	}
	
	public static final void cancelSelection() {
		deselectUnit();
	}
	
	private static void deselectUnit() {
		commitPending(false);
		setItemFlag(62, 3, false);
		setItemFlag(62, 4, false);
		if (selectedUnit != null) {
			if (selectedUnit.hasCaptureSlots()) {
				for (int i = 0; i < 2; i++) {
					if (captureFlags[i] == 1) {
						captureFlags[i] = 0;
						hideItem(38, i + 6);
						menuResult -= 2;
						showItem(38, i + 6);
					}
				}	
			} else {
				if (selectedUnit.revealsMap()) {
	        		allResearched = true;
	        	}
			}
			selectedUnit = null;
			showDialogKey(1);
			addEffect(2, false);
			clearVisited();
		}	
		baseSet.clear();
	}
	
	public static void clearVisited() {
		for (int i = 0; i < unitList.size; i++) {
			MapUnit m;
			(m = (MapUnit)unitList.items[i]).highlighted = false;
			m.marked = false;
		}
	}
}
