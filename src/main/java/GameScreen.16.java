public final class GameScreen extends Engine {
	private static short repaintMode = 0;
	private static boolean stateChanged;
	private static int[] paletteColors;
	private static int layoutWidth;
	private static int layoutHeight;
	private static boolean layoutReady;
	private static int[] tileColors;
	private static byte[] civilizationFlags;
	private static ObjectList pendingUnits = new ObjectList();
	public static int scrollY;
	public static int scrollLimit;
	private static byte[] techProgress = new byte[27];
	private static int[] textOffsets;
	private static short[] bufferRegions;
	private static byte[] soundQueue;
	private static boolean soundMuted;
	private static StringBuffer textBuffer;
	private static boolean fortifyPending;
	private static int improvementCount;
	private static int buildingIndex;
	private static int buildingProgress;
	private static byte[][] buildingRequirements;
	private static byte[] buildingFlags;
	private static boolean buildMenuOpen;
	private static boolean buildQueued;
	private static int buildSelection;
	private static byte[][] productionLists;
	private static MapUnit builderUnit;
	public static MapUnit settlerUnit;
	private static byte[][] diplomacyStates;
	private static int diplomacyOffer;
	private static int diplomacyAnswer;
	private static int diplomacyMood;
	private static int diplomacyTimer;
	private static MapUnit aiUnit;
	private static int aiStep;
	private static boolean aiThinking;
	private static int waveFrame;
	public static ObjectList visibleUnits;
	public static ObjectList nearbyUnits;
	private static GameObject focusedUnit;

	// Runs one step of the computer side's turn, driven by phaseIndex and cursorY2.
	private static void idleOrderInterface2() {
		if (scrollLimit == scrollY) {
			return;
		}
		if (!buildMenuOpen) {
			switch (diplomacyAnswer) {
				case 0: {
					byte chosen = -1;
					for (int i = 0; i < civilizationFlags.length; i++) {
						byte candidate = civilizationFlags[i];
						if (isAvailable(candidate, false)) {
							chosen = candidate;
							break;
						}
					}
					if (chosen != -1 && (chosen != 24 || isResearched(chosen, true))) {
						diplomacyTimer = chosen;
						diplomacyMood = computeCost(chosen);
						diplomacyAnswer = 1;
						tickTurn();
					}
				}
				break;
				case 1:
					tickTurn();
					break;
			}
			buildMenuOpen = true;
		}
		switch (improvementCount) {
			case 0:
				if (!hasMovedUnit(scrollLimit)) {
					setPending(1, 0);
				}
				break;
			case 1:
				switch (buildingIndex) {
					case 0:
						diplomacyOffer = scrollLimit;
						if (scrollLimit == 4) {
							buildingProgress = pendingUnits.size;
							setPending(1, 6);
						} else {
							for (int k = 0; k < 3; k++) {
								if (buildingRequirements[scrollLimit][k] > 0) {
									buildingRequirements[scrollLimit][k]--;
								}
							}
							runCommand(waveFrame, productionLists[waveFrame][1]);
							setPending(1, 1);
						}
						break;
					case 1:
						if (aiStep > 0) {
							aiStep--;
							for (int s = 0; s < pendingUnits.size; s++) {
								MapUnit u = (MapUnit) pendingUnits.items[s];
								if (u.getOwner() == scrollLimit
										&& u.isCombatant()
										&& !u.actionDone
										&& u.isAtFullStrength()
										&& !u.isCity()
										&& u.transporter == null
										&& !u.needsTick()
										&& findPath(
												u.route,
												u.posX,
												u.posY,
												GameScreen.aiUnit.posX,
												GameScreen.aiUnit.posY,
												scrollLimit,
												0,
												true,
												87,
												false)) {
									u.setPartner(GameScreen.aiUnit);
									u.trimRoute();
									return;
								}
							}
							aiStep = 0;
							return;
						}
						setPending(1, 2);
						break;
					case 2: {
						runCommand(6, productionLists[6][1]);
						if (isBlocked(scrollLimit) && !canRetreat(scrollLimit)) {
							visibleUnits.clear();
							MapUnit reference = findReadyUnit(scrollLimit);
							if (reference != null) {
								applyUnit(reference);
								for (int s = 0; s < pendingUnits.size; s++) {
									MapUnit u = (MapUnit) pendingUnits.items[s];
									if (u.getOwner() == scrollLimit
											&& !u.isCity()
											&& u.getStat(37) != -1
											&& reference.isOwned(u.getStat(37))) {
										visibleUnits.add(u);
									}
								}
							}
							if (visibleUnits.size > 0) {
								MapUnit o = (MapUnit) visibleUnits.items[MathUtil.randomInt(0, visibleUnits.size)];
								removeUnit(o, false, true);
								new StringBuffer().append("Disband obsolete unit: ").append(o);
							}
						}
						clearMarks(scrollLimit);
						GameScreen.buildQueued = true;
						setPending(1, 3);
						break;
					}
					case 3:
						if (!(scrollLimit == 4 || isBlocked(scrollLimit))) {
							MapUnit hub2 = GameScreen.buildQueued ? findUnit(scrollLimit, 21) : findUnit(scrollLimit, 22);
							if (hub2 != null) {
								highlightFor(hub2, nearbyUnits);
								MapUnit target = hub2.getStat(4) == 21 ? GameScreen.findBestMatch(hub2, nearbyUnits) : findBestPiece(hub2, nearbyUnits);
								if (target != null) {
									Tile tt = getTile(target.posX, target.posY);
									scrollToTile(tt.row, tt.col, false);
									hub2.assignDestination(tt);
								}
							}
						}
						setPending(1, 5);
						break;
					case 5:
						if (!hasCommander(scrollLimit)) {
							if (buildQueued) {
								buildQueued = false;
								setPending(1, 3);
							} else {
								buildingProgress = pendingUnits.size;
								setPending(1, 6);
							}
						}
						break;
					case 6:
						while (buildingProgress > 0) {
							MapUnit source;
							buildingProgress--;
							if ((source = (MapUnit) pendingUnits.items[buildingProgress]) == null || source.getOwner() != scrollLimit) {
								continue;
							}
							MapUnit owner = source;
							if (owner.category == 0) {
								if (!owner.needsTick()) {
									builderUnit = owner;
									applyUnit(owner);
									runCommand(5, productionLists[5][1]);
									builderUnit = null;
								}
								if (collectTargets(owner, 1, nearbyUnits)) {
									applyRule(owner);
									MapUnit target = (MapUnit) nearbyUnits.items[0];
									owner.setAttackTarget(target);
									MapUnit liaison = owner.transporter;
									MapUnit drop = findFreeNeighbor(owner);
									if (target.isCombatant() && drop == null && liaison != null && (liaison.isRetreating() || liaison.isGuarding())) {
										liaison.transporter = null;
										owner.transporter = null;
										liaison.setAttackTarget(target);
									}
								}
								return;
							}
							if (owner.category == 1 && !owner.needsTick()) {
								settlerUnit = owner;
								if (owner.isTransport()) {
									runCommand(0, productionLists[0][1]);
								} else if (owner.isCarrier()) {
									if (scrollLimit == 4) {
										moveRandomly(owner);
									} else {
										runCommand(1, productionLists[1][1]);
									}
								} else if (owner.isCombatant()) {
									runCommand(buildSelection, productionLists[buildSelection][1]);
								}
								settlerUnit = null;
							}
							return;
						}
						setPending(2, 0);
						break;
				}
				break;
			case 2:
				if (!hasMovedUnit(scrollLimit)) {
					setPending(0, 0);
					advanceTurn();
				}
				break;
		}
	}

	// Second entry of the action's row in actionTable.
	static final int actionArgument(int action) {
		return productionLists[action][1];
	}

	public static void setCurrentTurn(int value) {
		GameScreen.diplomacyOffer = value;
	}

	private static void cancelIdleOrder(int side) {
		if ((diplomacyStates[side][0]) == 2) {
			runCommand(side, 0);
		}
	}

	private static short[] eraStartYears = {
		-4000, -2000, 250, 1250, 1700, 1905, 1980,};

	private static short[] milestoneYears = {
		-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040,};

	private static short[] eraScores = {
		100, 200, 300, 400, 500, 600, 700,};

}
