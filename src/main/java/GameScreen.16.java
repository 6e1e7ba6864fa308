public final class GameScreen extends Engine {
	private static short statusCode = 0;
	private static boolean enabledFlag;
	private static int[] intValues;
	private static int storedIndex;
	private static int storedCount;
	private static boolean dirtyFlag;
	private static int[] intBuffer;
	private static byte[] mapTiles;
	private static ItemList unitList = new ItemList();
	public static int playerId;
	public static int currentSide;
	private static byte[] byteFlags = new byte[27];
	private static int[] intFlags;
	private static short[] shortValues;
	private static byte[] byteValues;
	private static boolean overrideFlag;
	private static StringBuffer textBuffer;
	private static boolean markFlag;
	private static int phaseIndex;
	private static int cursorY2;
	private static int unitCursor;
	private static byte[][] animFrames2;
	private static byte[] extraBytes;
	private static boolean autoPlay;
	private static boolean isLocked;
	private static int defaultOrder;
	private static byte[][] actionTable;
	private static MapUnit activeUnit;
	public static MapUnit focusUnit;
	private static byte[][] aiState;
	private static int chosenCell;
	private static int initState;
	private static int bonusPoints;
	private static int initType;
	private static MapUnit lastFound;
	private static int foundDist;
	private static boolean advancedFlag;
	private static int defaultDirection;
	public static ItemList openList;
	public static ItemList candidates;
	private static GameObject gameObject;

	// Runs one step of the computer side's turn, driven by phaseIndex and cursorY2.
	private static void idleOrderInterface2() {
		if (currentSide == playerId) {
			return;
		}
		if (!autoPlay) {
			switch (initState) {
				case 0: {
					byte chosen = -1;
					for (int i = 0; i < mapTiles.length; i++) {
						byte candidate = mapTiles[i];
						if (isAvailable(candidate, false)) {
							chosen = candidate;
							break;
						}
					}
					if (chosen != -1 && (chosen != 24 || isResearched(chosen, true))) {
						initType = chosen;
						bonusPoints = scaledPercent(chosen);
						initState = 1;
						tickTurn();
					}
				}
				break;
				case 1:
					tickTurn();
					break;
			}
			autoPlay = true;
		}
		switch (phaseIndex) {
			case 0:
				if (!hasMovedUnit(currentSide)) {
					setCursor(1, 0);
				}
				break;
			case 1:
				switch (cursorY2) {
					case 0:
						chosenCell = currentSide;
						if (currentSide == 4) {
							unitCursor = unitList.size;
							setCursor(1, 6);
						} else {
							for (int k = 0; k < 3; k++) {
								if (animFrames2[currentSide][k] > 0) {
									animFrames2[currentSide][k]--;
								}
							}
							runCommand(defaultDirection, actionTable[defaultDirection][1]);
							setCursor(1, 1);
						}
						break;
					case 1:
						if (foundDist > 0) {
							foundDist--;
							for (int s = 0; s < unitList.size; s++) {
								MapUnit u = (MapUnit) unitList.items[s];
								if (u.getOwner() == currentSide
										&& u.isSiege()
										&& !u.actionDone
										&& u.isAtFullStrength()
										&& !u.isCity()
										&& u.transporter == null
										&& !u.needsTick()
										&& findPath(
												u.route,
												u.posX,
												u.posY,
												GameScreen.lastFound.posX,
												GameScreen.lastFound.posY,
												currentSide,
												0,
												true,
												87,
												false)) {
									u.setPartner(GameScreen.lastFound);
									u.trimRoute();
									return;
								}
							}
							foundDist = 0;
							return;
						}
						setCursor(1, 2);
						break;
					case 2: {
						runCommand(6, actionTable[6][1]);
						if (isBlocked(currentSide) && !canRetreat(currentSide)) {
							openList.clear();
							MapUnit reference = findReadyUnit(currentSide);
							if (reference != null) {
								applyUnit(reference);
								for (int s = 0; s < unitList.size; s++) {
									MapUnit u = (MapUnit) unitList.items[s];
									if (u.getOwner() == currentSide
											&& !u.isCity()
											&& u.getStat(37) != -1
											&& reference.isOwnedFlag(u.getStat(37))) {
										openList.add(u);
									}
								}
							}
							if (openList.size > 0) {
								MapUnit o = (MapUnit) openList.items[MathUtil.randomInt(0, openList.size)];
								removeUnit(o, false, true);
								new StringBuffer().append("Disband obsolete unit: ").append(o);
							}
						}
						clearMarks(currentSide);
						GameScreen.isLocked = true;
						setCursor(1, 3);
						break;
					}
					case 3:
						if (!(currentSide == 4 || isBlocked(currentSide))) {
							MapUnit hub2 = GameScreen.isLocked ? findEntry(currentSide, 21) : findEntry(currentSide, 22);
							if (hub2 != null) {
								collectAllies(hub2, candidates);
								MapUnit target = hub2.getStat(4) == 21 ? GameScreen.findBestMatch(hub2, candidates) : findBestPiece(hub2, candidates);
								if (target != null) {
									Tile tt = getTile(target.posX, target.posY);
									scrollToTile(tt.tileX, tt.tileY, false);
									hub2.assignDestination(tt);
								}
							}
						}
						setCursor(1, 5);
						break;
					case 5:
						if (!hasCommander(currentSide)) {
							if (isLocked) {
								isLocked = false;
								setCursor(1, 3);
							} else {
								unitCursor = unitList.size;
								setCursor(1, 6);
							}
						}
						break;
					case 6:
						while (unitCursor > 0) {
							MapUnit source;
							unitCursor--;
							if ((source = (MapUnit) unitList.items[unitCursor]) == null || source.getOwner() != currentSide) {
								continue;
							}
							MapUnit owner = source;
							if (owner.category == 0) {
								if (!owner.needsTick()) {
									activeUnit = owner;
									applyUnit(owner);
									runCommand(5, actionTable[5][1]);
									activeUnit = null;
								}
								if (collectTargets(owner, 1, candidates)) {
									applyRule(owner);
									MapUnit target = (MapUnit) candidates.items[0];
									owner.setAttackTarget(target);
									MapUnit liaison = owner.transporter;
									MapUnit drop = findFreeNeighbor(owner);
									if (target.isSiege() && drop == null && liaison != null && (liaison.isRetreating() || liaison.isGuarding())) {
										liaison.transporter = null;
										owner.transporter = null;
										liaison.setAttackTarget(target);
									}
								}
								return;
							}
							if (owner.category == 1 && !owner.needsTick()) {
								focusUnit = owner;
								if (owner.isTransport()) {
									runCommand(0, actionTable[0][1]);
								} else if (owner.isCarrier()) {
									if (currentSide == 4) {
										moveRandomly(owner);
									} else {
										runCommand(1, actionTable[1][1]);
									}
								} else if (owner.isSiege()) {
									runCommand(defaultOrder, actionTable[defaultOrder][1]);
								}
								focusUnit = null;
							}
							return;
						}
						setCursor(2, 0);
						break;
				}
				break;
			case 2:
				if (!hasMovedUnit(currentSide)) {
					setCursor(0, 0);
					advanceTurn();
				}
				break;
		}
	}

	// Second entry of the action's row in actionTable.
	static final int actionArgument(int action) {
		return actionTable[action][1];
	}

	public static void setCurrentTurn(int value) {
		GameScreen.chosenCell = value;
	}

	private static void cancelIdleOrder(int side) {
		if ((aiState[side][0]) == 2) {
			runCommand(side, 0);
		}
	}

	private static short[] levelThresholds = {
		-4000, -2000, 250, 1250, 1700, 1905, 1980,};

	private static short[] levelThresholds2 = {
		-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040,};

	private static short[] stepTable = {
		100, 200, 300, 400, 500, 600, 700,};

}
