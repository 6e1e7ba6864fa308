import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
	
	private static boolean optionResumed;
	private static boolean gameStarted;
	private static short repaintMode;
	public static int state = -1;
	public static int nextState = -1;
	private static boolean stateChanged;
	private static byte[] saveData;
	private static int[] paletteColors;
	private static byte[] priceTable = {0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2};
	private static Panel menuSound;
	private static boolean resourcesLoaded;
	private static int[] tileColors;
	private static int cursorBlink;
	private static int scrollSpeedX;
	private static int cityCount;
	private static int selectedCity;
	private static short[] eraStartYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
	private static short[] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
	private static short[] eraScores = {100, 200, 300, 400, 500, 600, 700};
	private static short[] eraThresholds = {0, 0, 100, 250, 450, 700, 999};
	private static int selectedIndex = -1;
	private static int listOffset;
	private static int listSize;
	public static Tile[][] tiles;
	private static Tile[] neighbourTiles;
	private static ObjectList pendingUnits = new ObjectList();
	public static ObjectList playerUnits = new ObjectList();
	public static MapUnit activeUnit;
	public static Image[] iconImages = new Image[35];
	public static Panel[] soundEffects = new Panel[5];
	private static boolean musicEnabled;
	public static int[] softKeyLabels = new int[4];
	public static int screenWidth;
	public static int screenHeight;
	public static int mapPixelWidth;
	public static int mapPixelHeight;
	private static int tileSize;
	public static int scrollX;
	public static int scrollY;
	public static int scrollLimit;
	public static int researchCost;
	private static boolean messagesEnabled = true;
	private static long lastTickTime;
	private static boolean[] tutorialShown = new boolean[55];
	static boolean advisorEnabled;
	private static long[] timers;
	private static byte[] channelPriorities;
	private static StringBuffer textBuffer;
	private static boolean[] resourceLoaded;
	private static boolean resourceError;
	private static boolean resourceBusy;
	private static String[] eventTexts;
	public static Panel clickSound;
	private static String playerName;
	private static byte[][] civilizationGroups;
	private static ObjectList[] aiGroups;
	private static byte[] aiAggression;
	private static boolean aiAttacking;
	private static boolean aiDefending;
	private static int[] pathXs;
	private static int[] pathYs;
	private static int[] pathCosts;
	private static boolean pathByBoat;
	private static int goToX;
	private static int goToY;
	private static boolean[][] contactMatrix;
	public  static ObjectList visibleUnits;
	private static ObjectList visibleCities;
	public static ObjectList nearbyUnits;
	private static ObjectList nearbyCities;
	private static int focusX;
	private static int focusY;
	public static short[][] replayEvents;
	private static int replayIndex;
	
	private static MapUnit findSelectableUnit() {
		for (int i = 0; i < pendingUnits.size; i++) {
			MapUnit u;
			if ((u = (MapUnit)pendingUnits.items[i]).category == 0 && u.carryStatus == -2 && isPlayerUnit(u) && !resourceError)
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
		if ((mover = findReadyUnit(scrollLimit)) == null)
			return;

		visibleUnits.clear();
		collectReachableTiles(visibleUnits, getTile(mover.posX, mover.posY), -1, true);
		for (int i = 0; i < pendingUnits.size; i++) {
			MapUnit u;
			if ((u = (MapUnit)pendingUnits.items[i]).isCity() && u.getOwner() == scrollLimit && !u.isCapital()) {
				if (visibleUnits.indexOf(getTile(u.posX, u.posY), 0) != -1) {
					u.escort = mover;
					addEntry(30, false);
				}
			}
		}
	}

	// Flood fill over connected tiles of the same region (any region when owner is -1).
	private static void collectReachableTiles(ObjectList list, Tile from, int owner, boolean reset) {
		if (reset)
			clearFlags(contactMatrix);
		int cx = from.row;
		int cy = from.col;
		for (int dir = 0; dir < 6; dir++) {
			getNeighborOffset(cx, cy, dir, softKeyLabels);
			Tile tile;
			if ((tile = getTile(softKeyLabels[0], softKeyLabels[1])).region == -1)
				continue;
			if (owner != -1 && tile.region != owner)
				continue;

			if (!isVisited(contactMatrix, tile)) {
				list.add(tile);
				markVisited(tile, contactMatrix);
				collectReachableTiles(list, tile, owner, false);
			}
		}
	}
	
	private static void resetIdleUnits() {
		for (int i = 0; i < pendingUnits.size; i++) {
			MapUnit u;
			if (!isPlayerUnit(u = (MapUnit)pendingUnits.items[i])) {
				if (u.getOwner() == 4)
					continue;
				if (u.isCity() || !u.isCombatant())
					continue;
				u.switchState(6);
			}
		}
	}
	
	private static void fillVisitedFlags(boolean value) {
		for (int i = 0; i < resourceLoaded.length; i++)
			resourceLoaded[i] = !value;
	}
	
	public static Tile pickRandomTile(Tile origin, boolean randTerrain) {
		nearbyCities.clear();
		for (int i = 0; i < neighbourTiles.length; i++) {
			Tile t = neighbourTiles[i];
			int check = randTerrain ? t.techId : -1;
			if (t.nextTypeId == origin.typeId && (check == -1 || isResearched(check, origin.getOwner() == scrollY))) {
				nearbyCities.add(neighbourTiles[i].copy());
			}
		}
		if (nearbyCities.size > 0)
			return (Tile)nearbyCities.items[MathUtil.randomInt(0, nearbyCities.size)];
		else
			return null;
	}
	
	public static boolean hasMultipleUnits(int tx, int ty, boolean siege) {
		int count = 0;
		Tile t;
		for (MapUnit m = (t = getTile(tx, ty)).firstUnit(); m != null;
			m = t.nextUnit()) {
			if ((siege && m.isCombatant() && !m.isCity()) || (!siege && !m.isCombatant())) {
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
			if (m != null && m.isCombatant())
				return true;
		} while ((m = tile.nextUnit()) != null);
		return false;
	}

	private static MapUnit findPlayerUnit(int tx, int ty) {
		Tile t;
		MapUnit m = (t = getTile(tx, ty)).firstUnit();
		do {
			if (m != null && m.isCity())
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
		int size = fillCellList(cx, cy, nearbyUnits);
		for (int i = 0; i < size; i++) {
			MapUnit m;
			if ((m = (MapUnit)nearbyUnits.items[i]).category != cat)
				continue;
			if (m.isCombatant() != playerUnit)
				continue;
			if (count == action) {
				if (cat != 0) {
					if (playerUnit)
						requestScreen(59, 1);
					deselectUnit();
					handleTurn(m);
					startRound();
				} else {
					if (!resourceError && !resourceBusy) {
						saveStates(state);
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
		ObjectList ls = collectNearby(x, y, nearbyCities, newOwner);
		for (int i = 0; i < ls.size; i++) {
			Tile t;
			if (!(t = (Tile)ls.items[i]).isClaimed()) {
				expanded = true;
				t.addClaim(1);
				if (t.spreads()) {
					expandTerritory(t.row, t.col, 1);
				}
				t.needsUpdate = true;
				collectNearby(t.row, t.col, visibleUnits, 1);
				for (int j = 0; j < visibleUnits.size; j++) {
					Tile t2 = (Tile)visibleUnits.items[j];
					t2.needsUpdate = true;
				}
			}
		}
        if (expanded) {
            advisorEnabled = true;
            computeBounds(true);
        }
        return expanded;
    }

	public static final boolean isNearRect(int x, int y, int rx, int ry, int rw, int rh) {
		boolean hovering = false;
        int margin = MathUtil.max(listOffset, listSize);
        if (x + margin > rx && x - margin < rx + rw && y + margin > ry && y - margin < ry + rh) {
            hovering = true;
        }
        return hovering;
    }

    public static final void setTile(int mx, int my, Tile tile) {
        Tile other = tiles[mx][my];
        tile.frame = other.frame;
        tile.occupant = other.occupant;
        tile.overlay = other.overlay;
        tile.row = mx;
        tile.col = my;
        tile.variant = other.variant;
        tile.region = other.region;
        tile.borderMask = other.borderMask;
        if (tile.region != -1) {
            tile.capacity = other.capacity;
            tile.movement = other.movement;
        }
        tiles[mx][my] = tile;
        markTile(mx, my);
    }
    
	public static final void updateTileOwner(int x, int y, int owner, int move) {
		tiles[x][y].setOwner(owner);
		tiles[x][y].movement = move;
		markTile(x, y);
	}
	
	private static boolean isTileLocked(int x, int y) {
		return tiles[x][y].isClaimed();
	}
	
	// Even rows are shifted by half a cell, odd rows are not.
	private static void screenToTile(int px, int py, int[] out) {
		int viewY = py + screenHeight;
		int viewX = px + screenWidth;
		int row = (viewY + listSize / 2) / listSize;
		int col = (viewX + (1 - (row % 2)) * listOffset / 2)
				/ listOffset;
		out[0] = row;
		out[1] = col;
	}
		
	public static final Tile getTile(int x, int y) {
		Tile t;
		if (isInBounds(x, y))
			t = tiles[x][y];
		else
			t = null;
		return t;
	}
	
	static void tileToScreen(int mx, int my, int[] out) {
		out[0] = tileColumnX(mx, my) - screenWidth;
		out[1] = tileRowY(mx) - screenHeight;
	}
	
	private static int tileScreenX(int mx, int my) {
		return tileColumnX(mx, my) - screenWidth;
	}
	
	private static int tileScreenY(int mx, int my) {
		return tileRowY(mx) - screenHeight;
	}
	
	static int toViewX(int wx) {
		return wx - screenWidth;
	}
	
	static int toViewY(int wy) {
		return wy - screenHeight;
	}
	
	static void viewToWorld(int sx, int sy, int[] out) {
		out[0] = sx + screenWidth;
		out[1] = sy + screenHeight;
	}
	
	static int tileColumnX(int mx, int my) {
		return my * listOffset + listOffset * (mx % 2) / 2;
	}
	
	static int tileRowY(int mx) {
		return mx * listSize;
	}
	
	private static int unitDistanceToTile(MapUnit unit, Tile tile) {
		return manhattanDistance(unit.posX, unit.posY, tile.row, tile.col);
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
			int dir = distance(tempX, tempY, tx, ty);
			decodeDirection(tempX, dir, softKeyLabels);
			tempX += softKeyLabels[0];
			tempY += softKeyLabels[1];
			distance++;
		}
		return distance;
	}
	
	public static final boolean isTileOnScreen(int my, int mx) {
		int cxr = tileColumnX(my, mx);
		int cyr = tileRowY(my);
		return isNearRect(cxr, cyr, screenWidth, screenHeight, 240, 320);
	}
	

	
	static boolean isBorderTile(int tx, int ty) {
		if (tx < 1 || tx >= mapPixelHeight - 1 || ty < 1 || ty >= mapPixelWidth - 1) {
			return true;
		}
		return false;
	}
	
	private static boolean inBounds(int x, int y) {
		if (x <= 4 || x >= mapPixelHeight - 4 || y <= 4 || y >= mapPixelWidth - 4)
			return false;
		else
			return true;
	}
	
	private static boolean isInBounds(int cx, int cy) {
		if (cx < 0 || cx >= mapPixelHeight || cy < 0 || cy >= mapPixelWidth)
			return false;
		else
			return true;
	}
	
	static boolean isInLevelBounds(int lx, int ly) {
		if (lx < 0 || lx >= tileSize || ly < 0 || ly >= scrollX)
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
		if (owner == -1 || tileowner == -1 || tileowner == owner || (isOpposing(owner, tileowner))) {
			flagOA = true;
		}
		while (m != null) {
			if (m.isCity()) { 
				if (owner != m.getOwner()) {
					enemyU = true;
				} else {
					ownedC = true;
				}
			} else if (m.isCombatant()) {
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
		collectTilesInRange(x, y, list, distance, true);
		return list;
	}
	
	private static void fillNeighbors(int x, int y, Tile[] out) {
        for (int dir = 0; dir < 6; dir++) {
            getNeighborOffset(x, y, dir, softKeyLabels);
            if (isInBounds(softKeyLabels[0], softKeyLabels[1])) {
                out[dir] = getTile(softKeyLabels[0], softKeyLabels[1]);
            } else {
                out[dir] = null;
            }
        }
    }
    
    public static final void expandRegion(int x, int y, int range, MapUnit unit) {
    	ObjectList ls = visibleUnits;
    	visibleUnits.clear();
    	ls.add(tiles[x][y]);
    	assignTileUnit(x, y, unit);
    	moveUnitToCell(tiles[x][y]);
    	
    	for (int i = 0; i < 1; i++) {
    		int len = ls.size;
    		for (int k = 0; k < len; k++) {
    			Tile t = (Tile)ls.items[k];
    			for (int dir = 0; dir < 6; dir++) {
    				getNeighborOffset(t.row, t.col, dir, softKeyLabels);
    				if (isInBounds(softKeyLabels[0], softKeyLabels[1])
    					&& !ls.contains(tiles[softKeyLabels[0]][softKeyLabels[1]])
    					&& getTile(softKeyLabels[0], softKeyLabels[1]).occupant == null) {
    					ls.add(tiles[softKeyLabels[0]][softKeyLabels[1]]);
    					assignTileUnit(softKeyLabels[0], softKeyLabels[1], unit);
    					moveUnitToCell(tiles[softKeyLabels[0]][softKeyLabels[1]]);
    				}
    			}
   			}
   		}
   	}

    private static void assignTileUnit(int x, int y, MapUnit unit) {
    	setTileOwner(getTile(x, y), unit);
	}
	
	private static void setTileOwner(Tile tile, MapUnit unit) {
		tile.occupant = unit;
		unit.setStat(27, 1);
	}
	
	private static void getNeighborOffset(int x, int y, int dir, int[] out) {
        decodeDirection(x, dir, out);
        out[0] += x;
        out[1] += y;
    }
	

	public static final Tile getNeighborAt(int x, int y, int dir) {
		decodeDirection(x, dir, softKeyLabels);
        int newX = x + softKeyLabels[0];
        int newY = y + softKeyLabels[1];
        if (newX < 0 )
        	newX = 0;
        if (newX > mapPixelHeight - 1)
        	newX = mapPixelHeight - 1;
        if (newY < 0)
        	newY = 0;
        if (newY > mapPixelWidth - 1)
        	newY = mapPixelWidth - 1;
        Tile tile;
        tile = getTile(newX, newY);
        return tile;
	}

	public static final Tile findFreeNeighbor(int x, int y) {
		for (int dir = 0; dir < 6; dir++) { 
			getNeighborOffset(x, y, dir, softKeyLabels);
	        Tile tile;
	        if ((tile = getTile(softKeyLabels[0], softKeyLabels[1])) != null) {
	        	if (tile.capacity > 0 && !hasUnitAt(softKeyLabels[0], softKeyLabels[1]))
	        	return tile;
	        }
        }
		return null;
	}
	
	private static Tile createTile(int id, boolean city) {
		int size = neighbourTiles.length;
		for (int i = 0; i < size; i++) {
			if (neighbourTiles[i].typeId == id) {
				Tile t;
				if (city)
					t = neighbourTiles[i].copy();
				else 
					t = neighbourTiles[i];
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
			setTile(tile.row, tile.col, t);
			int id = getMappedIndex(tile.improvement);
			int owner = tile.getOwner();
			if (tileLock && tile.improvement != -1 && (id == -1 || isResearched(id, owner == scrollY))) {
				refreshDirtyMaps();
			}
			addEffect(tile.row, tile.col, 8, true);
			requestScreen(30, 1);
		}
	}
	
	private static void handleSelection() {
		if (goToX == 19 && pathByBoat) {
			Engine.handleMenuKey(goToX, goToY);
			int choice = menuResult;
			resetDelay();
			switch (choice) {
				case 24:
				activateUnit(focusX, focusY, true, 0);
				break;
			default:
				boolean playerU = createUnit(1, 4, choice, false).isCombatant();
				int option = 0;
				boolean hasMulti = false;
				if (hasMultipleUnits(focusX, focusY, true) || hasMultipleUnits(focusX, focusY, false))
					hasMulti = true;
				if (hasMulti) {
					option = goToY - 8;
				} 
				activateUnitAction(focusX, focusY, playerU, option, 1);
			}
		}
	}
	
	private static void resetLastTile() {
		if (visibleCities.size == 0) {
			return;
		} else {
			ObjectList.copy(visibleCities, activeUnit.route);
			visibleCities.clear();
			activeUnit.targetX = -1;
			activeUnit.targetY = -1;
			activeUnit.stopMoving();
			activeUnit.moving = false;
			if (replayIndex == 2 && activeUnit.pendingMoves > 0)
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
		if (activeUnit != null) {
			if (activeUnit.hasCaptureSlots()) {
				for (int i = 0; i < 2; i++) {
					if (aiAggression[i] == 1) {
						aiAggression[i] = 0;
						hideItem(38, i + 6);
						menuResult -= 2;
						showItem(38, i + 6);
					}
				}	
			} else {
				if (activeUnit.revealsMap()) {
	        		advisorEnabled = true;
	        	}
			}
			activeUnit = null;
			showDialogKey(1);
			addEntry(2, false);
			clearVisited();
		}	
		visibleCities.clear();
	}
	
	public static void clearVisited() {
		for (int i = 0; i < pendingUnits.size; i++) {
			MapUnit m;
			(m = (MapUnit)pendingUnits.items[i]).highlighted = false;
			m.marked = false;
		}
	}
}
