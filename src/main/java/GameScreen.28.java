public final class GameScreen extends Engine {
	private static boolean optionResumed;

	private static short repaintMode = 0;

	public static int state = -1;

	private static int previousState = -1;

	private static byte[] saveData;

	private static int[] paletteColors;

	private static final int[][] menuOrder = new int[][] {
			{0, 1, 6, 3, 2, 4, 8, 9, 10, 11, 5, 12},
			{0, 1, 7, 12, 14, 13, 22, 16, 17, 15, 21, 20, 18, 19, 23}
		};

	private static byte[][] riverLayers;

	private static int[] tileColors;

	private static boolean cityViewOpen = false;

	private static short[] yearSteps;

	private static short[] eraStartYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};

	private static short[] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};

	private static byte[] eraBonuses = {0, 6, 10, 20, 30, 40, 50};

	private static ObjectList pendingUnits = new ObjectList();

	public static ObjectList enemyUnits = new ObjectList();

	public static ObjectList playerCities = new ObjectList();

	public static ObjectList enemyCities = new ObjectList();

	public static MapUnit activeUnit = null;

	public static int mapPixelWidth;

	public static int mapPixelHeight;

	public static int scrollY;

	public static int scrollLimit;

	private static int combatTimer;

	public static int attackStrength;

	public static int gold;

	public static int scienceRate;

	private static byte[] techProgress = new byte[27];

	public static int[] knownTechs;

	private static boolean techChosen;

	private static boolean messagesEnabled = true;

	// ARGB colours
	private static int[] overlayColors = {-1711279828, -1711341568, -1727941833};

	private static StringBuffer textBuffer;

	private static short[] eventTable;

	private static byte[] unitDefense;

	private static byte[] unitMoves;

	private static int selectedUnitType;

	private static ObjectList unitStack;

	private static MapUnit lastUnit;

	private static byte[][] buildingRequirements;

	private static int warTarget;

	private static int peaceTimer;

	private static int tributeAmount;

	private static int[] reportCursor;

	private static boolean pathByBoat;

	private static int goToX;

	private static int goToY;

	private static int moveDirection;

	private static boolean drawRivers;

	public static ObjectList visibleUnits;

	private static MapUnit focusedUnit;

	private static int subState;

	private static boolean titleVisible;

	private static int captionIndex;

	private static int wonderTimer;

	public static short[][] replayEvents;

	private static int replayIndex;

	private static boolean checkCondition(int reqParam, int reqType) {
		boolean flag = false;

		try {
			switch (reqType) {
				case 0: {
					int reqGroup = getTriggerParam(1, reqParam, 1);
					int reqVal = getTriggerParam(2, reqParam, 1);

					if (combatTimer == reqGroup
							&& (reqVal == -1 || reqVal == scrollLimit)) {
						flag = true;
					}
					break;
				}

				case 1:
				case 2: {
					boolean flag2 = false;

					if (reqType == 1 || moveDirection > 0) {
						flag2 = true;
					}

					int reqCred = getTriggerParam(0, reqParam, 1);

					if (gold >= reqCred && flag2) {
						flag = true;
					}
					break;
				}

				case 3: {
					if (hasEntry(13)) {
						int reqPop = getTriggerParam(0, reqParam, 1);
						for (int i = 0; i < pendingUnits.size; i++) {
							MapUnit unit = (MapUnit) pendingUnits.items[i];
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
					if (hasEntry(14)) {
						int reqGroup = getTriggerParam(2, reqParam, 1);
						if (reqGroup == scrollLimit)
							flag = true;
					}
					break;
				}

				case 5: {
					if (hasEntry(15)) {
						int reqGroup = getTriggerParam(2, reqParam, 1);
						if (reqGroup == scrollLimit)
							flag = true;
					}
					break;
				}

				case 6:
				case 7:
				case 25: {
					if (hasEntry(16)) {
						if (reqType == 6 || reqType == 7) {
							flag = checkTrigger(reqParam, 1, 1);
							flag &= (warTarget == 0 || reqType == 6);
						} else
							flag = checkTrigger(reqParam, 1, 3);
					}
					break;
				}

				case 8: {
					if (hasEntry(17)) {
						int reqType1 = reqParam;
						int reqPower = getTriggerParam(0, reqType1, 1);
						int reqUnitType = getTriggerParam(2, reqType1, 1);
						int reqCat = getTriggerParam(3, reqType1, 1);

						int count = 0;
						for (int civ = 0; civ < replayEvents.length; civ++) {
							if ((reqUnitType == -1 && civ != scrollY || reqUnitType == civ)
									&& replayEvents[civ] != null) {
								for (int c = 0; c < replayEvents[civ].length; c++) {
									if (reqCat == -1 || c == reqCat) {
										count += replayEvents[civ][c];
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
					if (!hasEntry(12) && !hasEntry(25)) {
						break;
					} else {
						int itemId = getTriggerParam(2, reqParam, 1);

						boolean flag2 = false;
						if (peaceTimer == 0 || reqType == 9)
							flag2 = true;

						if (flag2) {
							flag = canUseItem(0, itemId);
						}
						break;
					}

				case 11: {
					int reqCount = getTriggerParam(2, reqParam, 1);
					int reqOwner = getTriggerParam(0, reqParam, 1);

					int count = 0;
					for (int i = 0; i < pendingUnits.size; i++) {
						MapUnit unit = (MapUnit) pendingUnits.items[i];
						if (unit.prevIndex == reqCount)
							count++;
					}
					if (count >= reqOwner)
						flag = true;
					break;
				}

				case 12: {
					if (hasEntry(18)) {
						int reqType1 = reqParam;
						int reqCount = getTriggerParam(2, reqType1, 1);
						int reqPower = getTriggerParam(8, reqType1, 1);

						for (int i = 0; i < enemyUnits.size; i++) {
							Tile tile = (Tile) enemyUnits.items[i];

							int stat = -1;
							boolean flag2 = true;
							if ((stat = getMappedIndex(tile.kind)) != -1) {
								flag2 = isResearched(stat, true);
							}

							if (tile.occupant.getStat(0) == reqCount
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
						reqCity = getTriggerParam(2, reqParam, 1);
						flag = isBlocked(reqCity);
						if (!flag)
							break;
					}

					int reqGroup = getTriggerParam(2, reqParam, 1);
					int reqTech = getTriggerParam(7, reqParam, 1);

					if (!isResearched(reqTech, reqGroup == scrollY))
						flag = false;
					break;
				}

				case 15: {
					if (hasEntry(19)) {
						int reqGroup = getTriggerParam(2, reqParam, 1);
						int reqUnitType = getTriggerParam(0, reqParam, 1);

						for (int i = 0; i < pendingUnits.size; i++) {
							MapUnit unit = (MapUnit) pendingUnits.items[i];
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
					int reqCiv = getTriggerParam(2, reqType1, 1);
					int reqUnitType = getTriggerParam(3, reqType1, 1);
					int x = getTriggerParam(11, reqType1, 1);
					int y = getTriggerParam(12, reqType1, 1);

					int reqId = -1;
					if (reqType == 19 || reqType == 20)
						reqId = getTriggerParam(10, reqParam, 1);

					Tile tile = getTile(x, y);
					MapUnit unit = tile.firstUnit();
					do {
						// Only the first matching unit decides the result
						if (unit != null && unit.category == 1 && unit.state == 0
								&& unit.getStat(0) == reqCiv
								&& (reqUnitType == -1 || unit.getStat(4) == reqUnitType)) {
							if ((reqType == 16 || (reqType == 17 && unit.movePoints != 0))
									|| ((reqType == 18 && unit.movePoints != 0 && activeUnit != null))
									|| ((reqType == 20 && unit.movePoints != 0
											&& activeUnit != null && reqId == tributeAmount))) {
								flag = true;
								break;
							}

							if ((reqType == 19 && reqId == tributeAmount)) {
								flag = true;
								break;
							}
							break;
						}
					} while ((unit = tile.nextUnit()) != null);
					break;
				}

				case 21: {
					if (state == 17)
						flag = true;
					break;
				}

				case 22: {
					if (state == 18)
						flag = true;
					break;
				}

				case 23: {
					int reqHasUnit = getTriggerParam(3, reqParam, 1);
					int reqUnitType = getTriggerParam(6, reqParam, 1);

					for (int i = 0; i < pendingUnits.size; i++) {
						MapUnit unit = (MapUnit) pendingUnits.items[i];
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
					int reqUnitType = getTriggerParam(3, reqParam, 1);
					for (int i = 0; i < pendingUnits.size; i++) {
						MapUnit unit = (MapUnit) pendingUnits.items[i];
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
					if (activeUnit != null) {
						int reqCiv = getTriggerParam(2, reqParam, 1);
						int reqUnitType = getTriggerParam(3, reqParam, 1);
						int reqKind = getTriggerParam(6, reqParam, 1);

						if ((reqType == 34 && activeUnit.state == 10 || reqType == 26)
								&& activeUnit.getStat(0) == reqCiv
								&& (reqUnitType == -1 || activeUnit.getStat(4) == reqUnitType)
								&& (reqKind == -1 || activeUnit.getStat(34) == reqKind)) {
							flag = true;
						}
					}
					break;
				}

				case 27: {
					if (hasEntry(20))
						flag = true;
					break;
				}

				case 28: {
					for (int i = 0; i < pendingUnits.size; i++) {
						MapUnit unit = (MapUnit) pendingUnits.items[i];
						if (isPlayerUnit(unit)
								&& unit.detected) {
							flag = true;
							break;
						}
					}
					break;
				}

				case 29: {
					int reqType1 = getTriggerParam(13, reqParam, 1);
					switch (reqType1) {
						default:
							break;

						case 0:
						case 1:
						case 2:
						case 3:
						case 4: { // Move unit
							if (pathByBoat && goToX == 18 && goToY == 0
									&& drawRivers) {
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
							if (goToX == 12) {
								Engine.applyAction(12, 26);

								if ((reqType1 == 5)
										|| ((Engine.facing == 8) && (reqType1 == 6))) {
									flag = true;
								}
							}
							break;
						}

						case 8: {
							if (goToX == 13) {
								if (goToY == 19)
									flag = true;
							}
							break;
						}

						case 9: {
							if (pathByBoat) {
								if (goToX == 35 && goToY == 10) {
									Engine.applyAction(35, 10);
									if (Engine.facing == 32)
										flag = true;
								}
							}
							break;
						}

						case 11:
						case 12: {
							int cityId = getTriggerParam(3, reqParam, 1);
							if (pathByBoat) {
								if (goToX == 29
										&& goToY == 26
										&& cityId == focusedUnit
												.getStat(4)) {
									if ((replayIndex == 2 && reqType1 == 11 || replayIndex == 1
											&& reqType1 == 12)) {
										flag = true;
									}
								}
							}
							break;
						}

						case 13:
						case 14: {
							int cityId = getTriggerParam(3, reqParam, 1);
							if (pathByBoat) {
								if (goToX == 29
										&& cityId == focusedUnit
												.getStat(4)) {
									Engine.applyAction(goToX, goToY);

									if ((reqType1 == 13 && goToY != 26) || (reqType1 == 14 && Engine.facing == 24)) {
										flag = true;
									}
								}
							}
							break;
						}

						case 15:
						case 16: {
							if (pathByBoat) {
								if (goToX == 41) {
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
							flag = hasEntry(38);
							break;
						}

						case 19: {
							if (MathUtil.getState() == 19) {
								if (goToX == 42 && goToY == 11)
									flag = true;
							}
							break;
						}

						case 24: {
							if (hasEntry(27)) {
								flag = true;
							}
							break;
						}

						case 25: {
							if (pathByBoat) {
								if (goToX == 22) {
									flag = true;
								}
							}
							break;
						}
					}
					break;
				}

				case 30: {
					int reqType1 = getTriggerParam(10, reqParam, 1);
					if (selectedUnitType == reqType1
							&& !canAdvance() && state == 8)
						flag = true;
					break;
				}

				case 31: {
					int reqType1 = getTriggerParam(3, reqParam, 1);

					for (int i = 0; i < pendingUnits.size; i++) {
						MapUnit unit = (MapUnit) pendingUnits.items[i];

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
					for (int i = 0; i < pendingUnits.size; i++) {
						MapUnit unit = (MapUnit) pendingUnits.items[i];
						if ((unit.category == 0
								&& unit.isInCombat() && unit.engaged)) {
							flag = true;
							break;
						}
					}
					break;
				}

				case 33: {
					if (state == 18) {
						if (previousState != 17 && previousState != 8) {
							MapUnit unit = activeUnit;
							if (unit.carried != null) {
								flag = true;
							}
						}
					}
					break;
				}

				case 35: {
					if (state == 22)
						flag = true;
					break;
				}

				case 36: {
					int reqType1 = getTriggerParam(10, reqParam, 1);
					if (state == 22 && reqType1 == tributeAmount)
						flag = true;
					break;
				}

				case 37: {
					if (state == 20)
						flag = true;
					break;
				}

				case 38: {
					if (hasEntry(18)) {
						int reqCiv = getTriggerParam(2, reqParam, 1);
						for (int i = 0; i < enemyUnits.size; i++) {
							Tile tile = (Tile) enemyUnits.items[i];
							if (tile.occupant.getStat(0) == reqCiv && tile.isRevealed()) {
								flag = true;
								break;
							}
						}
					}
					break;
				}

				case 39: {
					if (hasEntry(18)) {
						int reqGroup = getTriggerParam(2, reqParam, 1);

						for (int i = 0; i < enemyUnits.size; i++) {
							Tile tile = (Tile) enemyUnits.items[i];
							if (tile.occupant.getStat(0) != reqGroup)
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
					for (int i = 0; i < pendingUnits.size; i++) {
						MapUnit unit = (MapUnit) pendingUnits.items[i];
						if ((isPlayerUnit(unit) && unit.isCarrier())) {
							if (unit.orderPending)
								flag = true;
						}
					}
					break;
				}

				case 41: {
					if (hasEntry(24)) {
						for (int i = 0; i < pendingUnits.size; i++) {
							MapUnit unit2 = (MapUnit) pendingUnits.items[i];

							if (isPlayerUnit(unit2) && unit2.isCombatant()) {
								MapUnit unit = unit2;
								flag = false;

								// Check if any enemy unit is within siege range.
								for (int j = 0; j < pendingUnits.size; j++) {
									MapUnit targetUnit = (MapUnit) pendingUnits.items[j];

									if (!isPlayerUnit(targetUnit)
											&& targetUnit.isStanding()
											&& isOpposing(scrollY, targetUnit.getStat(0))) {
										int distance = unitDistance(unit, targetUnit);

										if (distance <= unit.getVisionRange()) {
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
					if (hasEntry(26)) {
						flag = true;
					}
					break;
				}

				case 43: {
					for (int i = 0; i < pendingUnits.size; i++) {
						MapUnit unit = (MapUnit) pendingUnits.items[i];
						if (isPlayerUnit(unit)
								&& unit.isCombatant() && !unit.needsUpdate()
								&& isBlockedAt(unit, false)) {
							flag = true;
							break;
						}
					}
					break;
				}

				case 44: {
					for (int i = 0; i < enemyCities.size; i++) {
						Tile tile = (Tile) enemyCities.items[i];
						if (!isPlayerUnit(tile.occupant)) {
							flag = true;
							break;
						}
					}
					break;
				}

				case 45: {
					int reqCat = getTriggerParam(17, reqParam, 1);
					int reqPopulation = getTriggerParam(0, reqParam, 1);

					for (int i = 0; i < playerCities.size; i++) {
						MapUnit unit = (MapUnit) playerCities.items[i];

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
					int reqUnitType = getTriggerParam(8, reqParam, 1);
					int reqTech = getTriggerParam(7, reqParam, 1);

					if (isResearched(reqTech, true)) {
						for (int x = 0; x < mapPixelHeight; x++) {
							for (int y = 0; y < mapPixelWidth; y++) {
								Tile tile = getTile(x, y);
								if (isPlayerUnit(tile.occupant)) {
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
					int reqTarget = getTriggerParam(2, reqParam, 1);
					int reqGroup = getTriggerParam(0, reqParam, 1);

					flag = (reqTarget != -1 && !isBlocked(reqTarget))
							|| (reqTarget == -1 && hasEntry(28));
					flag &= reqGroup == warTarget;
					break;
				}

				case 48: {
					int reqState = getTriggerParam(19, reqParam, 1);
					int s2 = subState - 23;

					flag = state == 12 && s2 == reqState;
					break;
				}

				case 49: {
					int reqPlayerIndex = getTriggerParam(2, reqParam, 1);

					flag = true;

					if (reqPlayerIndex != -1) {
						return captionIndex == reqPlayerIndex;
					} else {
						for (int i = 0; i < techProgress.length; i++) {
							if (techProgress[i] == scrollY
									|| techProgress[i] == -1 || techProgress[i] == 4)
								continue;
							flag = flag & isBlocked(techProgress[i]);
						}

						flag &= (captionIndex != -1);
					}
					break;
				}

				case 50: {
					int reqLevel = getTriggerParam(0, reqParam, 1);
					int reqTarget = getTriggerParam(2, reqParam, 1);

					flag = true;
					for (int i = 0; i < pendingUnits.size; i++) {
						MapUnit unit = (MapUnit) pendingUnits.items[i];
						if (unit.isCity() && unit.getStat(0) == reqTarget) {
							if (unit.getStat(1) < reqLevel) {
								return false;
							}
						}
					}
					break;
				}

				case 51: {
					int reqAmount = getTriggerParam(0, reqParam, 1);
					if (attackStrength >= reqAmount) {
						flag = true;
					}
					break;
				}

				case 52: {
					int reqFunds = getTriggerParam(0, reqParam, 1);
					int reqSide = getTriggerParam(1, reqParam, 1);

					if (reqSide == combatTimer
							&& attackStrength < reqFunds) {
						flag = true;
					}
					break;
				}

				case 53: {
					if (peaceTimer > 0) {
						int count = getTriggerParam(0, reqParam, 1);
						for (int i = 0; i < techProgress.length; i++) {
							if (techProgress[i] != -1 && techProgress[i] != scrollY
									&& isBlocked(techProgress[i]))
								count--;
						}

						if (count <= 0)
							flag = true;
					}
					break;
				}

				case 54: {
					int reqCount = getTriggerParam(0, reqParam, 1);
					if (hasEntry(30)) {
						MapUnit unit = findReadyUnit(scrollLimit);
						visibleUnits.clear();
						moveDirection = 0;

						collectReachableTiles(visibleUnits, getTile(unit.posX, unit.posY), 1,
								true);
						for (int i = 0; i < pendingUnits.size; i++) {
							MapUnit unit2 = (MapUnit) pendingUnits.items[i];
							if (unit2.isCity()
									&& unit2.getOwner() == scrollLimit) {
								if (unit2.hasEscort()
										&& !unit2.isCapital()) {
									if (visibleUnits.indexOf(getTile(
											unit2.posX, unit2.posY), 0) != -1) {
										reqCount--;
										moveDirection++;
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
					if (hasEntry(29)) {
						flag = true;
					}
					break;
				}

				case 56: {
					int reqCount = getTriggerParam(0, reqParam, 1);

					if (hasEntry(31) && wonderTimer == reqCount) {
						flag = true;
					}
					break;
				}

				case 57: {
					if (hasEntry(32)) {
						flag = true;
					}
					break;
				}

				case 58: {
					if (hasEntry(33)) {
						int reqCount = getTriggerParam(0, reqParam, 1);
						int reqTarget = getTriggerParam(2, reqParam, 1);
						int index = (reqTarget == scrollY) ? 0 : 1;

						if (knownTechs[index] >= reqCount) {
							flag = true;
						}
					}
					break;
				}

				case 59: {
					int reqCount = getTriggerParam(0, reqParam, 1);
					MapUnit unit = findReadyUnit(scrollY);
					if ((unit != null)
							&& (unit.carried != null)
							&& unit.carried.isSpecialUnit()
							&& (unit.getCarriedPercent() >= reqCount)) {
						flag = true;
					}
					if (reqCount == 100) {
						if (lastUnit != null) {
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
						reqTech = getTriggerParam(2, reqParam, 1);

						flag = isBlocked(reqTech);
						if (!flag)
							break;
					}
					int reqUnitType = getTriggerParam(8, reqParam, 1);
					if (countForPlayer(scrollY, reqUnitType, false) != 0)
						flag &= true;
					else
						flag &= false;
					break;
				}

				case 62: {
					int reqTime = getTriggerParam(1, reqParam, 1);
					int reqTech = getTriggerParam(2, reqParam, 1);

					if (hasFlag(reqTech, 0)) {
						if (10 - buildingRequirements[reqTech][0] >= reqTime) {
							flag = true;
						}
					}
					break;
				}

				case 63: {
					int reqId = getTriggerParam(2, reqParam, 1);

					if ((scrollLimit == reqId)) {
						flag = isBlocked(reqId);

						boolean flag2 = false;
						for (int i = 0; i < unitStack.size; i++) {
							MapUnit unit = (MapUnit) unitStack.items[i];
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
						if (i == scrollY
								|| i == 4 || !hasSide(i))
							continue;
						return false;
					}
					break;
				}

				case 66: {
					if (titleVisible && isTimerExpired(1))
						flag = true;
					break;
				}

				case 67: {
					if (!hasEntry(12) && !hasEntry(17)
							&& !hasEntry(9)
							&& !hasEntry(25)) {
						break;
					}

					int reqId = getTriggerParam(2, reqParam, 1);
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
