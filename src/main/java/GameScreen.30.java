import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {

	private static short shortValue = 0;

	public static int currentScreen2 = -1;

	private static boolean cancelled;

	private static int[][] cellValues;

	private static boolean screenLocked;

	private static int scrollX;

	private static int scrollY;

	private static int viewWidth;

	private static int viewHeight;

	private static boolean active2;

	private static int frameCounter;

	private static int tickCount;

	private static int[] indexTable;

	private static int selectedIndex;

	private static int levelCount = 0;

	private static short[] eraYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};

	private static short[] timelineYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};

	private static boolean paused;

	private static boolean exitRequested;

	public static Image[] images = new Image[35];

	private static Sprite[] panels = new Sprite[2];

	private static boolean inGameMenu = false;

	private static boolean busy = false;

	private static boolean menuActive = false;

	private static int cameraX;

	private static int cameraY;

	private static int targetX;

	private static int targetY;

	private static int cursorX;

	private static int cursorY;

	private static int markerX;

	private static int markerY;

	private static int markerIndex;

	private static boolean enabled = true;

	private static byte[] dirtyFlags = new byte[3];

	private static boolean hintShown;

	private static int scrollOffset;

	private static int lastScrollOffset;

	private static int scrollMin;

	private static int cursorRange;

	private static boolean introShown;

	private static int helpPage;

	private static int[][] prerequisites;

	private static boolean updatePending;

	public static int cooldown;

	private static boolean viewDirty;

	private static boolean tutorialDone;

	private static ObjectList[] objectLists;

	private static boolean autoSave;

	private static boolean autoEndTurn;

	private static int actionCount;

	private static boolean elementTapped;

	private static int lastKey;

	private static int lastAction2;

	private static byte[] bucketOne;

	private static byte[] flags;

	private static int[] lookupTable;

	private static short[] shortTable;

	public static ObjectList candidates;

	private static boolean expertMode;

	private static boolean resourcesLoaded;

	private static int baseTile;

	private static boolean commandSent;

	private static boolean isOwned;

	private static int pendingChoice;

	private static int levelBase;

	private static int levelXBase;

	private static int levelYBase;

	private static int levelCount2;

	private static int cellHeight;

	private static int cellWidth;

	private static int totalHeight;

	private static int cursorCol;

	private static int[][] cellsByGroup;

	private static int[] groupOffsets;

	private static int cursorRow4;

	private static int selectedTeam;

	private static int cursorRow5;

	private static int infoLineCount;

	private static int totalItems;

	private static int currentStage;

	private static int[] cellData;

	private static void handleMainMenu(int cmd) {
		boolean purchased;
		int productId;

		switch (cmd) {
		case 0:
			Panel.stopAll();
			pendingChoice = -1;
			if (expertMode) {
				Connection.launch();
			} else {
				if (bucketOne[1] == 0) {
					bucketOne[1] = 1;
					saveSys();
				}

				Connection.open(MathUtil.getText(892), 0);
			}
			break;
		case 1:
			actionCount = levelCount = 0;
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
			resourcesLoaded = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private static int loadNextSound() {
		int fileIndex = parseIndex("/11");

		for (int sound = 0; sound < cellValues[fileIndex].length; ++sound) {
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
			for (int sound = 0; sound < cellValues[fileIndex].length; ++sound) {
				int loadFlags = getLoadFlags(fileIndex, sound);

				if ((loadFlags & 2) != 0 || active2) {
					loadFlags &= -5;
					loadFlags &= -3;
					setFlag(fileIndex, sound, loadFlags);
					Panel.unloadSound(sound);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private static void sendScreenRequest(int tile, int screen, int loops,
			boolean queue, int level) {
		if (flags != null && flags[118] == 1 && screen != 31) {
			return;
		} else if (!isOwned && flags != null && flags[118] != 2) {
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
			isOwned = true;
		}
	}

	public static void requestScreen(int setting, int tile) {
		sendScreenRequest(0, setting, 1, true, baseTile);
	}

	public static void requestScreenQuiet(int setting, int tile, boolean force) {
		sendScreenRequest(0, setting, 1, false, baseTile);
	}

	private static void requestMenu(int tile, int setting) {
		int track = tile;

		if (flags != null && flags[118] != 2) {
			if (isSoundReady(0)
					&& Panel.getCurrentTrack(0) == track) {
				return;
			} else {
				cancelPending(0);
			}

			Panel.play(0, track, setting, baseTile, 0);
			pendingChoice = setting == 0 ? track : -1;
			isOwned = true;
			commandSent = setting != 0;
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
		pendingChoice = -1;
		commandSent = true;
	}

	private static void resetCommand() {
		Panel.stopAll();
		pendingChoice = -1;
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
			totalItems = 0;
			lastAction2 = 0;
			if (!inGameMenu) {
				layoutMenu(18);
			} else if (cursorRange == 20
					&& currentScreen2 == 30) {
				menuActive = false;
				helpPage = 13;
				resetStates(false);
				restoreStates();
				layoutMenu(16);
			} else if (currentScreen2 != 14) {
				layoutMenu(16);
			}

			showScreen(48, 2);
			menuActive = true;
			break;
		case 2:
			if (MathUtil.getAction() == 19) {
				requestScreen(31, 1);
				closeScreen(48, false);
				queueScreen(inGameMenu ? 14 : 4, true, true);
				menuActive = false;
				MathUtil.clearInputState();

				try {
					Thread.sleep(500L);
				} catch (Exception ex) {
				}
				break;
			} else {
				if (MathUtil.getAction() == 1) {
					requestScreen(31, 1);
					--cursorRow5;
					if (cursorRow5 < 0) {
						cursorRow5 = 5;
					}
				}

				if (MathUtil.getAction() == 2) {
					requestScreen(31, 1);
					++cursorRow5;
					if (cursorRow5 > 5) {
						cursorRow5 = 0;
					}
				}

				for (int row = 0; row <= 5; ++row) {
					if (row != cursorRow5) {
						Engine.setElementFrame(48, row, 18);
					}
				}

				Engine.setElementFrame(48, cursorRow5, 19);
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

				switch (cursorRow5) {
				case 0:
					levelBase = 17;
					levelCount2 = 17;
					levelXBase = 582;
					levelYBase = 599;
					queueScreen(28, true, true);
					break;
				case 1:
					levelBase = 18;
					levelCount2 = 23;
					levelXBase = 616;
					levelYBase = 639;
					queueScreen(28, true, true);
					break;
				case 2:
					levelBase = 71;
					levelYBase = 1154;
					selectedTeam = 1;
					queueScreen(29, true, true);
					break;
				case 3:
					levelBase = 72;
					levelYBase = 1128;
					selectedTeam = 3;
					queueScreen(29, true, true);
					break;
				case 4:
					queueScreen(30, true, true);
					break;
				case 5:
					queueScreen(31, true, true);
					break;
				default:
					queueScreen(inGameMenu ? 14 : 4, true, true);
					menuActive = false;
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
			Engine.setElementTextId(49, 3, levelBase);
			showScreen(49, 4);
			Engine.loadBounds(49, 14);
			totalHeight = Engine.boundsHeight;
			Engine.loadBounds(50, 1);
			cellHeight = Engine.boundsHeight;
			scrollOffset = 0;
			scrollMin = MathUtil.min(0, totalHeight
					- levelCount2 * cellHeight);
			cursorCol = 0;
			updateLevelLabels();
			break;
		case 2:
			if (MathUtil.getAction() == 4) {
				++cursorCol;
				requestScreen(31, 1);
				if (cursorCol >= levelCount2) {
					cursorCol = 0;
				}

				Engine.scrollLine = 0;
			}

			if (MathUtil.getAction() == 3) {
				--cursorCol;
				requestScreen(31, 1);
				if (cursorCol < 0) {
					cursorCol = levelCount2 - 1;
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
				closeScreen(49, false);
				queueScreen(0, true, true);
			}

			Engine.loadBounds(49, 14);
			if (MathUtil.isPointerIn(Engine.boundsX, Engine.boundsY,
					Engine.boundsWidth, Engine.boundsHeight)) {
				if (MathUtil.isDragging()) {
					scrollOffset += MathUtil.pointerY
							- MathUtil.lastPointerY;
					if (scrollOffset < scrollMin) {
						scrollOffset = scrollMin;
					} else if (scrollOffset > 0) {
						scrollOffset = 0;
					}
				} else if (MathUtil.isReleased()) {
					if (MathUtil.abs(lastScrollOffset - scrollOffset) < 10) {
						Engine.loadBounds(49, 14);
						int touchY = MathUtil.pointerY
								- (Engine.boundsY + scrollOffset);
						int row;
						if ((row = touchY / cellHeight) < levelCount2) {
							cursorCol = row;
						}

						updateLevelLabels();
						Engine.repaintScreen(49);
						requestScreen(31, 1);
					}

					lastScrollOffset = scrollOffset;
				}
			}

			if (elementTapped && lastKey == 49
					&& lastAction2 == 11) {
				requestScreen(31, 1);
				closeScreen(49, false);
				queueScreen(0, true, true);
			}
			break;
		case 3:
			int palette = panels[0].getPalette();
			panels[0].setPalette(2);
			panels[0].drawString(MathUtil.graphics, (new StringBuffer())
					.append(cursorCol + 1).append("/")
					.append(levelCount2).toString(), 120, 310, 3);
			panels[0].setPalette(palette);
			break;
		default:
			break;
		}

	}

	private static void showUnitInfo() {
		Engine.setElementText(51, 22, MathUtil.getText(107 + cursorRow4)
				.toUpperCase());
		int unitIndex = cellsByGroup[cursorRow4][cursorCol];
		byte iconSet = (byte) (selectedTeam == 1 ? 8 : 2);
		int nameId = 844;
		if (selectedTeam != 1) {
			nameId = 1026;
		}

		nameId += unitIndex;
		int descId = 1154;
		if (selectedTeam != 1) {
			descId = 1128;
		}

		descId += unitIndex;
		int detailId = 532;
		if (selectedTeam != 1) {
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
		infoLineCount = 0;

		for (int line = 0; line <= 4; ++line) {
			Engine.setElementVisible(51, line + 12, false);
			Engine.setElementVisible(51, line + 17, false);
		}

		MapUnit slotTile = getUnitSprite(selectedTeam, 4,
				cellsByGroup[cursorRow4][cursorCol],
				false);
		int weaponId = slotTile.getProperty(12);
		int count = slotTile.getProperty(31);
		int attackSlots = slotTile.getProperty(10);
		int avoidBonus = slotTile.getProperty(32);
		int weaponType = slotTile.getProperty(35);
		int abilityA = selectedTeam == 3 ? slotTile
				.getProperty(28) : -1;
		if (abilityA != -1) {
			addInfoLine(1188,
					MathUtil.getText(abilityA + 1026));
		}

		if (avoidBonus != 0) {
			addInfoLine(1180, String.valueOf(avoidBonus / 10));
		}

		if (slotTile.isArmed()) {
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
			int appearanceWeight = slotTile.getProperty(56);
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
		Engine.setElementTextId(51, 12 + infoLineCount, textId);
		Engine.setElementText(51, 17 + infoLineCount, value);
		Engine.setElementVisible(51, 12 + infoLineCount, true);
		Engine.setElementVisible(51, 17 + infoLineCount, true);
		infoLineCount++;
	}

	private static void updateUnitSelection() {
		if (totalItems == 0) {
			for (int group = 0; group < cellsByGroup.length; ++group) {
				for (int item = 0; item < cellsByGroup[group].length; ++item) {
					++totalItems;
				}
			}
		}

		if (MathUtil.getAction() == 4) {
			requestScreen(31, 1);
			if (++currentStage >= totalItems) {
				currentStage = 0;
			}
		}

		if (MathUtil.getAction() == 3) {
			requestScreen(31, 1);
			if (--currentStage < 0) {
				currentStage = totalItems - 1;
			}
		}

		int position = 0;

		for (int group = 0; group < cellsByGroup.length; ++group) {
			for (int item = 0; item < cellsByGroup[group].length; ++item) {
				++position;

				if (position - 1 == currentStage) {
					cursorRow4 = group;
					cursorCol = item;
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
			currentStage = 0;
			Engine.setElementTextId(51, 7, levelBase);
			showScreen(51, 4);
			cellsByGroup = new int[7][];
			groupOffsets = new int[7];
			Engine.loadBounds(53, 1);
			cellHeight = Engine.boundsHeight;
			Engine.loadBounds(52, 2);
			cellWidth = Engine.boundsHeight;
			Engine.loadBounds(51, 29);
			totalHeight = Engine.boundsHeight;

			for (int group = 0; group < 7; ++group) {
				int team = selectedTeam;
				ObjectList list = candidates;
				int groupIndex = group;
				list.clear();
				int unitCount = team == 1 ? 24 : 26;

				for (int unit = 0; unit < unitCount; ++unit) {
					MapUnit slotTile = getUnitSprite(team, 4,
							unit, false);
					int statIndex = slotTile.getProperty(29);
					if (statIndex == -1) {
						if (groupIndex == 0) {
							list.add(slotTile);
						}
					} else if (prerequisites[statIndex][1] == groupIndex) {
						list.add(slotTile);
					}
				}

				cellsByGroup[group] = new int[candidates.size];
				groupOffsets[group] = cellWidth
						+ cellHeight * candidates.size;

				for (int unit = 0; unit < candidates.size; ++unit) {
					MapUnit entry = (MapUnit) candidates.items[unit];
					cellsByGroup[group][unit] = entry
							.getProperty(4);
				}
			}

			cursorCol = cursorRow4 = 0;
			scrollOffset = 0;
			scrollMin = totalHeight;

			for (int group = 0; group < groupOffsets.length; ++group) {
				scrollMin -= groupOffsets[group];
			}

			scrollMin = MathUtil.min(scrollMin, 0);
			showUnitInfo();
			break;
		case 2:
			if (MathUtil.getAction() == 19) {
				try {
					Thread.sleep(200L);
				} catch (Exception ex) {
				}

				requestScreen(31, 1);
				closeScreen(51, false);
				queueScreen(0, true, true);
			}

			Engine.loadBounds(51, 29);
			updateUnitSelection();
			if (MathUtil.isPointerIn(Engine.boundsX, Engine.boundsY,
					Engine.boundsWidth, Engine.boundsHeight)) {
				updateUnitSelection();
			}

			if (elementTapped && lastKey == 51
					&& lastAction2 == 26) {
				requestScreen(31, 1);
				closeScreen(51, false);
				queueScreen(0, true, true);
			}
			break;
		case 3:
			saveClip();
			Engine.clipToBounds(51, 29);
			int left = Engine.boundsX;
			int y = Engine.boundsY + scrollOffset
					- currentStage * 35 + 15;

			for (int group = 0; group < cellsByGroup.length; ++group) {
				for (int item = 0; item < cellsByGroup[group].length; ++item) {
					if (item == 0) {
						Engine.setElementTextId(52, 1, 107 + group);
						Engine.drawElement(MathUtil.graphics, 52, left, y - 2);
						y += cellWidth;
					}

					Engine.setElementVisible(53, 3, cursorRow4 == group
							&& cursorCol == item);
					int nameBase = selectedTeam == 1 ? 844 : 1026;
					int nameId = nameBase + cellsByGroup[group][item];
					Engine.setElementTextId(53, 2, nameId);
					Engine.drawElement(MathUtil.graphics, 53, left, y);
					y += cellHeight;
				}
			}

			restoreClip();
			int percent = 0;
			if (scrollMin != 0) {
				percent = MathUtil.abs(scrollOffset * 100
						/ scrollMin);
			}

			setScrollBar(51, 5, percent);
			int palette = panels[0].getPalette();
			panels[0].setPalette(2);
			panels[0].drawString(MathUtil.graphics, (new StringBuffer())
					.append(currentStage + 1).append("/")
					.append(totalItems).toString(), 120, 310, 3);
			panels[0].setPalette(palette);
			break;
		default:
			break;
		}

	}

	private static void updateLevelLabels() {
		Engine.setElementTextId(49, 5, levelXBase + cursorCol);
		Engine.setElementTextId(49, 6, levelYBase + cursorCol);
	}

	private static int lookupUnitStat(int unitId, int stat) {
		// entries are six values long, the first one being the unit id
		for (int i = 0; i < cellData.length; i += 6) {
			if (cellData[i] == unitId) {
				return cellData[i + stat];
			}
		}

		return -1;
	}

	private static void updateStatSelection() {
		if (totalItems == 0) {
			for (int group = 0; group < cellsByGroup.length; ++group) {
				for (int item = 0; item < cellsByGroup[group].length; ++item) {
					++totalItems;
				}
			}
		}

		if (MathUtil.getAction() == 4) {
			++currentStage;
			requestScreen(31, 1);

			if (currentStage >= totalItems) {
				currentStage = 0;
			}
		}

		if (MathUtil.getAction() == 3) {
			--currentStage;
			requestScreen(31, 1);

			if (currentStage < 0) {
				currentStage = totalItems - 1;
			}
		}

		int position = -1;

		for (int group = 0; group < cellsByGroup.length; ++group) {
			for (int item = 0; item < cellsByGroup[group].length; ++item) {
				++position;

				if (position == currentStage) {
					cursorRow4 = group;
					cursorCol = item;
					break;
				}
			}
		}

		showStatDelta();
	}

	private static void showStatDelta() {
		int unitId = cellsByGroup[cursorRow4][cursorCol];
		Engine.setElementTextId(54, 14, lookupUnitStat(unitId, 2));
		Engine.setElementTextId(54, 15, lookupUnitStat(unitId, 3));
		Engine.setElementTextId(54, 16, lookupUnitStat(unitId, 4));
		Engine.setElementTextId(54, 17, lookupUnitStat(unitId, 5));
		Engine.setElementTextId(54, 18, 692);
		Engine.setElementTextId(54, 19, 694 + cursorRow4);
		int previousId = unitId;
		Tile tile = slotLists_createTile(unitId, true);
		int tertiary = tile.getTertiaryStat();
		int primary = tile.getPrimaryStat();
		int secondary = tile.getSecondaryStat();

		// the fourth group shows the gain over the previous level
		if (cursorRow4 == 3 && tile.previousId != -1) {
			previousId = tile.previousId;
			Tile previous = slotLists_createTile(previousId, true);
			tertiary -= previous.getTertiaryStat();
			primary -= previous.getPrimaryStat();
			secondary -= previous.getSecondaryStat();
		}

		Engine.setElementsVisible(54, 8, 13, false);
		int shown = 0;
		String sign = cursorRow4 > 0 ? "+" : "";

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
