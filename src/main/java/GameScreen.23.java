import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
    private static boolean busy = false;
    private static int bias;
    private static short stepValue = 0;
    public static int selectedIndex = -1;
    private static boolean optionEnabled;
    private static boolean optionActive;
    private static int[] values;
    private static int[][] valueTable;
    private static int stepIndex;
    private static int currentLevel;
    private static Image backgroundImage;
    private static int currentIndex;
    private static byte[][] byteTable;
    private static int difficultyLevel;
    private static int animFrame;
    private static int[] intBuffer;
    private static int bufferPosition;
    public static short[] shortData;
    private static int moveStep;
    private static short[] yearSteps = {-4000, -2000, 30, -2000, -250, 20, -250, 1250, 10, 1250, 1700, 4, 1700, 1905, 2, 1905,
            32767, 1};
    private static short[] eraYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static short[] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static short[] stepValues = {100, 200, 300, 400, 500, 600, 700};
    static short[] cityPositions;
    static int cityCount;
    static int counterB;
    static int counterC;
    static int counterD;
    private static boolean flagZ2;
    private static boolean holdActive;
    public static byte[] byteData;
    public static Tile[][] tileGrid;
    private static short[][] pendingEvents;
    private static ObjectList unitList = new ObjectList();
    public static MapUnit selectedUnit = null;
    public static Image[] images = new Image[35];
    public static int cameraX;
    public static int cameraY;
    public static int mapHeight;
    public static int gridHeight2;
    public static int playerId;
    public static int currentSide;
    private static int lastDialogId;
    public static MapUnit targetUnit;
    private static int bonusCount;
    public static int balance;
    private static int baseIncome;
    private static int expenseBase;
    public static int accumulated;
    private static int expenseRate;
    private static int comboCount2;
    private static int bonusCap;
    public static int elapsedTime;
    private static int progressValue;
    public static int difficulty2;
    public static int enemyId;
    private static byte[] dirtySides = new byte[27];
    public static int[] captureCounts;
    private static boolean flagE;
    private static boolean flagH;
    private static int cursorRange;
    private static boolean[] visited = new boolean[55];
    public static short[] counters = new short[2];
    private static boolean bgmPlaying;
    private static byte[] bufferN;
    private static ObjectList mailbox = new ObjectList();
    private static int currentItem = -1;
    private static int currentCost;
    private static int bonusPercent;
    private static byte[][] itemStates = new byte[2][55];
    static boolean optionFlag;
    private static byte[] actorIds;
    private static byte[] actorSubIds;
    private static byte[] actorTable;
    private static boolean[] canBuildFlags;
    private static StringBuffer textBuffer;
    private static boolean[] activeFlags;
    private static boolean inputLocked;
    private static boolean flagR;
    static boolean autoMode;
    private static String[] briefingLines;
    private static byte[] cityOwnerData;
    private static byte[] cityLevelData;
    private static byte[] cityFlagData;
    private static short[] cityCosts;
    private static byte[] cityTypeData;
    private static int dialogIndex2;
    private static int currentBuildId;
    private static ObjectList cityList2;
    private static ObjectList enemyList;
    public static int cooldown;
    private static int cursorX2;
    private static int cursorY2;
    private static int phaseIndex;
    private static short[] cellFlags;
    private static byte[][] animFrames2;
    private static byte[] bufferX;
    private static boolean autoPlay;
    private static byte[] args;
    private static byte[][] aiState;
    private static int chainCount;
    private static int initState;
    private static int bonusPoints;
    private static int initType;
    private static boolean autoEndTurn;
    private static boolean flagZ;
    private static int cursorMode;
    private static ObjectList[] lists;
    private static boolean flagAb2;
    private static boolean flagAc;
    private static boolean autoFire;
    private static boolean flagAe;
    private static boolean flagAf;
    private static boolean cheatsOn;
    private static short[][] buildingTable;
    private static boolean flagAh;
    private static boolean exitRequested;
    private static StringBuffer briefingText;
    private static int briefingLineCount;
    private static boolean showMinimap;
    private static short[] primaryShorts;
    private static short[] secondaryShorts;
    private static boolean[] capturable;
    private static int[][] savedStates;
    private static byte[] levelBytes;
    private static boolean noFog;
    private static boolean lockedCamera;
    private static int difficulty;
    private static boolean flagAb;
    private static Panel[] buttons;
    private static int[] cursorPath;
    private static Image[] projectileImages;
    private static String[] labelTexts;
    private static short[] labelXs;
    private static short[] labelYs;
    private static short[] costShort;
    private static short[] messageBottom;
    private static short[] labelColors;
    private static byte[] bucketFour;
    private static byte[] labelFlags;
    private static short[] labelDelays;
    private static boolean[] isUnlocked;
    private static int messageHead;
    private static int messageCount;
    private static boolean hasSpecials;
    private static boolean hasRecord;
    private static boolean introShown;
    private static boolean canRetreat;
    private static int dayCount;
    private static int defaultDirection;
    private static int chainCount2;
    private static boolean isDemo;
    private static boolean campaignMode;
    private static int language;
    private static ObjectList baseSet;
    public static ObjectList candidates;
    private static int animFrame2;
    private static int decorCount;
    private static boolean[][] blockedTiles;
    private static boolean[][] lockedBuildings;
    private static boolean fieldLocked;
    private static boolean[] paintedRows;
    private static boolean doorOpen;
    private static int cursorIndex;
    private static int captureTotal;
    static boolean jumpMode;
    public static short[][] boardState;
    public static short[] bonusValues;
    private static short[] bonusOffsets;
    private static byte[] iconMask;
    private static int bestScore;

    private static boolean loadLevel(int index, boolean autoLoad) {
        levelBytes = null;
        levelBytes = MathUtil.loadResource(getDataFileName(index));
        resetWriter();
        if (levelBytes != null && levelBytes.length != 0) {
            chainCount2 = readBufferUnsignedByte();
            playerId = readBufferUnsignedByte();
            currentSide = readBufferUnsignedByte();
            difficultyLevel = readBufferUnsignedByte();
            difficulty2 = readBufferUnsignedByte();
            enemyId = readBufferUnsignedByte();
            currentIndex = readBufferUnsignedByte();
            animFrame = readBufferUnsignedByte();
            currentLevel = readBufferUnsignedByte();
            cursorRange = readBufferUnsignedByte();
            messageCount = readBufferUnsignedByte();
            // only the header is wanted
            if (autoLoad) {
                return true;
            }
            dirtySides = readByteArray();
            flagZ2 = readBit();
            jumpMode = readBit();
            isDemo = readBit();
            campaignMode = readBit();
            flagAb = readBit();
            fieldLocked = readBit();
            hasSpecials = readBit();
            hasRecord = readBit();
            inputLocked = readBit();
            flagR = readBit();
            flagZ = readBit();
            canRetreat = readBit();
            autoPlay = readBit();
            autoEndTurn = readBit();
            introShown = readBit();
            autoMode = readBit();
            flagAh = readBit();
            showMinimap = readBit();
            noFog = readBit();
            lockedCamera = readBit();
            visited = readBoolArray();
            capturable = readBoolArray();
            activeFlags = readBoolArray();
            canBuildFlags = readBoolArray();
            bonusValues = readShortArray();
            bonusOffsets = readShortArray();
            iconMask = readByteArray();
            captureCounts = readIntArray();
            language = readBufferByte();
            Engine.setTableValue(41, 0, readBufferByte());
            if (index != 3) {
                savedStates[8] = readIntArray();
            }
            cameraX = (short) readBufferUnsignedShort();
            cameraY = (short) readBufferUnsignedShort();
            progressValue = (short) readBufferUnsignedShort();
            bonusCount = readBufferUnsignedShort();
            elapsedTime = (short) readBufferUnsignedShort();
            accumulated = readBufferInt();
            comboCount2 = (short) readBufferUnsignedShort();
            expenseRate = (short) readBufferUnsignedShort();
            bonusCap = (short) readBufferUnsignedShort();
            balance = (short) readBufferUnsignedShort();
            bias = (short) readBufferUnsignedShort();
            baseIncome = (short) readBufferUnsignedShort();
            animFrame2 = readBufferByte();
            currentItem = readBufferByte();
            currentCost = (short) readBufferUnsignedShort();
            bonusPercent = readBufferUnsignedByte();
            itemStates = readByteMatrix();
            counters = readShortArray();
            counterB = readBufferInt();
            counterC = readBufferInt();
            cityCount = readBufferInt();
            counterD = readBufferInt();
            cityPositions = readShortArray();
            cursorMode = readBufferByte();
            bestScore = (short) readBufferUnsignedShort();
            cursorIndex = readBufferByte();
            captureTotal = readBufferByte();
            expenseBase = readBufferByte();
            cursorX2 = readBufferByte();
            cursorY2 = readBufferByte();
            phaseIndex = (short) readBufferUnsignedShort();
            args = readByteArray();
            cellFlags = readShortArray();
            bufferX = readByteArray();
            animFrames2 = readByteMatrix();
            initType = readBufferByte();
            bonusPoints = (short) readBufferUnsignedShort();
            initState = readBufferByte();
            dayCount = readBufferByte();
            defaultDirection = readBufferByte();
            pendingEvents = readShortMatrix();
            boardState = readShortMatrix();
            decorCount = readBufferByte();
            aiState = readByteMatrix();
            chainCount = readBufferByte();
            actorIds = readByteArray();
            actorSubIds = readByteArray();
            actorTable = readByteArray();
            buildingTable = readShortMatrix();
            bufferN = readByteArray();
            mailbox.clear();
            short aiCount = (short) readBufferUnsignedShort();
            for (int slotIndex = 0; slotIndex < aiCount; slotIndex++) {
                byte[] aiData = readByteArray();
                mailbox.add(aiData);
            }
            if (difficulty == 1) {
                dialogIndex2 = readBufferByte();
                currentBuildId = (short) readBufferUnsignedShort();
                cityOwnerData = readByteArray();
                cityLevelData = readByteArray();
                cityFlagData = readByteArray();
                cityCosts = readShortArray();
                cityTypeData = readByteArray();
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
                briefingLines = texts;
                drawLabel(texts[0], cityOwnerData[0], cityTypeData[0], cityLevelData[0]);
                blockedTiles = readBoolMatrix();
                lockedBuildings = readBoolMatrix();
                paintedRows = readBoolArray();
                doorOpen = readBit();
                flagH = readBit();
                bgmPlaying = readBit();
                flagE = readBit();
                for (int answerIndex = 0; answerIndex < Engine.getTableLength(62); answerIndex++) {
                    Engine.setTableFlag(62, answerIndex, readBit());
                }
                exitRequested = readBit();
                briefingLineCount = (short) readBufferUnsignedShort();
                if (exitRequested) {
                    briefingText.setLength(0);
                    briefingText.append(readString());
                    Engine.setTableText(37, 2, briefingText.toString());
                }
            }
            cooldown = readBufferByte();
            int ownedListCount = readBufferUnsignedShort();
            cityList2.clear();
            for (int ownedIndex = 0; ownedIndex < ownedListCount; ownedIndex++) {
                MapUnit ownedUnit = readUnit();
                cityList2.add(ownedUnit);
            }
            int enemyListCount = readBufferUnsignedShort();
            enemyList.clear();
            for (int enemyIndex = 0; enemyIndex < enemyListCount; enemyIndex++) {
                MapUnit enemyUnit = readUnit();
                enemyList.add(enemyUnit);
            }
            flagAb2 = readBit();
            flagAc = readBit();
            cheatsOn = readBit();
            autoFire = false;
            flagAe = false;
            flagAf = false;
            unitList.clear();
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
                unitList.add(unit);
            }
            addKey(4);
            gridHeight2 = readBufferUnsignedByte();
            mapHeight = readBufferUnsignedByte();
            tileGrid = new Tile[gridHeight2][mapHeight];
            for (int x = 0; x < tileGrid.length; x++) {
                for (int y = 0; y < tileGrid[x].length; y++) {
                    Tile tile = createTile(readBufferByte(), true);
                    tile.terrainType = readBufferByte();
                    tile.elevation = readBufferByte();
                    tile.featureType = readBufferByte();
                    tile.ownerId = readBufferByte();
                    tile.tileX = x;
                    tile.tileY = y;
                    short occupantIndex;
                    if ((occupantIndex = (short) readBufferUnsignedShort()) != -1) {
                        tile.unitOnTile = (MapUnit) unitList.items[occupantIndex];
                    }
                    tileGrid[x][y] = tile;
                }
            }
            for (int x = 0; x < tileGrid.length; x++) {
                for (int y = 0; y < tileGrid[x].length; y++) {
                    Tile tile = tileGrid[x][y];
                    tile.revealed = readBit();
                    tile.explored = readBit();
                }
            }
            // links between units are stored as indices into the unit list
            for (int unitIndex = 0; unitIndex < unitList.size; unitIndex++) {
                MapUnit unit = (MapUnit) unitList.items[unitIndex];
                short partnerIndex;
                if ((partnerIndex = (short) readBufferUnsignedShort()) != -1) {
                    unit.partner = (MapUnit) unitList.items[partnerIndex];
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
                        MapUnit transporter = (MapUnit) unitList.items[transporterIndex];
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
                switch (difficulty) {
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
        if (!isNearRect(startX, startY, cameraX, cameraY, 240, 320) && !isNearRect(endX, endY, cameraX, cameraY, 240, 320)) {
            queueScreen(22, false);
            return;
        }
        int slot = -1;
        for (int candidate = 0; candidate < 10; candidate++) {
            if (cursorPath[candidate * 13 + 7] == 0) {
                slot = candidate;
                break;
            }
        }
        if (slot != -1) {
            int deltaX = startX - endX;
            int deltaY = startY - endY;
            int distance = MathUtil.sqrt(deltaX * deltaX + deltaY * deltaY) * speedPct / 100;
            int base = slot * 13;
            cursorPath[base] = startX;
            cursorPath[base + 1] = startY;
            cursorPath[base + 2] = endX;
            cursorPath[base + 3] = endY;
            cursorPath[base + 8] = startX;
            cursorPath[base + 9] = startY;
            cursorPath[base + 5] = distance;
            cursorPath[base + 6] = distance;
            cursorPath[base + 10] = spriteType;
            cursorPath[base + 7] = 1;
            cursorPath[base + 11] = 0;
            cursorPath[base + 12] = mode;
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
                projectileImages[slot] = Image.createRGBImage(rotated, size, size, true);
                cursorPath[base + 11] = 1;
            }
            if (buttons[slot] == null) {
                buttons[slot] = new Panel();
            }
            buttons[slot].setSprite(sprite);
            buttons[slot].start(spriteType, 1);
        }
    }

    public static final void addMessage(String text, int screenX, int screenY, int targetX, int targetY, int mode, int duration, boolean persistent) {
        labelTexts[messageHead] = text;
        labelXs[messageHead] = labelYs[messageHead] = (short) screenX;
        costShort[messageHead] = messageBottom[messageHead] = (short) screenY;
        bucketFour[messageHead] = 3;
        labelColors[messageHead] = 255;
        labelFlags[messageHead] = (byte) mode;
        isUnlocked[messageHead] = false;
        labelDelays[messageHead] = (short) duration;
        messageHead = ++messageHead % 20;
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
        int count = fillCellList(tx, ty, candidates);
        MapUnit target = null;
        for (int candidateIndex = 0; candidateIndex < count; candidateIndex++) {
            MapUnit candidate = (MapUnit) candidates.items[candidateIndex];
            if (!isPlayerUnit(candidate) && (occupied ? candidate.isCity() : !idle || candidate.isSiege())) {
                target = candidate;
            }
        }
        if (target == null) {
            return;
        }
        int owner = target.getStat(0);
        if (!isOpposing(playerId, owner)) {
            lastDialogId = owner;
            targetUnit = target;
            showMenu(20, 4, (String) null);
            return;
        }
        if (!selectedUnit.isGuarding() && !selectedUnit.isRetreating()) {
            Tile lastTile = (Tile) baseSet.items[baseSet.size - 1];
            if (lastTile.getOwner() != -1 && lastTile.getOwner() != playerId && !isOpposing(playerId, lastTile.getOwner())) {
                lastDialogId = lastTile.getOwner();
                targetUnit = target;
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
        if (!isOpposing(playerId, owner)) {
            lastDialogId = owner;
            targetUnit = unit;
            showMenu(20, 4, (String) null);
            queueScreen(21, true);
            return;
        }
        if (unit != null) {
            beginMove(unit);
        }
    }

    private static void beginMove(MapUnit target) {
        ObjectList.copy(baseSet, selectedUnit.route);
        baseSet.clear();
        selectedUnit.setPartner(target);
        selectedUnit.startReturn();
        selectedUnit.orderPending = false;
    }

    private static void queueMove(MapUnit target) {
        if (!selectedUnit.isGuarding() && !selectedUnit.isRetreating()) {
            ObjectList.copy(baseSet, selectedUnit.route);
            baseSet.clear();
            selectedUnit.setPartner(target);
            selectedUnit.trimRoute();
            selectedUnit.orderPending = false;
            return;
        }
        selectedUnit.setAttackTarget(target);
    }
}
