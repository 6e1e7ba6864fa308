import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {

	private static short repaintMode = 0;

	public static int nextState = -1;

	private static boolean stateChanged;

	private static int[][] layoutTable;

	private static boolean layoutReady;

	private static int menuIndex;

	private static int menuX;

	private static int menuY;

	private static int menuWidth;

	private static boolean resourcesLoaded;

	private static int terrainSize;

	private static int terrainLayerCount;

	private static int[] tileColors;

	private static int visibilityCount;

	private static int cityCount = 0;

	private static short[] eraStartYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};

	private static short[] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};

	private static boolean paused;

	private static boolean hidden;

	public static Image[] iconImages = new Image[35];

	private static Sprite[] cursorSprites = new Sprite[2];

	private static boolean musicEnabled = false;

	private static boolean soundEnabled = false;

	private static boolean vibrationEnabled = false;

	private static int screenWidth;

	private static int screenHeight;

	private static int clipX;

	private static int clipY;

	private static int clipWidth;

	private static int clipHeight;

	private static int centerX;

	private static int centerY;

	private static int mapPixelWidth;

	private static boolean messagesEnabled = true;

	private static byte[] columnWidths = new byte[3];

	private static boolean chartVisible;

	private static int chartWidth;

	private static int chartHeight;

	private static int chartMax;

	private static int dialogX;

	private static boolean dialogOpen;

	private static int textLength;

	private static int[][] hintRects;

	private static boolean advisorEnabled;

	public static int unitCount;

	private static boolean fortifyPending;

	private static boolean buildMenuOpen;

	private static ObjectList[] aiGroups;

	private static boolean aiThinking;

	private static boolean aiReady;

	private static int endTurnTimer;

	private static boolean pathByBoat;

	private static int goToX;

	private static int goToY;

	private static byte[] directionYs;

	private static byte[] exploreXs;

	private static int[] musicLengths;

	private static short[] leaderTraits;

	public static ObjectList nearbyUnits;

	private static boolean menuArrowUp;

	private static boolean menuArrowDown;

	private static int menuArrowTimer;

	private static boolean keyboardOpen;

	private static boolean keyboardShift;

	private static int keyboardColumn;

	private static int keyboardKey;

	private static int keyboardX;

	private static int keyboardY;

	private static int keyboardWidth;

	private static int keyboardHeight;

	private static int keyboardLength;

	private static int keyboardMax;

	private static int keyboardCursor;

	private static int[][] touchAreas;

	private static int[] touchActions;

	private static int touchCount;

	private static int touchIndex;

	private static int touchStartX;

	private static int touchStartY;

	private static int touchDeltaX;

	private static int touchDeltaY;

	private static int[] touchHistory;

	private static void handleMainMenu(int cmd) {
		boolean purchased;
		int productId;

		switch (cmd) {
		case 0:
			Panel.stopAll();
			keyboardColumn = -1;
			if (menuArrowUp) {
				Connection.launch();
			} else {
				if (directionYs[1] == 0) {
					directionYs[1] = 1;
					saveSys();
				}

				Connection.open(MathUtil.getText(892), 0);
			}
			break;
		case 1:
			endTurnTimer = cityCount = 0;
			break;
		case 2:
			productId = 0;
			switch (MathUtil.getRegion()) {
			case 1:
			case 8:
				productId = 21;
				break;
			case 2:
			case 14:
				productId = 32;
				break;
			case 3:
			case 10:
				productId = 23;
				break;
			case 4:
			case 12:
				productId = 24;
				break;
			case 5:
			case 18:
				productId = 25;
				break;
			case 19:
				productId = 26;
			}

			purchased = Connection.purchase(productId);
			if (purchased) {
				queueScreen(4, true, true);
			}
			break;
		case 3:
			Connection.draw(MathUtil.graphics);
			break;
		default:
			break;
		}
	}

	private static void loadResources() {
		try {
			MathUtil.loadPack("/0");
			Panel.prepare(61);
			menuArrowDown = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static int loadNextSound() {
		int fileIndex = parseIndex("/11");

		for (int sound = 0; sound < layoutTable[fileIndex].length; ++sound) {
			int loadFlags = getLoadFlags(fileIndex, sound);

			// bit 1 marks a sound still waiting to be loaded
			if ((loadFlags & 1) != 0) {
				new StringBuffer().append("Load sound: ").append(sound);
				int soundId = sound;

				try {
					byte[] data = MathUtil.readResource(soundId);

					if (data.length != 0) {
						Panel.loadSound(data, MathUtil.soundType, soundId);
					}
				} catch (Exception ex) {
				}

				markLoaded(fileIndex, sound);
				return sound;
			}
		}

		throw new RuntimeException("No sounds for loading!");
	}

	private static final void clearSoundFlags() {
		try {
			int fileIndex = parseIndex("/11");
			for (int sound = 0; sound < layoutTable[fileIndex].length; ++sound) {
				int loadFlags = getLoadFlags(fileIndex, sound);

				if ((loadFlags & 2) != 0 || resourcesLoaded) {
					loadFlags &= -5;
					loadFlags &= -3;
					setFlagBits(fileIndex, sound, loadFlags);
					Panel.unloadSound(sound);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private static void sendScreenRequest(int tile, int screen, int loops,
			boolean queue, int level) {
		if (exploreXs != null && exploreXs[118] == 1 && screen != 31) {
			return;
		} else if (!keyboardShift && exploreXs != null && exploreXs[118] != 2) {
			boolean sameScreen = false;

			if (isSoundReady(0)) {
				int current = Panel.getCurrentTrack(0);

				// tracks up to 26 are never interrupted
				if (current <= 26) {
					return;
				}
				if (current == screen) {
					if (!queue) {
						return;
					}
					sameScreen = true;
				} else if (!queue) {
					return;
				}
			}
			cancelPending(0);
			if (sameScreen) {
				Panel.restart(0);
			}
			Panel.play(0, screen, loops, level, 7);
			keyboardShift = true;
		}
	}

	public static void requestScreen(int setting, int tile) {
		sendScreenRequest(0, setting, 1, true, menuArrowTimer);
	}

	public static void requestScreenQuiet(int setting, int tile, boolean force) {
		sendScreenRequest(0, setting, 1, false, menuArrowTimer);
	}

	private static void requestMenu(int tile, int setting) {
		int track = tile;

		if (exploreXs != null && exploreXs[118] != 2) {
			if (isSoundReady(0)
					&& Panel.getCurrentTrack(0) == track) {
				return;
			} else {
				cancelPending(0);
			}

			Panel.play(0, track, setting, menuArrowTimer, 0);
			keyboardColumn = setting == 0 ? track : -1;
			keyboardShift = true;
			keyboardOpen = setting != 0;
		}
	}

	private static boolean isSoundReady(int channelIndex) {
		boolean ready = true;

		try {
			ready = Panel.isPlaying(channelIndex);
		} catch (Exception ex) {
			ready = true;
		}

		return ready;
	}

	private static void cancelPending(int channel) {
		Panel.stop(channel);
		keyboardColumn = -1;
		keyboardOpen = true;
	}

	private static void resetCommand() {
		Panel.stopAll();
		keyboardColumn = -1;
	}

	private static void requestBackIfIdle() {
		if (!MathUtil.silent) {
			requestScreen(31, 1);
		}

	}

	private static void updateTeamMenu(int phase) {
		switch (phase) {
		case 0:
			MathUtil.clearInputState();

			try {
				Thread.sleep(200L);
			} catch (Exception ex) {
			}

			MathUtil.clearInputState();
			touchDeltaX = 0;
			goToY = 0;
			if (!musicEnabled) {
				showScreen(18);
			} else if (dialogX == 20
					&& nextState == 30) {
				vibrationEnabled = false;
				textLength = 13;
				resetStates(false);
				restoreStates();
				showScreen(16);
			} else if (nextState != 14) {
				showScreen(16);
			}

			setStateWith(48, 2);
			vibrationEnabled = true;
			break;
		case 2:
			if (MathUtil.getAction() == 19) {
				requestScreen(31, 1);
				resetColumnState(48, false);
				queueScreen(musicEnabled ? 14 : 4, true, true);
				vibrationEnabled = false;
				MathUtil.clearInputState();

				try {
					Thread.sleep(500L);
				} catch (Exception ex) {
				}
				break;
			} else {
				if (MathUtil.getAction() == 1) {
					requestScreen(31, 1);
					--touchStartX;
					if (touchStartX < 0) {
						touchStartX = 5;
					}
				}

				if (MathUtil.getAction() == 2) {
					requestScreen(31, 1);
					++touchStartX;
					if (touchStartX > 5) {
						touchStartX = 0;
					}
				}

				for (int row = 0; row <= 5; ++row) {
					if (row != touchStartX) {
						Engine.setElementFrame(48, row, 18);
					}
				}

				Engine.setElementFrame(48, touchStartX, 19);
				if (MathUtil.getAction() != 5) {
					if (MathUtil.getAction() != 18) {
						break;
					}
				}

				Engine.scrollLine = 0;

				try {
					Thread.sleep(500L);
				} catch (Exception ex) {
				}

				switch (touchStartX) {
				case 0:
					keyboardKey = 17;
					keyboardWidth = 17;
					keyboardX = 582;
					keyboardY = 599;
					queueScreen(28, true, true);
					break;
				case 1:
					keyboardKey = 18;
					keyboardWidth = 23;
					keyboardX = 616;
					keyboardY = 639;
					queueScreen(28, true, true);
					break;
				case 2:
					keyboardKey = 71;
					keyboardY = 1154;
					touchIndex = 1;
					queueScreen(29, true, true);
					break;
				case 3:
					keyboardKey = 72;
					keyboardY = 1128;
					touchIndex = 3;
					queueScreen(29, true, true);
					break;
				case 4:
					queueScreen(30, true, true);
					break;
				case 5:
					queueScreen(31, true, true);
					break;
				default:
					queueScreen(musicEnabled ? 14 : 4, true, true);
					vibrationEnabled = false;
				}

				requestScreen(31, 1);
			}
			break;
		default:
			break;
		}

	}

	private static void updateStatsMenu(int phase) {
		switch (phase) {
		case 0:
			MathUtil.clearInputState();

			try {
				Thread.sleep(200L);
			} catch (Exception ex) {
			}

			MathUtil.clearInputState();
			resetSlots();
			Engine.setElementTextId(49, 3, keyboardKey);
			setStateWith(49, 4);
			Engine.loadBounds(49, 14);
			keyboardMax = Engine.boundsHeight;
			Engine.loadBounds(50, 1);
			keyboardHeight = Engine.boundsHeight;
			chartWidth = 0;
			chartMax = MathUtil.min(0, keyboardMax
					- keyboardWidth * keyboardHeight);
			keyboardCursor = 0;
			updateLevelLabels();
			break;
		case 2:
			if (MathUtil.getAction() == 4) {
				++keyboardCursor;
				requestScreen(31, 1);
				if (keyboardCursor >= keyboardWidth) {
					keyboardCursor = 0;
				}

				Engine.scrollLine = 0;
			}

			if (MathUtil.getAction() == 3) {
				--keyboardCursor;
				requestScreen(31, 1);
				if (keyboardCursor < 0) {
					keyboardCursor = keyboardWidth - 1;
				}

				Engine.scrollLine = 0;
			}

			if (MathUtil.getAction() == 2) {
				if (Engine.scrollLine + 1 <= Engine.lineCount - 25) {
					++Engine.scrollLine;
				}
			}

			if (MathUtil.getAction() == 1) {
				if (Engine.scrollLine > 0) {
					--Engine.scrollLine;
				}
			}

			updateLevelLabels();
			if (MathUtil.getAction() != -1) {
				Engine.repaintScreen(49);
			}

			if (MathUtil.getAction() == 19) {
				try {
					Thread.sleep(200L);
				} catch (Exception ex) {
				}

				requestScreen(31, 1);
				resetColumnState(49, false);
				queueScreen(0, true, true);
			}

			Engine.loadBounds(49, 14);
			if (MathUtil.isPointerIn(Engine.boundsX, Engine.boundsY,
					Engine.boundsWidth, Engine.boundsHeight)) {
				if (MathUtil.isDragging()) {
					chartWidth += MathUtil.pointerY
							- MathUtil.lastPointerY;
					if (chartWidth < chartMax) {
						chartWidth = chartMax;
					} else if (chartWidth > 0) {
						chartWidth = 0;
					}
				} else if (MathUtil.isReleased()) {
					if (MathUtil.abs(chartHeight - chartWidth) < 10) {
						Engine.loadBounds(49, 14);
						int touchY = MathUtil.pointerY
								- (Engine.boundsY + chartWidth);
						int row;
						if ((row = touchY / keyboardHeight) < keyboardWidth) {
							keyboardCursor = row;
						}

						updateLevelLabels();
						Engine.repaintScreen(49);
						requestScreen(31, 1);
					}

					chartHeight = chartWidth;
				}
			}

			if (pathByBoat && goToX == 49
					&& goToY == 11) {
				requestScreen(31, 1);
				resetColumnState(49, false);
				queueScreen(0, true, true);
			}
			break;
		case 3:
			int palette = cursorSprites[0].getPalette();
			cursorSprites[0].setPalette(2);
			cursorSprites[0].drawString(MathUtil.graphics, (new StringBuffer())
					.append(keyboardCursor + 1).append("/")
					.append(keyboardWidth).toString(), 120, 310, 3);
			cursorSprites[0].setPalette(palette);
			break;
		default:
			break;
		}

	}

	private static void showUnitInfo() {
		Engine.setElementText(51, 22, MathUtil.getText(107 + touchCount)
				.toUpperCase());
		int unitIndex = touchAreas[touchCount][keyboardCursor];
		byte iconSet = (byte) (touchIndex == 1 ? 8 : 2);
		int nameId = 844;
		if (touchIndex != 1) {
			nameId = 1026;
		}

		nameId += unitIndex;
		int descId = 1154;
		if (touchIndex != 1) {
			descId = 1128;
		}

		descId += unitIndex;
		int detailId = 532;
		if (touchIndex != 1) {
			detailId = 556;
		}

		detailId += unitIndex;
		Engine.setElementTextId(51, 9, nameId);
		Engine.setElementTextId(51, 10, descId);
		Engine.setElementTextId(51, 11, detailId);
		Engine.loadBounds(51, 8);
		Engine.iconSet = iconSet;
		Engine.iconFrame = unitIndex;
		Engine.applyIcon(51, 8);
		touchStartY = 0;

		for (int line = 0; line <= 4; ++line) {
			Engine.setElementVisible(51, line + 12, false);
			Engine.setElementVisible(51, line + 17, false);
		}

		MapUnit slotTile = createUnit(touchIndex, 4,
				touchAreas[touchCount][keyboardCursor],
				false);
		int weaponId = slotTile.getStat(12);
		int count = slotTile.getStat(31);
		int attackSlots = slotTile.getStat(10);
		int avoidBonus = slotTile.getStat(32);
		int weaponType = slotTile.getStat(35);
		int abilityA = touchIndex == 3 ? slotTile
				.getStat(28) : -1;
		if (abilityA != -1) {
			addInfoLine(1188,
					MathUtil.getText(abilityA + 1026));
		}

		if (avoidBonus != 0) {
			addInfoLine(1180, String.valueOf(avoidBonus / 10));
		}

		if (slotTile.isCombatant()) {
			if (weaponId != 0) {
				addInfoLine(1182, String.valueOf(weaponId));
			}

			if (count != 0) {
				addInfoLine(1181, String.valueOf(count));
			}
		}

		if (attackSlots > 1) {
			addInfoLine(1183, String.valueOf(attackSlots));
		}

		if (weaponType != -1) {
			int appearanceWeight = slotTile.getStat(56);
			String countText = appearanceWeight > 1 ? (new StringBuffer())
					.append(appearanceWeight).append(" ").toString()
					: "";
			addInfoLine(1187,
					(new StringBuffer()).append(countText).append(MathUtil
							.getText(weaponType + 1658)).toString());
		}

		if (MathUtil.getAction() != -1) {
			Engine.repaintScreen(51);
		}

	}

	private static void addInfoLine(int textId, String value) {
		Engine.setElementTextId(51, 12 + touchStartY, textId);
		Engine.setElementText(51, 17 + touchStartY, value);
		Engine.setElementVisible(51, 12 + touchStartY, true);
		Engine.setElementVisible(51, 17 + touchStartY, true);
		touchStartY++;
	}

	private static void updateUnitSelection() {
		if (touchDeltaX == 0) {
			for (int group = 0; group < touchAreas.length; ++group) {
				for (int item = 0; item < touchAreas[group].length; ++item) {
					++touchDeltaX;
				}
			}
		}

		if (MathUtil.getAction() == 4) {
			requestScreen(31, 1);
			if (++touchDeltaY >= touchDeltaX) {
				touchDeltaY = 0;
			}
		}

		if (MathUtil.getAction() == 3) {
			requestScreen(31, 1);
			if (--touchDeltaY < 0) {
				touchDeltaY = touchDeltaX - 1;
			}
		}

		int position = 0;

		for (int group = 0; group < touchAreas.length; ++group) {
			for (int item = 0; item < touchAreas[group].length; ++item) {
				++position;

				if (position - 1 == touchDeltaY) {
					touchCount = group;
					keyboardCursor = item;
					break;
				}
			}
		}

		showUnitInfo();
	}

	private static void updateLevelMenu(int phase) {
		switch (phase) {
		case 0:
			resetSlots();
			MathUtil.clearInputState();

			try {
				Thread.sleep(200L);
			} catch (Exception ex) {
			}

			MathUtil.clearInputState();
			touchDeltaY = 0;
			Engine.setElementTextId(51, 7, keyboardKey);
			setStateWith(51, 4);
			touchAreas = new int[7][];
			touchActions = new int[7];
			Engine.loadBounds(53, 1);
			keyboardHeight = Engine.boundsHeight;
			Engine.loadBounds(52, 2);
			keyboardLength = Engine.boundsHeight;
			Engine.loadBounds(51, 29);
			keyboardMax = Engine.boundsHeight;

			for (int group = 0; group < 7; ++group) {
				int team = touchIndex;
				ObjectList list = nearbyUnits;
				int groupIndex = group;
				list.clear();
				int unitCount = team == 1 ? 24 : 26;

				for (int unit = 0; unit < unitCount; ++unit) {
					MapUnit slotTile = createUnit(team, 4,
							unit, false);
					int statIndex = slotTile.getStat(29);
					if (statIndex == -1) {
						if (groupIndex == 0) {
							list.add(slotTile);
						}
					} else if (hintRects[statIndex][1] == groupIndex) {
						list.add(slotTile);
					}
				}

				touchAreas[group] = new int[nearbyUnits.size];
				touchActions[group] = keyboardLength
						+ keyboardHeight * nearbyUnits.size;

				for (int unit = 0; unit < nearbyUnits.size; ++unit) {
					MapUnit entry = (MapUnit) nearbyUnits.items[unit];
					touchAreas[group][unit] = entry
							.getStat(4);
				}
			}

			keyboardCursor = touchCount = 0;
			chartWidth = 0;
			chartMax = keyboardMax;

			for (int group = 0; group < touchActions.length; ++group) {
				chartMax -= touchActions[group];
			}

			chartMax = MathUtil.min(chartMax, 0);
			showUnitInfo();
			break;
		case 2:
			if (MathUtil.getAction() == 19) {
				try {
					Thread.sleep(200L);
				} catch (Exception ex) {
				}

				requestScreen(31, 1);
				resetColumnState(51, false);
				queueScreen(0, true, true);
			}

			Engine.loadBounds(51, 29);
			updateUnitSelection();
			if (MathUtil.isPointerIn(Engine.boundsX, Engine.boundsY,
					Engine.boundsWidth, Engine.boundsHeight)) {
				updateUnitSelection();
			}

			if (pathByBoat && goToX == 51
					&& goToY == 26) {
				requestScreen(31, 1);
				resetColumnState(51, false);
				queueScreen(0, true, true);
			}
			break;
		case 3:
			saveClip();
			Engine.clipToBounds(51, 29);
			int left = Engine.boundsX;
			int y = Engine.boundsY + chartWidth
					- touchDeltaY * 35 + 15;

			for (int group = 0; group < touchAreas.length; ++group) {
				for (int item = 0; item < touchAreas[group].length; ++item) {
					if (item == 0) {
						Engine.setElementTextId(52, 1, 107 + group);
						Engine.drawElement(MathUtil.graphics, 52, left, y - 2);
						y += keyboardLength;
					}

					Engine.setElementVisible(53, 3, touchCount == group
							&& keyboardCursor == item);
					int nameBase = touchIndex == 1 ? 844 : 1026;
					int nameId = nameBase + touchAreas[group][item];
					Engine.setElementTextId(53, 2, nameId);
					Engine.drawElement(MathUtil.graphics, 53, left, y);
					y += keyboardHeight;
				}
			}

			restoreClip();
			int percent = 0;
			if (chartMax != 0) {
				percent = MathUtil.abs(chartWidth * 100
						/ chartMax);
			}

			drawProgressBar(51, 5, percent);
			int palette = cursorSprites[0].getPalette();
			cursorSprites[0].setPalette(2);
			cursorSprites[0].drawString(MathUtil.graphics, (new StringBuffer())
					.append(touchDeltaY + 1).append("/")
					.append(touchDeltaX).toString(), 120, 310, 3);
			cursorSprites[0].setPalette(palette);
			break;
		default:
			break;
		}

	}

	private static void updateLevelLabels() {
		Engine.setElementTextId(49, 5, keyboardX + keyboardCursor);
		Engine.setElementTextId(49, 6, keyboardY + keyboardCursor);
	}

	private static int lookupUnitStat(int unitId, int stat) {
		// entries are six values long, the first one being the unit id
		for (int i = 0; i < touchHistory.length; i += 6) {
			if (touchHistory[i] == unitId) {
				return touchHistory[i + stat];
			}
		}

		return -1;
	}

	private static void updateStatSelection() {
		if (touchDeltaX == 0) {
			for (int group = 0; group < touchAreas.length; ++group) {
				for (int item = 0; item < touchAreas[group].length; ++item) {
					++touchDeltaX;
				}
			}
		}

		if (MathUtil.getAction() == 4) {
			++touchDeltaY;
			requestScreen(31, 1);

			if (touchDeltaY >= touchDeltaX) {
				touchDeltaY = 0;
			}
		}

		if (MathUtil.getAction() == 3) {
			--touchDeltaY;
			requestScreen(31, 1);

			if (touchDeltaY < 0) {
				touchDeltaY = touchDeltaX - 1;
			}
		}

		int position = -1;

		for (int group = 0; group < touchAreas.length; ++group) {
			for (int item = 0; item < touchAreas[group].length; ++item) {
				++position;

				if (position == touchDeltaY) {
					touchCount = group;
					keyboardCursor = item;
					break;
				}
			}
		}

		showStatDelta();
	}

	private static void showStatDelta() {
		int unitId = touchAreas[touchCount][keyboardCursor];
		Engine.setElementTextId(54, 14, lookupUnitStat(unitId, 2));
		Engine.setElementTextId(54, 15, lookupUnitStat(unitId, 3));
		Engine.setElementTextId(54, 16, lookupUnitStat(unitId, 4));
		Engine.setElementTextId(54, 17, lookupUnitStat(unitId, 5));
		Engine.setElementTextId(54, 18, 692);
		Engine.setElementTextId(54, 19, 694 + touchCount);
		int previousId = unitId;
		Tile tile = createTile(unitId, true);
		int tertiary = tile.getTrade();
		int primary = tile.getFood();
		int secondary = tile.getShields();

		// the fourth group shows the gain over the previous level
		if (touchCount == 3 && tile.previousId != -1) {
			previousId = tile.previousId;
			Tile previous = createTile(previousId, true);
			tertiary -= previous.getTrade();
			primary -= previous.getFood();
			secondary -= previous.getShields();
		}

		Engine.setElementsVisible(54, 8, 13, false);
		int shown = 0;
		String sign = touchCount > 0 ? "+" : "";

		if (primary > 0) {
			Engine.setElementText(54, 11, (new StringBuffer()).append(sign)
					.append(primary).toString());
			Engine.setElementFrame(54, 8, 6);
			Engine.setElementVisible(54, 11, true);
			Engine.setElementVisible(54, 8, true);
			++shown;
		}

		if (secondary > 0) {
			Engine.setElementText(54, 11 + shown, (new StringBuffer())
					.append(sign).append(secondary).toString());
			Engine.setElementFrame(54, 8 + shown, 7);
			Engine.setElementVisible(54, 11 + shown, true);
			Engine.setElementVisible(54, 8 + shown, true);
			++shown;
		}

		if (tertiary > 0) {
			Engine.setElementText(54, 11 + shown, (new StringBuffer())
					.append(sign).append(tertiary).toString());
			Engine.setElementFrame(54, 8 + shown, 1);
			Engine.setElementVisible(54, 11 + shown, true);
			Engine.setElementVisible(54, 8 + shown, true);
			++shown;
		}

		if (shown == 0) {
			Engine.setElementTextId(54, 11, 693);
			Engine.setElementVisible(54, 11, true);
		}

		if (MathUtil.getAction() != -1) {
			Engine.repaintScreen(54);
		}

	}

}
