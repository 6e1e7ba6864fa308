public final class GameScreen extends Engine {
	private static boolean sessionStarted;

	private static short mode = 0;

	public static int currentScreen = -1;

	private static int currentState = -1;

	private static byte[] buffer;

	private static int[] pathBuffer;

	private static final int[][] groupTable = new int[][] {
			{0, 1, 6, 3, 2, 4, 8, 9, 10, 11, 5, 12},
			{0, 1, 7, 12, 14, 13, 22, 16, 17, 15, 21, 20, 18, 19, 23}
		};

	private static byte[][] stateTable;

	private static int[] counts;

	private static boolean initialized = false;

	private static short[] animTable;

	private static short[] levelBoundaries = {-4000, -2000, 250, 1250, 1700, 1905, 1980};

	private static short[] eraYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};

	private static byte[] scrollSpeedTable = {0, 6, 10, 20, 30, 40, 50};

	private static ItemList unitList = new ItemList();

	public static ItemList buildingList = new ItemList();

	public static ItemList cityList = new ItemList();

	public static ItemList fortList = new ItemList();

	public static MapUnit selectedUnit = null;

	public static int gridWidth;

	public static int gridSize;

	public static int playerId;

	public static int currentSide;

	private static int bonusCount;

	public static int treasury;

	public static int accumulated;

	public static int unitCount;

	private static byte[] civIds = new byte[27];

	public static int[] captureCounts;

	private static boolean stateChanged;

	private static boolean firstRun = true;

	// ARGB colours
	private static int[] highlightColors = {-1711279828, -1711341568, -1727941833};

	private static StringBuffer logBuffer;

	private static short[] setA;

	private static byte[] cityLevelData;

	private static byte[] cityFlagData;

	private static int currentBuildId;

	private static ItemList cityList2;

	private static MapUnit pendingTarget2;

	private static byte[][] animFrames2;

	private static int cursorMode;

	private static int modeFlag;

	private static int prevTerrain;

	private static int[] categoryIds;

	private static boolean actionReady;

	private static int lastKey;

	private static int lastAction2;

	private static int reachableCount;

	private static boolean canRetreat;

	public static ItemList openList;

	private static MapUnit capitalCity;

	private static int choiceState;

	private static boolean timerActive;

	private static int winnerId;

	private static int captureTotal;

	public static short[][] civUnitCounts;

	private static int inputMode;

	private static boolean checkCondition(int reqParam, int reqType) {
		boolean flag = false;

		try {
			switch (reqType) {
				case 0: {
					int reqGroup = findTriggerParam(1, reqParam, 1);
					int reqVal = findTriggerParam(2, reqParam, 1);

					if (bonusCount == reqGroup
							&& (reqVal == -1 || reqVal == currentSide)) {
						flag = true;
					}
					break;
				}

				case 1:
				case 2: {
					boolean flag2 = false;

					if (reqType == 1 || reachableCount > 0) {
						flag2 = true;
					}

					int reqCred = findTriggerParam(0, reqParam, 1);

					if (accumulated >= reqCred && flag2) {
						flag = true;
					}
					break;
				}

				case 3: {
					if (containsId(13)) {
						int reqPop = findTriggerParam(0, reqParam, 1);
						for (int i = 0; i < unitList.size; i++) {
							MapUnit unit = (MapUnit) unitList.items[i];
							if (unit.category == 0 && isPlayerUnit(unit)
									&& unit.getStat(1) >= reqPop) {
								flag = true;
								break;
							}
						}
					}
					break;
				}

				case 4: {
					if (containsId(14)) {
						int reqGroup = findTriggerParam(2, reqParam, 1);
						if (reqGroup == currentSide)
							flag = true;
					}
					break;
				}

				case 5: {
					if (containsId(15)) {
						int reqGroup = findTriggerParam(2, reqParam, 1);
						if (reqGroup == currentSide)
							flag = true;
					}
					break;
				}

				case 6:
				case 7:
				case 25: {
					if (containsId(16)) {
						if (reqType == 6 || reqType == 7) {
							flag = triggerMatches(reqParam, 1, 1);
							flag &= (cursorMode == 0 || reqType == 6);
						} else
							flag = triggerMatches(reqParam, 1, 3);
					}
					break;
				}

				case 8: {
					if (containsId(17)) {
						int reqType1 = reqParam;
						int reqPower = findTriggerParam(0, reqType1, 1);
						int reqUnitType = findTriggerParam(2, reqType1, 1);
						int reqCat = findTriggerParam(3, reqType1, 1);

						int count = 0;
						for (int civ = 0; civ < civUnitCounts.length; civ++) {
							if ((reqUnitType == -1 && civ != playerId || reqUnitType == civ)
									&& civUnitCounts[civ] != null) {
								for (int c = 0; c < civUnitCounts[civ].length; c++) {
									if (reqCat == -1 || c == reqCat) {
										count += civUnitCounts[civ][c];
									}
								}
							}
						}
						flag = count >= reqPower;
					}
					break;
				}

				case 9:
				case 10:
					if (!containsId(12) && !containsId(25)) {
						break;
					} else {
						int itemId = findTriggerParam(2, reqParam, 1);

						boolean flag2 = false;
						if (modeFlag == 0 || reqType == 9)
							flag2 = true;

						if (flag2) {
							flag = canUseItem(0, itemId);
						}
						break;
					}

				case 11: {
					int reqCount = findTriggerParam(2, reqParam, 1);
					int reqOwner = findTriggerParam(0, reqParam, 1);

					int count = 0;
					for (int i = 0; i < unitList.size; i++) {
						MapUnit unit = (MapUnit) unitList.items[i];
						if (unit.prevIndex == reqCount)
							count++;
					}
					if (count >= reqOwner)
						flag = true;
					break;
				}

				case 12: {
					if (containsId(18)) {
						int reqType1 = reqParam;
						int reqCount = findTriggerParam(2, reqType1, 1);
						int reqPower = findTriggerParam(8, reqType1, 1);

						for (int i = 0; i < buildingList.size; i++) {
							Tile tile = (Tile) buildingList.items[i];

							int stat = -1;
							boolean flag2 = true;
							if ((stat = getMappedIndex(tile.kind)) != -1) {
								flag2 = isResearched(stat, true);
							}

							if (tile.unit.getStat(0) == reqCount
									&& tile.kind == reqPower && flag2) {
								flag = true;
								break;
							}
						}
						break;
					}
					break;
				}

				case 13:
				case 14: {
					int reqCity = -1;
					flag = true;
					if (reqType == 14) {
						reqCity = findTriggerParam(2, reqParam, 1);
						flag = isBlocked(reqCity);
						if (!flag)
							break;
					}

					int reqGroup = findTriggerParam(2, reqParam, 1);
					int reqTech = findTriggerParam(7, reqParam, 1);

					if (!isResearched(reqTech, reqGroup == playerId))
						flag = false;
					break;
				}

				case 15: {
					if (containsId(19)) {
						int reqGroup = findTriggerParam(2, reqParam, 1);
						int reqUnitType = findTriggerParam(0, reqParam, 1);

						for (int i = 0; i < unitList.size; i++) {
							MapUnit unit = (MapUnit) unitList.items[i];
							if (unit.category != 0
									|| unit.getStat(0) != reqGroup)
								continue;
							int y2 = unit.getStat(8);

							if (y2 <= reqUnitType) {
								flag = true;
								break;
							}
						}
						break;
					}
					break;
				}

				case 16:
				case 17:
				case 18:
				case 19:
				case 20: {
					int reqType1 = reqParam;
					int reqCiv = findTriggerParam(2, reqType1, 1);
					int reqUnitType = findTriggerParam(3, reqType1, 1);
					int x = findTriggerParam(11, reqType1, 1);
					int y = findTriggerParam(12, reqType1, 1);

					int reqId = -1;
					if (reqType == 19 || reqType == 20)
						reqId = findTriggerParam(10, reqParam, 1);

					Tile tile = getTile(x, y);
					MapUnit unit = tile.firstUnit();
					do {
						// Only the first matching unit decides the result
						if (unit != null && unit.category == 1 && unit.state == 0
								&& unit.getStat(0) == reqCiv
								&& (reqUnitType == -1 || unit.getStat(4) == reqUnitType)) {
							if ((reqType == 16 || (reqType == 17 && unit.movePoints != 0))
									|| ((reqType == 18 && unit.movePoints != 0 && selectedUnit != null))
									|| ((reqType == 20 && unit.movePoints != 0
											&& selectedUnit != null && reqId == prevTerrain))) {
								flag = true;
								break;
							}

							if ((reqType == 19 && reqId == prevTerrain)) {
								flag = true;
								break;
							}
							break;
						}
					} while ((unit = tile.nextUnit()) != null);
					break;
				}

				case 21: {
					if (currentScreen == 17)
						flag = true;
					break;
				}

				case 22: {
					if (currentScreen == 18)
						flag = true;
					break;
				}

				case 23: {
					int reqHasUnit = findTriggerParam(3, reqParam, 1);
					int reqUnitType = findTriggerParam(6, reqParam, 1);

					for (int i = 0; i < unitList.size; i++) {
						MapUnit unit = (MapUnit) unitList.items[i];
						if (isPlayerUnit(unit)) {
							if (unit.category == 0 && unit.carried != null) {
								if ((reqHasUnit != -1 && unit.carried.getStat(4) != reqHasUnit)
										|| (reqUnitType != -1 && unit.carried
												.getStat(34) != reqUnitType))
									break;
								flag = true;
								break;
							}
						}
					}
					break;
				}

				case 24: {
					int reqUnitType = findTriggerParam(3, reqParam, 1);
					for (int i = 0; i < unitList.size; i++) {
						MapUnit unit = (MapUnit) unitList.items[i];
						if (isPlayerUnit(unit)
								&& (unit.category == 0)
								&& (unit.carried != null)) {
							if ((reqUnitType != -1 && unit.carried.getStat(4) != reqUnitType)) {
								break;
							}

							flag = true;
							break;
						}
					}
					break;
				}

				case 26:
				case 34: {
					if (selectedUnit != null) {
						int reqCiv = findTriggerParam(2, reqParam, 1);
						int reqUnitType = findTriggerParam(3, reqParam, 1);
						int reqKind = findTriggerParam(6, reqParam, 1);

						if ((reqType == 34 && selectedUnit.state == 10 || reqType == 26)
								&& selectedUnit.getStat(0) == reqCiv
								&& (reqUnitType == -1 || selectedUnit.getStat(4) == reqUnitType)
								&& (reqKind == -1 || selectedUnit.getStat(34) == reqKind)) {
							flag = true;
						}
					}
					break;
				}

				case 27: {
					if (containsId(20))
						flag = true;
					break;
				}

				case 28: {
					for (int i = 0; i < unitList.size; i++) {
						MapUnit unit = (MapUnit) unitList.items[i];
						if (isPlayerUnit(unit)
								&& unit.detected) {
							flag = true;
							break;
						}
					}
					break;
				}

				case 29: {
					int reqType1 = findTriggerParam(13, reqParam, 1);
					switch (reqType1) {
						default:
							break;

						case 0:
						case 1:
						case 2:
						case 3:
						case 4: { // Move unit
							if (actionReady && lastKey == 18 && lastAction2 == 0
									&& canRetreat) {
								Engine.applyAction(18, 0);
								if ((reqType1 == 0)
										|| ((reqType1 == 1) && (Engine.facing == 8 || Engine.facing == 0))
										|| ((reqType1 == 2) && (Engine.facing == 4))
										|| ((reqType1 == 4) && (Engine.facing == 2))
										|| ((reqType1 == 3) && (Engine.facing == 6))) {
									flag = true;
								}
							}
							break;
						}

						case 5:
						case 6: {
							if (lastKey == 12) {
								Engine.applyAction(12, 26);

								if ((reqType1 == 5)
										|| ((Engine.facing == 8) && (reqType1 == 6))) {
									flag = true;
								}
							}
							break;
						}

						case 8: {
							if (lastKey == 13) {
								if (lastAction2 == 19)
									flag = true;
							}
							break;
						}

						case 9: {
							if (actionReady) {
								if (lastKey == 35 && lastAction2 == 10) {
									Engine.applyAction(35, 10);
									if (Engine.facing == 32)
										flag = true;
								}
							}
							break;
						}

						case 11:
						case 12: {
							int cityId = findTriggerParam(3, reqParam, 1);
							if (actionReady) {
								if (lastKey == 29
										&& lastAction2 == 26
										&& cityId == capitalCity
												.getStat(4)) {
									if ((inputMode == 2 && reqType1 == 11 || inputMode == 1
											&& reqType1 == 12)) {
										flag = true;
									}
								}
							}
							break;
						}

						case 13:
						case 14: {
							int cityId = findTriggerParam(3, reqParam, 1);
							if (actionReady) {
								if (lastKey == 29
										&& cityId == capitalCity
												.getStat(4)) {
									Engine.applyAction(lastKey, lastAction2);

									if ((reqType1 == 13 && lastAction2 != 26) || (reqType1 == 14 && Engine.facing == 24)) {
										flag = true;
									}
								}
							}
							break;
						}

						case 15:
						case 16: {
							if (actionReady) {
								if (lastKey == 41) {
									Engine.applyAction(41, 0);

									if (Engine.facing == 6 && reqType1 == 15) {
										flag = true;
									} else if (Engine.facing == 3 && reqType1 == 16) {
										flag = true;
									}
								}
							}
							break;
						}

						case 17: {
							flag = containsId(38);
							break;
						}

						case 19: {
							if (MathUtil.getState() == 19) {
								if (lastKey == 42 && lastAction2 == 11)
									flag = true;
							}
							break;
						}

						case 24: {
							if (containsId(27)) {
								flag = true;
							}
							break;
						}

						case 25: {
							if (actionReady) {
								if (lastKey == 22) {
									flag = true;
								}
							}
							break;
						}
					}
					break;
				}

				case 30: {
					int reqType1 = findTriggerParam(10, reqParam, 1);
					if (currentBuildId == reqType1
							&& !canAdvance() && currentScreen == 8)
						flag = true;
					break;
				}

				case 31: {
					int reqType1 = findTriggerParam(3, reqParam, 1);

					for (int i = 0; i < unitList.size; i++) {
						MapUnit unit = (MapUnit) unitList.items[i];

						if (unit.category == 0 && isPlayerUnit(unit)
								&& unit.carried != null
								&& unit.carried.getStat(4) == reqType1
								&& unit.getCarriedPercent() > 30) {
							flag = true;
							break;
						}
					}
					break;
				}

				case 32: {
					for (int i = 0; i < unitList.size; i++) {
						MapUnit unit = (MapUnit) unitList.items[i];
						if ((unit.category == 0
								&& unit.isInCombat() && unit.engaged)) {
							flag = true;
							break;
						}
					}
					break;
				}

				case 33: {
					if (currentScreen == 18) {
						if (currentState != 17 && currentState != 8) {
							MapUnit unit = selectedUnit;
							if (unit.carried != null) {
								flag = true;
							}
						}
					}
					break;
				}

				case 35: {
					if (currentScreen == 22)
						flag = true;
					break;
				}

				case 36: {
					int reqType1 = findTriggerParam(10, reqParam, 1);
					if (currentScreen == 22 && reqType1 == prevTerrain)
						flag = true;
					break;
				}

				case 37: {
					if (currentScreen == 20)
						flag = true;
					break;
				}

				case 38: {
					if (containsId(18)) {
						int reqCiv = findTriggerParam(2, reqParam, 1);
						for (int i = 0; i < buildingList.size; i++) {
							Tile tile = (Tile) buildingList.items[i];
							if (tile.unit.getStat(0) == reqCiv && tile.isRevealed()) {
								flag = true;
								break;
							}
						}
					}
					break;
				}

				case 39: {
					if (containsId(18)) {
						int reqGroup = findTriggerParam(2, reqParam, 1);

						for (int i = 0; i < buildingList.size; i++) {
							Tile tile = (Tile) buildingList.items[i];
							if (tile.unit.getStat(0) != reqGroup)
								continue;

							if (tile.level == 5) {
								flag = true;
								break;
							}
						}
					}
					break;
				}

				case 40: {
					for (int i = 0; i < unitList.size; i++) {
						MapUnit unit = (MapUnit) unitList.items[i];
						if ((isPlayerUnit(unit) && unit.isCarrier())) {
							if (unit.orderPending)
								flag = true;
						}
					}
					break;
				}

				case 41: {
					if (containsId(24)) {
						for (int i = 0; i < unitList.size; i++) {
							MapUnit unit2 = (MapUnit) unitList.items[i];

							if (isPlayerUnit(unit2) && unit2.isSiege()) {
								MapUnit unit = unit2;
								flag = false;

								// Check if any enemy unit is within siege range.
								for (int j = 0; j < unitList.size; j++) {
									MapUnit targetUnit = (MapUnit) unitList.items[j];

									if (!isPlayerUnit(targetUnit)
											&& targetUnit.isStanding()
											&& isOpposing(playerId, targetUnit.getStat(0))) {
										int distance = unitDistance(unit, targetUnit);

										if (distance <= unit.getSightRange()) {
											flag = true;
											break;
										}
									}
								}

								if (flag)
									break;
							}
						}
					}
					break;
				}

				case 42: {
					if (containsId(26)) {
						flag = true;
					}
					break;
				}

				case 43: {
					for (int i = 0; i < unitList.size; i++) {
						MapUnit unit = (MapUnit) unitList.items[i];
						if (isPlayerUnit(unit)
								&& unit.isSiege() && !unit.needsUpdate()
								&& isBlockedAt(unit, false)) {
							flag = true;
							break;
						}
					}
					break;
				}

				case 44: {
					for (int i = 0; i < fortList.size; i++) {
						Tile tile = (Tile) fortList.items[i];
						if (!isPlayerUnit(tile.unit)) {
							flag = true;
							break;
						}
					}
					break;
				}

				case 45: {
					int reqCat = findTriggerParam(17, reqParam, 1);
					int reqPopulation = findTriggerParam(0, reqParam, 1);

					for (int i = 0; i < cityList.size; i++) {
						MapUnit unit = (MapUnit) cityList.items[i];

						if (unit.category == reqCat || reqCat == -1) {
							int y2 = unit.getStat(8);

							if (y2 <= reqPopulation) {
								flag = true;
								break;
							}
						}
					}
					break;
				}

				case 46: {
					int reqUnitType = findTriggerParam(8, reqParam, 1);
					int reqTech = findTriggerParam(7, reqParam, 1);

					if (isResearched(reqTech, true)) {
						for (int x = 0; x < gridSize; x++) {
							for (int y = 0; y < gridWidth; y++) {
								Tile tile = getTile(x, y);
								if (isPlayerUnit(tile.unit)) {
									if (tile.kind == reqUnitType) {
										return true;
									}
								}
							}
						}
					}
					break;
				}

				case 47: {
					int reqTarget = findTriggerParam(2, reqParam, 1);
					int reqGroup = findTriggerParam(0, reqParam, 1);

					flag = (reqTarget != -1 && !isBlocked(reqTarget))
							|| (reqTarget == -1 && containsId(28));
					flag &= reqGroup == cursorMode;
					break;
				}

				case 48: {
					int reqState = findTriggerParam(19, reqParam, 1);
					int s2 = choiceState - 23;

					flag = currentScreen == 12 && s2 == reqState;
					break;
				}

				case 49: {
					int reqPlayerIndex = findTriggerParam(2, reqParam, 1);

					flag = true;

					if (reqPlayerIndex != -1) {
						return winnerId == reqPlayerIndex;
					} else {
						for (int i = 0; i < civIds.length; i++) {
							if (civIds[i] == playerId
									|| civIds[i] == -1 || civIds[i] == 4)
								continue;
							flag = flag & isBlocked(civIds[i]);
						}

						flag &= (winnerId != -1);
					}
					break;
				}

				case 50: {
					int reqLevel = findTriggerParam(0, reqParam, 1);
					int reqTarget = findTriggerParam(2, reqParam, 1);

					flag = true;
					for (int i = 0; i < unitList.size; i++) {
						MapUnit unit = (MapUnit) unitList.items[i];
						if (unit.isCity() && unit.getStat(0) == reqTarget) {
							if (unit.getStat(1) < reqLevel) {
								return false;
							}
						}
					}
					break;
				}

				case 51: {
					int reqAmount = findTriggerParam(0, reqParam, 1);
					if (treasury >= reqAmount) {
						flag = true;
					}
					break;
				}

				case 52: {
					int reqFunds = findTriggerParam(0, reqParam, 1);
					int reqSide = findTriggerParam(1, reqParam, 1);

					if (reqSide == bonusCount
							&& treasury < reqFunds) {
						flag = true;
					}
					break;
				}

				case 53: {
					if (modeFlag > 0) {
						int count = findTriggerParam(0, reqParam, 1);
						for (int i = 0; i < civIds.length; i++) {
							if (civIds[i] != -1 && civIds[i] != playerId
									&& isBlocked(civIds[i]))
								count--;
						}

						if (count <= 0)
							flag = true;
					}
					break;
				}

				case 54: {
					int reqCount = findTriggerParam(0, reqParam, 1);
					if (containsId(30)) {
						MapUnit unit = findReadyUnit(currentSide);
						openList.clear();
						reachableCount = 0;

						collectReachableTiles(openList, getTile(unit.posX, unit.posY), 1,
								true);
						for (int i = 0; i < unitList.size; i++) {
							MapUnit unit2 = (MapUnit) unitList.items[i];
							if (unit2.isCity()
									&& unit2.getOwner() == currentSide) {
								if (unit2.hasEscort()
										&& !unit2.isFortified()) {
									if (openList.indexOf(getTile(
											unit2.posX, unit2.posY), 0) != -1) {
										reqCount--;
										reachableCount++;
									}
								}
							}
						}

						if (reqCount <= 0)
							flag = true;
					}
					break;
				}

				case 55: {
					if (containsId(29)) {
						flag = true;
					}
					break;
				}

				case 56: {
					int reqCount = findTriggerParam(0, reqParam, 1);

					if (containsId(31) && captureTotal == reqCount) {
						flag = true;
					}
					break;
				}

				case 57: {
					if (containsId(32)) {
						flag = true;
					}
					break;
				}

				case 58: {
					if (containsId(33)) {
						int reqCount = findTriggerParam(0, reqParam, 1);
						int reqTarget = findTriggerParam(2, reqParam, 1);
						int index = (reqTarget == playerId) ? 0 : 1;

						if (captureCounts[index] >= reqCount) {
							flag = true;
						}
					}
					break;
				}

				case 59: {
					int reqCount = findTriggerParam(0, reqParam, 1);
					MapUnit unit = findReadyUnit(playerId);
					if ((unit != null)
							&& (unit.carried != null)
							&& unit.carried.isSpecialUnit()
							&& (unit.getCarriedPercent() >= reqCount)) {
						flag = true;
					}
					if (reqCount == 100) {
						if (pendingTarget2 != null) {
							flag = true;
						}
					}
					break;
				}

				case 60:
				case 61: {
					flag = true;
					int reqTech = -1;
					if (reqType == 61) {
						reqTech = findTriggerParam(2, reqParam, 1);

						flag = isBlocked(reqTech);
						if (!flag)
							break;
					}
					int reqUnitType = findTriggerParam(8, reqParam, 1);
					if (countForPlayer(playerId, reqUnitType, false) != 0)
						flag &= true;
					else
						flag &= false;
					break;
				}

				case 62: {
					int reqTime = findTriggerParam(1, reqParam, 1);
					int reqTech = findTriggerParam(2, reqParam, 1);

					if (hasFlag(reqTech, 0)) {
						if (10 - animFrames2[reqTech][0] >= reqTime) {
							flag = true;
						}
					}
					break;
				}

				case 63: {
					int reqId = findTriggerParam(2, reqParam, 1);

					if ((currentSide == reqId)) {
						flag = isBlocked(reqId);

						boolean flag2 = false;
						for (int i = 0; i < cityList2.size; i++) {
							MapUnit unit = (MapUnit) cityList2.items[i];
							if (unit.getStat(4) == 21) {
								flag2 = true;
								break;
							}
						}

						flag &= flag2;
					}
					break;
				}

				case 65: {
					flag = true;
					for (int i = 0; i < 21; i++) {
						if (i == playerId
								|| i == 4 || !hasKey(i))
							continue;
						return false;
					}
					break;
				}

				case 66: {
					if (timerActive && isTimerExpired(1))
						flag = true;
					break;
				}

				case 67: {
					if (!containsId(12) && !containsId(17)
							&& !containsId(9)
							&& !containsId(25)) {
						break;
					}

					int reqId = findTriggerParam(2, reqParam, 1);
					if (canUseItem(0, reqId) && canUseItem(1, reqId)) {
						flag = true;
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}
}
