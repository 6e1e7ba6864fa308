import javax.microedition.lcdui.Graphics;

/**
 * One map cell (GameScreen.tiles[row][col]), and also a tile template: the catalogue of tile types
 * (GameScreen.neighbourTiles) is read from pack "/3" entry 1 by GameScreen.loadTileData, and every map
 * cell starts as a copy() of one template.
 *
 * Tile record in "/3" entry 1 (after a u16 count; s8 = signed byte, u16 = unsigned short, 65535 = -1):
 *   u16 typeIndex      type id (save files store it in a byte, so ids stay below 128)
 *   u16 baseTypeId     the type this one is built on and turns back into (canTransform), and whose
 *                      worker recipes list it; -1 for base terrain and special-resource tiles
 *   s8  level          land class; < 0 = sea (not land, drawn as water)
 *   s8  moveCost       move points to enter; <= 0 = cannot be entered
 *   u8  special        1 = bonus resource (hasBonusResource)
 *   u16 baseId         /6 sprite of the terrain
 *   u16 altId          /6 sprite drawn over it (-1 = none)
 *   u16 secondaryId    /6 sprite drawn over that (-1 = none)
 *   s8  improvement    resource/improvement kind 0..7 (-1 = none); GameScreen.getMappedIndex(kind)
 *                      is the tech that reveals it; kinds < 5 are the food-like ones
 *   s8  foodBonus      extra food      } added by the callers to the base yield once
 *   s8  commerceBonus  extra trade     } requiredTech is researched
 *   s8  productionBonus extra shields  }
 *   u8  solid          1 = high ground: revealing it reveals its neighbours too (spreads)
 *   s16 amount         amount of the tile's resource kind (resource scores)
 *   s8  food, shields, trade           base yield (setFood, setShields, setTrade)
 *   s8  overlay        kind 0..7 the map generator places this template for (-1 = plain)
 *   s8  terrain        terrain class (barbarians appear on class 0; cells keep it when a hidden
 *                      resource is swapped); the /6 sprite of that number on tile (0,0) gives the
 *                      hex cell size
 *   s8  defenseBonus   added to the defence of units on the tile
 *   s8  requiredTech   tech needed to build it and to get its bonus yield (-1 = none)
 *   s8  actionId       unit-menu action that builds it (-1 = not buildable)
 *   s8  buildTime      turns a worker needs to build it
 *   s8  capacity       > 0: units may be put down here from a neighbouring cell
 *   s8  edgeFlags      bit 0: the tile is a ruin (isRuin)
 */
public class Tile {

    // ---- template data (copied by copy()) ----
    public int typeIndex;
    public int baseTypeId = -1;
    public int level;
    public int moveCost;
    public boolean special;
    public int baseId;
    public int altId = -1;
    public int secondaryId = -1;
    public int improvement = -1;
    public int foodBonus;
    public int commerceBonus;
    public int productionBonus;
    public boolean solid;
    public int amount;
    private int food;
    private int shields;
    private int trade;
    public int overlay = -1;
    public int terrain;
    public int defenseBonus;
    public int requiredTech = -1;
    public int actionId = -1;
    public int buildTime;
    public int capacity;
    public int edgeFlags;

    // ---- cell state ----
    public int row;
    public int col;
    /** civ index that owns the cell, -1 = none */
    public int ownerId = -1;
    /** the city that works the cell (its territory), null = none */
    public MapUnit ownerCity;
    /** fog cleared for the player */
    public boolean explored;
    public boolean revealed;
    /** the cell's graphics must be recomputed (GameScreen.refreshTiles) */
    public boolean needsUpdate;
    public boolean inSight;
    public boolean selectable;
    public boolean reachable;
    public boolean dimmed;
    /** good city site */
    public boolean marked;
    public boolean visited;
    public boolean blocked;
    /** fallout: a worker must clear it (clearTime) before anything else is done here */
    public boolean locked;
    public boolean impassable;
    public int clearTime;
    /** road level laid on the cell (GameScreen.layRoad): 0 road, 1 railroad, -1 = no road */
    public int roadType = -1;
    public short value;
    public int terrainType;
    public int elevation;
    public int featureType;
    public int region = -1;
    public int movement;
    /** display state: frame of the baseId sprite, position variant, sides facing other terrain */
    public int frame;
    public int variant;
    public int borderMask;
    // path finding scratch
    public int pathCost;
    public int weight;
    public Tile pathMark;
    /** the MapUnits on the cell (cities included) */
    public ObjectList units = new ObjectList(4);

    // 0 = a cell of the map, 1 = the outer border ring (water, no region)
    private int layer;
    // firstUnit/nextUnit iteration
    private int unitCursor;
    private MapUnit cursorUnit;

    // fallback colours when no sprite is loaded: sea, then terrain classes
    private static final int SEA_COLOR = 0x2A5CAA;
    private static final int[] LAND_COLORS = {
        0x5CA83C, 0xA8A048, 0xDCCB84, 0x8C7A5A, 0x2E7D32, 0xD8D8D8, 0x6E6E6E, 0x4F8F6F
    };
    private static final int CELL_WIDTH = 24;
    private static final int CELL_HEIGHT = 24;

    /**
     * A new independent cell of this template's type: the template data, position and display state
     * are copied; owner, units, fog and the other cell state start fresh.
     */
    public Tile copy() {
        Tile t = new Tile();
        t.typeIndex = typeIndex;
        t.baseTypeId = baseTypeId;
        t.level = level;
        t.moveCost = moveCost;
        t.special = special;
        t.baseId = baseId;
        t.altId = altId;
        t.secondaryId = secondaryId;
        t.improvement = improvement;
        t.foodBonus = foodBonus;
        t.commerceBonus = commerceBonus;
        t.productionBonus = productionBonus;
        t.solid = solid;
        t.amount = amount;
        t.food = food;
        t.shields = shields;
        t.trade = trade;
        t.overlay = overlay;
        t.terrain = terrain;
        t.defenseBonus = defenseBonus;
        t.requiredTech = requiredTech;
        t.actionId = actionId;
        t.buildTime = buildTime;
        t.capacity = capacity;
        t.edgeFlags = edgeFlags;
        t.row = row;
        t.col = col;
        t.frame = frame;
        t.variant = variant;
        // The copy never takes over layer, so it is always a map cell (layer 0) and its region
        // follows only from level: 0 for land, -1 for sea. Call setLayer afterwards for
        // border-ring cells.
        t.region = t.isLand() ? 0 : -1;
        return t;
    }

    public void setFood(byte v) {
        food = v;
    }

    public void setShields(byte v) {
        shields = v;
    }

    public void setTrade(byte v) {
        trade = v;
    }

    /** Base food yield; callers add foodBonus when requiredTech is known. */
    public int getFood() {
        return food;
    }

    /** Base shield yield; callers add productionBonus when requiredTech is known. */
    public int getShields() {
        return shields;
    }

    /** Base trade yield; callers add commerceBonus when requiredTech is known. */
    public int getTrade() {
        return trade;
    }

    public int getOwner() {
        return ownerId;
    }

    public void setOwner(int owner) {
        ownerId = owner;
    }

    /** Clears (v != 0) or restores (v == 0) the fog on the cell. */
    public void setExplored(int v) {
        explored = v != 0;
    }

    public boolean isLand() {
        return layer == 0 && level >= 0;
    }

    /** A land cell that can be entered: a city site or a place to stand on. */
    public boolean isFree() {
        return isLand() && moveCost > 0;
    }

    public boolean isHidden() {
        return !explored;
    }

    public boolean hasBonusResource() {
        return special;
    }

    public boolean isRuin() {
        return (edgeFlags & 1) != 0;
    }

    /** After the fog is cleared here, the reveal goes on from this cell (high ground). */
    public boolean spreads() {
        return solid;
    }

    /** The cell is built on another type and can turn back into it (GameScreen.updateTile). */
    public boolean canTransform() {
        return baseTypeId != -1;
    }

    /** The cell holds an improvement a worker built (it can be pillaged). */
    public boolean isBuilt() {
        // Only types built on another type and made by a unit action qualify; base terrain and
        // untransformable types never do.
        return baseTypeId != -1 && actionId != -1;
    }

    /** The cell must first be turned into the default terrain (GameScreen.getDefaultTile). */
    public boolean hasDefaultTile() {
        return GameScreen.getDefaultTile(this) != null;
    }

    /** True if the cell holds no improvement kind or the given one (automatic work mode 'kind'). */
    public boolean allowsImprovement(int kind) {
        // A cell with no improvement kind accepts any kind.
        return improvement == -1 || improvement == kind;
    }

    /**
     * Sets the layer the cell belongs to: 0 = a map cell, 1 = the outer border ring, drawn as
     * water and part of no land region.
     */
    public void setLayer(int layer) {
        this.layer = layer;
        // The border ring is never part of a land region; refresh() keeps region at -1 there,
        // because isLand() is false for layer != 0.
        if (layer != 0) {
            region = -1;
        }
    }

    /** Makes this a bare graphic: /6 sprite spriteId, frame frame (the selection overlay). */
    public void setTerrain(int spriteId, int frame) {
        baseId = spriteId;
        altId = -1;
        secondaryId = -1;
        this.frame = frame;
        // The variant is set to the frame too, so pickFrame, as called by refresh or
        // updateNeighbors, returns the same frame (modulo the count) for sprites with fewer than
        // 64 frames.
        variant = frame;
    }

    // ---- units on the cell ----

    public void addUnit(MapUnit unit) {
        // A unit is listed at most once, so a repeated add is harmless and removeUnit removes it
        // completely.
        if (!units.contains(unit)) {
            units.add(unit);
        }
    }

    public void removeUnit(MapUnit unit) {
        units.remove(unit);
    }

    /** Starts an iteration over the units on the cell: the first one, null if none. */
    public MapUnit firstUnit() {
        unitCursor = 0;
        cursorUnit = units.size > 0 ? (MapUnit) units.items[0] : null;
        return cursorUnit;
    }

    /** The next unit of the iteration begun by firstUnit(), null at the end. */
    public MapUnit nextUnit() {
        // if the current unit was removed meanwhile, the next one has moved into its place
        if (unitCursor < units.size && units.items[unitCursor] == cursorUnit) {
            unitCursor++;
        }
        // Null is returned once the cursor runs past the end, including when the last units were
        // removed during the iteration.
        cursorUnit = unitCursor < units.size ? (MapUnit) units.items[unitCursor] : null;
        return cursorUnit;
    }

    public MapUnit getUnit(int i) {
        return i >= 0 && i < units.size ? (MapUnit) units.items[i] : null;
    }

    public int getUnitCount() {
        return units.size;
    }

    /** Puts the units on the cell into list (emptied first); returns their number. */
    public int collectUnits(ObjectList list) {
        // The units are copied into list, so callers can move or remove units while walking the
        // list without disturbing it.
        list.clear();
        for (int i = 0; i < units.size; i++) {
            list.add(units.items[i]);
        }
        return list.size;
    }

    public boolean isOccupied() {
        return units.size > 0;
    }

    public boolean hasCity() {
        for (int i = 0; i < units.size; i++) {
            if (((MapUnit) units.items[i]).isCity()) {
                return true;
            }
        }
        return false;
    }

    /** A unit on the cell that another may join: the first one that is neither a city nor a combatant. */
    public MapUnit getOccupant() {
        for (int i = 0; i < units.size; i++) {
            MapUnit u = (MapUnit) units.items[i];
            if (!u.isCity() && !u.isCombatant()) {
                return u;
            }
        }
        return null;
    }

    /**
     * The unit that defends the cell next: a living combatant, else another living unit, else the
     * living city; null if none is left.
     */
    public MapUnit findDefender() {
        // Only the first city seen is kept, as a last resort.
        MapUnit other = null;
        MapUnit city = null;
        for (int i = 0; i < units.size; i++) {
            MapUnit u = (MapUnit) units.items[i];
            if (u.getStat(8) <= 0) {
                continue;
            }
            if (u.isCity()) {
                if (city == null) {
                    city = u;
                }
            } else if (u.isCombatant()) {
                return u;
            } else if (other == null) {
                other = u;
            }
        }
        // A non-combatant unit is preferred over the city, so the city defends only when it is the
        // last living unit on the cell.
        return other != null ? other : city;
    }

    // ---- graphics ----

    /**
     * Recomputes the cell's graphics from its 6 neighbours (null = outside the map): borderMask gets
     * bit d for each side facing other terrain or the map edge.
     */
    public void updateNeighbors(Tile[] neighbours) {
        borderMask = 0;
        for (int d = 0; d < 6 && d < neighbours.length; d++) {
            Tile neighbour = neighbours[d];
            // An edge of the map counts as a border, like a side facing a different base sprite.
            if (neighbour == null || neighbour.baseId != baseId) {
                borderMask |= 1 << d;
            }
        }
        // A fixed mix of the position, so a cell gets the same variant every time it is
        // recomputed. It always lies in 0..255; for example row 2, col 3 gives 14 + 39 = 53.
        variant = (row * 7 + col * 13) & 0xFF;
        frame = pickFrame();
    }

    /** Derives the cell state that follows from its terrain (after the map is built). */
    public void refresh() {
        region = isLand() ? 0 : -1;
        frame = pickFrame();
        // After this the cell no longer counts as pending for GameScreen.refreshTiles.
        needsUpdate = false;
    }

    /** Frame of iconSprites[13] (the sea sprite: frames 0..2 are open water) for this cell. */
    public int waterFrame(int step) {
        // Adding 3 before the second % keeps the result in 0..2 when col + step is negative; for
        // example col 0, step -4 gives -1, then 2.
        return ((col + step) % 3 + 3) % 3;
    }

    /** Draws the terrain at screen x, y (a null Graphics queues it like GameScreen.drawSprite). */
    public void draw(Graphics g, int x, int y) {
        Sprite base = sprite(baseId);
        if (base != null) {
            GameScreen.drawSprite(g, base, clampFrame(base, frame), x, y, 0);
            Sprite s;
            if ((s = sprite(altId)) != null) {
                GameScreen.drawSprite(g, s, 0, x, y, 0);
            }
            if ((s = sprite(secondaryId)) != null) {
                GameScreen.drawSprite(g, s, 0, x, y, 0);
            }
        } else if (g != null) {
            // The & 0x7F keeps the index non-negative for negative terrain classes; for example
            // terrain -1 gives 127 % 8 = 7.
            g.setColor(isLand() ? LAND_COLORS[(terrain & 0x7F) % LAND_COLORS.length] : SEA_COLOR);
            // The fallback is a pointy hex 24 wide and 24 high: a 12-high middle band plus a
            // 6-high triangle above and below.
            int hw = CELL_WIDTH / 2;
            int qh = CELL_HEIGHT / 4;
            g.fillRect(x - hw, y - qh, CELL_WIDTH, qh * 2);
            g.fillTriangle(x - hw, y - qh, x + hw, y - qh, x, y - qh * 2);
            g.fillTriangle(x - hw, y + qh, x + hw, y + qh, x, y + qh * 2);
        }
    }

    // With a full set of 64 edge frames the frame follows borderMask, else the position variant.
    private int pickFrame() {
        Sprite s = sprite(baseId);
        if (s == null) {
            return 0;
        }
        int count = s.getFrameCount();
        // Six sides give a borderMask of 0..63, so a sprite with at least 64 frames has one frame
        // for each edge combination.
        if (count >= 64) {
            return borderMask;
        }
        // With fewer frames the variant spreads the cells over the frames; a sprite with no frames
        // falls back to frame 0.
        return count > 0 ? variant % count : 0;
    }

    private static int clampFrame(Sprite s, int f) {
        int count = s.getFrameCount();
        // A negative frame shows frame 0, and a frame past the end wraps round, so a stored frame
        // never indexes outside the sprite.
        return count > 0 && f >= 0 ? f % count : 0;
    }

    private static Sprite sprite(int id) {
        Sprite[] sprites = GameScreen.iconSprites;
        // Ids of -1 (none) and ids beyond the loaded set give null, which is what skips altId and
        // secondaryId in draw.
        if (sprites == null || id < 0 || id >= sprites.length) {
            return null;
        }
        return sprites[id];
    }
}
