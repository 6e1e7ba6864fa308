import javax.microedition.lcdui.Image;

/**
 * Loads the map, unit and sprite resources used by the game screen.
 */
public final class GameScreen extends Engine {

    private static short      MAP_S = 0;

    private static int []    socketHO = new int[20];

    // map
    private static byte []   mapRA;
    private static int []    mapRG;             // pending load count per resource type
    private static int [][]  mapRQ;             // load flags (low 12 bits) and layer mask (high 16 bits)
    private static int       levelMode;
    private static boolean   flagS;             

    // map state
    private static Panel     gameS;
    private static int       _mapAction;        
    private static boolean   _isbonus;          
    private static int       bossCx;
    private static int       bossCy;            
    private static int       bossIcx;
    private static int       bossIcy;

    private static boolean   icontrol = false;      
    private static int [][] PLAYER_UNITS_UNUSED_GUARD;
    private final static int PLAYER_UNITS[][] = {
        {0, 1, 6, 3, 2, 4, 8, 9, 10, 11, 5, 12},
        {0, 1, 7, 12, 14, 13, 22, 16, 17, 15, 21, 20, 18, 19, 23	}
    };
    
    private static boolean   modeHM;

    private static byte []   setA;          
    private static byte[][]    tileSet;
    private static int              levelRow;
    private static byte[][]    stateSet;           
    private static int              stateCool;        
    private static byte[][]    stateCool2;       
    private static int              stateCool2Row;
    private static int              tileState2;     
    private static byte []   levelSteps;
    private static int              stepIndex;
    private static int              tileTotal;
    private static int              tileCount;
    private static int              stateValue;
    private static int              stepValue;
    private static int              maxAcc;
    private static int []  stateValues;

    private static boolean   flagY = false;

    private static   short [] VARIABLE_POSITION1 = {-4000, -2000, 30, -2000, -250, 20, -250, 1250, 10, 1250,
    1700, 4, 1700, 1905, 2, 1905, 32767, 1};
    private static   short [] VARIABLE_POSITION2 = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static   short [] VARIABLE_POSITION3 = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static   short [] VARIABLE_POSITION4 = {100, 200, 300, 400, 500, 600, 700};
    private static   short [] VARIABLE_POSITION5 = {0, 0, 100, 250, 450, 700, 999};

    private static boolean   flagZ;
    private static boolean   flagA;
    public static Tile [][]  tileGrid;
    private static short [][] levelData;

    private static ObjectList        mapUnit   = new ObjectList();
    private static ObjectList        buildList = new ObjectList();

    public static Sprite []  S = new Sprite[35];
    public static Image []   I = new Image[35];
    private static Sprite [] panelS = new Sprite[2];

    private static boolean   isLobby = false;
    private static boolean   flagC = false;
    private static boolean   flagB = false;
    public static int      capCow;       // map columns
    public static int      capRow;       // map rows
    public static int      capDifficulty;
    public static int        picId;
    private static boolean   flagE;
    private static boolean            finishFlag = false;

    private static byte []     levelRM = new byte[3];
    private static StringBuffer      activityS;
    private static short []    keyShorts;
    private static short []    valueShorts;
    private static byte [][]   aiData;
    private static ObjectList [] objectLists;
    private static short []    extraShorts;
    private static byte []     readBuffer;
    private static int         difficulty;
    private static boolean     combat;
    private static boolean     storyControl;
    private static int         acMap;
    public static short []     typeCounts;
    private static short []    typeCounts2;

    public static void addEntry(int id) {
        addEntry(id, false);
    }

    public static void addEntry(int id, boolean negate) {
        if (negate) {
            id = -id;
        }
        for (int i = 0; i < socketHO.length; i++) {
            if (socketHO[i] == id) {
                return;
            }
        }
        for (int i = 0; i < socketHO.length; i++) {
            if (socketHO[i] == 0) {
                socketHO[i] = id;
                return;
            }
        }
    }

    private static void removeEntry(int id) {
        for (int i = 0; i < socketHO.length; i++) {
            if (MathUtil.abs(socketHO[i]) == id) {
                socketHO[i] = 0;
            }
        }
    }

    public static final boolean hasEntry(int id) {
        for (int i = 0; i < socketHO.length; i++) {
            if (MathUtil.abs(socketHO[i]) == id) {
                return true;
            }
        }
        return false;
    }

    private static void setLevelData(int x, byte [] raw, boolean flag) {
        flagS = flag;
        mapRA = raw;
        levelMode = x;
        queueScreen(3, true, true);
    }
    private static void loadLevelData(int x, byte [] raw) {
        setLevelData(x, raw, false);
    }
    
    /**
     * Loads the bonus unit sprite for level modes 8 and 10.
     */
    private static final void loadBonusSprites() {
        _isbonus = false;
        if (levelMode == 8 || levelMode == 10) {
            _isbonus = true;
            int unitLevel;
            if (capDifficulty < 3) {
                unitLevel = MathUtil.random(3, 12);
            } else {
                unitLevel = MathUtil.random(12, 21);
            }            
            MapUnit u = createUnit(1, 4, unitLevel, false);
            _mapAction = u.typeId;
            MathUtil.loadPack("/6");
            try {
                buildSprite(parseIndex("/6"), S, _mapAction, 12, -1);
            } catch (Exception ex) {
                // the sprite failed to load: pick another unit
                int retryLevel;
                if (capDifficulty < 3) {
                    retryLevel = MathUtil.random(3, 12);
                } else {
                    retryLevel = MathUtil.random(12, 21);
                }
                u = createUnit(1, 4, retryLevel, false);
                _mapAction = u.typeId;
            }
            int frame = u.getStat(36);
            gameS = new Panel();
            gameS.setSprite(S[_mapAction]);
            gameS.setAnimation(frame, -1);
            Engine.lookupRect(45, 5);
            bossCx = Engine.rectX;
            bossCy = Engine.rectY;
            Engine.lookupRect(45, 6);
            bossIcx = Engine.rectX;
            bossIcy = Engine.rectY;
        }
    } 

    private static void updateProgress(int p) {
        Engine.lookupRect(45, 12);
        Engine.setRectWidth(45, 11,
                 Engine.rectWidth * p / 100);
    }

    private static final boolean isAllowed(int id, int lv) {
        for (int i = 0, j = lv < 3 ? 0: 1; i < PLAYER_UNITS[j].length; i++) {
            if (PLAYER_UNITS[j][i] == id) {
                return true;
            }
        }
        return false;
    }
    
    private static void markResource(String parseInt, int id, int y, int x) {
        markResourceFlags(parseInt, id, y, x, false);
    }
    
    private static void markResourceFlags(String s, int c, int r, int dp, boolean force) {
        int q = Integer.parseInt(s.substring(1));
        int b = getLoadFlags(q, c);
        if (force) {
            b = (int) 0;
        }
        if ((b & (int) 1) == 0) {
            if ((b & (int) 4) != 0) {
                b &= ~(int) 2;
                mapRQ[q][c] = b;
            } else {
                mapRQ[q][c] = (r | 1) & 0xfff | (dp & 0xffff) << 16;
                mapRG[q]++;
            }
        }
    }

    private static void propagateFlags() {
        for (int i = 0; i < mapRQ.length; i++) {
            for (int j = 0; j < mapRQ[i].length; j++) {
                if ((mapRQ[i][j] & (int) 4) != 0) {
                    mapRQ[i][j] |= (int) 2;
                }
            }
        }
    }

    private static int getLoadFlags(int q, int id) {
        int b = mapRQ[q][id] & 0xfff;
        return b;
    }
    private static int setFlagBits(int q, int id, int f) {
        return mapRQ[q][id] = mapRQ[q][id] & ~0xfff | f & 0xfff;
    }

    private static void loadResource(int resType) {
        for (int id = 0; id < mapRQ[resType].length; id++) {
            int b = getLoadFlags(resType, id);
            if ((b & (int) 1) != 0) {
                new StringBuffer().append("Load resource manual: ").append(id);
                int i = id;
                int q = resType;
                if (resourcePath(resType).equals("/3")) {
                    setA = MathUtil.readResource(i);
                    if (i == 0) {
                        applyBytes(setA);
                    } else if (i == 1) {
                        loadTileData(setA);
                    } else if (i == 2) {
                        if (storyControl) {
                            loadLevel(3, false);
                        }else if( combat){
                            loadLevel(difficulty, false);
                        } else {
                            readLevel(setA);
                            // 3 means a random choice
                            if (levelRow == 3) {
                                levelRow = MathUtil.random(0, 3);
                            }
                            capCow = tileSet[levelRow][0];
                            capRow = tileSet[levelRow][1];
                            maxAcc = tileSet[levelRow][2];
                            tileState2= 1;
                            if (stateCool == 3) {
                                stateCool = MathUtil.random(0, 3);
                            } 
                            tileCount = stateSet[stateCool][0];
                            tileTotal = stateSet[stateCool][1];
                            if (stateCool2Row == 3) {
                                stateCool2Row = MathUtil.random(0, 3);
                            }
                            stateValue = stateCool2[stateCool2Row][2];
                            stepIndex = 1;
                            stepValue = levelSteps[stepIndex];
                            byte [][] sets;
                            applyTileGrid(tileGrid = createTileGrid(sets = readTileSets()));
                            initMapLayer();
                            initUnitLayer();
                            initViewLayer();
                        }
                    } else {
                        if (storyControl) {
                            loadLevel(3, false);
                        } else if(combat){
                            loadLevel(difficulty, false);
                        } else {
                            readLevel(setA);
                            initViewLayer();
                        }
                    }
                }
                markLoaded(resType, id);
                return;
            }
        }
    }

    private static int parseIndex(String q) {
        return Integer.parseInt(q.substring(1));
    }

    private static String resourcePath(int z) {
        return new StringBuffer().append("/").append(z).toString();
    }

    private static void loadTextResources() {
        int y = parseIndex("/8");
        for (int id = 0; id < mapRQ[y].length; id++) {
            int b = getLoadFlags(y, id);
            if ((b & (int) 1) != 0) {
                new StringBuffer().append("Load text: ").append(id);
                markLoaded(y, id);
                MathUtil.loadText("/8", id);
            }
        }
    }
    private static void markLoaded(int i, int id) {
        mapRQ[i][id] &= ~((int) 1);
        mapRQ[i][id] |= (int) 4;
    }

    private static int loadFirstSprite(String s, Sprite [] s1) {
        int q = parseIndex(s);
        for (int id = 0; id < mapRQ[q].length; id++) {
            int b = getLoadFlags(q, id);
            if ((b & (int) 1) != 0) {
                buildSprite(q,s1, id, b, mapRQ[q][id] >> 16 & 0xffff);
                new StringBuffer().append("Load sprite: ").append(id);
                return id;
            }
        }
        return -1;
    }

    private static final void buildSprite(int q, Sprite [] s1, int i, int b, int dp) {
        s1[i] = new Sprite();
        s1[i].load(MathUtil.readResource(i), 0);
        if ((b & (int) 4) != 0) {
            if (dp == 0) {
                s1[i].cacheFrames(0, 0, -1, -1);
            } else { // bit mask
                for (int bit = 0, m = s1[i].getLayerCount(); dp >> bit != 0
                        && bit < m; bit++) {
                    if (((dp >> bit) & 1) != 0) {
                        s1[i].cacheFrames(bit, 0, -1, -1);
                    }
                }
            }
        }
        if ((b & (int) 128) != 0) {
            if (dp == 0) {
                s1[i].prepareFrames(0, 0, -1);  
            } else { // bit mask
                for (int bit = 0, m = s1[i].getLayerCount(); dp >> bit != 0
                        && bit < m; bit++) {
                    if (((dp >> bit) & 1) != 0) {
                        s1[i].prepareFrames(bit, 0, -1);
                    }
                }
            }
        }
        if ((b & (int) 256) != 0) {
            // half-size copy of frame 0 with a dark outline
            Sprite p = s1[i];
            Image [] g = I;
            final int r = 50;
            int my = 0;
            int ow = p.getFrameWidth(my);
            int oh = p.getFrameHeight(my);
            int w = ow * r / 100;
            int h = oh * r / 100;
            p.setRgbMode(true);
            p.prepareFrames(my, 0, 0);
            int [] argb1 = p.getRgb(my);
            int [] t = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x1 = 0; x1 < w; x1++) {
                    int oX = y * (100) / r;
                    int oY = x1 * 100 / r;
                    if ((oX < oh) && (oY < ow)) {
                        t[y * w + x1] = argb1[oX * ow + oY];
                    }
                }
            }
            int alpha_t = 240;
            if (t != null) {
                for (int y = 0; y < h; y++) {
                    for (int x1 = 0; x1 < w; x1++) {
                        int a = getAlpha(t[y * w + x1]);
                        if (a > alpha_t) {
                            // count transparent or outside pixels above and to the left
                            int edges = 0;
                            for (int yy = y - 1; yy <= y; yy++) {
                                for (int xx = x1 - 1; xx < x1; xx++) {
                                    if ((yy >= 0 && yy < h) && (xx >= 0 && xx < w)) {
                                        int diag = getAlpha(t[yy * w + xx]);
                                        if (diag < alpha_t) {
                                            edges++;
                                        }
                                    } else {
                                        edges++;
                                    }
                                }
                            }
                            if (edges > 0) {
                                t[y * w + x1] = 0xff000000;
                            }
                        }
                    }
                }
            }
            Image i2 = Image.createRGBImage(t, w, h, true);
            p.releaseRgb();
            p.setRgbMode(false);
            g[i] = i2;            
        }
        if ((b & (int) 16) != 0) {
            Sprite p = s1[i];
            if (q == parseIndex("/4")) {
                switch (i) {
                    case 1:
                        p.cacheFrames(0, 0, -1, -1);
                        p.finish();
                        break;
                    case 6:
                        p.cacheRange(0, 24, 27, -1);
                        p.keepFrame(0, 2);
                        p.keepFrame(0, 0);
                        if(Connection.isSoundEnabled()){
                            p.keepFrame(0, 32);
                        }
                        break;
                    case 11:
                        for (int j = 0; j < 24; j++) {
                            if (isAllowed(j, capDifficulty)) {
                                p.keepFrame(0, j);
                            }
                        }
                        p.keepFrame(0, 24);
                        p.keepFrame(0, 25);
                        p.keepFrame(0, 26);
                        p.keepFrame(0, 27);
                        p.finish();
                        break;


                    case 31:
                        p.cacheRange(0, 0, p.getFrameCount(), -1);
                        for (int k = 1; k < p.getLayerCount(); k++) {
                            p.keepFrame(k, 0);
                        }
                        p.finish();
                       break;
                    case 13:
                        p.cacheFrames(0, 0, -1, -1);
                        p.finish();
                        break;
                    case 14:
                        for (int j = 0; j < p.getFrameCount(); j++) {
                            if (hasKey(j)) {
                                p.prepareFrames(0, j, j);
                            }
                        }
                        p.finish();
                        break;
                    case 16:
                        for (int j = 0; j < p.layerTotal; j++) {
                            if (hasKey(j)) {
                                for (int k = 0; k < 24; k++) {
                                    if (isAllowed(k, capDifficulty)) {
                                        p.cacheRange(j, k << 1, (k << 1) + 2, -1);
                                    }
                                }
                            }
                        }
                        p.finish();
                        break;

                    default:
                        break;
                }
            } else if (q == parseIndex("/6")) {
                switch (i) {
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                    case 13:
                    case 16:
                        p.prepareFrames(0, 0, 2);
                        p.cacheRange(0, 3, -1, -1);
                        break;
                    case 30:
                        p.cacheFrames(0, 0, -1, -1);
                        p.cacheFrames(1, 0, -1, -1);
                        p.finish();
                        break;
                    default:
                        break;
                }
            }
        }
        if ((b & (int) 8) != 0) {
            s1[i].finish();
        } else if((b & (int) 32) != 0 && Settings.lowMemory){
            s1[i].setLowMemory(true);
        }
        markLoaded(q, i);
    }

    private static void processEvents(int q) {
        int l = Engine.scriptLength(q);
        for (int id = 0; Engine.scriptPos < l; id++) {
            Engine.seekCommand(id);
            Engine.readArgs(Engine.command);
            switch (Engine.command) {
                case 0:
                case 12:
                    markResource("/4", Engine.argument, 12, -1);
                    break;
                default:
                    break;
            }
        }
    }

    private static void updateSprites(int i, Sprite [] s1, Panel [] b) {
        for (int id = 0; id < mapRQ[i].length && id < s1.length; id++) {
            int b1 = getLoadFlags(i, id);
            if (((b1 & (int) 2) != 0) || modeHM) {
                if (id != 33) {                    
                    releaseSprite(i, s1, id, b, b1);
                }
            }
        }
    }

    private static void releaseSprite(int i, Sprite [] s1, int id, Panel [] b, int b1) {
        if (s1[id] != null) {
            for (int j = 0; b != null && j < b.length; j++) {
                if ((b[j] != null) && (b[j].getSprite() == s1[id])) {
                    b[j] = null;
                }
            }
            s1[id].dispose();
            s1[id] = null;
        }
        b1 &= ~((int) 4);
        b1 &= ~((int) 2);
        setFlagBits(i, id, b1);
    }

    private static void appendText(Sprite s, String str, int f_i) {
        for (int i = 0; i < str.length(); i++) {
            s.keepFrame(1, s.frameForChar(str.charAt(i)));
        }
    }

    private static Image loadImage(int id, boolean b) {
        byte [] data = null;
        Image h = null;
        try {
            data = MathUtil.readResource(id);
            h = MathUtil.createImage(data, 0, data.length);
        } catch (Throwable tt) {

        }
        return h;
    }

    private static void loadAiData() {
        aiData = new byte[15][];
        for (int id = 0; id < aiData.length; id++) {
            new StringBuffer().append("Load ai data: ").append(id);
            aiData[id] = MathUtil.readResource(id);
        }
    }

    private static void buildMenu(int i) {
        Sprite s = panelS[i];
        switch (i) {
            case 0:
                s.cacheFrames(0, 0, -1, -1);
                s.cacheFrames(1, 0, -1, -1);
                s.cacheFrames(2, 0, -1, -1);
                s.finish();
                         break;
            case 1:
                s.cacheFrames(0, 0, -1, -1);
                if(Connection.isSoundEnabled()) {
                    appendText(s,
                        MathUtil.getText(7),
                        1);
                }
                if(Connection.isVibrationEnabled()) {
                    appendText(s,
                        MathUtil.getText(8),
                        1);
                }
                s.finish();
                break;
            default:
                break;
        }
    }

    private static final void readLevel(byte [] raw) {
        mapUnit.clear();
        acMap = 0;
        beginRead(raw);
        try {
            capCow = readUnsignedByte();
            tileGrid = new Tile[capRow = readUnsignedByte()][capCow];
            for (int j = 0; j < capRow; j++) {
                for (int i = 0; i < capCow; i++) {
                    int kId = readShort();
                    int k = kId;
                    int t = kId;
                    Tile tile = createTile(kId, true);
                    tile.row = j;
                    tile.col = i;
                    markResource("/6", tile.spriteId, 12, -1);
                    if (tile.overlayId != -1) {
                        markResource("/6", tile.overlayId, 12, -1);
                    }
                    if (tile.decorId != -1) {
                        markResource("/6", tile.decorId, 12, -1);
                    }
                    tileGrid[j][i] = tile;
                }
            }
            // units on the map
            int c = readShort();
            for (int i = 0; i < c; i++) {
                int xId = readUnsignedByte();
                int yId = readUnsignedByte();
                int oId = readUnsignedByte();
                int uId = readShort();
                int sc = readUnsignedByte();
                MapUnit u = new MapUnit(uId, xId, yId, oId);
                for(int y = 0;y < sc; y++){
                    u.setStat(readUnsignedByte(), (short) readShort());
                }
                if (u.getStat(8) == 0) {
                    u.setStat(8, u.getStat(9));
                }
                mapUnit.add(u);
                markResource("/6", uId, 12, -1);
                addKey(u.getStat(0));
            }

            int tc = readShort();
            for (int i = 0; i < tc; i++) {
                Tile gTile = getTile(readUnsignedByte(), readUnsignedByte());
                gTile.marked = true;
            }

            int ec;
            levelData = new short[ec = readShort()][];
            for (int i = 0; i < ec; i++) {
                byte size = readByte();
                levelData[i] = new short[size];
                byte trigger = readByte();
                byte conditionCount = readByte();
                int pos = 0;
                levelData[i][pos++] = (short) trigger;
                levelData[i][pos++] = (short) conditionCount;
                for (int j = 0; j < conditionCount; j++) {
                    levelData[i][pos++] = (short) readByte();
                    levelData[i][pos++] = (short) readShort();
                }
                byte action = readByte();
                byte argCount = readByte();
                levelData[i][pos++] = (short) action;
                int argStart = pos;
                levelData[i][pos++] = (short) argCount;
                for (int j = 0; j < argCount; j++) {
                    levelData[i][pos++] = (short) readByte();
                    levelData[i][pos++] = (short) readShort();
                }
                if (action == 3) {
                    int arg;
                    if ((arg = readEventArg(16, i, argStart)) == 0) {
                        acMap++;
                    }
                } else if (action == 6) {
                    int arg;
                    addKey(arg = readEventArg(2, i, argStart));
                    typeCounts[arg]++;
                } else if (action == 8) {
                    int arg = readEventArg(2, i, argStart);
                    typeCounts2[arg]++;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.getMessage();
        }
        readBuffer = null;
    }

    private static final void applyBytes(byte [] raw) {
        beginRead(raw);
        try {
            buildList.clear();
            int count_4 = readShort();
            for (int i = 0; i < count_4; i++) {
                int frame = readUnsignedByte();
                int b = readShort();
                int d = readUnsignedByte();
                MapUnit x = new MapUnit(b, 0, 0, frame);
                for(int c = 0;c < d; c++){
                    x.setStat(readUnsignedByte(), (short) readShort());
                }
                 x.setStat(8, x.getStat(9));

                buildList.add(x);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        readBuffer = null;
    }
}
