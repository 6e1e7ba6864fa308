import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
    private static boolean optionResumed = false;
    private static int tickCount;
    private static short repaintMode = 0;
    public static int state = -1;
    private static boolean stateChanged;
    private static boolean stateLocked;
    private static int[] stateStack;
    private static int[][] layoutTable;
    private static int layoutWidth;
    private static int menuItemCount;
    private static Image backgroundImage;
    private static int riverCount;
    private static byte[][] roadLayers;
    private static int specialCount;
    private static int mapWidth;
    private static int[] tileColors;
    private static int visibilityCount;
    public static short[] cityXs;
    private static int cityCount;
    private static short[] yearStepsSlow = {-4000, -2000, 30, -2000, -250, 20, -250, 1250, 10, 1250, 1700, 4, 1700, 1905, 2, 1905,
            32767, 1};
    private static short[] eraStartYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] eraScores = {100, 200, 300, 400, 500, 600, 700};
    static short[] turnLog;
    static int turnNumber;
    static int currentYear;
    static int difficulty;
    static int playerCount;
    private static boolean paused;
    private static boolean hidden;
    public static byte[] settings;
    public static Tile[][] tiles;
    private static short[][] tileCache;
    private static ObjectList pendingUnits = new ObjectList();
    public static MapUnit activeUnit = null;
    public static Image[] iconImages = new Image[35];
    public static int screenWidth;
    public static int screenHeight;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int scrollY;
    public static int scrollLimit;
    private static int scrollStep;
    public static MapUnit attackingUnit;
    private static int combatTimer;
    public static int attackStrength;
    private static int combatResult;
    private static int combatFrame;
    public static int gold;
    private static int goldIncome;
    private static int scienceIncome;
    private static int taxRate;
    public static int scienceRate;
    private static int luxuryRate;
    public static int research;
    public static int researchCost;
    private static byte[] techProgress = new byte[27];
    public static int[] knownTechs;
    private static boolean techChosen;
    private static boolean chartVisible;
    private static int chartHeight;
    private static boolean[] tutorialShown = new boolean[55];
    public static short[] cursorTile = new short[2];
    private static boolean tutorialActive;
    private static byte[] tutorialPages;
    private static ObjectList tutorialQueue = new ObjectList();
    private static int tutorialStep = -1;
    private static int hintX;
    private static int hintY;
    private static byte[][] advisorFlags = new byte[2][55];
    static boolean advisorEnabled;
    private static byte[] channelVolumes;
    private static byte[] channelTracks;
    private static byte[] channelPriorities;
    private static boolean[] channelPlaying;
    private static StringBuffer textBuffer;
    private static boolean[] resourceLoaded;
    private static boolean resourceError;
    private static boolean resourceBusy;
    static boolean lowMemory;
    private static String[] eventTexts;
    private static byte[] unitAttack;
    private static byte[] unitDefense;
    private static byte[] unitMoves;
    private static short[] unitCosts;
    private static byte[] unitTypes;
    private static int unitTypeCount;
    private static int selectedUnitType;
    private static ObjectList unitStack;
    private static ObjectList unitPath;
    public static int unitCount;
    private static int improvementCount;
    private static int buildingIndex;
    private static int buildingProgress;
    private static short[] buildingCosts;
    private static byte[][] buildingRequirements;
    private static byte[] buildingFlags;
    private static boolean buildMenuOpen;
    private static byte[] productionFlags;
    private static byte[][] diplomacyStates;
    private static int diplomacyTarget;
    private static int diplomacyOffer;
    private static int diplomacyAnswer;
    private static int diplomacyMood;
    private static boolean treatyPending;
    private static boolean warDeclared;
    private static int warTarget;
    private static ObjectList[] aiGroups;
    private static boolean aiReady;
    private static boolean aiDone;
    private static boolean aiSkipped;
    private static boolean aiAttacking;
    private static boolean aiDefending;
    private static boolean aiExpanding;
    private static short[][] reportTable;
    private static boolean reportOpen;
    private static boolean reportDirty;
    private static StringBuffer reportBuffer;
    private static int reportPage;
    private static boolean showGrid;
    private static short[] pathParents;
    private static short[] pathDepths;
    private static boolean[] pathClosed;
    private static int[][] unitPathCosts;
    private static byte[] directionXs;
    private static boolean sentry;
    private static boolean fortified;
    private static int musicIndex;
    private static boolean musicPlaying;
    private static Panel[] musicTracks;
    private static int[] musicLengths;
    private static Image[] portraitImages;
    private static String[] leaderNames;
    private static short[] leaderTraits;
    private static short[] leaderColors;
    private static short[] leaderCities;
    private static short[] leaderScores;
    private static short[] leaderPower;
    private static byte[] leaderMoods;
    private static byte[] leaderGovernments;
    private static short[] leaderGold;
    private static boolean[] leaderMet;
    private static int leaderIndex;
    private static int leaderCount;
    private static boolean edgesDirty;
    private static boolean coastDrawn;
    private static boolean drawCoast;
    private static boolean drawRivers;
    private static int riverFrame;
    private static int waveFrame;
    private static int waveTimer;
    private static boolean fogEnabled;
    private static boolean fogDirty;
    private static int fogRadius;
    private static ObjectList visibleCities;
    public static ObjectList nearbyUnits;
    private static int saveProgress;
    private static int saveTimer;
    private static boolean[][] unitAvailable;
    private static boolean[][] buildingAvailable;
    private static boolean availabilityDirty;
    private static boolean[] wondersBuilt;
    private static boolean wondersDirty;
    private static int wonderIndex;
    private static int wonderTimer;
    static boolean replayMode;
    public static short[][] replayEvents;
    public static short[] replayYears;
    private static short[] replayScores;
    private static byte[] victoryFlags;
    private static int spaceshipParts;

    private static boolean loadLevel(int index, boolean autoLoad) {
        directionXs = null;
        directionXs = MathUtil.loadResource(getDataFileName(index));
        resetWriter();
        if (directionXs != null && directionXs.length != 0) {
            waveTimer = readBufferUnsignedByte();
            scrollY = readBufferUnsignedByte();
            scrollLimit = readBufferUnsignedByte();
            specialCount = readBufferUnsignedByte();
            research = readBufferUnsignedByte();
            researchCost = readBufferUnsignedByte();
            riverCount = readBufferUnsignedByte();
            mapWidth = readBufferUnsignedByte();
            menuItemCount = readBufferUnsignedByte();
            chartHeight = readBufferUnsignedByte();
            leaderCount = readBufferUnsignedByte();
            // only the header is wanted
            if (autoLoad) {
                return true;
            }
            techProgress = readByteArray();
            paused = readBit();
            replayMode = readBit();
            fogEnabled = readBit();
            fogDirty = readBit();
            musicPlaying = readBit();
            availabilityDirty = readBit();
            edgesDirty = readBit();
            coastDrawn = readBit();
            resourceError = readBit();
            resourceBusy = readBit();
            warDeclared = readBit();
            drawRivers = readBit();
            buildMenuOpen = readBit();
            treatyPending = readBit();
            drawCoast = readBit();
            lowMemory = readBit();
            reportOpen = readBit();
            showGrid = readBit();
            sentry = readBit();
            fortified = readBit();
            tutorialShown = readBoolArray();
            pathClosed = readBoolArray();
            resourceLoaded = readBoolArray();
            channelPlaying = readBoolArray();
            replayYears = readShortArray();
            replayScores = readShortArray();
            victoryFlags = readByteArray();
            knownTechs = readIntArray();
            fogRadius = readBufferByte();
            Engine.setTableValue(41, 0, readBufferByte());
            if (index != 3) {
                unitPathCosts[8] = readIntArray();
            }
            screenWidth = (short) readBufferUnsignedShort();
            screenHeight = (short) readBufferUnsignedShort();
            luxuryRate = (short) readBufferUnsignedShort();
            combatTimer = readBufferUnsignedShort();
            scienceRate = (short) readBufferUnsignedShort();
            gold = readBufferInt();
            scienceIncome = (short) readBufferUnsignedShort();
            goldIncome = (short) readBufferUnsignedShort();
            taxRate = (short) readBufferUnsignedShort();
            attackStrength = (short) readBufferUnsignedShort();
            tickCount = (short) readBufferUnsignedShort();
            combatResult = (short) readBufferUnsignedShort();
            saveProgress = readBufferByte();
            tutorialStep = readBufferByte();
            hintX = (short) readBufferUnsignedShort();
            hintY = readBufferUnsignedByte();
            advisorFlags = readByteMatrix();
            cursorTile = readShortArray();
            currentYear = readBufferInt();
            difficulty = readBufferInt();
            turnNumber = readBufferInt();
            playerCount = readBufferInt();
            turnLog = readShortArray();
            warTarget = readBufferByte();
            spaceshipParts = (short) readBufferUnsignedShort();
            wonderIndex = readBufferByte();
            wonderTimer = readBufferByte();
            combatFrame = readBufferByte();
            improvementCount = readBufferByte();
            buildingIndex = readBufferByte();
            buildingProgress = (short) readBufferUnsignedShort();
            productionFlags = readByteArray();
            buildingCosts = readShortArray();
            buildingFlags = readByteArray();
            buildingRequirements = readByteMatrix();
            diplomacyMood = readBufferByte();
            diplomacyAnswer = (short) readBufferUnsignedShort();
            diplomacyOffer = readBufferByte();
            riverFrame = readBufferByte();
            waveFrame = readBufferByte();
            tileCache = readShortMatrix();
            replayEvents = readShortMatrix();
            saveTimer = readBufferByte();
            diplomacyStates = readByteMatrix();
            diplomacyTarget = readBufferByte();
            channelVolumes = readByteArray();
            channelTracks = readByteArray();
            channelPriorities = readByteArray();
            reportTable = readShortMatrix();
            tutorialPages = readByteArray();
            tutorialQueue.clear();
            short aiCount = (short) readBufferUnsignedShort();
            for (int slotIndex = 0; slotIndex < aiCount; slotIndex++) {
                byte[] aiData = readByteArray();
                tutorialQueue.add(aiData);
            }
            if (musicIndex == 1) {
                unitTypeCount = readBufferByte();
                selectedUnitType = (short) readBufferUnsignedShort();
                unitAttack = readByteArray();
                unitDefense = readByteArray();
                unitMoves = readByteArray();
                unitCosts = readShortArray();
                unitTypes = readByteArray();
                short textCount;
                String[] texts;
                if ((textCount = (short) readBufferUnsignedShort()) == -1) {
                    texts = null;
                } else {
                    texts = new String[textCount];
                    for (int textIndex = 0; textIndex < textCount; textIndex++) {
                        texts[textIndex] = readString();
                    }
                }
                eventTexts = texts;
                drawLabel(texts[0], unitAttack[0], unitTypes[0], unitDefense[0]);
                unitAvailable = readBoolMatrix();
                buildingAvailable = readBoolMatrix();
                wondersBuilt = readBoolArray();
                wondersDirty = readBit();
                chartVisible = readBit();
                tutorialActive = readBit();
                techChosen = readBit();
                for (int answerIndex = 0; answerIndex < Engine.getTableLength(62); answerIndex++) {
                    Engine.setTableFlag(62, answerIndex, readBit());
                }
                reportDirty = readBit();
                reportPage = (short) readBufferUnsignedShort();
                if (reportDirty) {
                    reportBuffer.setLength(0);
                    reportBuffer.append(readString());
                    Engine.setTableText(37, 2, reportBuffer.toString());
                }
            }
            unitCount = readBufferByte();
            int ownedListCount = readBufferUnsignedShort();
            unitStack.clear();
            for (int ownedIndex = 0; ownedIndex < ownedListCount; ownedIndex++) {
                MapUnit ownedUnit = readUnit();
                unitStack.add(ownedUnit);
            }
            int enemyListCount = readBufferUnsignedShort();
            unitPath.clear();
            for (int enemyIndex = 0; enemyIndex < enemyListCount; enemyIndex++) {
                MapUnit enemyUnit = readUnit();
                unitPath.add(enemyUnit);
            }
            aiReady = readBit();
            aiDone = readBit();
            aiExpanding = readBit();
            aiSkipped = false;
            aiAttacking = false;
            aiDefending = false;
            pendingUnits.clear();
            int unitCount = readBufferUnsignedShort();
            for (int unitIndex = 0; unitIndex < unitCount; unitIndex++) {
                int typeId = readBufferUnsignedByte();
                int posX = readBufferUnsignedByte();
                int posY = readBufferUnsignedByte();
                int category = readBufferUnsignedByte();
                MapUnit unit = new MapUnit(typeId, posX, posY, category);
                unit.stats = readShortArray();
                unit.state = readBufferByte();
                unit.nextState = readBufferByte();
                unit.subState = readBufferByte();
                unit.queuedState = readBufferByte();
                unit.nextSubState = readBufferByte();
                unit.queuedSubState = readBufferByte();
                unit.movePoints = readBufferUnsignedByte();
                unit.engaged = readBit();
                unit.showIcon = readBit();
                unit.detected = readBit();
                unit.actionDone = readBit();
                unit.needsRedraw = readBit();
                unit.startTurn(false);
                unit.hasMoved = readBit();
                unit.screenX = readBufferUnsignedShort();
                unit.screenY = readBufferUnsignedShort();
                unit.frameCount = readBufferByte();
                addKey(unit.getStat(0));
                if (unit.category == 0) {
                    unit.hitCount = readBufferUnsignedByte();
                    unit.ownedFlags = readByteArray();
                    unit.upgradeFlags = readByteArray();
                    unit.carryStatus = readBufferByte();
                    byte carriedType;
                    if ((carriedType = readBufferByte()) != -1) {
                        unit.carried = createUnit(carriedType, 4, readBufferByte(), true);
                        unit.carried.cachedMaxHp = (short) readBufferUnsignedShort();
                    }
                } else if (unit.category == 1) {
                    unit.animFrame = readBufferByte();
                    unit.animSpeed = readBufferByte();
                    unit.charges = readBufferByte();
                    unit.destY = readBufferByte();
                    unit.destX = readBufferByte();
                    unit.originX = readBufferByte();
                    unit.maxRange = readBufferByte();
                    unit.originY = readBufferByte();
                    unit.fromX = readBufferUnsignedShort();
                    unit.fromY = readBufferUnsignedShort();
                    unit.toX = readBufferUnsignedShort();
                    unit.toY = readBufferUnsignedShort();
                    unit.timer = (short) readBufferUnsignedShort();
                    unit.totalDistance = (short) readBufferUnsignedShort();
                    unit.moveDelay = readBufferByte();
                    unit.orderPending = readBit();
                    byte cellType;
                    if ((cellType = readBufferByte()) != -1) {
                        unit.targetCell = createTile(cellType, true);
                        unit.targetCell.value = (short) readBufferUnsignedShort();
                    }
                }
                pendingUnits.add(unit);
            }
            addKey(4);
            mapPixelHeight = readBufferUnsignedByte();
            mapPixelWidth = readBufferUnsignedByte();
            tiles = new Tile[mapPixelHeight][mapPixelWidth];
            for (int x = 0; x < tiles.length; x++) {
                for (int y = 0; y < tiles[x].length; y++) {
                    Tile tile = createTile(readBufferByte(), true);
                    tile.terrainType = readBufferByte();
                    tile.elevation = readBufferByte();
                    tile.featureType = readBufferByte();
                    tile.ownerId = readBufferByte();
                    tile.row = x;
                    tile.col = y;
                    short occupantIndex;
                    if ((occupantIndex = (short) readBufferUnsignedShort()) != -1) {
                        tile.occupant = (MapUnit) pendingUnits.items[occupantIndex];
                    }
                    tiles[x][y] = tile;
                }
            }
            for (int x = 0; x < tiles.length; x++) {
                for (int y = 0; y < tiles[x].length; y++) {
                    Tile tile = tiles[x][y];
                    tile.revealed = readBit();
                    tile.explored = readBit();
                }
            }
            // links between units are stored as indices into the unit list
            for (int unitIndex = 0; unitIndex < pendingUnits.size; unitIndex++) {
                MapUnit unit = (MapUnit) pendingUnits.items[unitIndex];
                short partnerIndex;
                if ((partnerIndex = (short) readBufferUnsignedShort()) != -1) {
                    unit.partner = (MapUnit) pendingUnits.items[partnerIndex];
                }
                if (unit.category == 1) {
                    int routeLength;
                    if ((routeLength = readBufferUnsignedByte()) > 0) {
                        for (int step = 0; step < routeLength; step++) {
                            Tile routeTile = getTile(readBufferUnsignedByte(), readBufferUnsignedByte());
                            unit.route.add(routeTile);
                        }
                    }
                } else {
                    short transporterIndex;
                    if (unit.category == 0 && (transporterIndex = (short) readBufferUnsignedShort()) != -1) {
                        MapUnit transporter = (MapUnit) pendingUnits.items[transporterIndex];
                        unit.transporter = transporter;
                        transporter.transporter = unit;
                    }
                }
            }
            addKey(4);
            markMoveTargets();
            return true;
        }
        return false;
    }

    private static void writeUnit(MapUnit unit) {
        writeByte(unit.posX);
        writeByte(unit.posY);
        writeByte(unit.typeId);
        writeByte(unit.category);
        writeByte(unit.sprite.getIndex());
        writeByte(unit.animSpeed);
        writeByte(unit.state);
        writeByte(unit.subState);
        writeByte(unit.nextState);
        writeBit(unit.waiting);
        writeShortArray(unit.stats);
    }

    private static MapUnit readUnit() {
        int posX = readBufferUnsignedByte();
        int posY = readBufferUnsignedByte();
        int typeId = readBufferUnsignedByte();
        byte category = readBufferByte();
        MapUnit unit = new MapUnit(typeId, posX, posY, category);
        unit.animFrame = readBufferByte();
        unit.animSpeed = readBufferByte();
        unit.state = readBufferByte();
        unit.subState = readBufferByte();
        unit.nextState = readBufferByte();
        unit.waiting = readBit();
        unit.stats = readShortArray();
        return unit;
    }

    private static String getDataFileName(int index) {
        switch (index) {
            case 0:
                return "ipl";
            case 1:
                return "wtr";
            case 2:
                return "qpl";
            case 3:
                switch (musicIndex) {
                    case 1:
                        return "rsw";
                    case 2:
                        return "rsq";
                    default:
                        return "rsi";
                }
            default:
                return null;
        }
    }

    public static final void fireProjectile(int startX, int startY, int endX, int endY, int speedPct, Sprite sprite, int spriteType) {
        fireProjectileDetailed(startX, startY, endX, endY, speedPct, sprite, spriteType, true, -1);
    }

    public static final void fireProjectileDetailed(int startX, int startY, int endX, int endY, int speedPct, Sprite sprite, int spriteType, boolean rotate, int mode) {
        if (!isNearRect(startX, startY, screenWidth, screenHeight, 240, 320) && !isNearRect(endX, endY, screenWidth, screenHeight, 240, 320)) {
            addEntry(22, false);
            return;
        }
        int slot = -1;
        for (int candidate = 0; candidate < 10; candidate++) {
            if (musicLengths[candidate * 13 + 7] == 0) {
                slot = candidate;
                break;
            }
        }
        if (slot != -1) {
            int deltaX = startX - endX;
            int deltaY = startY - endY;
            int distance = MathUtil.sqrt(deltaX * deltaX + deltaY * deltaY) * speedPct / 100;
            int base = slot * 13;
            musicLengths[base] = startX;
            musicLengths[base + 1] = startY;
            musicLengths[base + 2] = endX;
            musicLengths[base + 3] = endY;
            musicLengths[base + 8] = startX;
            musicLengths[base + 9] = startY;
            musicLengths[base + 5] = distance;
            musicLengths[base + 6] = distance;
            musicLengths[base + 10] = spriteType;
            musicLengths[base + 7] = 1;
            musicLengths[base + 11] = 0;
            musicLengths[base + 12] = mode;
            if (rotate) {
                int angle = MathUtil.normalizeAngle(MathUtil.atan2(-deltaX, -deltaY));
                int frame = sprite.getFrameIndex(sprite.getSequence(spriteType + 1, 0), 0);
                Image source = sprite.getImage(frame, 0);
                int width = source.getWidth();
                int height = source.getHeight();
                // square side large enough to hold the image at any angle
                int size = MathUtil.sqrt(height * height + width * width) + 1;
                int[] pixels = new int[width * height];
                source.getRGB(pixels, 0, width, 0, 0, width, height);
                int[] padded = new int[size * size];
                int[] rotated = new int[size * size];
                int half = size >> 1;
                int angleIndex = MathUtil.angleIndex(angle);
                int cos = MathUtil.cosOf(angleIndex);
                int sin = MathUtil.sinOf(angleIndex);
                int offsetX = (size - width) / 2;
                int offsetY = (size - height) / 2;
                for (int row = 0; row < size; row++) {
                    if (row >= offsetY && row < offsetY + height) {
                        for (int col = 0; col < size; col++) {
                            if (col >= offsetX && col < width + offsetX) {
                                padded[row * size + col] = pixels[(row - offsetY) * width + col - offsetX];
                            }
                        }
                    }
                }
                for (int x = 0; x < size; x++) {
                    for (int y = 0; y < size; y++) {
                        int srcX = half + MathUtil.roundFixed((x - half) * cos + (y - half) * sin);
                        int srcY = half + MathUtil.roundFixed((y - half) * cos - (x - half) * sin);
                        if (srcX >= 0 && srcY >= 0 && srcX < size && srcY < size) {
                            rotated[y * size + x] = padded[srcY * size + srcX];
                        }
                    }
                }
                portraitImages[slot] = Image.createRGBImage(rotated, size, size, true);
                musicLengths[base + 11] = 1;
            }
            if (musicTracks[slot] == null) {
                musicTracks[slot] = new Panel();
            }
            musicTracks[slot].setSprite(sprite);
            musicTracks[slot].start(spriteType, 1);
        }
    }

    public static final void addMessage(String text, int screenX, int screenY, int targetX, int targetY, int mode, int duration, boolean persistent) {
        leaderNames[leaderIndex] = text;
        leaderTraits[leaderIndex] = leaderColors[leaderIndex] = (short) screenX;
        leaderCities[leaderIndex] = leaderScores[leaderIndex] = (short) screenY;
        leaderMoods[leaderIndex] = 3;
        leaderPower[leaderIndex] = 255;
        leaderGovernments[leaderIndex] = (byte) mode;
        leaderMet[leaderIndex] = false;
        leaderGold[leaderIndex] = (short) duration;
        leaderIndex = ++leaderIndex % 20;
    }

    public static final int estimateDamage(MapUnit attacker, MapUnit defender) {
        int attack = attacker.computeStrength(true);
        int defense = defender.computeStrength(false);
        int maxHealth = attacker.getStat(9);
        int health = attacker.isCity() ? maxHealth : attacker.getStat(8);
        int factor;
        if (defender.isCity()) {
            factor = 7;
            attack += attack * attacker.getStat(55) / 100;
        } else if (attacker.isCity()) {
            factor = 2;
        } else {
            factor = 5;
        }
        int halfAttack = attack / 2;
        return MathUtil.clamp((halfAttack + halfAttack * health / maxHealth) * factor / defense, 1);
    }

    private static int compareUnitsByDistance(MapUnit attacker, MapUnit defender) {
        boolean wasEngaged = attacker.engaged;
        attacker.engaged = true;
        int defenderHealth = defender.getStat(8);
        int damageDealt = estimateDamage(attacker, defender);
        int remaining;
        if ((remaining = defender.getStat(8) - damageDealt) <= 0) {
            attacker.engaged = wasEngaged;
            return Integer.MAX_VALUE;
        }
        if (!attacker.isGuarding() && !attacker.isRetreating()) {
            // simulate the counterattack with the defender's reduced health
            defender.setStat(8, MathUtil.clamp(remaining, 0));
            int damageTaken = estimateDamage(defender, attacker);
            int attackerRemaining = attacker.getStat(8) - damageTaken;
            defender.setStat(8, defenderHealth);
            attacker.engaged = wasEngaged;
            if (attackerRemaining <= 0) {
                return Integer.MIN_VALUE;
            }
            return damageDealt - damageTaken;
        }
        attacker.engaged = wasEngaged;
        return damageDealt;
    }

    private static void chooseMoveTarget(int tx, int ty) {
        Tile tile = getTile(tx, ty);
        boolean occupied = tile.hasOccupant();
        boolean idle = tileHasIdle(tx, ty, true);
        int count = fillCellList(tx, ty, nearbyUnits);
        MapUnit target = null;
        for (int candidateIndex = 0; candidateIndex < count; candidateIndex++) {
            MapUnit candidate = (MapUnit) nearbyUnits.items[candidateIndex];
            if (!isPlayerUnit(candidate) && (occupied ? candidate.isCity() : !idle || candidate.isCombatant())) {
                target = candidate;
            }
        }
        if (target == null) {
            return;
        }
        int owner = target.getStat(0);
        if (!isOpposing(scrollY, owner)) {
            scrollStep = owner;
            attackingUnit = target;
            showMenu(20, 4, (String) null);
            return;
        }
        if (!activeUnit.isGuarding() && !activeUnit.isRetreating()) {
            Tile lastTile = (Tile) visibleCities.items[visibleCities.size - 1];
            if (lastTile.getOwner() != -1 && lastTile.getOwner() != scrollY && !isOpposing(scrollY, lastTile.getOwner())) {
                scrollStep = lastTile.getOwner();
                attackingUnit = target;
                showMenu(20, 4, (String) null);
                return;
            }
            queueMove(target);
            finishMove();
            return;
        }
        queueMove(target);
        finishMove();
    }

    private static void selectTargetAt(int x, int y) {
        MapUnit unit = getTile(x, y).getUnit(0);
        int owner = unit.getStat(0);
        if (!isOpposing(scrollY, owner)) {
            scrollStep = owner;
            attackingUnit = unit;
            showMenu(20, 4, (String) null);
            addEntry(21, true);
            return;
        }
        if (unit != null) {
            beginMove(unit);
        }
    }

    private static void beginMove(MapUnit target) {
        ObjectList.copy(visibleCities, activeUnit.route);
        visibleCities.clear();
        activeUnit.setPartner(target);
        activeUnit.startReturn();
        activeUnit.orderPending = false;
    }

    private static void queueMove(MapUnit target) {
        if (!activeUnit.isGuarding() && !activeUnit.isRetreating()) {
            ObjectList.copy(visibleCities, activeUnit.route);
            visibleCities.clear();
            activeUnit.setPartner(target);
            activeUnit.trimRoute();
            activeUnit.orderPending = false;
            return;
        }
        activeUnit.setAttackTarget(target);
    }
}
