import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {

private static boolean initialized = false;

private static boolean paused;

private static short mode = 0;

public static int currentScreen = -1;

public static int currentScreen2 = -1;

private static int[] pathBuffer;

private static int actionPoints;

private static boolean flagW = false;

private static int currentLevel;

private static boolean active2;

private static Image backgroundImage;

private static int[] counts;

private static boolean active3 = false;

private static short[] frameTable;

private static boolean flagZ;

private static boolean flagA;

public static Tile[][] tileGrid;

private static Tile[] tileList;

public static MapUnit selectedUnit = null;

public static Sprite[] spriteFrames = new Sprite[0x00000022];

public static Sprite[] sprites = new Sprite[0x00000023];

public static Image[] images = new Image[0x00000023];

private static boolean debugMode = false;

private static boolean flagC = false;

public static int[] cellCoords = new int[0x00000004];

public static int cameraX;

public static int cameraY;

public static int gridCols;

public static int gridRows;

public static int playerId;

public static int balanceTier;

public static int accumulated;

private static boolean flagE;

private static boolean enabled = true;

private static boolean flagH;

private static boolean flagI;

private static boolean drawEnabled = true;

public static short[] counters = new short[0x00000002];

private static boolean bgmPlaying;

private static byte[] saveData;

private static byte[][] itemStates = new byte[0x00000002][0x00000037];

private static Image backgroundImage2;

private static int currentScreen3 = -1;

static boolean redrawAll;

private static Graphics savedGraphics;

private static short[] menuItems;

private static int codeValue;

private static int codeBase;

private static int menuIndex;

private static long[] timers;

private static int[] slotScreens;

private static boolean[] moveFlags;

private static boolean[] flags2;

private static byte[] actorIds;

private static byte[] actorSubIds;

private static byte[] actorTable;

private static boolean[] effectFacingRight;

private static boolean[] effectBehind;

private static Panel[] effectAnims;

private static Panel[] activeEffects;

private static byte[] animDelays;

private static int animHead;

private static boolean animPaused;

private static StringBuffer formatBuffer;

private static boolean overlayEnabled;

private static int[][] pathSlots;

static boolean autoMode;

// Triples of (text id, replacement text id, context).
private static short[] textAliases;

private static boolean isLocked;

private static byte[][] mapLayerB;

private static byte[] menuLengths;

private static boolean flagAa;

private static boolean flagAb;

private static boolean flagAc;

private static boolean flagAd;

private static boolean flagAe;

private static boolean flagAf;

private static boolean flagAg;

private static int[] directionIndex;

private static boolean flagAv;

private static boolean flagAw;

private static short[] costShort;

private static int animFrame2;

private static int inputMode;

private static byte[] aliasTable;

// Renders the given screen's background into the offscreen image.
private static void showScreen(int screen) {
	if ((screen != -1) && (screen != 0)) {
		Graphics oldG = MathUtil.graphics;
		MathUtil.setGraphics(backgroundImage2.getGraphics());

		switch (screen) {
			case 1:
				overlayEnabled = false;
				onStateChange(3);
				overlayEnabled = true;

				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xC8000000, 0xC8000000, 8);
				break;

			case 2:
				MathUtil.drawImage(MathUtil.graphics, backgroundImage, 0, 0, 20, false);
				break;

			case 3:
				MathUtil.setColor(0);
				MathUtil.fillRect(0, 0, 240, 320);
				MathUtil.drawImage(MathUtil.graphics, backgroundImage, 120, 160, 3, false);
				break;

			case 4:
			case 20:
				overlayEnabled = false;
				onStateChange(3);
				overlayEnabled = true;

				if (autoMode) {
					Engine.drawLayout(MathUtil.graphics, 39, 0, 0);
				}

				if (screen == 20)
				{
					paintFrame(MathUtil.graphics);
				}

				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0x96000000, 0x96000000, 8);

				if (screen == 4)
				{
					paintFrame(MathUtil.graphics);
				}
				break;

			case 5:
				Engine.fetchRect(10, 38);
				scrollTo(selectedUnit, Engine.rectX, Engine.rectY, true, false);
				insertId(11, true);
				overlayEnabled = false;

				onStateChange(3);
				paintFrame(MathUtil.graphics);
				overlayEnabled = true;
				break;

			case 6:
				if (currentScreen3 != 5) {
					showScreen(5);
					Engine.resetLayout(10);
					Engine.setRangeVisible(10, 33, 44, false);
					Engine.drawLayout(MathUtil.graphics, 10, 0, 0);
				}

				paintUnitInfo(3);
				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xB4000000, 0xB4000000, 8);
				break;

			case 7:
				if (currentScreen2 != 18) {
					Engine.setRangeVisible(12, 26, 27, false);

					Engine.resetLayout(12);

					Engine.drawLayout(MathUtil.graphics, 12, 0, 0);

					Engine.setRangeVisible(12, 26, 27, true);
				}

				runState(3);
				paintFrame(MathUtil.graphics);
				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xB4000000, 0xB4000000, 8);
				break;

			case 8:
				paintFrame(MathUtil.graphics);
				break;

			case 9:
				if (currentScreen2 != 20) {
					Engine.setRangeVisible(13, 16, 19, false);

					Engine.resetLayout(13);

					Engine.drawLayout(MathUtil.graphics, 13, 0, 0);

					Engine.setRangeVisible(13, 16, 19, true);
				}

				handleCityState(3);
				paintFrame(MathUtil.graphics);
				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xB4000000, 0xB4000000, 8);
				break;

			case 10:
				overlayEnabled = false;
				onStateChange(3);
				overlayEnabled = true;
				paintFrame(MathUtil.graphics);
				break;

			case 11:
				if (currentScreen2 != 22) {
					Engine.setItemVisible(42, 11, false);
					Engine.resetLayout(42);
					Engine.drawLayout(MathUtil.graphics, 42, 0, 0);
					Engine.setItemVisible(42, 11, true);
				}

				handleMenuAction(3);
				paintFrame(MathUtil.graphics);

				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xB4000000, 0xB4000000, 8);
				break;

			case 12:
				paintFrame(MathUtil.graphics);
				paintOverlay(MathUtil.graphics);
				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xB4000000, 0xB4000000, 8);
				break;

			case 13:
				drawSprite(MathUtil.graphics, spriteFrames[26], 0, 0, 0, 0);
				Engine.drawLayout(MathUtil.graphics, 15, 0, 0);
				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xB4000000, 0xB4000000, 8);
				break;

			case 14:
				MathUtil.drawImage(MathUtil.graphics, backgroundImage, 0, 0, 20, false);

				Engine.drawLayout(MathUtil.graphics, 47, 0, 0);
				break;

			case 15:
				if (currentScreen2 != 26) {
					Engine.setRangeVisible(34, 10, 11, false);

					Engine.resetLayout(34);

					Engine.drawLayout(MathUtil.graphics, 34, 0, 0);
					Engine.setRangeVisible(34, 10, 11, true);
				}

				updateState(3);
				paintFrame(MathUtil.graphics);
				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xB4000000, 0xB4000000, 8);
				break;

			case 16:
				spriteFrames[26].drawFrame(MathUtil.graphics, 0, 120, 160, 0);
				break;

			case 17:
				MathUtil.setColor(0);
				MathUtil.fillRect(0, 0, 240, 320);
				break;

			case 18:
				MathUtil.drawImage(MathUtil.graphics, backgroundImage, 0, 0, 20, false);
				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xC8000000, 0xC8000000, 8);
				break;

			case 19:
				MathUtil.setColor(0);
				MathUtil.fillRect(0, 0, 240, 320);

				MathUtil.setColor(0xFFFFFF);

				for (int i = 0; i < 300; i++) {
					int x = MathUtil.random(0, 240);
					int y = MathUtil.random(0, 320);
					MathUtil.drawLine(x, y, x, y);
				}

				break;

			default:
				break;
		}

		currentScreen3 = screen;
		MathUtil.setGraphics(oldG);
	}
}

public static final void refreshViewport(boolean needClearRegion) {
	if (needClearRegion) {
		Panel.resetRegion(0);
		Panel.addRegion(0, cameraX - 30, cameraY - 30, backgroundImage2.getWidth() + 30, backgroundImage2.getHeight() + 30);
	}

	cellCoords[0] = Integer.MIN_VALUE;

	Panel.getRegionBounds(0, cellCoords);

	if (cellCoords[0] != Integer.MIN_VALUE) {
		paintMap(null, cellCoords[0], cellCoords[1], cellCoords[2] - cellCoords[0], cellCoords[3] - cellCoords[1], false);
	}

	if (redrawAll) {
		paintMap(null, cameraX - 30, cameraY - 30, 270, 350, true);

		for (int row = 0; row < gridRows; row++) {
			for (int col = 0; col < gridCols; col++) {
				tileGrid[row][col].needsRedraw = false;
			}
		}

		redrawAll = false;
	}

}

private static void beginOffscreen() {
	if ((backgroundImage2 == null) || (backgroundImage2.getGraphics() == null)) {
		backgroundImage2 = Image.createImage(240, 320);
	}

	savedGraphics = MathUtil.graphics;
	MathUtil.graphics = backgroundImage2.getGraphics();
}

private static void endOffscreen() {
	MathUtil.graphics = savedGraphics;
	savedGraphics = null;
}

private static void blitOffscreen() {
	if (backgroundImage2 != null) {
		MathUtil.graphics.drawImage(backgroundImage2, 0, 0, 0);
	}
}

private static void pushDigit(int digit) {
	codeValue %= codeBase;
	codeValue = (codeValue * 10) + digit;
}

private static void drawStatus() {
	if (debugMode) {
		Engine.setItemString(5, 7, MathUtil.getText(32) + " " + getPlayerName(playerId));
	}
}

private static void updateMenu(int actionId) {
	switch (actionId) {
		case 0:
			menuIndex = 0x1;
			Engine.setItemStyle(5, menuIndex, 19);
			Engine.setItemVisible(5, 1, true);
			Engine.setItemVisible(5, 2, debugMode);
			Engine.setItemVisible(5, 3, false);
			Engine.setItemVisible(5, 4, debugMode);
			Engine.setItemVisible(5, 5, debugMode);
			Engine.setItemVisible(5, 6, debugMode);
			Engine.setItemText(5, 0x7, debugMode ? 32 : 36);
			Engine.setItemText(5, 0x8, debugMode ? 33 : -1);
			Engine.setItemText(5, 0x9, debugMode ? 35 : -1);
			Engine.setItemText(5, 0xA, debugMode ? 37 : -1);
			Engine.setItemText(5, 0xB, debugMode ? 38 : -1);
			Engine.setItemText(5, 0xC, debugMode ? 39 : -1);

			if (debugMode) {
				boolean canPlace = (selectedUnit != null)
						   && isPlayerUnit(selectedUnit) && (selectedUnit.actionState == 0);
				Engine.setItemVisible(5, 3, canPlace);
				Engine.setItemVisible(5, 9, canPlace);
			}

			drawStatus();
			setStateWith(5, 2);
			break;

		case 1:
			menuItems = null;

			Engine.setItemStyle(5, menuIndex, 18);
			break;

		case 2:

			int key;

			if ((key = MathUtil.getKey()) == 2) {
				if (debugMode) {
					Engine.setItemStyle(5, menuIndex, 18);
					menuIndex += 1;

					if (menuIndex > 6) {
						menuIndex = 1;
					}

					Engine.setItemStyle(5, menuIndex, 19);
				}
			} else if (key == 1) {
				if (debugMode) {
					Engine.setItemStyle(5, menuIndex, 18);
					menuIndex -= 1;

					if (menuIndex < 1) {
						menuIndex = 6;
					}

					Engine.setItemStyle(5, menuIndex, 19);
				}
			} else if (key == 19) {
				setState(5, 8);
				queueScreen(15, true, true);
			}

			Engine.setItemStyle(4, menuIndex, 19);
			flagAv = true;
			flagAw = true;

			switch (key) {
				case 5:

					switch (menuIndex) {
						case 1:
							if (debugMode) {
								do {
									playerId = nextKey();
								} while (playerId == 4);
							} else {
								for (int i = 0; i < 18; i++) {
									unlockItem(i, 1);
								}

								setState(5, 8);
								queueScreen(15, true, true);
							}

							drawStatus();
							break;

						case 2:
							if (debugMode) {
								accumulated += 1000;
								updateStatusPanel(false);
							}

							break;

						case 3:
							if (debugMode) {
								for (int i = 0; i < selectedUnit.upgrades.length; i++) {
									selectedUnit.setUpgrade(i, 1);
								}
							}

							break;

						case 4:
							if (debugMode) {
								if (currentLevel == 17) {
									MapUnit u = findReadyUnit(playerId);

									if (u != null) {
										u.load(createUnit(1, 4, 23, true));

										insertId(35, true);
									}

									queueScreen(8, true, true);
									break;
								}

								animFrame2 = 0x1;
								queueScreen(19, true, true);
								break;
							}

							break;

						case 5:
							if (debugMode) {
								animFrame2 = 0x2;
								queueScreen(19, true, true);
								break;
							}

							break;

						case 6:
							if (debugMode) {
								counters[0] = 0;
								for (int slot = 0; slot < itemStates[0].length; slot++) {
									itemStates[0][slot] = (byte)2;
									counters[0] += 1;
								}
							}

							break;

						default:
							break;
					}

					break;

				default:
					break;
			}

			break;

		case 3:
			return;

		default:
			break;
	}

	return;
}

private static void setTimer(int slotIndex, long time, int value) {
	timers[slotIndex] = time;

	slotScreens[slotIndex] = value;
	moveFlags[slotIndex] = true;
	flags2[slotIndex] = false;
}

private static boolean isTimerExpired(int slotIndex) {
	return timers[slotIndex] <= 0L;
}

public static void addEffect(int tileX, int tileY, int type, boolean facingRight) {
	int slot = -1;

	for (int i = 0; i < actorTable.length; i++) {
		if (actorTable[i] == 0) {
			slot = i;
			break;
		}
	}

	if (slot != -1) {
		actorIds[slot] = (byte)tileX;
		actorSubIds[slot] = (byte)tileY;
		actorTable[slot] = (byte)type;

		effectFacingRight[slot] = facingRight;

		initEffect(slot, type);
	}
}

private static void initEffect(int slot, int type) {
	int data0 = 0;

	Sprite spr = null;

	switch (type) {
		case 1:
			spr = spriteFrames[28];
			data0 = hasUnitAt(actorIds[slot], actorSubIds[slot]) ?
				(isTileBusy(actorIds[slot], actorSubIds[slot]) ?
					6 : 1) : 0;
			break;

		case 6:
			spr = sprites[29];
			data0 = 0;
			break;

		default:
			break;
	}

	if (spr == null) {
		actorTable[slot] = 0;
		return;
	}

	int animIdx = data0;
	Sprite sprite = spr;
	int i = slot;
	effectBehind[i] = true;

	if (effectAnims[i] == null) {
		effectAnims[i] = new Panel();
	}

	int dirFactor = effectFacingRight[i] ? 1 : -1;

	effectAnims[i].setSprite(sprite);
	effectAnims[i].setAnimation(animIdx, dirFactor);
	effectAnims[i].setFrame(0);
}

private static void updateEffects(boolean behind) {
	for (int slot = 0; slot < actorTable.length; slot++) {
		if (actorTable[slot] == 0) {
			continue;
		}

		if ((behind && effectBehind[slot]) || (!behind && !effectBehind[slot])) {
			tileToScreen(actorIds[slot], actorSubIds[slot], cellCoords);

			int x = cellCoords[0];
			int y = cellCoords[1];
			effectAnims[slot].setPosition(x, y);
			effectAnims[slot].paint();
		}
	}
}


private static void removeEffect(int animEffect) {
	if (animEffect == -1) {
		return;
	}

	actorIds[animEffect] = -1;
	actorSubIds[animEffect] = -1;
	actorTable[animEffect] = 0;
}

private static void queueAnimation(Sprite sprite, int actType, int animIdx, int x, int y, int dirFactor) {
	animPaused = false;
	animDelays[animHead] = 0;
	activeEffects[animHead] = new Panel(sprite, x, y);
	activeEffects[animHead].play(animIdx, 1, true);

	activeEffects[animHead].setPosition(x, y);

	if ((++animHead) >= 3) {
		animHead = 0;
	}
}


private static void drawAnimations() {

	saveClip();

	if (currentScreen == 8) {
		MathUtil.setClip(0, 15, 240, 305);
	} else {
		MathUtil.setClip(0, 0, 240, 320);
	}

	if (!animPaused) {
		for (int i = 0; i < activeEffects.length; i++) {
			if ((activeEffects[i] != null) && (!activeEffects[i].isFinished())) {
				activeEffects[i].animation.setDelay(animDelays[i]);

				try {
					activeEffects[i].paint();
				} catch (Exception e) {
					new StringBuffer().append("EEEEEEEERRRRRROOOORRRRR: ").append(e);
				}
			}
		}
	}

	restoreClip();
}

private static String lookupText(int key, int lang) {
	for (int i = 0; i < textAliases.length; i += 3) {
		if ((textAliases[i] == key) && (lang == textAliases[i + 2])) {
			return MathUtil.getText(textAliases[i + 1]);
		}
	}

	return MathUtil.getText(key);
}

private static String formatWithArg(String fmt, String arg) {
	String[] params;
	(params = new String[1])[0] = arg;

	return format(fmt, params);
}

private static String formatIntArg(int formatTxtId, String arg) {
	String[] params;
	(params = new String[1])[0] = arg;

	return format(MathUtil.getText(formatTxtId), params);
}

private static String formatIntPair(int formatStrId, int value) {
	String[] args;
	(args = new String[1])[0] = MathUtil.getText(value);

	return format(MathUtil.getText(formatStrId), args);
}

private static String formatKey(int textId, Object[] args) {
	String text = MathUtil.getText(textId);

	return format(text, args);
}

// Replaces each %d or %s with the next element of params.
private static String format(String str, Object[] params) {
	formatBuffer.setLength(0);

	int current = -1;
	final int length = str.length();

	for (int i = 0; i < length; i++) {
		char c = str.charAt(i);

		boolean argReplace = ((c == '%') && (i != (length - 1)));

		if (argReplace) {
			i++;
			c = str.charAt(i);
			current++;

			if (current >= params.length) {
				throw new RuntimeException("In format string more pointer to arguments than elements in arguments array");
			}

			switch (c) {
				case 's':
				case 'd':
					formatBuffer.append(params[current]);
					break;

				default:
					throw new RuntimeException("Unsupported type %" + c);
			}
		} else {
			formatBuffer.append(c);
		}
	}

	return formatBuffer.toString();
}

private static void setShortRect(short[] arr, int idx, int x1, int y1, int x2, int y2) {
	arr[idx] = (short)x1;
	arr[idx + 1] = (short)y1;
	arr[idx + 2] = (short)x2;
	arr[idx + 3] = (short)y2;
}

private static void setShortRectFromDefault(short[] arr, int index, int slot, int rectId) {
	Engine.fetchRect(4, rectId);

	index <<= 2;
	setShortRect(arr, index, Engine.rectX, Engine.rectY, Engine.rectWidth, Engine.rectHeight);
}

private static final void commitPending(boolean force) {

	if (inputMode == 0) {
		return;
	}

	int value = -1;

	if (inputMode == 1) {
		value = 1;
	} else if (inputMode == 2) {
		int pathLength = countPath(0) - 1;
		value = pathLength * 3 + 4;
	}

	directionIndex[29] = value;
	if ((getLowBits(29) != 4) || force) {
		releaseState(29);
	}

	resetColumnState(29, false);
	inputMode = 0;
}

private static final void beginPending() {
	int pathLength = countPath(0) - 1;
	Engine.setPanelSize(29, pathLength * 3 + 3, false);
	inputMode = 1;
}

// Collects the actions available to the selected unit and fills the action panel.
private static void updateUnitActions() {
	clearPath(0);

	Tile tile = getTile(selectedUnit.posX, selectedUnit.posY);
	boolean isTransported = (selectedUnit.transporter != null);
	MapUnit unitOnTile = tile.getUnit();
	boolean isEmptyTile = !tile.isOccupied();
	boolean hasUnit = (unitOnTile != null);
	boolean isTransporter = (hasUnit && (unitOnTile.transporter == null));
	boolean hasEnemyAdjacent = hasMultipleUnits(selectedUnit.posX, selectedUnit.posY, true);
	boolean hasUnitOnPath = hasMultipleUnits(selectedUnit.posX, selectedUnit.posY, false);

	boolean hasTarget = false;

	if (selectedUnit.isWorker()) {
		if (!hasEnemyAdjacent) {
			if (selectedUnit.canSkip()) {
				reserveSlot(18, 0);
			}

			if (selectedUnit.movesLeft > 0) {
				if (!isTransported) {
					if ((isEmptyTile || !hasUnit) || isTransporter) {
						if ((selectedUnit.type != 10) && (selectedUnit.type != 5) && (selectedUnit.type != 3)) {
							if (isTransporter) {
								reserveSlot(32, 0);
								hasTarget = true;
							} else if (selectedUnit.getStat(8) < selectedUnit.getStat(9)) {
								reserveSlot(30, 0);
								hasTarget = true;
							} else if (!selectedUnit.isWorking() && !selectedUnit.isGuarding()) {
								reserveSlot(4, 0);
								hasTarget = true;
							}
						}
					}
				}

				if (!hasTarget &&
					   ((selectedUnit.type != 10) && (selectedUnit.type != 5) && (selectedUnit.type != 3))) {
					reserveSlot(2, 0);
				}

				if (isBlockedAt(selectedUnit, true)) {
					reserveSlot(26, 0);
				}
			}
		}

		reserveSlot(0, 0);
	} else {
		int rangeT = selectedUnit.getStat(4);

		if (!hasUnitOnPath) {
			if (rangeT == 0) {
				if (selectedUnit.movesLeft > 0) {
					if (canStepOn(selectedUnit)) {
						reserveSlot(8, 0);
					}
				}
			} else if (rangeT == 1) {
				if (selectedUnit.sleeping) {
					reserveSlot(18, 0);
				} else {
					reserveSlot(14, 0);
				}
			}

			if (selectedUnit.canSkip() && (selectedUnit.type != 3)) {
				reserveSlot(18, 0);
			}

			if (selectedUnit.type != 3) {
				reserveSlot(2, 0);
			}

			if (rangeT == 1) {
				if (selectedUnit.movesLeft > 0) {
					if (tile.locked) {
						reserveSlot(40, 0);
					} else {
						if (isSafeMove(tile, selectedUnit))
							{
							MapUnit unit = selectedUnit;
							Tile cityTile = tile;

							for (int i = 0; i < tileList.length; i++) {
								if ((tileList[i].parentId == cityTile.id)) {
									Tile option = tileList[i];

									if ((option.requiredTech == -1) || isResearched(option.requiredTech, true)) {
										if ((unit.targetCell == null)
											|| ((unit.targetCell != null)
											&& (unit.targetCell.id != option.id))) {
											reserveSlot(tileList[i].actionId, 0);
										}
									}
								}
							}
						}

						if (isResearched(38, true) && ((tile.improvement == 0) || (tile.improvement == -1))) {
							reserveSlot(22, 0);
						} else if (isResearched(7, true) && (tile.improvement == -1)) {
							reserveSlot(20, 0);
						}
					}
				}
			}
		}

		reserveSlot(0, 0);
	}


	for (int i = 0; i < 6; i++) {
		Engine.fetchRect(29, i + 19);

		int p = pathSlots[0][i];

		if (p >= 0) {
			Engine.rectFrame = p;
		}

		Engine.rectVisible = p >= 0;

		Engine.storeRect(29, i + 19);

		if (p >= 0) {
			Engine.setItemText(29, i + 12, 1498 + (p / 2));
		}
	}
}



private static void clearPath(int slot) {
	for (int j = 0; j < pathSlots[slot].length; j++) {
		pathSlots[slot][j] = -1;
	}
}

private static int countPath(int slot) {
	int count = 0;

	for (int j = 0; j < pathSlots[slot].length; j++) {
		if (pathSlots[slot][j] != -1) {
			count += 1;
		}
	}

	return count;
}

private static int getPathEntry(int slot, int idx) {
	return pathSlots[slot][idx];
}

}
