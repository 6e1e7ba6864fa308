/*
 * One mutable record serves as a city (category 0), a mobile unit (category 1) or a building
 * template (category 3), with most of its numbers kept in the indexed short array stats. Behaviour
 * is a two-level state machine: setState only writes nextState and nextSubState, tick promotes
 * them on its next call and then dispatches, and queuedState with resumeQueued restores an
 * interrupted order after a move or fight. Movement pops Tiles off route in takeNextStep while
 * updateMoving interpolates the screen position; combat runs through the state 7 substates into
 * applyDamage and resolveCombat. beginTurn and updateCityStats drive per-turn production, growth
 * and healing, and draw paints a HUD overlay pass and a sprite pass.
 */
import javax.microedition.lcdui.Graphics;

public final class MapUnit {

    /**
     * Each row holds two neighbour directions for getNeighborAt; pickNextCell tries one entry of
     * the row chosen by choiceIndex at random and falls back to the other, so a wandering unit
     * drifts roughly one way.
     */
    private static int[][] choiceTable = new int[][]{{5, 0}, {1, 0}, {2, 3}, {4, 3}};
    int category;
    /**
     * The state tick dispatches on; it is only changed by tick copying nextState, never directly.
     */
    int state;
    /**
     * Pending state written by setState and taken over at the start of the next tick, so a change
     * made mid-tick takes effect one tick later.
     */
    int nextState;
    /**
     * Row of choiceTable used by the wander state 17; it is rerolled to a different row when no
     * step is possible.
     */
    private int choiceIndex;
    /**
     * State to return to after a move, attack or work step ends, or -1 for none; it is applied
     * only when resumeQueued is set, on the following tick.
     */
    int queuedState;
    int queuedSubState;
    int subState;
    int nextSubState;
    int typeId;
    /**
     * Countdown for the current timed segment; moveTime keeps its starting value so lerp can use
     * moveTime - timer as elapsed time.
     */
    int timer;
    int moveTime;
    int heading;
    int posY;
    int posX;
    /**
     * End point of the current screen-space segment; fromX/fromY hold its start, and updateMoving
     * snaps to this point when the timer runs out.
     */
    int toX;
    int toY;
    int fromX;
    int fromY;
    /**
     * Exit point of an air strike, worked out when the flight starts and used as the second leg's
     * target.
     */
    private int exitX;
    private int exitY;
    /**
     * World-pixel position derived from the tile by tileColumnX/tileRowY; the moving and flying
     * states overwrite it with interpolated values.
     */
    int screenX;
    int screenY;
    /**
     * Road order target; -1 means no order, and clearTargets resets it together with the origin.
     */
    int destY;
    int destX;
    /**
     * Road order origin the worker heads back toward; hasPendingOrders treats originY other than
     * -1 as an open order.
     */
    int originY;
    int originX;
    /**
     * Road level the road order asks for; building goes on while the tile's roadType is below it.
     */
    int roadLevel;
    /**
     * When set, the next tick copies queuedState and queuedSubState into the pending state, which
     * overrides the idle state clearTarget may have just set.
     */
    private boolean resumeQueued;
    /**
     * Set when combat starts against a unit in state 5; applyDamage then cuts damage taken to 70
     * percent.
     */
    private boolean defending;
    /**
     * Points left this turn; steps spend tile moveCost, and attacks, work and several orders set
     * it to 0 to end the turn.
     */
    int movePoints;
    /**
     * Copy of the unit or building a city is producing; beginTurn counts its remainingCost down by
     * the city's stat 14.
     */
    MapUnit currentBuild;
    /**
     * -1 means not yet counted; getRemainingCost then reports the full build cost.
     */
    int remainingCost = -1;
    /**
     * -2 means nothing in production, -1 means currentBuild is being built; other values are drawn
     * as icon frame value + 24, and 1 or 2 add five percent of stat 14 to stat 15 or 23 in
     * updateCityStats.
     */
    int carryStatus;
    MapUnit opponent;
    /**
     * Two-way link set by tryLoadInto between a carrier and the state 10 unit inside it; tick
     * clears both ends when the carried unit leaves state 10.
     */
    MapUnit garrisonLink;
    /**
     * Tiles still to walk, next step first; takeNextStep removes index 0 on each step.
     */
    ObjectList route;
    Panel sprite;
    /**
     * Tile being improved (state 11) or cleared (state 13); beginTurn counts down its buildTime or
     * clearTime.
     */
    Tile targetCell;
    /**
     * Turns of road work left in state 12 substate 2, counted down in beginTurn.
     */
    int roadTurns;
    /**
     * Counts work sounds played so playWorkSound stops after four.
     */
    int workSoundCount;
    boolean flagVisible;
    boolean hasMoved;
    boolean engaged;
    boolean showIcon;
    boolean orderPending;
    boolean canAttack;
    boolean hasAttacked;
    boolean sightReported;
    private String nameText;
    int selectCount;
    public boolean hasStruck;
    int formerOwner = -1;
    /**
     * Last drawn values; strengthText and populationText are rebuilt only when these change, so
     * draw avoids making new strings every frame.
     */
    private int shownStrength = 0;
    private int shownPopulation = 0;
    private String strengthText;
    private String populationText;
    private String countText;
    /**
     * Indexed attributes; stat 0 is the owner (getOwner), stat 4 the type index used for flag
     * lookups, and stat 34 the class code tested by the is* predicates.
     */
    public short[] stats = new short[57];
    /**
     * Per-type byte states: isUnitAvailable tests 1, isFlagLocked tests 3, and the upgrade array
     * uses 2 for built (hasUpgrade); a city creates both arrays on its first startTurn.
     */
    byte[] unitFlags;
    byte[] upgradeFlags;
    MapUnit linkedCapital;
    private boolean dirty;
    public int animId;
    public int animLoops;
    /**
     * Sprite frame index and frame id seen before the latest update; findFireFrame scans only the
     * frames passed since then.
     */
    private int prevStep;
    private int prevFrameId;
    /**
     * Countdown between the three city volley shots in combat substate 4.
     */
    private int volleyTimer;
    int hitCount;
    /**
     * Shared by all units: tick sets it after one unit takes the pending-order branch, and while
     * it stays true no other unit enters that branch.
     */
    public static boolean actionTakenThisTick;
    /**
     * Stops updateMoving snapping to a stale toX/toY on the very first step, before takeNextStep
     * has set up a segment.
     */
    private boolean firstStep = false;

    public final int getStat(int statId) {
	return this.stats[statId];
    }

    public final void setStat(int statId, int value) {
	// The cast truncates to 16 bits, so values outside the short range wrap.
	this.stats[statId] = (short) value;
    }

    public final void addStat(int statId, int delta) {
	// Compound assignment on a short narrows silently, so a sum past the short range wraps.
	this.stats[statId] += delta;
    }

    /**
     * Integer percent increase: 45 boosted by 10 gives 45 + 450/100 = 49; a percent of 0 leaves
     * the value unchanged.
     */
    public final void boostStat(int statId, int percent) {
	this.stats[statId] += this.stats[statId] * percent / 100;
    }

    /**
     * posX is used as the tile row and posY as the column throughout, matching Tile.row and
     * Tile.col in takeNextStep.
     */
    public MapUnit(int typeId, int x, int y, int category) {
	this.typeId = typeId;
	this.screenX = GameScreen.tileColumnX(x, y);
	this.screenY = GameScreen.tileRowY(x);
	this.posY = y;
	this.posX = x;
	this.destX = -1;
	this.destY = -1;
	this.originX = -1;
	this.originY = -1;
	this.hasMoved = false;
	this.category = category;
	// Only the pending fields are written; state itself is still its default 0, so both sides
	// agree on the idle state.
	this.setState(0, 0);
	this.queuedState = -1;
	this.queuedSubState = -1;
	this.resumeQueued = false;
	this.linkedCapital = null;
	this.dirty = false;
	// -2 marks that nothing is in production, the value hasPendingOrders and draw check.
	this.carryStatus = -2;
    }

    /**
     * Copies type, position, category and the stats array only; sprite, route, links and flag
     * arrays stay unset, and remainingCost starts at -1, which is why setCarried recomputes it.
     */
    public final MapUnit copy() {
	MapUnit u = new MapUnit(this.typeId, this.posX, this.posY, this.category);
	System.arraycopy(this.stats, 0, u.stats, 0, this.stats.length);
	return u;
    }

    /**
     * Rebuilds display objects and a fresh route on every call; only the current side also runs
     * the city setup or the unit move reset below.
     */
    public final void startTurn(boolean isCurrentSide) {
	if (this.isCity()) {
	    this.updateType();
	    this.route = new ObjectList(1);
	} else {
	    if (this.sprite == null) {
		this.sprite = new Panel();
	    }
	    this.sprite.setSprite(GameScreen.iconSprites[this.typeId]);
	    this.route = new ObjectList();
	}

	// For the other side, only the sprite and route are prepared; stats, vision and move points
	// are left as they are.
	if (!isCurrentSide) {
	    return;
	}

	if (this.isCity()) {
	    this.setStat(27, 0);

	    GameScreen.expandRegion(this.posX, this.posY, 1, this);
	    GameScreen.markVisible(this.posX, this.posY, 2);

	    // Both flag arrays are created lazily, and the start buildings are applied only when
	    // upgradeFlags is first created, so a second startTurn does not add their stats twice.
	    if (this.unitFlags == null) {
		this.unitFlags = new byte[24];
	    }

	    if (this.upgradeFlags == null) {
		this.upgradeFlags = new byte[26];

		for (int i = 0; i < GameScreen.startBuildings.length; ++i) {
		    short buildingId = GameScreen.startBuildings[i];
		    this.setUpgradeFlag(buildingId, 2);
		    this.addBuildingStats(buildingId);
		}
	    }

	    // A city that has no population yet starts at the global starting size.
	    if (this.stats[1] == 0) {
		this.setStat(1, GameScreen.startCitySize);
	    }

	    // Stat 24 is the growth counter and stat 25 its target (see updateCityStats), so growth
	    // restarts from zero toward the target for the current size.
	    this.setStat(26, 0);
	    this.setStat(24, 0);
	    this.setStat(25, this.getGrowthTarget());

	    // The city tile is swapped for its default form, or else for a random pick when it carries
	    // the owned-tile flag.
	    Tile tile = GameScreen.getTile(this.posX, this.posY);
	    Tile defaultTile;
	    if (tile.hasDefaultTile()) {
		defaultTile = GameScreen.getDefaultTile(tile);
		GameScreen.setTile(this.posX, this.posY, defaultTile);
	    }
	    else if (GameScreen.isOwnedTileFlag(tile, false) && (defaultTile = GameScreen.pickRandomTile(tile, false)) != null) {
		GameScreen.setTile(this.posX, this.posY, defaultTile);
	    }

	    // Road level 1 is laid instead of 0 once tech 38 is researched by this unit's side.
	    int level = 0;
	    if (GameScreen.isResearched(38, GameScreen.isPlayerUnit(this))) {
		level = 1;
	    }

	    GameScreen.layRoad(this.posX, this.posY, level, this.stats[0]);
	    this.updateCityStats(true);
	    this.movePoints = 100;
	}
	else {
	    this.heading = MathUtil.random(0, 6);
	    if (this.isAirUnit()) {
		this.setAnim(0, -1);
	    }
	    else {
		// Animations form banks of consecutive entries from stat 36, one per heading: +0 stepping,
		// +6 at rest, +12 working or attacking while engaged, +18 dying and +24 facing without
		// being engaged.
		this.setAnim(this.stats[36] + 6 + this.heading, -1);
	    }

	    // Player combat units get a 10 percent rise in stats 12 and 31, the two attack values
	    // computeStrength chooses from, while mark 3 is set.
	    if (this.isCombatant() && GameScreen.isPlayerUnit(this) && GameScreen.isMarked(3)) {
		this.boostStat(12, 10);
		this.boostStat(31, 10);
	    }

	    // Move points refill from stat 32; owner 12 gets 20 extra this turn only, while for owner
	    // 14 mounted units stat 32 itself is raised by 10.
	    this.movePoints = this.stats[32];
	    if (this.stats[0] == 12) {
		this.movePoints += 20;
	    } else if (this.stats[0] == 14 && this.isMounted()) {
		this.addStat(32, 10);
		this.movePoints = this.stats[32];
	    }
	}

	// Screen position is recomputed from the tile so a loaded or freshly placed unit appears in
	// the right spot.
	this.screenX = GameScreen.tileColumnX(this.posX, this.posY);
	this.screenY = GameScreen.tileRowY(this.posX);
	this.sightReported = false;
    }

    /**
     * Units without a sprite, such as cities, ignore animation changes; animId and animLoops are
     * kept so refreshSprite can reapply them.
     */
    private void setAnim(int anim, int loops) {
	if (this.sprite == null) {
	    return;
	}

	this.animId = anim;
	this.animLoops = loops;
	this.sprite.setAnimation(anim, loops);
    }

    public final void refreshSprite() {
	if (this.sprite != null) {
	    this.sprite.setAnimation(this.animId, this.animLoops);
	}
    }

    /**
     * Picks the city icon type; after the clamps below the result depends only on the player's
     * era, so both sides show the same city look.
     */
    public final void updateType() {
	int era = GameScreen.isPlayerUnit(this) ? GameScreen.playerEra : GameScreen.aiEra;

	// Example: player era 4 with this side in era 2 gives era 3 and type 27; player era 1 with
	// this side in era 5 gives era 1 and type 25.
	if (GameScreen.playerEra >= 3 && era < 3) {
	    era = 3;
	} else if (GameScreen.playerEra < 3 && era >= 3) {
	    era = 1;
	}

	if (era < 3) {
	    this.typeId = 25;
	} else {
	    this.typeId = 27;
	}
    }

    /**
     * Gathers every tile within range 2 of the city, then keeps only those whose ownerCity is this
     * one.
     */
    public final void collectCityTiles(ObjectList tiles) {
	GameScreen.collectTilesInRange(this.posX, this.posY, tiles, 2, true);
	int i = 0;

	// The index advances only when a tile is kept, because removeAt shifts the later items down
	// into slot i.
	while (i < tiles.size) {
	    Tile tile = (Tile) tiles.items[i];
	    if (tile.ownerCity != this) {
		tiles.removeAt(i);
	    } else {
		++i;
	    }
	}

    }

    /**
     * Called twice per frame: with overlay true it draws the HUD badges (city banner, unit badge,
     * health bar), with overlay false the sprites and selection effects.
     */
    public final void draw(Graphics g, boolean overlay) {
	// Carried units (state 10), including those about to become carried, stay hidden unless they
	// are the active unit.
	if ((this.state == 10 || this.nextState == 10) && GameScreen.activeUnit != this) {
	    return;
	}

	// Air units are drawn even when their tile is off screen, since their screen position can
	// differ from the tile during a flight.
	if (!GameScreen.isTileOnScreen(this.posX, this.posY) && !this.isAirUnit()) {
	    return;
	}

	int drawX = GameScreen.toViewX(this.screenX);
	int drawY = GameScreen.toViewY(this.screenY);

	if (overlay) {
	    if (this.isCity()) {
		// Strength is shown as the defence value, computeStrength(false).
		int strength = this.computeStrength(false);
		if (this.shownStrength != strength) {
		    this.shownStrength = strength;
		    this.strengthText = String.valueOf(this.shownStrength);
		}

		if (this.shownPopulation != this.stats[1]) {
		    this.shownPopulation = this.stats[1];
		    this.populationText = String.valueOf(this.shownPopulation);
		}

		// Item set 20 is the city banner; its items are filled in one by one before the single
		// Engine.draw call at the end.
		Engine.setItemText(20, 2, this.nameText);
		Engine.setItemText(20, 8, this.populationText);
		Engine.setItemText(20, 10, this.strengthText);
		Engine.setItemFrame(20, 9, 1);

		// Frames differ for a city of the player's own civilisation and one of any other owner.
		if (this.stats[0] == GameScreen.playerCiv) {
		    Engine.setItemFrame(20, 0, 0);
		    Engine.setItemFrame(20, 14, 6);
		} else {
		    Engine.setItemFrame(20, 0, 8);
		    Engine.setItemFrame(20, 14, 9);
		}

		boolean isPlayer = GameScreen.isPlayerUnit(this);

		if (isPlayer) {
		    Engine.setItemVisible(20, 4, true);
		    Engine.setItemVisible(20, 5, true);
		    // The build turn counter is shown only while something is in production and fewer than
		    // 100 turns remain.
		    boolean hasProduction = this.currentBuild != null;
		    Engine.setItemVisible(20, 14, hasProduction);
		    Engine.setItemVisible(20, 17, hasProduction);
		    if (hasProduction) {
			int turnsLeft = GameScreen.getBuildTurns(this);
			Engine.setItemText(20, 17, String.valueOf(turnsLeft));
			Engine.setItemVisible(20, 17, turnsLeft < 100);
			Engine.setItemVisible(20, 14, turnsLeft < 100);
		    }

		    Engine.selectItem(20, 4);

		    int fullWidth = Engine.itemWidth;
		    int progress;
		    // Progress compares counter stat 24 with target stat 25: target 20 and counter 5 give
		    // 100 - 15*100/20 = 25, so the bar is drawn at 75 percent of full width; a negative
		    // counter is drawn as a full bar.
		    if (this.stats[24] < 0) {
			progress = 0;
		    } else {
			progress = 100 - (this.stats[25] - this.stats[24]) * 100 / this.stats[25];
		    }

		    int barWidth = fullWidth * (100 - progress) / 100;
		    if (barWidth > fullWidth) {
			barWidth = fullWidth;
		    }

		    Engine.setWidth(20, 5, barWidth);
		} else {
		    Engine.setItemVisible(20, 4, false);
		    Engine.setItemVisible(20, 5, false);
		    Engine.setItemVisible(20, 14, false);
		    Engine.setItemVisible(20, 17, false);
		}

		// A garrison shows its owner's palette and an icon frame of twice its type index.
		boolean hasGarrison = this.garrisonLink != null;
		Engine.setItemVisible(20, 11, hasGarrison);
		Engine.setItemVisible(20, 12, hasGarrison);
		if (hasGarrison) {
		    Engine.setPalette(20, 11, this.garrisonLink.stats[0]);
		    Engine.setItemFrame(20, 11, this.garrisonLink.stats[4] << 1);
		}

		// The target marker appears only on the player's own cities that can still attack, during
		// the player's turn, and not on the active unit.
		boolean showTargetIcon = this.canAttack && GameScreen.activeUnit != this && GameScreen.isPlayerUnit(this) && GameScreen.turnSide == GameScreen.playerCiv;
		if (showTargetIcon) {
		    Engine.setItemFrame(20, 7, GameScreen.replayFinished && GameScreen.focusedUnit == this ? 1 : 0);
		}

		Engine.setItemVisible(20, 7, showTargetIcon);

		if (isPlayer) {
		    // While building (-1), a pie arc starting at 90 degrees sweeps clockwise by the built
		    // share: 25 percent gives a sweep of -90.
		    if (this.carryStatus == -1) {
			int unitType = 0;
			// Icon sheet 11 is used for unit builds and 10 for building builds; any other category
			// falls back to 0.
			if (this.currentBuild.category == 1) {
			    unitType = 11;
			} else if (this.currentBuild.category == 3) {
			    unitType = 10;
			}

			Engine.selectItem(20, 13);
			Engine.color = -16711936;
			Engine.arcStart = 90;
			Engine.arcSweep = -(this.getCarriedPercent() * 360) / 100;
			Engine.elementVisible = true;
			Engine.applyElement(20, 13);

			Engine.selectItem(20, 15);
			Engine.elementSprite = unitType;
			Engine.elementFrame = this.currentBuild.stats[4];
			Engine.elementVisible = true;
			Engine.applyElement(20, 15);
		    } else if (this.carryStatus == -2) {
			Engine.setItemVisible(20, 13, false);
			Engine.setItemVisible(20, 15, false);
		    } else {
			Engine.setItemVisible(20, 13, false);
			Engine.selectItem(20, 15);
			Engine.elementSprite = 11;
			// Other carry values pick frame carryStatus + 24 from sheet 11.
			Engine.elementFrame = this.carryStatus + 25 - 1;
			Engine.elementVisible = true;
			Engine.applyElement(20, 15);
		    }
		}
		else {
		    // Other sides' cities show their owner's emblem from sheet 14 instead of production.
		    Engine.setItemVisible(20, 13, false);
		    Engine.selectItem(20, 15);
		    Engine.elementSprite = 14;
		    Engine.elementFrame = this.stats[0];
		    Engine.elementVisible = true;
		    Engine.applyElement(20, 15);
		}

		Engine.draw(g, 20, drawX, drawY);
	    }
	    else if (this.category == 1 && this.state != 10) {
		// Two frames per unit type; the odd frame marks state 5.
		int iconFrame = this.stats[4] << 1;
		if (this.state == 5) {
		    iconFrame++;
		}

		int remaining;
		// Working units count down the turns left for their task; other units count the turns
		// their route will take.
		if (this.state == 11 && this.targetCell != null) {
		    remaining = MathUtil.max(this.targetCell.buildTime, 0);
		} else if (this.state == 12 && this.subState == 2) {
		    remaining = MathUtil.max(this.roadTurns, 0);
		} else if (this.state == 13 && this.targetCell != null) {
		    remaining = this.targetCell.clearTime;
		} else {
		    // number of turns the queued route will take
		    remaining = 0;
		    if (this.route.size != 0) {
			Tile first = (Tile) this.route.items[0];
			int accumulatedCost = first.moveCost;
			// Counting starts at 1 when no points are left this turn. Example: 10 points, stat 32
			// = 10, step costs 5,5,5 give 5, then 10, which hits the budget, so the count becomes
			// 1 and the sum restarts at 5; result 1.
			int exhausted = this.movePoints > 0 ? 0 : 1;
			if (this.route.size != 1) {
			    for (int i = 0; i < this.route.size - 1; ++i) {
				int moveCost = exhausted == 0 ? this.movePoints : this.stats[32];
				if (moveCost - accumulatedCost <= 0) {
				    accumulatedCost = 0;
				    ++exhausted;
				}
				accumulatedCost += ((Tile) this.route.items[i + 1]).moveCost;
			    }
			}
			remaining = exhausted;
		    }
		}

		// The turn badge appears only on the player's units with at least one turn left; it
		// replaces the type icon with a marker frame.
		boolean showTurnBadge = remaining > 0 && GameScreen.isPlayerUnit(this);

		if (showTurnBadge) {
		    iconFrame = this.isCivilian() ? 53 : 52;
		    if (this.state == 5) {
			iconFrame = 54;
		    }
		}

		Engine.selectItem(46, 0);
		Engine.elementFrame = iconFrame;
		Engine.palette = this.stats[0];
		Engine.applyElement(46, 0);
		Engine.setItemFrame(46, 2, this.getTier() + 37);
		Engine.setItemVisible(46, 1, showTurnBadge);
		// countText keeps its last value when nothing remains; the badge is hidden in that case.
		if (remaining != 0) {
		    this.countText = String.valueOf(remaining);
		}

		Engine.setItemText(46, 1, this.countText);
		Engine.setItemVisible(46, 3, this.flagVisible);
		Engine.draw(g, 46, drawX, drawY);
	    }

	    // The health bar is skipped on stacked unit tiles (cities still get it), when health stat
	    // 8 equals its cap stat 9, and for dying units.
	    if (!GameScreen.getTile(this.posX, this.posY).isOccupied() || this.isCity()) {
		if (this.stats[8] == this.stats[9] || this.state == 9) {
		    return;
		}

		Engine.selectItem(21, 1);
		int fullWidth = Engine.itemWidth;
		Engine.selectItem(21, 4);
		Engine.color = GameScreen.isPlayerUnit(this) ? -16711936 : -65536;
		// Example: 3 of 10 on a 30-pixel bar gives 9 pixels; a result of 0 is raised to 1 so a
		// damaged unit always shows some bar.
		Engine.itemWidth = fullWidth * this.stats[8] / this.stats[9];
		if (Engine.itemWidth == 0) {
		    ++Engine.itemWidth;
		}

		Engine.applyElement(21, 4);
		Engine.draw(g, 21, drawX, drawY);
	    }

	    return;
	}

	// For the active unit, effects 2 and 4 are drawn before the sprite and effect 3 after, so the
	// unit sits between them.
	if (GameScreen.activeUnit == this) {
	    GameScreen.unitSprites[15].setPalette((this.category == 0) ? 2 : 0);
	    GameScreen.soundEffects[2].setPosition(drawX, drawY);
	    GameScreen.soundEffects[2].render();
	    GameScreen.soundEffects[4].setPosition(drawX, drawY);
	    GameScreen.soundEffects[4].render();
	}

	// The marker is shown unless a unit has a garrison link; cities show it even with one.
	if (this.showIcon && (this.garrisonLink == null || this.category != 1)) {
	    GameScreen.unitSprites[15].setPalette(1);
	    GameScreen.unitSprites[15].drawFrame(g, 0, drawX, drawY, 0);
	}

	if (this.category == 0) {
	    // City size picks the icon frame: below 6 gives 0, 6 to 10 gives 1, 11 and above gives 2.
	    GameScreen.iconSprites[this.typeId].drawFrame(MathUtil.graphics, this.stats[1] < 6 ? 0 : (this.stats[1] < 11 ? 1 : 2), drawX, drawY, 0);
	}
	else if (this.category == 1) {
	    this.sprite.setPosition(drawX, drawY);
	    this.sprite.render();
	    if (this.isSpecialUnit()) {
		GameScreen.specialUnitAnimation.setPosition(drawX, drawY);
		GameScreen.specialUnitAnimation.render();
	    }
	}

	if (GameScreen.activeUnit == this) {
	    MathUtil.resetClip(g);
	    GameScreen.unitSprites[15].setPalette((this.category == 0) ? 2 : 0);
	    GameScreen.soundEffects[3].setPosition(drawX, drawY);
	    GameScreen.soundEffects[3].render();
	}
    }

    public final boolean isCombatant() {
	return this.stats[11] == 1;
    }

    /**
     * Stat 34 holds a class code; the predicates below test codes 0 to 5 one each, so any other
     * code matches none of them.
     */
    public final boolean isCivilian() {
	return this.stats[34] == 0;
    }

    public final boolean isMelee() {
	return this.stats[34] == 1;
    }

    public final boolean isRanged() {
	return this.stats[34] == 2;
    }

    public final boolean isMounted() {
	return this.stats[34] == 3;
    }

    public final boolean isArtillery() {
	return this.stats[34] == 4;
    }

    public final boolean isAirUnit() {
	return this.stats[34] == 5;
    }

    /**
     * Ranged, artillery and air units rate by stat 31, others by stat 12, scaled by stat 8: attack
     * 4 with 10 health gives 40.
     */
    public final int getCombatValue() {
	short attack;
	if (this.isArtillery() || this.isRanged() || this.isAirUnit()) {
	    attack = this.stats[31];
	}
	else {
	    attack = this.stats[12];
	}
	return attack * this.stats[8];
    }

    /**
     * Attacking ranged, artillery and air units use stat 31; every other case uses stat 12, and
     * defence also adds stat 40 as a base.
     */
    public final int computeStrength(boolean attacking) {
	int base = 0;
	int tileBonus = 0;
	int garrisonBonus = 0;
	short primaryStat;
	if (this.isRanged() || this.isArtillery() || this.isAirUnit()) {
	    primaryStat = this.stats[31];
	}
	else {
	    primaryStat = this.stats[12];
	}

	if (!attacking) {
	    primaryStat = this.stats[12];
	    base = this.stats[40];
	}

	// Cities add a quarter of their garrison's stat 12, a quarter of their size and an era bonus
	// scaled by the side's researched count.
	if (this.isCity()) {
	    if (this.garrisonLink != null) {
		garrisonBonus = this.garrisonLink.stats[12] / 4;
	    }
	    base += this.stats[1] / 4;
	    base += GameScreen.eraCityBonus[GameScreen.playerEra] * GameScreen.researchedCount[GameScreen.isPlayerUnit(this) ? 0 : 1] / 100;
	}

	if (this.stats[39] != -1 && GameScreen.isResearched(this.stats[39], GameScreen.isPlayerUnit(this))) {
	    ++base;
	}

	// The tile's defence bonus counts for cities and for units that are not engaged, so an
	// attacker gets no terrain bonus.
	if (!this.engaged || this.isCity()) {
	    Tile tile = GameScreen.getTile(this.posX, this.posY);
	    tileBonus = tile == null ? 0 : tile.defenseBonus;
	}

	// experienceTiers holds pairs: the even entry is the experience threshold of a tier and the
	// odd entry its percent bonus.
	int bonusPercent = tileBonus + GameScreen.experienceTiers[1 + (this.getTier() << 1)];
	// Player units, cities excepted, lose 30 percent at happiness tiers 3 and 4.
	if (GameScreen.isPlayerUnit(this) && !this.isCity() && (GameScreen.happinessTier == 3 || GameScreen.happinessTier == 4)) {
	    bonusPercent -= 30;
	}

	if (GameScreen.isTypeAt(this.stats[4], this.stats[0])) {
	    bonusPercent += GameScreen.getTypeValue(this.stats[4], this.stats[0]);
	}

	// The percent applies to the primary stat only: stat 6 with 50 percent and no base gives 6 +
	// 6*50/100 = 9.
	int str = primaryStat + base + garrisonBonus;
	str += primaryStat * bonusPercent / 100;
	// Mark 7 raises the player's city strength by a further 30 percent of the total.
	if (GameScreen.isPlayerUnit(this) && this.isCity() && GameScreen.isMarked(7)) {
	    str += str * 30 / 100;
	}

	return str;
    }

    public final int getOwner() {
	return this.stats[0];
    }

    public final int getTier() {
	int xp = this.stats[38];
	// Owner 5 counts experience at 125 percent: 20 points count as 25.
	if (this.stats[0] == 5) {
	    xp += xp / 4;
	}

	// Scans the pairs from the highest threshold down. With thresholds 0, 10, 25, experience 12
	// fails 25, passes 10 and returns tier 1; below every threshold it returns 0.
	for (int i = GameScreen.experienceTiers.length - 2; i >= 0; i -= 2) {
	    if (xp >= GameScreen.experienceTiers[i]) {
		return i >> 1;
	    }
	}

	return 0;
    }

    /**
     * A surviving attacker earns 2, or 3 when the defender died; a surviving defender earns 1 when
     * attackerWins, otherwise 2, or 3 if the attacker died. A dead defender gets nothing.
     */
    private static void resolveCombat(MapUnit attacker, MapUnit defender, boolean attackerWins) {
	if (attacker.stats[8] > 0) {
	    if (defender.stats[8] > 0) {
		attacker.gainExperience(2);
	    } else {
		attacker.gainExperience(3);
	    }
	}

	if (defender.stats[8] <= 0) {
	    return;
	}

	if (attackerWins) {
	    defender.gainExperience(1);
	    return;
	}

	if (attacker.stats[8] > 0) {
	    defender.gainExperience(2);
	} else {
	    defender.gainExperience(3);
	}
    }

    /**
     * Sets experience to the threshold of the next tier, so getTier rises by exactly one: at tier
     * 1 it reads entry 4, the tier 2 threshold.
     */
    private void advanceLevel(int factor) {
	this.setStat(38, GameScreen.experienceTiers[(this.getTier() + 1) << 1]);
    }

    /**
     * Cities and owner 4 never gain experience.
     */
    private void gainExperience(int amount) {
	if (this.isCity() || this.stats[0] == 4) {
	    return;
	}

	int oldTier = this.getTier();
	// Gains stop once the tier reaches pair count minus 2: with 5 pairs, a unit at tier 3 gains
	// nothing, though a gain from tier 2 can still reach it.
	if (oldTier >= (GameScreen.experienceTiers.length >> 1) - 2) {
	    return;
	}

	this.addStat(38, amount);
	// A tier rise posts a notice for player units and refills health to the cap.
	if (this.getTier() > oldTier) {
	    if (GameScreen.isPlayerUnit(this)) {
		GameScreen.putSlot(7, this);
	    }

	    if (this.stats[8] < this.stats[9]) {
		this.heal(this.stats[9]);
	    }
	}

    }

    /**
     * Runs once per frame: releases a garrison link, resumes queued orders, promotes the pending
     * state, then either runs one pending order or animates and dispatches on state.
     */
    public final void tick(int delta) {
	// Leaving state 10 breaks the carrier link on both ends so neither unit points at the other.
	if (this.nextState != this.state && this.state == 10) {
	    if (this.garrisonLink != null) {
		this.garrisonLink.garrisonLink = null;
	    }
	    this.garrisonLink = null;
	}

	// The queued state overrides whatever pending state was set since, such as the idle state from
	// clearTarget in the same step that set resumeQueued.
	if (this.resumeQueued) {
	    this.resumeQueued = false;
	    if (this.queuedState != -1) {
		this.nextState = this.queuedState;
		this.queuedState = -1;
		if (this.queuedSubState != -1) {
		    this.nextSubState = this.queuedSubState;
		    this.queuedSubState = -1;
		}
	    }
	}

	// Promotion happens before dispatch, so a state set during the previous tick runs from this
	// tick.
	if (this.nextState != this.state || this.nextSubState != this.subState) {
	    this.state = this.nextState;
	    this.subState = this.nextSubState;
	}

	// Only one of the player's own idle units with a pending order acts in this branch; while it
	// does, its sprite is not updated and its state is not dispatched this tick.
	if (!actionTakenThisTick && this.orderPending && this.movePoints > 0 && GameScreen.isPlayerUnit(this) && GameScreen.turnSide == this.getOwner() && !this.hasPendingOrders()) {
	    if (this.movePoints > 0 && this.category == 1) {
		// Only type 1 has a scripted action here; the flag is still set for any type.
		switch (this.stats[4]) {
		    case 1:
			GameScreen.scriptUnit = this;
			GameScreen.setCurrentTurn(this.getOwner());
			GameScreen.runCommand(1, GameScreen.actionArgument(1));
			GameScreen.scriptUnit = null;
			break;
		}
	    }

	    actionTakenThisTick = true;
	}
	else {
	    // The frame before the update is saved so findFireFrame can see which frames were passed
	    // during it.
	    if (this.sprite != null) {
		this.prevStep = this.sprite.getFrameIndex();
		this.prevFrameId = this.sprite.getFrameId();
		this.sprite.update(delta);
	    }

	    // Non-city units at 0 health start the one-shot death animation, drop their route and
	    // enter state 9; cities only refresh flags, since applyDamage handles capture.
	    if (this.state != 9 && this.stats[8] <= 0) {
		GameScreen.refreshUnitFlags();
		if (!this.isCity()) {
		    this.setAnim(this.stats[36] + 18 + this.heading, 1);
		    this.stopPath();
		    this.setState(9, 0);
		    if (this.opponent != null && this.opponent.isInCombat()) {
			this.opponent.clearTarget();
		    }
		}
	    }

	    // The position is reset from the tile each tick; moving and flying states then overwrite
	    // it with interpolated values.
	    this.screenX = GameScreen.tileColumnX(this.posX, this.posY);
	    this.screenY = GameScreen.tileRowY(this.posX);
	    switch (this.state) {
		case 0: {
		    break;
		}
		case 1:
		    this.updateMoving(delta);
		    break;
		case 3: {
		    break;
		}
		// Spends all move points and returns to idle.
		case 4: {
		    this.movePoints = 0;
		    GameScreen.addEntry(20);
		    this.setState(0, 0);
		    break;
		}
		case 6: {
		    break;
		}
		case 7: {
		    // Substates: 0 decides the engagement, 1 plays a shot, 2 plays a melee exchange, 3
		    // waits as the target, 4 runs a city volley, 5 captures.
		    switch (this.subState) {
			case 0: {
			    // Waits while the opponent is still busy in another fight or this unit is not
			    // engaged; a missing opponent ends the attack.
			    if (this.opponent != null && !this.opponent.isInCombat() && this.engaged) {
				// The fight starts only against an opposing, living target within range stat 10,
				// and not against a non-city unit standing in a city.
				if (GameScreen.isOpposing(this.stats[0], this.opponent.stats[0]) && this.opponent.stats[8] > 0 && GameScreen.unitDistance(this, this.opponent) <= this.stats[10] && (this.opponent.isCity() || !GameScreen.hasCityAt(this.opponent.posX, this.opponent.posY))) {
				    this.opponent.defending = this.opponent.state == 5;

				    // The camera centres on the player's unit that is attacked, once per fight,
				    // until targetUnit is cleared.
				    if (GameScreen.isPlayerUnit(this.opponent) && GameScreen.targetUnit == null) {
					GameScreen.targetUnit = this.opponent;
					GameScreen.centerOn(this.opponent, false);
				    }

				    if (!this.isRanged() && !this.isArtillery()) {
					if (this.isMelee() || this.isMounted()) {
					    this.faceOpponent();
					    this.setState(7, 2);
					    // Mounted units pay 10 points per attack; other melee units spend
					    // everything. max keeps the result at 0 or above.
					    this.movePoints -= this.isMounted() ? 10 : this.movePoints;
					    this.movePoints = MathUtil.max(0, this.movePoints);
					    this.hasAttacked = true;

					    // A city answers with a volley (substate 4); ranged or artillery defenders
					    // shoot back (1), melee or mounted ones fight (2), and other classes keep
					    // their state.
					    if (this.opponent.isCity()) {
						this.opponent.setState(7, 4);
						this.opponent.opponent = this;
					    } else {
						this.opponent.engaged = false;
						if (!this.opponent.isRanged() && !this.opponent.isArtillery()) {
						    if (this.opponent.isMelee() || this.opponent.isMounted()) {
							this.opponent.setState(7, 2);
						    }
						} else {
						    this.opponent.setState(7, 1);
						}

						this.opponent.opponent = this;
						if (this.opponent.isCombatant()) {
						    this.opponent.faceOpponent();
						}

					    }
					}
				    } else {
					// Ranged attackers shoot (a city uses the volley) while the target waits in
					// substate 3; hitCount restarts the volley count.
					this.setState(7, this.isCity() ? 4 : 1);
					this.hitCount = 0;
					this.faceOpponent();
					this.opponent.setState(7, 3);
					this.movePoints = 0;
					this.opponent.opponent = this;
					this.opponent.engaged = false;
					this.hasAttacked = true;
					if (GameScreen.isPlayerUnit(this)) {
					    GameScreen.playerCities.add(this.opponent);
					}
				    }
				} else {
				    this.clearTarget();
				}
			    } else if (this.opponent == null) {
				this.clearTarget();
			    }
			    break;
			}
			case 1: {
			    if (this.sprite == null) {
				return;
			    }

			    // Damage and experience are applied once, when the shot animation ends; until then
			    // a projectile is spawned on each fire frame.
			    if (this.sprite.isFinished()) {
				if (this.engaged) {
				    if (GameScreen.targetUnit == this.opponent) {
					GameScreen.targetUnit = null;
				    }

				    applyDamage(this, this.opponent);
				    resolveCombat(this, this.opponent, true);
				} else {
				    this.stopPath();
				}

				this.resumeQueued = true;
				this.clearTarget();
			    } else {
				this.fireProjectiles2();
			    }
			    break;
			}
			case 2: {
			    if (this.sprite == null) {
				return;
			    }

			    if (this.sprite.isFinished()) {
				if (this.engaged) {
				    if (GameScreen.targetUnit == this.opponent) {
					GameScreen.targetUnit = null;
				    }

				    // Order matters because applyDamage will not let a dead attacker kill: against
				    // a unit, a target that drops to 0 cannot then finish this unit with its
				    // counterblow. Against a city, the city strikes first.
				    if (this.opponent.isCity()) {
					applyDamage(this.opponent, this);
					applyDamage(this, this.opponent);
				    } else {
					applyDamage(this, this.opponent);
					applyDamage(this.opponent, this);
				    }

				    // The opponent is passed as the first argument here, so each side earns the
				    // amounts for its own role in resolveCombat.
				    resolveCombat(this.opponent, this, false);
				    // After a win, or when the target's side changed by capture, the unit advances
				    // into the tile; the extra point lets takeNextStep, which needs points above
				    // 0, make the step.
				    if (GameScreen.sameSide(this.opponent, this) || this.opponent.stats[8] <= 0) {
					boolean wasCity = this.opponent.isCity();
					this.stopPath();
					this.setAnim(this.stats[36] + 6 + this.heading, -1);
					Tile tile = GameScreen.getTile(this.opponent.posX, this.opponent.posY);
					this.route.add(tile);
					++this.movePoints;
					// If another defender remains on the tile, the unit queues a capture instead
					// of walking in.
					this.opponent = tile.findDefender();
					if (this.opponent != null) {
					    this.approachAndCapture();
					    return;
					}

					if (this.route.size <= 0) {
					    return;
					}

					// After beating a unit the first step starts at once; after a city win it
					// waits for the next tick.
					this.setState(1, 0);
					if (!wasCity) {
					    this.updateMoving(1);
					}

					return;
				    }
				} else {
				    this.stopPath();
				}

				this.resumeQueued = true;
				this.clearTarget();
			    } else if (this.stats[13] != -1) {
				this.fireProjectiles2();
			    }

			    // The attack sound is tied to fire frames, so it plays even when no projectile was
			    // spawned.
			    if (this.findFireFrame() != -1) {
				this.playAttackSound();
			    }
			    break;
			}
			case 3: {
			    // The target stays in this substate until its attacker has left combat, then
			    // resumes its queued order.
			    if (this.opponent == null || this.opponent.isInCombat()) {
				return;
			    }

			    this.resumeQueued = true;
			    this.stopPath();
			    this.clearTarget();
			    break;
			}
			case 4: {
			    this.volleyTimer -= delta;
			    // Three shots are fired 50 timer units apart; the third sets an 800-unit pause
			    // before damage is applied.
			    if (this.volleyTimer <= 0 && this.hitCount < 3) {
				++this.hitCount;
				this.getScreenRect(GameScreen.softKeyIcons, this.screenX, this.screenY);
				// One random offset moves both ends, so each shot flies parallel to the line
				// between the two units.
				int randX = MathUtil.random(-10, 10);
				int randY = MathUtil.random(-10, 10);
				int startX = GameScreen.softKeyIcons[0] + GameScreen.softKeyIcons[2] / 2 + randX;
				int startY = GameScreen.softKeyIcons[1] + GameScreen.softKeyIcons[3] / 2 + randY;
				this.opponent.getScreenRect(GameScreen.softKeyIcons, this.opponent.screenX, this.opponent.screenY);
				int targetX = GameScreen.softKeyIcons[0] + GameScreen.softKeyIcons[2] / 2 + randX;
				int targetY = GameScreen.softKeyIcons[1] + GameScreen.softKeyIcons[3] / 3 + randY;
				// The projectile look follows the era of this unit's side; eras outside 0 to 6
				// keep -1.
				int projectileKind = -1;
				switch (GameScreen.isPlayerUnit(this) ? GameScreen.playerEra : GameScreen.aiEra) {
				    case 0:
				    case 1: {
					projectileKind = 0;
				        break;
				    }
				    case 2: {
					projectileKind = 9;
				        break;
				    }
				    case 3: {
					projectileKind = 3;
				        break;
				    }
				    case 4:
				    case 5:
				    case 6: {
					projectileKind = 6;
				        break;
				    }
				}

				GameScreen.fireProjectile(startX, startY, targetX, targetY, 400, GameScreen.iconSprites[17], projectileKind);
				this.volleyTimer = 50;
				if (this.hitCount == 3) {
				    this.volleyTimer = 800;
				    this.playAttackSound();
				}
			    }

			    // An engaged city applies damage after the pause; a defending city only resets
			    // once its attacker has left combat.
			    if (this.hitCount == 3 && this.volleyTimer < 0) {
				if (this.engaged) {
				    if (GameScreen.targetUnit == this.opponent) {
					GameScreen.targetUnit = null;
				    }

				    this.hitCount = 0;
				    this.resumeQueued = true;
				    applyDamage(this, this.opponent);
				    resolveCombat(this, this.opponent, true);
				    this.clearTarget();
				} else if (!this.opponent.isInCombat()) {
				    this.hitCount = 0;
				    this.resumeQueued = true;
				    this.clearTarget();
				}
			    }
			    break;
			}
			case 5: {
			    // The capture goes ahead only while the opponent stands on this unit's tile and
			    // still belongs to an opposing side.
			    if (this.opponent == null || this.opponent.posX != this.posX || this.opponent.posY != this.posY) {
				this.clearTarget();
				return;
			    }

			    if (!GameScreen.isOpposing(this.opponent.stats[0], this.stats[0])) {
				this.stopPath();
				this.clearTarget();
				return;
			    }

			    if (GameScreen.isPlayerUnit(this.opponent)) {
				GameScreen.putSlot(5, this);
			    } else {
				GameScreen.addEntry(26);
			    }

			    GameScreen.addEntry(25);
			    // Ownership changes first, so the replacement below copies the captor as owner.
			    this.opponent.setStat(0, this.stats[0]);
			    // A captured settler is replaced by a new category 1, type 1 unit on the same spot
			    // with no moves left; any other captured unit keeps its type but loses its orders
			    // and moves.
			    if (this.opponent.isSettler()) {
				MapUnit captured = this.opponent;
				MapUnit replacement = GameScreen.createUnit(1, 4, 1, true);
				replacement.setStat(0, captured.stats[0]);
				replacement.posX = captured.posX;
				replacement.posY = captured.posY;
				replacement.screenX = captured.screenX;
				replacement.screenY = captured.screenY;
				replacement.startTurn(true);
				replacement.movePoints = 0;
				GameScreen.removeUnit(captured, false, false);
				GameScreen.attachUnit(replacement);
				GameScreen.addEntry(3);
			    } else {
				this.opponent.cancelOrders();
				this.opponent.movePoints = 0;
			    }

			    if (GameScreen.isPlayerUnit(this)) {
				GameScreen.clearVisited();
			    }

			    GameScreen.refreshUnitFlags();
			    this.clearTarget();
			    break;
			}
		    }
		    break;
		}
		case 9: {
		    // Air units are removed at once and the counter raised by startAirstrike is lowered
		    // again; others wait for the death animation to end.
		    if (this.isAirUnit()) {
			GameScreen.unitCount--;
			GameScreen.removeAircraft(this);
		    } else {
			if (this.sprite != null && this.sprite.isFinished()) {
			    if (this.isOnScreen()) {
				GameScreen.playSound(48, 1);
				GameScreen.addEffect(this.posX, this.posY, 6, true);
			    }

			    GameScreen.addEntry(17);
			    // Losses are tallied by owner and unit type before the unit is removed.
			    GameScreen.unitLosses[this.stats[0]][this.stats[4]]++;
			    GameScreen.replayYears[this.stats[0]]--;
			    GameScreen.removeUnit(this, false, true);
			    return;
			}
		    }
		    break;
		}
		case 10: {
		    break;
		}
		case 11: {
		    // Work stops if the tile is no longer the worker's side's, unless a road job is queued
		    // behind it.
		    if (GameScreen.getTile(this.posX, this.posY).getOwner() != this.getOwner() && this.queuedState != 12) {
			this.clearTarget();
		    } else if (this.targetCell.buildTime <= 0) {
			GameScreen.setTile(this.posX, this.posY, this.targetCell);
			int requiredTech;
			// Resources are recalculated only when the new tile carries an improvement with no
			// mapped tech or with its tech researched.
			if (this.targetCell.improvement != -1 && ((requiredTech = GameScreen.getMappedIndex(this.targetCell.improvement)) == -1 || GameScreen.isResearched(requiredTech, GameScreen.isPlayerUnit(this)))) {
			    GameScreen.recalcAllResources();
			}

			// resumeQueued lets a queued road job (state 12) continue after the improvement.
			this.resumeQueued = true;
			GameScreen.enemyUnits.add(this.targetCell);
			this.targetCell = null;
			this.clearTarget();
			GameScreen.addEntry(18);
		    }

		    this.playWorkSound();
		    break;
		}
		case 12: {
		    Tile tile = GameScreen.getTile(this.posX, this.posY);
		    switch (this.subState) {
			case 0: {
			    // At the target a road is laid if the level is too low and no other worker is
			    // there; otherwise the worker heads back toward its origin.
			    if (this.posX == this.destX && this.posY == this.destY) {
				if (this.movePoints <= 0) {
				    return;
				}

				if (isBelowLimit(tile, this.roadLevel) && !GameScreen.hasOtherWorker(tile, this)) {
				    this.setState(this.state, 1);
				} else if (GameScreen.findPath(this.route, this.posX, this.posY, this.originX, this.originY, -1, 0, true, 0, false)) {
				    boolean foundSafeStep = false;

				    // The worker stops at the first step without another worker on it; reaching a
				    // taken origin ends the search, and finding no free step cancels the order.
				    for (int i = 0; i < this.route.size; ++i) {
					Tile step = (Tile) this.route.items[i];
					this.destY = step.col;
					this.destX = step.row;
					if (this.destY == this.originY && this.destX == this.originX && GameScreen.hasOtherWorker(step, this)) {
					    break;
					}
					if (!GameScreen.hasOtherWorker(step, this)) {
					    foundSafeStep = true;
					    break;
					}
				    }

				    if (!foundSafeStep) {
					this.cancelMove();
				    }

				    this.route.clear();
				} else if (!isBelowLimit(tile, this.roadLevel)) {
				    this.cancelMove();
				}
			    } else if (GameScreen.findPath(this.route, this.posX, this.posY, this.destX, this.destY, this.stats[0], 0, true, 79, true)) {
				this.queuedState = this.state;
				this.queuedSubState = this.subState;
				this.resumeMove();
			    } else {
				this.cancelMove();
			    }
			    break;
			}
			case 1: {
			    // Two turns of work, counted down in beginTurn; a tile with a default form is
			    // improved first, with 12/1 queued to resume the road afterwards.
			    this.roadTurns = 2;
			    this.targetCell = null;
			    if (tile.hasDefaultTile()) {
				this.startImprovement(GameScreen.getDefaultTile(tile));
				this.queuedState = 12;
				this.queuedSubState = 1;
				return;
			    }

			    this.setAnim(this.stats[36] + 12, -1);
			    this.movePoints = 0;
			    GameScreen.addEntry(20);
			    this.setState(12, 2);
			    break;
			}
			case 2: {
			    // Once the turns run out the road is laid and substate 0 runs again, which now
			    // finds the level reached and heads back.
			    if (this.roadTurns <= 0) {
				GameScreen.layRoad(this.posX, this.posY, this.roadLevel, this.stats[0]);
				this.setState(this.state, 0);
			    }
			    break;
			}
		    }

		    this.playWorkSound();
		    break;
		}
		case 13: {
		    // Clearing also goes on on tiles with no owner (-1).
		    if (GameScreen.getTile(this.posX, this.posY).getOwner() != this.getOwner() && this.queuedState != 12 && GameScreen.getTile(this.posX, this.posY).getOwner() != -1) {
			this.clearTarget();
		    } else if (this.targetCell.clearTime <= 0) {
			// clearTime is set to 3 by startDemolish and counted down in beginTurn; at 0 the tile
			// is unlocked and marked.
			this.targetCell.locked = false;
			GameScreen.markTile(this.targetCell.row, this.targetCell.col);
			this.resumeQueued = true;
			this.targetCell = null;
			this.clearTarget();
		    }
		    break;
		}
		case 14: {
		    switch (this.subState) {
			case 0: {
			    // Setup waits until scrolling stops; a target left of x = 120 on screen makes the
			    // plane come from the right at 155 degrees, otherwise from the left at 25 degrees.
			    if (GameScreen.isScrollIdle()) {
				int angle = 25;
				int entryX = -160;
				int facing = 0;
				GameScreen.tileToScreen(this.posX, this.posY, GameScreen.softKeyLabels);
				if (GameScreen.softKeyLabels[0] < 120) {
				    angle = 155;
				    entryX = 400;
				    facing = 1;
				}

				this.setAnim(facing, -1);
				int slope = MathUtil.tangent(MathUtil.degToFixed(angle));
				this.toX = GameScreen.tileColumnX(this.posX, this.posY);
				this.toY = GameScreen.tileRowY(this.posX);
				// fixed-point line through the target at the flight angle
				int intercept = MathUtil.fixedSub(MathUtil.toFixed(GameScreen.worldHeight - this.toY), slope * this.toX);
				// The exit is where the line meets flipped y = worldHeight, which is world y 0,
				// the top edge.
				this.exitX = MathUtil.fromFixed(MathUtil.fixedDiv(MathUtil.fixedSub(MathUtil.toFixed(GameScreen.worldHeight), intercept), slope));
				this.exitY = 0;
				// Two entry candidates lie on the line: one at the x of a low screen point, one at
				// its y; the nearer to the target is used.
				GameScreen.viewToWorld(entryX, 560, GameScreen.softKeyLabels);
				int edgeX = GameScreen.softKeyLabels[0];
				int edgeY = GameScreen.worldHeight - MathUtil.fromFixed(MathUtil.fixedAdd(slope * edgeX, intercept));
				int altX = MathUtil.fromFixed(MathUtil.fixedDiv(MathUtil.fixedSub(MathUtil.toFixed(GameScreen.worldHeight - GameScreen.softKeyLabels[1]), intercept), slope));
				int altY = GameScreen.softKeyLabels[1];
				if (distance(edgeX, edgeY, this.toX, this.toY) < distance(altX, altY, this.toX, this.toY)) {
				    this.fromX = edgeX;
				    this.fromY = edgeY;
				} else {
				    this.fromX = altX;
				    this.fromY = altY;
				}

				// Flight time is 3 timer units per pixel of distance.
				this.timer = distance(this.fromX, this.fromY, this.toX, this.toY) * 300 / 100;
				this.moveTime = this.timer;
				this.setState(14, 1);
				this.screenX = this.fromX;
				this.screenY = this.fromY;
				GameScreen.playSound(51, 1);
			    }
			    break;
			}
			case 1: {
			    GameScreen.hideReachMarks();
			    this.setState(14, 2);
			    break;
			}
			case 2: {
			    // Position is interpolated from the entry point; when less than 100 units remain
			    // the payload is fired and the second leg toward the exit begins.
			    this.screenX = GameScreen.lerp(this.fromX, this.toX, this.moveTime - this.timer, this.moveTime, false);
			    this.screenY = GameScreen.lerp(this.fromY, this.toY, this.moveTime - this.timer, this.moveTime, false);
			    if (this.timer < 100) {
				this.engaged = true;

				this.getScreenRect(GameScreen.softKeyIcons, this.screenX, this.screenY);
				int launchX = GameScreen.softKeyIcons[0] + (GameScreen.softKeyIcons[2] << 1) / 4;
				int launchY = GameScreen.softKeyIcons[1] + (GameScreen.softKeyIcons[3] << 1) / 4;

				// Type 21 projectiles use speed 2000 and effect 41; others 1000 and 28.
				GameScreen.fireProjectileDetailed(launchX, launchY, this.toX, this.toY, this.stats[4] == 21 ? 2000 : 1000, GameScreen.iconSprites[17], this.stats[13], false, this.stats[4] == 21 ? 41 : 28);
				this.playAttackSound();
				this.fromX = this.screenX;
				this.fromY = this.screenY;
				this.toX = this.exitX;
				this.toY = 0;
				this.moveTime = distance(this.fromX, this.fromY, this.toX, this.toY) * 300 / 100;
				this.timer = this.moveTime;
				this.setState(14, 3);
				// Entry 22 triggers the strike on the target tile; hasStruck allows the plane to
				// end its flight afterwards.
				if (GameScreen.hasEntry(22)) {
				    this.hasStruck = true;
				    GameScreen.attackTile(GameScreen.getTile(this.posX, this.posY), this);
				}
			    }
			    break;
			}
			case 3: {
			    this.screenX = GameScreen.lerp(this.fromX, this.toX, this.moveTime - this.timer, this.moveTime, false);
			    this.screenY = GameScreen.lerp(this.fromY, this.toY, this.moveTime - this.timer, this.moveTime, false);
			    if (GameScreen.hasEntry(22)) {
				this.hasStruck = true;
				GameScreen.attackTile(GameScreen.getTile(this.posX, this.posY), this);
			    }
			    // The plane dies (state 9) once it has struck and the leg is done or it has left
			    // the camera area or level bounds.
			    if (this.hasStruck && (this.timer == 0 || !GameScreen.isNearRect(this.screenX, this.screenY, GameScreen.cameraX, GameScreen.cameraY, 240, 320) || !GameScreen.isInLevelBounds(this.screenX, this.screenY))) {
				this.setState(9, 0);
			    }
			    break;
			}
		    }
		    // The timer only runs on the two flying legs.
		    if (this.subState == 2 || this.subState == 3) {
			this.timer -= delta;
			this.timer = MathUtil.max(this.timer, 0);
		    }
		    break;
		}
		case 15: {
		    // Once the liftoff animation ends, an entry is posted and a looping animation is set.
		    if (this.sprite.isFinished()) {
			GameScreen.addEntry(36, true);
			this.setAnim(3, -1);
		    }
		    break;
		}
		case 16: {
		    this.timer -= delta;
		    this.timer = MathUtil.max(this.timer, 0);
		    // The camera offset is added, so this flight stays fixed on screen while the view
		    // scrolls.
		    this.screenX = GameScreen.lerp(this.fromX, this.toX, this.moveTime - this.timer, this.moveTime, false) + GameScreen.cameraX;
		    this.screenY = GameScreen.lerp(this.fromY, this.toY, this.moveTime - this.timer, this.moveTime, false) + GameScreen.cameraY;
		    if (this.timer <= 0) {
			GameScreen.addEntry(37);
		    }
		    break;
		}
		case 17: {
		    // With no points left, wandering waits for the next turn.
		    if (this.movePoints <= 0) {
			return;
		    }

		    int remainingMoves = this.movePoints;
		    boolean noStep = true;

		    // Steps chain from the end of the route, so the walk continues until the points are
		    // spent or no neighbour fits; a step may take the total below zero.
		    Tile next = this.pickNextCell();
		    this.route.clear();
		    for (; remainingMoves > 0 && next != null; next = this.pickNextCell()) {
			remainingMoves -= next.moveCost;
			noStep = false;
			this.route.add(next);
		    }

		    // A planned walk queues state 17 again so wandering continues after the move.
		    if (!noStep) {
			this.queuedState = 17;
			this.resumeMove();
			return;
		    }

		    int newChoice;
		    // No step was possible: a different row is chosen and the turn ends; choiceTable has
		    // four rows, so the loop ends.
		    do {
			newChoice = MathUtil.random(0, choiceTable.length);
		    } while (newChoice == this.choiceIndex);

		    this.choiceIndex = newChoice;
		    this.movePoints = 0;
		    break;
		}
		case 18: {
		    break;
		}
	    }
	}
    }

    final int getVisionRange() {
	int visionRange = this.stats[21];
	// Owner 0 units see one tile further and owner 7 cities three tiles further.
	if (this.stats[0] == 0 && !this.isCity()) {
	    ++visionRange;
	}

	if (this.stats[0] == 7 && this.isCity()) {
	    visionRange += 3;
	}

	return visionRange;
    }

    /**
     * Substate 0 starts, 1 steps tile by tile, 2 waits for move points, 3 finishes the move.
     */
    private void updateMoving(int delta) {
	switch (this.subState) {
	    case 0: {
		this.setState(1, 1);
		// A zero timer makes the first step start on the next call.
		this.timer = 0;
		this.firstStep = true;
	        break;
	    }
	    case 1: {
		this.timer -= delta;
		this.timer = MathUtil.max(this.timer, 0);
		if (this.timer == 0) {
		    // Each time the timer expires, the unit is snapped to the end of its segment before
		    // the next step is taken.
		    if (!this.firstStep) {
			this.screenX = this.toX;
			this.screenY = this.toY;
		    }
		    else {
			this.firstStep = false;
		    }

		    if (this.stats[0] == GameScreen.playerCiv) {
			GameScreen.revealArea(this.posX, this.posY, this.getVisionRange());
		    }

		    // No further step: either the route is used up or blocked (takeNextStep empties it),
		    // or points ran out with route left.
		    if (!this.takeNextStep()) {
			this.setAnim(this.stats[36] + 6 + this.heading, -1);
			if (this.route.size == 0) {
			    // With points left, or a capture queued, the move finishes in substate 3;
			    // otherwise the unit waits in substate 2 and selection moves on.
			    if (this.movePoints > 0 || this.queuedState == 7 && this.queuedSubState == 5) {
				this.setState(1, 3);
			    }
			    else {
				this.setState(1, 2);
				if (GameScreen.activeUnit == this) {
				    GameScreen.cancelSelection();
				}
			    }

			    // A player combat unit that arrives as the active unit gets its reachable targets
			    // marked.
			    if (GameScreen.isPlayerUnit(this) && this.isCombatant() && GameScreen.activeUnit == this && GameScreen.collectTargets(this, -1, GameScreen.nearbyUnits)) {
				GameScreen.flagAllDirty(GameScreen.nearbyUnits);
			    }


			} else {
			    // Route left but no points: substate 2 continues the walk once beginTurn refills
			    // the points.
			    this.setState(1, 2);
			    if (GameScreen.activeUnit == this) {
				GameScreen.cancelSelection();
			    }
			}

			if (this.movePoints == 0) {
			    GameScreen.addEntry(20);
			}

			return;
		    }

		    // The new segment starts this frame, so its timer is charged for this tick at once.
		    this.timer -= delta;
		    this.timer = MathUtil.max(this.timer, 0);
		}

		this.screenX = GameScreen.lerp(this.fromX, this.toX, this.moveTime - this.timer, this.moveTime, false);
		this.screenY = GameScreen.lerp(this.fromY, this.toY, this.moveTime - this.timer, this.moveTime, false);
	        break;
	    }
	    case 2: {
		// Once points are back, walking resumes; if no step can be taken, the move finishes.
		if (this.movePoints > 0 && !this.takeNextStep()) {
		    this.setState(1, 3);
		}
	        break;
	    }
	    case 3: {
		// When hasMultipleUnits reports the tile for this unit's combatant flag, the unit steps
		// off to a free neighbour or goes idle if none exists.
		if (GameScreen.hasMultipleUnits(this.posX, this.posY, this.isCombatant())) {
		    this.stopPath();
		    this.opponent = null;
		    Tile landing = GameScreen.findFreeNeighbor(this.posX, this.posY);
		    if (landing != null) {
			this.route.add(landing);
			this.resumeMove();
		    } else {
			this.clearTarget();
		    }

		    return;
		}

		// Otherwise the queued order, such as an attack or capture, resumes next tick; with no
		// opponent the unit is also set idle.
		this.resumeQueued = true;
		if (this.opponent == null) {
		    this.clearTarget();
		}
	        break;
	    }
	}

    }

    public final void setOpponent(MapUnit unit) {
	this.opponent = unit;
    }

    /**
     * A tile is entered as long as some points remain before it: 3 points with costs 2,2 give true
     * though the total ends at -1. An empty list gives true.
     */
    public final boolean hasMovesFor(ObjectList tiles) {
	int remainingMP = this.movePoints;

	for (int i = 0; i < tiles.size; ++i) {
	    if (remainingMP <= 0) {
		return false;
	    }

	    Tile tile = (Tile) tiles.items[i];
	    remainingMP -= tile.moveCost;
	}

	return true;
    }

    /**
     * Drops every order and goes idle, including queued states and road targets.
     */
    public final void cancelOrders() {
	this.orderPending = false;
	this.queuedState = -1;
	this.queuedSubState = -1;
	this.route.clear();
	this.targetCell = null;
	this.clearTargets();
	this.clearTarget();
    }

    private void clearTargets() {
	this.destY = -1;
	this.destX = -1;
	this.originY = -1;
	this.originX = -1;
    }

    /**
     * True while the tile's road type is below the requested level.
     */
    private static boolean isBelowLimit(Tile tile, int limit) {
	return tile.roadType < limit;
    }

    /**
     * Ends a road order: the shown path is cleared and any queued state is resumed on the next
     * tick.
     */
    private void cancelMove() {
	GameScreen.clearPath();
	this.resumeQueued = true;
	this.clearTargets();
	this.clearTarget();
    }

    private void faceOpponent() {
	int direction = GameScreen.getDirection(this.posX, this.posY, this.opponent.posX, this.opponent.posY);
	this.heading = direction;
	// Engaged attackers use the attack bank (+12), units hit without being engaged the reaction
	// bank (+24), played once.
	this.setAnim(this.stats[36] + (this.engaged ? 12 : 24) + direction, 1);
    }

    private boolean isOnScreen() {
	return GameScreen.isTileOnScreen(this.posX, this.posY);
    }

    /**
     * Sounds play only for units on screen; cities pick by the player's era, units by their type,
     * and unlisted types stay silent.
     */
    private void playAttackSound() {
	if (this.isOnScreen()) {
	    int soundId = -1;
	    if (this.isCity()) {
		switch (GameScreen.playerEra) {
		    case 0:
		    case 1:
			soundId = 29;
			break;
		    case 2:
			soundId = 30;
			break;
		    case 3:
			soundId = 54;
			break;
		    default:
			soundId = 37;
		}
	    } else {
		switch (this.stats[4]) {
		    case 2:
			soundId = 32;
			break;
		    case 3:
		    case 5:
		    case 10:
			soundId = 29;
			break;
		    case 4:
		    case 6:
		    case 9:
		    case 12:
			soundId = 46;
			break;
		    case 7:
		    case 13:
			soundId = 38;
			break;
		    case 8:
		    case 11:
			soundId = 30;
			break;
		    case 14:
		    case 16:
		    case 17:
		    case 19:
			soundId = 54;
			break;
		    case 15:
		    case 18:
			soundId = 35;
			break;
		    case 20:
			soundId = 37;
			break;
		    case 21:
		    case 22:
			soundId = 56;
		}
	    }

	    if (soundId != -1) {
		GameScreen.playSound(soundId, 1);
	    }
	}
    }

    private void playWorkSound() {
	// Work sounds play on fire frames of the player's on-screen units, at most four times per unit
	// as the counter runs 0 to 3.
	if (this.isOnScreen() && this.findFireFrame() != -1 && GameScreen.isPlayerUnit(this) && this.workSoundCount <= 3) {
	    GameScreen.playSound(52, 1);
	    ++this.workSoundCount;
	}
    }

    /**
     * Looks at frames after prevStep up to the current one and returns the first whose leading
     * module is of type 5 and differs from the previous frame; -1 if none, which includes the case
     * where the animation wrapped.
     */
    private int findFireFrame() {
	Sprite frames = this.sprite.getSprite();
	int frameIndex = this.sprite.getFrameIndex();

	for (int i = this.prevStep; i < frameIndex; ++i) {
	    int frameId = frames.frameAt(this.sprite.getAnimation(), i + 1);
	    if (this.prevFrameId != frameId && frames.getModuleType(frames.getModule(frameId, 0)) == 5) {
		return frameId;
	    }
	}

	return -1;
    }

    private void fireProjectiles2() {
	int frameId = this.findFireFrame();
	if (frameId == -1) {
	    return;
	}

	Sprite frames = this.sprite.getSprite();
	int flags = frames.getFlags(this.sprite.getAnimation(), this.sprite.getFrameIndex());
	this.opponent.getScreenRect(GameScreen.softKeyIcons, this.opponent.screenX, this.opponent.screenY);
	int targetX = this.opponent.screenX;
	// Shots aim at the opponent's x and a quarter of the way down its screen rectangle.
	int targetY = GameScreen.softKeyIcons[1] + (GameScreen.softKeyIcons[3] >> 2);
	int module = 0;

	// One projectile is spawned for each leading module of type 5; flag bits 1 and 2 mirror the
	// module's offset in x and y.
	while (module < frames.getModuleCount(frameId) && frames.getModuleType(frames.getModule(frameId, module)) == 5) {
	    int offsetX = frames.getModuleX(frameId, module);
	    int offsetY = frames.getModuleY(frameId, module);
	    if ((flags & 1) != 0) {
		offsetX = -offsetX;
	    }

	    if ((flags & 2) != 0) {
		offsetY = -offsetY;
	    }

	    offsetX = this.screenX + offsetX;
	    offsetY = this.screenY + offsetY;
	    // Speed grows by 66 per module, so a volley spreads out in time.
	    GameScreen.fireProjectile(offsetX, offsetY, targetX, targetY, 200 + module * 66, GameScreen.iconSprites[17], this.stats[13]);
	    ++module;
	}

	this.playAttackSound();
    }

    /**
     * Picks a random row of choiceTable and enters wandering.
     */
    public final void startWander() {
	this.choiceIndex = MathUtil.random(0, choiceTable.length);
	this.setState(17, 0);
    }

    private Tile pickNextCell() {
	int cellX;
	int cellY;
	// The next cell is taken next to the end of the planned route, or next to the unit if the
	// route is empty.
	if (this.route.size > 0) {
	    cellX = ((Tile) this.route.items[this.route.size - 1]).row;
	    cellY = ((Tile) this.route.items[this.route.size - 1]).col;
	} else {
	    cellX = this.posX;
	    cellY = this.posY;
	}

	int pick = MathUtil.random(0, 2);
	Tile first = GameScreen.getNeighborAt(cellX, cellY, choiceTable[this.choiceIndex][pick]);
	// A neighbour counts only with a non-negative move cost and if canMoveTo allows it for this
	// owner; if neither entry of the row fits, null ends the walk.
	if (first.moveCost >= 0 && GameScreen.canMoveTo(first, 87, this.stats[0])) {
	    return first;
	} else {
	    Tile second = GameScreen.getNeighborAt(cellX, cellY, choiceTable[this.choiceIndex][1 - pick]);
	    return second.moveCost >= 0 && GameScreen.canMoveTo(second, 87, this.stats[0]) ? second : null;
	}
    }

    /**
     * Applies one hit from attacker to target, handles a target reaching 0, and posts floating
     * damage text.
     */
    private static final void applyDamage(MapUnit attacker, MapUnit target) {
	int damage = GameScreen.estimateDamage(attacker, target);
	// A defending target takes 70 percent: 10 damage becomes 7.
	if (target.defending) {
	    damage = damage * 7 / 10;
	}

	int oldHp = target.stats[8];
	int newHp = oldHp - damage;
	// A dead attacker cannot kill: the target is left at 1 instead.
	if (newHp <= 0 && attacker.stats[8] <= 0) {
	    newHp = 1;
	}

	target.setStat(8, MathUtil.max(newHp, 0));
	if (newHp <= 0) {
	    // A city at 0 is captured by a melee attacker (the player goes through a message first in
	    // replay mode) or razed by owner 4; ranged and artillery hits leave it at 1.
	    if (target.isCity()) {
		if (!attacker.isRanged() && !attacker.isArtillery()) {
		    int attackerOwner = attacker.getOwner();
		    if (attackerOwner == GameScreen.playerCiv) {
			GameScreen.attackingUnit = target;
			GameScreen.defendingUnit = attacker;
			if (GameScreen.replayMode) {
			    GameScreen.showMessageNoText(18, 4);
			} else {
			    GameScreen.captureCity(target, attacker);
			}
		    } else if (attackerOwner == 4) {
			GameScreen.razeCity(target);
			GameScreen.refreshViewport(true);
		    } else {
			GameScreen.captureCity(target, attacker);
		    }
		} else {
		    target.setStat(8, 1);
		    // The shown loss is the part of the hit that still took effect, down to 1.
		    if (oldHp > 1) {
			target.getScreenRect(GameScreen.softKeyIcons, target.screenX, target.screenY);
			GameScreen.addMessage("-" + (oldHp - 1), target.screenX, target.screenY - GameScreen.softKeyIcons[3], 3, 255, 1, 0, false);
		    }
		}
	    } else {
		// A killed unit posts a notice for the player; the player's owner 2 gains a culture point
		// and owner 9 a gold piece per kill.
		if (GameScreen.isPlayerUnit(target)) {
		    GameScreen.putSlot(4, target);
		}

		if (GameScreen.isPlayerUnit(attacker)) {
		    if (attacker.stats[0] == 2) {
			++GameScreen.culturePoints;
			GameScreen.refreshStatus();
		    } else if (attacker.stats[0] == 9) {
			++GameScreen.gold;
		    }
		}
	    }
	} else {
	    target.getScreenRect(GameScreen.softKeyIcons, target.screenX, target.screenY);
	    if (damage > 0) {
		GameScreen.addMessage("-" + damage, target.screenX, target.screenY - GameScreen.softKeyIcons[3], 3, 255, 1, 0, false);
	    }

	    if (GameScreen.isPlayerUnit(target) && target.isCity()) {
		GameScreen.putSlot(3, target);
	    }
	}

	// A city that attacked uses up its attack for the turn.
	if (attacker.isCity() && attacker.engaged) {
	    attacker.canAttack = false;
	    GameScreen.addEntry(19);
	}

	// An owner 13 unit that killed its attacker with its counterblow heals 2.
	if (attacker.stats[8] <= 0 && target.stats[0] == 13 && !target.isCity()) {
	    target.heal(2);
	}
    }

    public final void startAirstrike(Tile destination) {
	// The counter rises here and falls when the aircraft is removed in state 9.
	GameScreen.unitCount++;
	this.hasStruck = false;
	// The plane's tile is set to the target at launch, so the strike and the flight path use it.
	this.posX = destination.row;
	this.posY = destination.col;
	this.setState(14, 0);
    }

    public final void startLiftoff() {
	this.setAnim(1, 1);
	this.setState(15, 0);
    }

    public final void startSpaceFlight() {
	this.toX = 120;
	this.fromX = 120;
	this.fromY = 370;
	this.toY = 0;
	// A vertical climb from y 370 to 0 at 15 timer units per pixel: 370 * 15 = 5550.
	this.timer = this.moveTime = distance(this.fromX, this.fromY, this.toX, this.toY) * 1500 / 100;
	this.setAnim(2, -1);

	this.setState(16, 0);
    }

    private static int distance(int x1, int y1, int x2, int y2) {
	return MathUtil.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    public final void switchState(int newState) {
	this.setState(newState, 0);
    }

    // The state a map entity rests in with no order (clearTarget's state): 0, for a city as for a unit.
    public final int getIdleState() {
	return 0;
    }

    /**
     * Only the pending fields change; tick applies them at its next call.
     */
    private void setState(int newState, int newSubState) {
	this.nextState = newState;
	this.nextSubState = newSubState;
    }

    /**
     * Spends the rest of the turn; the player earns 30 scaled by the step value, plus half for
     * owner 20: a step value of 100 gives 30, or 45 for owner 20.
     */
    public final void collectBounty() {
	if (this.movePoints > 0) {
	    Tile tile = GameScreen.getTile(this.posX, this.posY);
	    GameScreen.refreshTile(tile);
	    this.movePoints = 0;
	    if (GameScreen.isPlayerUnit(this)) {
		GameScreen.enemyCities.add(tile);
		int reward = 30 * GameScreen.getCurrentStepValue() / 100;
		if (this.stats[0] == 20) {
		    reward += reward / 2;
		}

		GameScreen.gold += reward;
	    }
	}
    }

    /**
     * Back to idle with no opponent; the resting animation returns for ground units, and selection
     * moves on if no points are left.
     */
    public final void clearTarget() {
	this.opponent = null;
	this.engaged = false;
	this.defending = false;
	this.setState(0, 0);
	if (!this.isAirUnit() && this.sprite != null) {
	    this.setAnim(this.stats[36] + 6 + this.heading, -1);
	}
	if (GameScreen.activeUnit == this && this.movePoints <= 0) {
	    GameScreen.cancelSelection();
	}
    }

    /**
     * A carrier holds at most one unit, and only combat units can board; boarding links both ends
     * and hides the unit in state 10.
     */
    public final boolean tryLoadInto(MapUnit transport, boolean queued) {
	if (transport.garrisonLink != null) return false;
	if (!this.isCombatant()) return false;

	GameScreen.addEntry(15);
	transport.garrisonLink = this;
	this.garrisonLink = transport;
	this.setState(10, 0);
	if (GameScreen.activeUnit == this) {
	    GameScreen.cancelSelection();
	}

	return true;
    }

    /**
     * Drops the route and queued state but keeps the current state.
     */
    public final void stopPath() {
	this.queuedState = -1;
	this.queuedSubState = -1;
	this.route.clear();
    }

    /**
     * States 3, 4 and 5 count as resting for isBusy and hasPendingOrders.
     */
    private boolean isResting() {
	return this.state == 3 || this.state == 4 || this.state == 5;
    }

    public final boolean isStepping() {
	return this.state == 1 && this.subState == 1;
    }

    /**
     * Puts the unit in state 3, which beginTurn clears again when an order is pending and healTurn
     * clears at full health.
     */
    public final void sleep() {
	this.orderPending = false;
	this.stopPath();
	this.setState(3, 0);
	this.setAnim(this.stats[36] + 6 + this.heading, -1);
    }

    public final void startDemolish() {
	if (this.movePoints > 0) {
	    this.targetCell = GameScreen.getTile(this.posX, this.posY);
	    // Clearing takes 3 turns, counted down in beginTurn.
	    this.targetCell.clearTime = 3;
	    this.setState(13, 0);
	    this.setAnim(this.stats[36] + 12, -1);
	    this.movePoints = 0;
	    GameScreen.addEntry(20);
	}
    }

    /**
     * Nothing happens without points; otherwise the turn is spent and beginTurn counts down the
     * target's buildTime.
     */
    public final void startImprovement(Tile target) {
	if (this.movePoints > 0) {
	    this.targetCell = target;
	    this.setState(11, 0);
	    this.setAnim(this.stats[36] + 12, -1);
	    this.movePoints = 0;
	    GameScreen.addEntry(20);
	}
    }

    /**
     * Starts a road job: walk to the target, lay a road up to roadLevel, then head back toward the
     * origin.
     */
    public final void setMoveOrder(int destX, int destY, int originX, int originY, int roadLevel) {
	this.destX = destX;
	this.destY = destY;
	this.originX = originX;
	this.originY = originY;
	this.roadLevel = roadLevel;
	this.setState(12, 0);
    }

    public final boolean isFullHealth() {
	return this.stats[8] == this.stats[9];
    }

    public final boolean isWorker() {
	return this.category == 1 && this.stats[4] == 1;
    }

    public final boolean isSettler() {
	return this.category == 1 && this.stats[4] == 0;
    }

    public final boolean isCity() {
	return this.category == 0;
    }

    public final boolean isSpecialUnit() {
	return this.category == 1 && this.stats[4] == 23;
    }

    public final boolean isSpaceport() {
	return this.category == 3 && this.stats[4] == 24;
    }

    public final boolean isNuke() {
	return this.category == 1 && this.stats[4] == 21;
    }

    public final boolean isSameTile(MapUnit other) {
	return this.posX == other.posX && this.posY == other.posY;
    }

    public final boolean hasLinkedCapital() {
	return this.linkedCapital != null;
    }

    /**
     * Needs points and a combat unit; all points are spent and the fight starts in state 7
     * substate 0.
     */
    public final void setAttackTarget(MapUnit target) {
	if (this.movePoints > 0 && this.isCombatant()) {
	    this.opponent = target;
	    this.movePoints = 0;
	    // A zero volley timer lets a city fire its first shot on the first volley tick.
	    this.volleyTimer = 0;
	    this.canAttack = false;
	    this.engaged = true;
	    GameScreen.addEntry(20);
	    this.setState(7, 0);
	}
    }

    /**
     * Checks whether the route can be walked; for combat units the last tile is left out while it
     * holds a unit not on their side, and it is restored before returning.
     */
    public final boolean selectTargets(ObjectList tiles) {
	int remainingMps = this.movePoints;
	Tile last = (Tile) tiles.items[tiles.size - 1];
	boolean removedLast = false;
	MapUnit other = last.firstUnit();
	boolean canEnter = true;
	if (this.isCombatant()) {
	    for (; other != null; other = last.nextUnit()) {
		if (!GameScreen.sameSide(this, other)) {
		    removedLast = true;
		    tiles.remove(last);
		    break;
		}
	    }
	}

	// Walks the tiles while points last, in the same way as hasMovesFor.
	for (int i = 0; i < tiles.size; ++i) {
	    Tile tile = (Tile) tiles.items[i];
	    if (remainingMps <= 0) {
		break;
	    }

	    remainingMps -= tile.moveCost;
	    int unitsOnTile = tile.collectUnits(GameScreen.nearbyUnits);

	    for (int j = 0; j < unitsOnTile; ++j) {
		MapUnit u = (MapUnit) GameScreen.nearbyUnits.items[j];
		// only units on the final reachable step matter
		if (remainingMps > 0 && i != tiles.size - 1) {
		    continue;
		}

		// Combat units are blocked by living enemy combat units, and by living city units on a
		// tile before the last.
		if (this.isCombatant() && u.isCombatant() && (!u.isCity() || !GameScreen.sameSide(this, u) && i != tiles.size - 1) && u.stats[8] > 0) {
		    canEnter = false;
		    break;
		}

		// Civilians are blocked by other civilians and by any unit not on their side.
		if (this.isCivilian() && (u.isCivilian() || !GameScreen.sameSide(this, u))) {
		    canEnter = false;
		    break;
		}
	    }
	}

	if (removedLast) {
	    tiles.add(last);
	}

	return canEnter;
    }

    /**
     * Turns this unit into a city of its owner on its tile; it becomes the capital when the owner
     * has no city yet.
     */
    public final MapUnit foundCity() {
	MapUnit city = GameScreen.createUnit(0, 4, 0, true);
	city.setStat(7, GameScreen.nextCityNameId(this.stats[0]));
	city.setStat(0, this.stats[0]);
	city.posX = this.posX;
	city.posY = this.posY;
	city.screenX = this.screenX;
	city.screenY = this.screenY;
	city.setCapital(GameScreen.countCities(this.stats[0]) == 0);

	city.startTurn(true);
	if (GameScreen.isPlayerUnit(city)) {
	    GameScreen.revealArea(this.posX, this.posY, city.getVisionRange());
	    GameScreen.markUnitVisible(city);
	}

	// The founding unit is removed before the city is attached to the map.
	GameScreen.removeUnit(this, false, false);
	GameScreen.attachUnit(city);
	GameScreen.addEntry(14);
	GameScreen.addEntry(3);
	GameScreen.advisorEnabled = true;
	GameScreen.refreshViewport(false);
	GameScreen.clearTileMarks(this.posX, this.posY, 2);
	GameScreen.recalcAllResources();
	if (GameScreen.isPlayerUnit(city)) {
	    GameScreen.updateHudValues();
	    GameScreen.refreshItemList(false);
	    GameScreen.refreshStatus();
	}

	// The first unit on the tile in state 5 becomes the new city's garrison.
	Tile tile = GameScreen.getTile(this.posX, this.posY);
	MapUnit u = tile.firstUnit();

	while (u != null) {
	    if (u.state == 5) {
		u.tryLoadInto(city, false);
		break;
	    }

	    u = tile.nextUnit();
	}

	return city;
    }

    public final void approachAndAttack() {
	// The route is shortened by the range stat 10 so the unit stops within range of the target.
	for (int i = 0; i < this.stats[10] && this.route.size > 0; ++i) {
	    this.route.removeAt(this.route.size - 1);
	}

	this.queuedState = 7;
	this.queuedSubState = 0;
	this.engaged = true;
	// With no route left the unit goes straight to substate 3, which resumes the queued attack
	// next tick.
	if (!this.resumeMove()) {
	    this.setState(1, 3);
	}
    }

    /**
     * Queues a capture for after the move; with no route it starts at once through substate 3.
     */
    public final void approachAndCapture() {
	this.queuedState = 7;
	this.queuedSubState = 5;
	if (!this.resumeMove()) {
	    this.setState(1, 3);
	}
    }

    /**
     * Starts walking when a route exists and drops any pending resume.
     */
    public final boolean resumeMove() {
	if (this.route.size > 0) {
	    this.resumeQueued = false;
	    this.setState(1, 0);
	    return true;
	} else {
	    return false;
	}
    }

    // Takes the next route step if the way ahead can be entered; clears the route otherwise.
    private boolean takeNextStep() {
	// Nothing happens without a route or without points.
	if (this.route.size <= 0 || this.movePoints <= 0) {
	    return false;
	}

	int mpLeft = this.movePoints;
	boolean canProceed = false;
	int routeIndex = 0;

	// Scans ahead while points last to find an enterable tile; the unit then always steps onto
	// route[0].
	while (routeIndex < this.route.size) {
	    Tile tile = (Tile) this.route.items[routeIndex];
	    int unitsOnTile = tile.collectUnits(GameScreen.nearbyUnits);
	    int tileOwner = -1;
	    if (tile.ownerCity != null) {
		tileOwner = tile.ownerCity.stats[0];
	    }

	    // A tile owned by a third side, neither this owner nor an opposing one, blocks the route.
	    if (tileOwner != -1 && this.stats[0] != tileOwner && !GameScreen.isOpposing(this.stats[0], tileOwner)) {
		break;
	    }

	    if (unitsOnTile == 0 && mpLeft > 0) {
		canProceed = true;
		break;
	    }

	    if (unitsOnTile > 0 && mpLeft > 0) {
		boolean clear = true;

		for (int i = 0; i < unitsOnTile; ++i) {
		    MapUnit u = (MapUnit) GameScreen.nearbyUnits.items[i];
		    // Combat units are held by living enemy combat units, including enemy city units;
		    // non-combat units block each other.
		    if (clear && this.isCombatant() && u.isCombatant() && (!u.isCity() || u.isCity() && !GameScreen.sameSide(this, u))
			    && u.stats[8] > 0) {
			clear = false;
		    }

		    if (clear && !this.isCombatant() && !u.isCombatant()) {
			clear = false;
		    }

		    // Civilians are held by anyone not on their side, as are combat units with no target
		    // meeting a foreign civilian.
		    if (clear && (this.isCivilian() || this.isCombatant() && this.opponent == null && u.isCivilian())
			    && !GameScreen.sameSide(this, u)) {
			clear = false;
		    }
		}

		if (clear) {
		    canProceed = true;
		    break;
		}
	    }

	    mpLeft -= tile.moveCost;
	    ++routeIndex;
	}

	// Example: points 3, route costs 2 and 5 to an empty tile; the step goes to the first tile and
	// leaves 1 point.
	if (canProceed) {
	    Tile next = (Tile) this.route.items[0];
	    this.route.removeAt(0);
	    this.movePoints -= next.moveCost;
	    this.movePoints = MathUtil.max(this.movePoints, 0);
	    // Off-screen AI steps take 10 timer units; others take stat 54, or 300 when that is 0.
	    int stepDuration = 10;
	    if (GameScreen.isPlayerUnit(this) || GameScreen.isTileOnScreen(this.posX, this.posY) || GameScreen.isTileOnScreen(next.row, next.col)) {
		stepDuration = this.stats[54];
		if (stepDuration == 0) {
		    stepDuration = 300;
		}
	    }

	    int prevX = this.posX;
	    int prevY = this.posY;
	    int newX = next.row;
	    int newY = next.col;
	    int stepSound = 34;
	    this.targetCell = null;
	    // A step onto the current tile spends the cost but returns true without moving.
	    if (prevY != newY || prevX != newX) {
		GameScreen.getTile(this.posX, this.posY).removeUnit(this);
		// The step sound plays only when points remain, the move is visible or the unit is active,
		// and the walk animation is showing.
		if (this.movePoints > 0 && (GameScreen.activeUnit == this || GameScreen.isTileOnScreen(prevX, prevY) || GameScreen.isTileOnScreen(newX, newY))
			&& this.animId >= 6 && this.animId <= 11) {
		    switch (this.stats[4]) {
			case 5:
			    stepSound = 49;
			    break;
			case 6:
			case 7:
			case 12:
			    stepSound = 36;
			    break;
			case 16:
			case 18:
			case 19:
			case 20:
			    stepSound = 33;
			    break;
		    }

		    GameScreen.playSoundIfIdle(stepSound, 1, false);
		}

		this.posY = newY;
		this.posX = newX;
		GameScreen.getTile(this.posX, this.posY).addUnit(this);
		// A carried unit moves with its carrier between tile lists.
		MapUnit passenger = this.garrisonLink;
		if (passenger != null && passenger.state == 10) {
		    GameScreen.getTile(passenger.posX, passenger.posY).removeUnit(passenger);
		    passenger.posY = newY;
		    passenger.posX = newX;
		    passenger.screenX = GameScreen.tileColumnX(newX, newY);
		    passenger.screenY = GameScreen.tileRowY(newX);
		    GameScreen.getTile(newX, newY).addUnit(passenger);
		}
		GameScreen.addEntry(3);
		// The segment runs from the old tile's centre to the new one, for updateMoving to
		// interpolate.
		this.fromX = GameScreen.tileColumnX(prevX, prevY);
		this.fromY = GameScreen.tileRowY(prevX);
		this.toX = GameScreen.tileColumnX(newX, newY);
		this.toY = GameScreen.tileRowY(newX);
		this.moveTime = stepDuration;
		this.timer = stepDuration;
		this.heading = GameScreen.getDirection(prevX, prevY, newX, newY);
		// The walk animation is changed only when the heading differs, so it keeps running across
		// steps.
		if (this.sprite.getAnimation() != this.stats[36] + this.heading) {
		    this.setAnim(this.stats[36] + this.heading, -1);
		}

		this.setState(1, 1);
	    }

	    return true;
	} else {
	    // A blocked route is dropped as a whole.
	    this.route.clear();
	    return false;
	}
    }

    /**
     * Writes x, y, width and height of the first frame into rect, using softKeyLabels as scratch
     * space.
     */
    public final void getScreenRect(short[] rect, int offsetX, int offsetY) {
	Sprite sprite = this.sprite == null ? GameScreen.iconSprites[this.typeId] : this.sprite.getSprite();
	int frameId = 0;
	int flags = 0;
	if (this.sprite != null) {
	    frameId = this.sprite.getSprite().frameAt(this.sprite.getAnimation(), 0);
	    flags = sprite.getFlags(this.sprite.getAnimation(), 0);
	}

	// A frame's first rectangle is used if it has one; otherwise its bounds, turned from corners
	// into width and height.
	if (sprite.getRectCount(frameId) > 0) {
	    sprite.getFrameRect(frameId, 0, GameScreen.softKeyLabels, flags);
	    GameScreen.softKeyLabels[0] += offsetX;
	    GameScreen.softKeyLabels[1] += offsetY;
	} else {
	    sprite.getBounds(GameScreen.softKeyLabels, frameId, offsetX, offsetY, flags);
	    GameScreen.softKeyLabels[2] -= GameScreen.softKeyLabels[0];
	    GameScreen.softKeyLabels[3] -= GameScreen.softKeyLabels[1];
	}

	rect[0] = (short) GameScreen.softKeyLabels[0];
	rect[1] = (short) GameScreen.softKeyLabels[1];
	rect[2] = (short) GameScreen.softKeyLabels[2];
	rect[3] = (short) GameScreen.softKeyLabels[3];
    }

    public final boolean isSpecialBuilding() {
	return this.category == 3 && this.stats[4] == 25;
    }

    /**
     * Cities heal 1 a turn; units heal only with points left: 3 on an own city tile, 2 in own
     * territory and 1 elsewhere.
     */
    public final void healTurn() {
	switch (this.category) {
	    case 0:
		if (this.stats[8] < this.stats[9]) {
		    this.heal(1);
		}
		break;
	    case 1:
		if (this.movePoints > 0 && this.stats[8] < this.stats[9]) {
		    Tile tile = GameScreen.getTile(this.posX, this.posY);
		    if (tile.getOwner() == this.stats[0]) {
			if (GameScreen.isCityTile(tile)) {
			    this.heal(3);
			} else {
			    this.heal(2);
			}
		    } else {
			this.heal(1);
		    }

		    // At full health a sleeping unit, or a state 5 unit with no garrison link, wakes up.
		    if (this.stats[8] == this.stats[9] && (this.state == 5 && this.garrisonLink == null || this.state == 3)) {
			this.clearTarget();
			return;
		    }

		    return;
		}
	}

    }

    /**
     * Turn start: cities refill, recompute and advance production; units refill points and count
     * down work.
     */
    public final void beginTurn() {
	this.hasAttacked = false;
	switch (this.category) {
	    case 0:
		this.movePoints = 100;
		this.updateCityStats(true);
		// Production drains stat 14 a turn: cost 10 with 4 a turn goes 6, 2, -2 and completes on
		// the third turn.
		if (this.currentBuild != null) {
		    this.currentBuild.remainingCost -= this.stats[14];
		    if (this.currentBuild.remainingCost <= 0) {
			this.currentBuild.remainingCost = -1;
			this.finishProduction(this.currentBuild);
			if (GameScreen.isPlayerUnit(this.currentBuild) && this.currentBuild.category == 1) {
			    GameScreen.playSound(59, 1);
			    if (!this.currentBuild.isAirUnit()) {
				GameScreen.putSlot(6, this.currentBuild);
			    }
			}

			this.currentBuild = null;
			this.carryStatus = -2;
		    }
		}
		break;
	    case 1:
		this.movePoints = this.stats[32];
		// A sleeping unit with a pending order wakes.
		if (this.orderPending && this.state == 3) {
		    this.clearTarget();
		}
		// Work keeps points at 0 while turns remain, so the unit stays on the job.
		if (this.state == 13 && this.targetCell != null) {
		    --this.targetCell.clearTime;
		    if (this.targetCell.clearTime > 0) {
			this.movePoints = 0;
		    }
		}
		if (this.state == 11 && this.targetCell != null) {
		    --this.targetCell.buildTime;
		    if (this.targetCell.buildTime > 0) {
			this.movePoints = 0;
		    }
		}

		if (this.state == 12 && this.subState == 2) {
		    --this.roadTurns;
		    if (this.roadTurns > 0) {
			this.movePoints = 0;
		    }
		}

		this.selectCount = 0;
		int tileIndex;
		// State 6 ends as soon as an opposing unit is within vision range.
		if (this.state == 6) {
		    GameScreen.nearbyUnits.clear();
		    GameScreen.collectNearby(this.posX, this.posY, GameScreen.visibleUnits, this.stats[21]);

		    for (tileIndex = 0; tileIndex < GameScreen.visibleUnits.size; ++tileIndex) {
			Tile nearby = (Tile) GameScreen.visibleUnits.items[tileIndex];
			nearby.collectUnits(GameScreen.nearbyUnits);

			for (int unitIndex = 0; unitIndex < GameScreen.nearbyUnits.size; ++unitIndex) {
			    MapUnit other = (MapUnit) GameScreen.nearbyUnits.items[unitIndex];
			    if (GameScreen.isOpposing(this.getOwner(), other.getOwner())) {
				this.clearTarget();
				return;
			    }
			}
		    }
		}

		// State 18 ends within vision range + 1 on any enemy or any melee or mounted unit.
		if (this.state == 18) {
		    GameScreen.collectNearby(this.posX, this.posY, GameScreen.visibleUnits, this.stats[21] + 1);

		    for (tileIndex = 0; tileIndex < GameScreen.visibleUnits.size; ++tileIndex) {
			Tile nearby = (Tile) GameScreen.visibleUnits.items[tileIndex];
			nearby.collectUnits(GameScreen.nearbyUnits);

			for (int unitIndex = 0; unitIndex < GameScreen.nearbyUnits.size; ++unitIndex) {
			    MapUnit other = (MapUnit) GameScreen.nearbyUnits.items[unitIndex];
			    if (GameScreen.isEnemy(this, other) || other.isMelee() || other.isMounted()) {
				this.stopPath();
				this.clearTarget();
				return;
			    }
			}
		    }
		}
	}
    }

    /**
     * Health is capped at stat 9; the text shows the requested amount, so 9 of 10 healed by 3 ends
     * at 10 and shows +3.
     */
    private void heal(int healAmount) {
	this.setStat(8, MathUtil.min(this.stats[8] + healAmount, this.stats[9]));
	this.getScreenRect(GameScreen.softKeyIcons, this.screenX, this.screenY);
	GameScreen.addMessage("+" + healAmount, this.screenX, this.screenY - GameScreen.softKeyIcons[3], 3, 255, 2, 500, false);
    }

    public final void finishProduction(MapUnit item) {
	int itemType = item.stats[4];
	if (item.category == 1) {
	    if (item.isCombatant()) {
		// Upgrades 4 and 12 of the producing city each add one tier to a new combat unit.
		if (this.hasUpgrade(4)) {
		    item.advanceLevel(1);
		}

		if (this.hasUpgrade(12)) {
		    item.advanceLevel(1);
		}
	    }

	    GameScreen.placeUnit(item, this.stats[0], this.posX, this.posY);
	    if (item.isSpecialUnit()) {
		GameScreen.setTarget(item);
	    }
	} else if (item.category == 3) {
	    // A building marks its upgrade as built (2) and adds its stats to the city.
	    item.setStat(0, this.getOwner());
	    this.setUpgradeFlag(itemType, 2);
	    this.addBuildingStats(itemType);
	    if (GameScreen.isPlayerUnit(this)) {
		GameScreen.playSound(47, 1);
	    }
	}

	GameScreen.addEntry(16);
	GameScreen.playerUnits.add(item);
	this.clearTarget();
    }

    public final boolean isCapital() {
	return this.stats[30] == 1;
    }

    public final void setCapital(boolean capital) {
	this.setStat(30, capital ? 1 : 0);
	// Capitals get a star in front of their name.
	this.nameText = (capital ? "*" : "") + " " + MathUtil.getText(this.stats[7]);
    }

    /**
     * Adds stats 40 to 52 of a fresh template of this building to the city.
     */
    private void addBuildingStats(int buildingType) {
	MapUnit building = GameScreen.createUnit(3, 4, buildingType, false);
	this.addStat(40, building.stats[40]);
	this.addStat(41, building.stats[41]);
	this.addStat(42, building.stats[42]);
	this.addStat(43, building.stats[43]);
	this.addStat(44, building.stats[44]);
	this.addStat(45, building.stats[45]);
	this.addStat(46, building.stats[46]);
	this.addStat(47, building.stats[47]);
	this.addStat(49, building.stats[49]);
	this.addStat(50, building.stats[50]);
	this.addStat(51, building.stats[51]);
	this.addStat(52, building.stats[52]);
	this.addStat(48, building.stats[48]);
    }

    /**
     * Rebuilds the city's yields from scratch each call: baseline, owned tiles, buildings, marks,
     * growth, then percentage boosts last.
     */
    final void updateCityStats(boolean applyGrowth) {
	int extraCommerce = 0;
	int productionPercent = 0;
	int growthPercent = 0;
	int tradePercent = 0;
	// the points (stat 20) carried from earlier turns: the points % boosts only this turn's gain
	int pointsBefore = this.stats[20];
	if (this.isCapital()) {
	    this.setStat(15, 3);
	    this.setStat(23, GameScreen.capitalTrade);
	    this.setStat(14, 3);
	    this.setStat(19, 1);
	    // Stat 20 accumulates across turns: capitals add 1 each call and owner 8 adds 2.
	    this.addStat(20, 1);
	    if (this.stats[0] == 6) {
		productionPercent = 40;
	    }
	} else {
	    this.setStat(15, 0);
	    this.setStat(19, 0);
	    this.setStat(23, 0);
	    this.setStat(14, 1);
	}
	if (this.stats[0] == 8) {
	    this.addStat(19, 2);
	    this.addStat(20, 2);
	}

	this.setStat(2, 0);
	this.addStat(14, GameScreen.baseProduction);
	this.setStat(18, GameScreen.baseFood);
	// Every map tile is scanned; only those owned by this city add their yields and researched
	// bonuses.
	for (int row = 0; row < GameScreen.mapRows; ++row) {
	    for (int col = 0; col < GameScreen.mapCols; ++col) {
		Tile tile = GameScreen.tiles[row][col];
		if (tile.ownerCity != this) {
		    continue;
		}
		this.addStat(14, tile.getShields());
		this.addStat(18, tile.getFood());
		this.addStat(15, tile.getTrade());
		if (GameScreen.isPlayerUnit(this) && GameScreen.isMarked(5) && tile.hasBonusResource()) {
		    this.addStat(23, 1);
		}
		if (tile.requiredTech == -1) {
		    continue;
		}
		if (!GameScreen.isResearched(tile.requiredTech, GameScreen.isPlayerUnit(this))) {
		    continue;
		}
		this.addStat(14, tile.productionBonus);
		this.addStat(18, tile.foodBonus);
		this.addStat(15, tile.commerceBonus);
	    }
	}

	int population = this.stats[1];
	MapUnit building;
	for (int id = 0; id < this.upgradeFlags.length; ++id) {
	    if (!this.hasUpgrade(id)) {
		continue;
	    }
	    // For each built upgrade a fresh template is made and its flat and percent bonuses added.
	    building = GameScreen.createUnit(3, 4, id, false);
	    this.addStat(14, building.stats[51]);
	    this.addStat(18, building.stats[41]);
	    this.addStat(15, building.stats[49]);
	    this.addStat(19, building.stats[44]);
	    this.addStat(20, building.stats[44]);
	    this.addStat(2, building.stats[47]);
	    // Example: size 8 and value 5 add 8 * 5 / 10 = 4.
	    this.addStat(23, population * building.stats[42] / 10);
	    growthPercent += building.stats[45];
	    tradePercent += building.stats[43];
	    productionPercent += building.stats[52];
	}
	if (GameScreen.isPlayerUnit(this)) {
	    if (GameScreen.isMarked(5) && GameScreen.researchTech >= 0) {
		tradePercent += 15;
	    }
	    if (GameScreen.isMarked(0)) {
		this.addStat(18, 2);
		if (this.isCapital()) {
		    this.addStat(19, 5);
		}
	    }
	    if (GameScreen.isMarked(2)) {
		this.addStat(15, 3);
		if (this.isCapital()) {
		    this.addStat(15, this.stats[1] >> 1);
		}
	    }
	    if (GameScreen.isMarked(7)) {
		this.addStat(19, 5);
	    }
	    if (GameScreen.isMarked(8)) {
		this.addStat(14, 5);
	    }
	    if (GameScreen.isMarked(1)) {
		this.addStat(14, 1);
		this.addStat(19, 1);
	    }
	    if (GameScreen.isMarked(9) && this.isCapital()) {
		extraCommerce += 25;
	    }
	}
	// The commerce percent is stat 50 plus the capital's extra 25 under mark 9.
	int commercePercent = extraCommerce + this.stats[50];
	// Population above stat 27 adds one production per citizen.
	int surplus = this.stats[1] - this.stats[27];
	if (surplus > 0) {
	    this.addStat(14, surplus);
	}
	this.addStat(23, population);
	if (this.stats[0] == 3) {
	    tradePercent += 10;
	}
	if (this.hasLinkedCapital()) {
	    // Example: size 10 linked to a capital of 20 gives 10*12/10 + 20*30/100 = 18, plus 1 for
	    // owner 1.
	    int escortValue = this.stats[1] * 12 / 10 + this.linkedCapital.stats[1] * 30 / 100;
	    if (this.stats[0] == 1) {
		++escortValue;
	    }
	    this.setStat(16, escortValue);
	}
	if (this.stats[0] == 19 && this.isCapital()) {
	    this.boostStat(18, 50);
	}
	if (applyGrowth) {
	    this.addStat(24, this.getGrowthRate());
	}
	// Player production changes with happiness: +25 percent at tier 1, -50 percent at tier 3.
	if (GameScreen.isPlayerUnit(this)) {
	    if (GameScreen.happinessTier == 1) {
		productionPercent += 25;
	    } else if (GameScreen.happinessTier == 3) {
		productionPercent -= 50;
	    }
	}
	if (applyGrowth && this.stats[24] >= this.stats[25]) {
	    if (GameScreen.isPlayerUnit(this)) {
		GameScreen.addEntry(13);
	    }
	    // Surplus carries over: counter 25 with target 20 and stat 48 at 0 keeps 5; with stat 48
	    // at 50 and a target of 20 it keeps 25 + 10 - 20 = 15. The target is read before the size
	    // grows.
	    this.addStat(24, this.getGrowthTarget() * this.stats[48] / 100 - this.stats[25]);
	    this.addStat(1, 1);
	    this.setStat(25, this.getGrowthTarget());
	}
	// A negative counter shrinks the city by one, but not below 1, and growth restarts.
	if (this.stats[24] < 0) {
	    if (this.stats[1] > 1) {
		this.addStat(1, -1);
		++GameScreen.unitsLost[GameScreen.isPlayerUnit(this) ? 0 : 1];
	    }
	    this.setStat(25, this.getGrowthTarget());
	    this.setStat(24, 0);
	    if (GameScreen.isPlayerUnit(this)) {
		GameScreen.putSlot(11, this);
	    }
	}
	// Passing the threshold spends it and places a unit near the city; pointsBefore drops too, so
	// the later bonus counts only this turn's gain.
	int threshold = this.getUpgradeThreshold();
	if (this.stats[20] >= threshold) {
	    this.addStat(20, -threshold);
	    pointsBefore -= threshold;
	    GameScreen.placeNearUnit(this);
	}
	this.boostStat(15, commercePercent);
	this.boostStat(19, growthPercent);
	// Only the gain is boosted: points 10 before, 14 after, growth 50 percent adds 2.
	this.addStat(20, (this.stats[20] - pointsBefore) * growthPercent / 100);
	this.boostStat(23, tradePercent);
	this.boostStat(12, 0);
	this.boostStat(14, productionPercent);
	if (this.carryStatus == 2) {
	    this.addStat(23, this.stats[14] * 5 / 100);
	}
	if (this.carryStatus == 1) {
	    this.addStat(15, this.stats[14] * 5 / 100);
	}
	// Stat 23 is capped at 999.
	if (this.stats[23] > 999) {
	    this.setStat(23, 999);
	}
    }

    /**
     * The size index is clamped to the table: target = entry * 100 / step value; 40 at 100 gives
     * 40, or 30 for owner 11.
     */
    public final int getGrowthTarget() {
	int level = this.stats[1] - 1;
	if (level >= GameScreen.cityXs.length) {
	    level = GameScreen.cityXs.length - 1;
	}
	int target = GameScreen.cityXs[level] * 100 / GameScreen.getCurrentStepValue();
	if (this.stats[0] == 11) {
	    target -= target / 4;
	}
	return target;
    }

    /**
     * Stat 27 minus 7 indexes the table, clamped to both ends, then scaled like getGrowthTarget.
     */
    public final int getUpgradeThreshold() {
	int index = this.stats[27] - 7;
	if (index < 0) {
	    index = 0;
	} else if (index >= GameScreen.cityYs.length) {
	    index = GameScreen.cityYs.length - 1;
	}
	return GameScreen.cityYs[index] * 100 / GameScreen.getCurrentStepValue();
    }

    public final boolean hasUpgrade(int upgradeId) {
	return this.upgradeFlags[upgradeId] == 2;
    }

    public final boolean isUpgradeAvailable(int upgradeId) {
	return this.upgradeFlags[upgradeId] == 1;
    }

    public final void setUpgradeFlag(int upgradeId, int state) {
	this.upgradeFlags[upgradeId] = (byte) state;
    }

    public final void setUnitFlag(int id, int state) {
	this.unitFlags[id] = (byte) state;
    }

    public final int getUnitFlag(MapUnit unit) {
	return this.unitFlags[unit.stats[4]];
    }

    public final boolean isUnitAvailable(int id) {
	return this.unitFlags[id] == 1;
    }

    /**
     * flagType 1 checks the unit flags; any other value checks the upgrade flags.
     */
    public final boolean isFlagLocked(int flagType, int index) {
	if (flagType != 1) {
	    return this.upgradeFlags[index] == 3;
	} else {
	    return this.unitFlags[index] == 3;
	}
    }

    /**
     * Each citizen eats 2 food: food 10 at size 3 gives 4; happiness tier 2 cuts that to 1, and
     * tiers 3 and 4 stop positive growth.
     */
    public final int getGrowthRate() {
	int rate = this.stats[18] - 2 * this.stats[1];
	if (GameScreen.isPlayerUnit(this)) {
	    if (GameScreen.happinessTier == 2) {
		rate /= 4;
	    } else if ((GameScreen.happinessTier == 3 || GameScreen.happinessTier == 4) && rate > 0) {
		rate = 0;
	    }
	}
	return rate;
    }

    /**
     * -1 means no change; otherwise the remaining food is divided by the rate, rounded up.
     */
    public final int getTurnsToGrow() {
	int rate = this.getGrowthRate();
	if (rate == 0) {
	    return -1;
	}
	return GameScreen.ceilDiv(this.stats[25] - this.stats[24], rate);
    }

    /**
     * Busy means resting, out of points while idle, waiting, working or on a road job, or
     * producing something.
     */
    public final boolean isBusy() {
	return this.isResting()
		|| this.movePoints == 0 && (this.state == 0 || this.state == 1 && this.subState == 2 || this.state == 11 || this.state == 12 || this.state == 13)
		|| this.currentBuild != null;
    }

    /**
     * True while stepping or finishing a move, while a state change is still pending, or while in
     * combat.
     */
    public final boolean isAnimating() {
	return this.state == 1 && this.subState != 2 || this.state != this.nextState || this.subState != this.nextSubState || this.isInCombat();
    }

    public final boolean isInCombat() {
	return this.state == 7 || this.nextState == 7;
    }

    /**
     * Only the two flying legs (substates 2 and 3) count; setup does not.
     */
    public final boolean isFlying() {
	return this.state == 14 && (this.subState != 0 && this.subState != 1);
    }

    /**
     * Anything but a plain idle unit with an empty route, no road origin and no production counts
     * as pending.
     */
    public final boolean hasPendingOrders() {
	return this.isResting() || this.queuedState == 17
		|| !(this.state == 0 && this.nextState == 0 || this.state == 1 && this.subState == 2 && this.route.size == 0)
		|| this.route.size > 0 || this.originY != -1 || this.carryStatus != -2;
    }

    public final void startProduction(int category, int type) {
	this.setCarried(GameScreen.createUnit(category, 4, type, false));
    }

    /**
     * A fresh copy of the template becomes the build, so the template is not changed.
     */
    public final void setCarried(MapUnit unit) {
	if (unit == null) {
	    return;
	}

	this.currentBuild = unit.copy();
	this.carryStatus = -1;
	this.currentBuild.remainingCost = this.currentBuild.getBuildCost();
	// Builds with stat 35 set trigger a resource recalculation for the owner.
	if (this.currentBuild.stats[35] != -1) {
	    GameScreen.recalcResources(this.getOwner());
	}
    }

    /**
     * Finishes the build at once without checking its remaining cost.
     */
    public final void completeCarried() {
	this.finishProduction(this.currentBuild);
	this.currentBuild = null;
	this.carryStatus = -2;
    }

    /**
     * Example: cost 50 with 20 left gives 60; with nothing in production it returns 100.
     */
    public final int getCarriedPercent() {
	if (this.currentBuild == null) {
	    return 100;
	}
	int total = this.currentBuild.getBuildCost();
	return (total - this.currentBuild.getRemainingCost()) * 100 / total;
    }

    /**
     * Example: stat 5 of 80 at step value 100 costs 80; buildings cost 25 percent less (60) when
     * the player's civ is 17, whoever owns them.
     */
    public final int getBuildCost() {
	int cost = this.stats[5] * 100 / GameScreen.getCurrentStepValue();
	if (this.category == 3 && GameScreen.playerCiv == 17) {
	    cost -= cost * 25 / 100;
	}
	return cost;
    }

    public final int getRemainingCost() {
	return this.remainingCost != -1 ? this.remainingCost : this.getBuildCost();
    }

    /**
     * Text ids for units and buildings are offset by their type stat.
     */
    public final String toString() {
	if (this.category == 0) {
	    return "< City: " + MathUtil.getText(this.stats[7]) + " >";
	} else if (this.category == 1) {
	    return "< Unit: " + GameScreen.getText(this.stats[0]) + "'s " + MathUtil.getText(844 + this.stats[4]) + "(" + this.posX + ", " + this.posY + ") >";
	} else {
	    return "< Unit: " + MathUtil.getText(1026 + this.stats[4]) + ">";
	}
    }
}
