import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {

private static boolean optionResumed = false;

private static boolean gameStarted;

private static short repaintMode = 0;

public static int state = -1;

public static int nextState = -1;

private static int[] paletteColors;

private static int menuIndex;

private static boolean menuClosing = false;

private static int menuItemCount;

private static boolean resourcesLoaded;

private static Image backgroundImage;

private static int[] tileColors;

private static boolean cityViewOpen = false;

private static short[] yearSteps;

private static boolean paused;

private static boolean hidden;

public static Tile[][] tiles;

private static Tile[] neighbourTiles;

public static MapUnit activeUnit = null;

public static Sprite[] unitSprites = new Sprite[0x00000022];

public static Sprite[] iconSprites = new Sprite[0x00000023];

public static Image[] iconImages = new Image[0x00000023];

private static boolean musicEnabled = false;

private static boolean soundEnabled = false;

public static int[] softKeyLabels = new int[0x00000004];

public static int screenWidth;

public static int screenHeight;

public static int mapPixelWidth;

public static int mapPixelHeight;

public static int scrollY;

public static int defenseStrength;

public static int gold;

private static boolean techChosen;

private static boolean messagesEnabled = true;

private static boolean chartVisible;

private static boolean dialogOpen;

private static boolean fullRepaint = true;

public static short[] cursorTile = new short[0x00000002];

private static boolean tutorialActive;

private static byte[] tutorialPages;

private static byte[][] advisorFlags = new byte[0x00000002][0x00000037];

private static Image advisorImage;

private static int advisorIndex = -1;

static boolean advisorEnabled;

private static Graphics bufferGraphics;

private static short[] bufferRegions;

private static int bufferWidth;

private static int bufferHeight;

private static int bufferScale;

private static long[] timers;

private static int[] timerDurations;

private static boolean[] timerActive;

private static boolean[] timerRepeat;

private static byte[] channelVolumes;

private static byte[] channelTracks;

private static byte[] channelPriorities;

private static boolean[] channelPlaying;

private static boolean[] channelLooping;

private static Panel[] channelSounds;

private static Panel[] ambientSounds;

private static byte[] soundQueue;

private static int soundQueueSize;

private static boolean soundReady;

private static StringBuffer textBuffer;

private static boolean textWrap;

private static int[][] resourceOffsets;

static boolean lowMemory;

// Triples of (text id, replacement text id, context).
private static short[] eventTable;

private static boolean buildQueued;

private static byte[][] civilizationGroups;

private static byte[] aiTargets;

private static boolean aiThinking;

private static boolean aiReady;

private static boolean aiDone;

private static boolean aiSkipped;

private static boolean aiAttacking;

private static boolean aiDefending;

private static boolean aiExpanding;

private static int[] pathCosts;

private static boolean pathByAir;

private static boolean pathRoadOnly;

private static short[] leaderCities;

private static int saveProgress;

private static int replayIndex;

private static byte[] historyOwners;

// Renders the given screen's background into the offscreen image.
private static void showScreen(int screen) {
	if ((screen != -1) && (screen != 0)) {
		Graphics oldG = MathUtil.graphics;
		MathUtil.setGraphics(advisorImage.getGraphics());

		switch (screen) {
			case 1:
				textWrap = false;
				onStateChange(3);
				textWrap = true;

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
				textWrap = false;
				onStateChange(3);
				textWrap = true;

				if (lowMemory) {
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
				scrollTo(activeUnit, Engine.rectX, Engine.rectY, true, false);
				insertId(11, true);
				textWrap = false;

				onStateChange(3);
				paintFrame(MathUtil.graphics);
				textWrap = true;
				break;

			case 6:
				if (advisorIndex != 5) {
					showScreen(5);
					Engine.resetLayout(10);
					Engine.setRangeVisible(10, 33, 44, false);
					Engine.drawLayout(MathUtil.graphics, 10, 0, 0);
				}

				drawMenuState(3);
				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xB4000000, 0xB4000000, 8);
				break;

			case 7:
				if (nextState != 18) {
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
				if (nextState != 20) {
					Engine.setRangeVisible(13, 16, 19, false);

					Engine.resetLayout(13);

					Engine.drawLayout(MathUtil.graphics, 13, 0, 0);

					Engine.setRangeVisible(13, 16, 19, true);
				}

				handleResearchState(3);
				paintFrame(MathUtil.graphics);
				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xB4000000, 0xB4000000, 8);
				break;

			case 10:
				textWrap = false;
				onStateChange(3);
				textWrap = true;
				paintFrame(MathUtil.graphics);
				break;

			case 11:
				if (nextState != 22) {
					Engine.setItemVisible(42, 11, false);
					Engine.resetLayout(42);
					Engine.drawLayout(MathUtil.graphics, 42, 0, 0);
					Engine.setItemVisible(42, 11, true);
				}

				handleItemScreen(3);
				paintFrame(MathUtil.graphics);

				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xB4000000, 0xB4000000, 8);
				break;

			case 12:
				paintFrame(MathUtil.graphics);
				paintOverlay(MathUtil.graphics);
				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xB4000000, 0xB4000000, 8);
				break;

			case 13:
				drawSprite(MathUtil.graphics, unitSprites[26], 0, 0, 0, 0);
				Engine.drawLayout(MathUtil.graphics, 15, 0, 0);
				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xB4000000, 0xB4000000, 8);
				break;

			case 14:
				MathUtil.drawImage(MathUtil.graphics, backgroundImage, 0, 0, 20, false);

				Engine.drawLayout(MathUtil.graphics, 47, 0, 0);
				break;

			case 15:
				if (nextState != 26) {
					Engine.setRangeVisible(34, 10, 11, false);

					Engine.resetLayout(34);

					Engine.drawLayout(MathUtil.graphics, 34, 0, 0);
					Engine.setRangeVisible(34, 10, 11, true);
				}

				updateStorage(3);
				paintFrame(MathUtil.graphics);
				MathUtil.fillTranslucentRect(0, 0, 240, 320, 0xB4000000, 0xB4000000, 8);
				break;

			case 16:
				unitSprites[26].drawFrame(MathUtil.graphics, 0, 120, 160, 0);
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

		advisorIndex = screen;
		MathUtil.setGraphics(oldG);
	}
}

public static final void refreshViewport(boolean needClearRegion) {
	if (needClearRegion) {
		Panel.resetRegion(0);
		Panel.addRegion(0, screenWidth - 30, screenHeight - 30, advisorImage.getWidth() + 30, advisorImage.getHeight() + 30);
	}

	softKeyLabels[0] = Integer.MIN_VALUE;

	Panel.getRegionBounds(0, softKeyLabels);

	if (softKeyLabels[0] != Integer.MIN_VALUE) {
		paintMap(null, softKeyLabels[0], softKeyLabels[1], softKeyLabels[2] - softKeyLabels[0], softKeyLabels[3] - softKeyLabels[1], false);
	}

	if (advisorEnabled) {
		paintMap(null, screenWidth - 30, screenHeight - 30, 270, 350, true);

		for (int row = 0; row < mapPixelHeight; row++) {
			for (int col = 0; col < mapPixelWidth; col++) {
				tiles[row][col].needsUpdate = false;
			}
		}

		advisorEnabled = false;
	}

}

private static void beginOffscreen() {
	if ((advisorImage == null) || (advisorImage.getGraphics() == null)) {
		advisorImage = Image.createImage(240, 320);
	}

	bufferGraphics = MathUtil.graphics;
	MathUtil.graphics = advisorImage.getGraphics();
}

private static void endOffscreen() {
	MathUtil.graphics = bufferGraphics;
	bufferGraphics = null;
}

private static void blitOffscreen() {
	if (advisorImage != null) {
		MathUtil.graphics.drawImage(advisorImage, 0, 0, 0);
	}
}

private static void pushDigit(int digit) {
	bufferWidth %= bufferHeight;
	bufferWidth = (bufferWidth * 10) + digit;
}

private static void drawStatus() {
	if (musicEnabled) {
		Engine.setItemString(5, 7, MathUtil.getText(32) + " " + getPlayerName(scrollY));
	}
}

private static void updateMenu(int actionId) {
	switch (actionId) {
		case 0:
			bufferScale = 0x1;
			Engine.setItemStyle(5, bufferScale, 19);
			Engine.setItemVisible(5, 1, true);
			Engine.setItemVisible(5, 2, musicEnabled);
			Engine.setItemVisible(5, 3, false);
			Engine.setItemVisible(5, 4, musicEnabled);
			Engine.setItemVisible(5, 5, musicEnabled);
			Engine.setItemVisible(5, 6, musicEnabled);
			Engine.setItemText(5, 0x7, musicEnabled ? 32 : 36);
			Engine.setItemText(5, 0x8, musicEnabled ? 33 : -1);
			Engine.setItemText(5, 0x9, musicEnabled ? 35 : -1);
			Engine.setItemText(5, 0xA, musicEnabled ? 37 : -1);
			Engine.setItemText(5, 0xB, musicEnabled ? 38 : -1);
			Engine.setItemText(5, 0xC, musicEnabled ? 39 : -1);

			if (musicEnabled) {
				boolean canPlace = (activeUnit != null)
						   && isPlayerUnit(activeUnit) && (activeUnit.actionState == 0);
				Engine.setItemVisible(5, 3, canPlace);
				Engine.setItemVisible(5, 9, canPlace);
			}

			drawStatus();
			setStateWith(5, 2);
			break;

		case 1:
			bufferRegions = null;

			Engine.setItemStyle(5, bufferScale, 18);
			break;

		case 2:

			int key;

			if ((key = MathUtil.getKey()) == 2) {
				if (musicEnabled) {
					Engine.setItemStyle(5, bufferScale, 18);
					bufferScale += 1;

					if (bufferScale > 6) {
						bufferScale = 1;
					}

					Engine.setItemStyle(5, bufferScale, 19);
				}
			} else if (key == 1) {
				if (musicEnabled) {
					Engine.setItemStyle(5, bufferScale, 18);
					bufferScale -= 1;

					if (bufferScale < 1) {
						bufferScale = 6;
					}

					Engine.setItemStyle(5, bufferScale, 19);
				}
			} else if (key == 19) {
				setState(5, 8);
				queueScreen(15, true, true);
			}

			Engine.setItemStyle(4, bufferScale, 19);
			pathByAir = true;
			pathRoadOnly = true;

			switch (key) {
				case 5:

					switch (bufferScale) {
						case 1:
							if (musicEnabled) {
								do {
									scrollY = nextSide();
								} while (scrollY == 4);
							} else {
								for (int i = 0; i < 18; i++) {
									setSlotValue(i, 1);
								}

								setState(5, 8);
								queueScreen(15, true, true);
							}

							drawStatus();
							break;

						case 2:
							if (musicEnabled) {
								gold += 1000;
								updateStatusPanel(false);
							}

							break;

						case 3:
							if (musicEnabled) {
								for (int i = 0; i < activeUnit.upgradeFlags.length; i++) {
									activeUnit.setUpgradeFlag(i, 1);
								}
							}

							break;

						case 4:
							if (musicEnabled) {
								if (menuItemCount == 17) {
									MapUnit u = findReadyUnit(scrollY);

									if (u != null) {
										u.load(createUnit(1, 4, 23, true));

										insertId(35, true);
									}

									queueScreen(8, true, true);
									break;
								}

								saveProgress = 0x1;
								queueScreen(19, true, true);
								break;
							}

							break;

						case 5:
							if (musicEnabled) {
								saveProgress = 0x2;
								queueScreen(19, true, true);
								break;
							}

							break;

						case 6:
							if (musicEnabled) {
								cursorTile[0] = 0;
								for (int slot = 0; slot < advisorFlags[0].length; slot++) {
									advisorFlags[0][slot] = (byte)2;
									cursorTile[0] += 1;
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

	timerDurations[slotIndex] = value;
	timerActive[slotIndex] = true;
	timerRepeat[slotIndex] = false;
}

private static boolean isTimerExpired(int slotIndex) {
	return timers[slotIndex] <= 0L;
}

public static void addEffect(int tileX, int tileY, int type, boolean facingRight) {
	int slot = -1;

	for (int i = 0; i < channelPriorities.length; i++) {
		if (channelPriorities[i] == 0) {
			slot = i;
			break;
		}
	}

	if (slot != -1) {
		channelVolumes[slot] = (byte)tileX;
		channelTracks[slot] = (byte)tileY;
		channelPriorities[slot] = (byte)type;

		channelPlaying[slot] = facingRight;

		initEffect(slot, type);
	}
}

private static void initEffect(int slot, int type) {
	int data0 = 0;

	Sprite spr = null;

	switch (type) {
		case 1:
			spr = unitSprites[28];
			data0 = hasUnitAt(channelVolumes[slot], channelTracks[slot]) ?
				(isTileBusy(channelVolumes[slot], channelTracks[slot]) ?
					6 : 1) : 0;
			break;

		case 6:
			spr = iconSprites[29];
			data0 = 0;
			break;

		default:
			break;
	}

	if (spr == null) {
		channelPriorities[slot] = 0;
		return;
	}

	int animIdx = data0;
	Sprite sprite = spr;
	int i = slot;
	channelLooping[i] = true;

	if (channelSounds[i] == null) {
		channelSounds[i] = new Panel();
	}

	int dirFactor = channelPlaying[i] ? 1 : -1;

	channelSounds[i].setSprite(sprite);
	channelSounds[i].setAnimation(animIdx, dirFactor);
	channelSounds[i].setFrame(0);
}

private static void updateEffects(boolean behind) {
	for (int slot = 0; slot < channelPriorities.length; slot++) {
		if (channelPriorities[slot] == 0) {
			continue;
		}

		if ((behind && channelLooping[slot]) || (!behind && !channelLooping[slot])) {
			tileToScreen(channelVolumes[slot], channelTracks[slot], softKeyLabels);

			int x = softKeyLabels[0];
			int y = softKeyLabels[1];
			channelSounds[slot].setPosition(x, y);
			channelSounds[slot].paint();
		}
	}
}


private static void removeEffect(int animEffect) {
	if (animEffect == -1) {
		return;
	}

	channelVolumes[animEffect] = -1;
	channelTracks[animEffect] = -1;
	channelPriorities[animEffect] = 0;
}

private static void queueAnimation(Sprite sprite, int actType, int animIdx, int x, int y, int dirFactor) {
	soundReady = false;
	soundQueue[soundQueueSize] = 0;
	ambientSounds[soundQueueSize] = new Panel(sprite, x, y);
	ambientSounds[soundQueueSize].play(animIdx, 1, true);

	ambientSounds[soundQueueSize].setPosition(x, y);

	if ((++soundQueueSize) >= 3) {
		soundQueueSize = 0;
	}
}


private static void drawAnimations() {

	saveClip();

	if (state == 8) {
		MathUtil.setClip(0, 15, 240, 305);
	} else {
		MathUtil.setClip(0, 0, 240, 320);
	}

	if (!soundReady) {
		for (int i = 0; i < ambientSounds.length; i++) {
			if ((ambientSounds[i] != null) && (!ambientSounds[i].isFinished())) {
				ambientSounds[i].animation.setDelay(soundQueue[i]);

				try {
					ambientSounds[i].paint();
				} catch (Exception e) {
					new StringBuffer().append("EEEEEEEERRRRRROOOORRRRR: ").append(e);
				}
			}
		}
	}

	restoreClip();
}

private static String lookupText(int key, int lang) {
	for (int i = 0; i < eventTable.length; i += 3) {
		if ((eventTable[i] == key) && (lang == eventTable[i + 2])) {
			return MathUtil.getText(eventTable[i + 1]);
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
	textBuffer.setLength(0);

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
					textBuffer.append(params[current]);
					break;

				default:
					throw new RuntimeException("Unsupported type %" + c);
			}
		} else {
			textBuffer.append(c);
		}
	}

	return textBuffer.toString();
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

	if (replayIndex == 0) {
		return;
	}

	int value = -1;

	if (replayIndex == 1) {
		value = 1;
	} else if (replayIndex == 2) {
		int pathLength = countPath(0) - 1;
		value = pathLength * 3 + 4;
	}

	pathCosts[29] = value;
	if ((getLowBits(29) != 4) || force) {
		releaseState(29);
	}

	resetColumnState(29, false);
	replayIndex = 0;
}

private static final void beginPending() {
	int pathLength = countPath(0) - 1;
	Engine.setPanelSize(29, pathLength * 3 + 3, false);
	replayIndex = 1;
}

// Collects the actions available to the selected unit and fills the action panel.
private static void updateUnitActions() {
	clearPath(0);

	Tile tile = getTile(activeUnit.posX, activeUnit.posY);
	boolean isTransported = (activeUnit.transporter != null);
	MapUnit unitOnTile = tile.getUnit();
	boolean isEmptyTile = !tile.isOccupied();
	boolean hasUnit = (unitOnTile != null);
	boolean isTransporter = (hasUnit && (unitOnTile.transporter == null));
	boolean hasEnemyAdjacent = hasMultipleUnits(activeUnit.posX, activeUnit.posY, true);
	boolean hasUnitOnPath = hasMultipleUnits(activeUnit.posX, activeUnit.posY, false);

	boolean hasTarget = false;

	if (activeUnit.isWorker()) {
		if (!hasEnemyAdjacent) {
			if (activeUnit.canSkip()) {
				reserveSlot(18, 0);
			}

			if (activeUnit.movePoints > 0) {
				if (!isTransported) {
					if ((isEmptyTile || !hasUnit) || isTransporter) {
						if ((activeUnit.type != 10) && (activeUnit.type != 5) && (activeUnit.type != 3)) {
							if (isTransporter) {
								reserveSlot(32, 0);
								hasTarget = true;
							} else if (activeUnit.getStat(8) < activeUnit.getStat(9)) {
								reserveSlot(30, 0);
								hasTarget = true;
							} else if (!activeUnit.isWorking() && !activeUnit.isGuarding()) {
								reserveSlot(4, 0);
								hasTarget = true;
							}
						}
					}
				}

				if (!hasTarget &&
					   ((activeUnit.type != 10) && (activeUnit.type != 5) && (activeUnit.type != 3))) {
					reserveSlot(2, 0);
				}

				if (isBlockedAt(activeUnit, true)) {
					reserveSlot(26, 0);
				}
			}
		}

		reserveSlot(0, 0);
	} else {
		int rangeT = activeUnit.getStat(4);

		if (!hasUnitOnPath) {
			if (rangeT == 0) {
				if (activeUnit.movePoints > 0) {
					if (canStepOn(activeUnit)) {
						reserveSlot(8, 0);
					}
				}
			} else if (rangeT == 1) {
				if (activeUnit.sleeping) {
					reserveSlot(18, 0);
				} else {
					reserveSlot(14, 0);
				}
			}

			if (activeUnit.canSkip() && (activeUnit.type != 3)) {
				reserveSlot(18, 0);
			}

			if (activeUnit.type != 3) {
				reserveSlot(2, 0);
			}

			if (rangeT == 1) {
				if (activeUnit.movePoints > 0) {
					if (tile.locked) {
						reserveSlot(40, 0);
					} else {
						if (isSafeMove(tile, activeUnit))
							{
							MapUnit unit = activeUnit;
							Tile cityTile = tile;

							for (int i = 0; i < neighbourTiles.length; i++) {
								if ((neighbourTiles[i].parentId == cityTile.id)) {
									Tile option = neighbourTiles[i];

									if ((option.requiredTech == -1) || isResearched(option.requiredTech, true)) {
										if ((unit.targetCell == null)
											|| ((unit.targetCell != null)
											&& (unit.targetCell.id != option.id))) {
											reserveSlot(neighbourTiles[i].actionId, 0);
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

		int p = resourceOffsets[0][i];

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
	for (int j = 0; j < resourceOffsets[slot].length; j++) {
		resourceOffsets[slot][j] = -1;
	}
}

private static int countPath(int slot) {
	int count = 0;

	for (int j = 0; j < resourceOffsets[slot].length; j++) {
		if (resourceOffsets[slot][j] != -1) {
			count += 1;
		}
	}

	return count;
}

private static int getPathEntry(int slot, int idx) {
	return resourceOffsets[slot][idx];
}

}
