import javax.microedition.lcdui.Image;

/**
 * Loads the map, unit and sprite resources used by the game screen.
 */
public final class GameScreen extends Engine {

    private static short      repaintMode = 0;

    private static int []    keyBuffer = new int[20];

    // map
    private static byte []   saveData;
    private static int []    paletteColors;             // pending load count per resource type
    private static int [][]  layoutTable;             // load flags (low 12 bits) and layer mask (high 16 bits)
    private static int       layoutHeight;
    private static boolean   layoutReady;             

    // map state
    private static Panel     menuSound;
    private static int       menuIndex;        
    private static boolean   menuOpen;          
    private static int       menuX;
    private static int       menuY;            
    private static int       menuWidth;
    private static int       menuHeight;

    private static boolean   menuClosing = false;      
    private static int [][] PLAYER_UNITS_UNUSED_GUARD;
    private final static int menuOrder[][] = {
        {0, 1, 6, 3, 2, 4, 8, 9, 10, 11, 5, 12},
        {0, 1, 7, 12, 14, 13, 22, 16, 17, 15, 21, 20, 18, 19, 23	}
    };
    
    private static boolean   resourcesLoaded;

    private static byte []   terrainData;          
    private static byte[][]    terrainLayers;
    private static int              terrainLayerCount;
    private static byte[][]    riverLayers;           
    private static int              riverCount;        
    private static byte[][]    roadLayers;       
    private static int              roadCount;
    private static int              specialCount;     
    private static byte []   ownerData;
    private static int              mapWidth;
    private static int              mapHeight;
    private static int              viewX;
    private static int              viewY;
    private static int              viewWidth;
    private static int              viewHeight;
    private static int []  tileColors;

    private static boolean   cityViewOpen = false;

    private static   short [] yearStepsSlow = {-4000, -2000, 30, -2000, -250, 20, -250, 1250, 10, 1250,
    1700, 4, 1700, 1905, 2, 1905, 32767, 1};
    private static   short [] eraStartYears = {-4000, -2000, 250, 1250, 1700, 1905, 1980};
    private static   short [] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static   short [] eraScores = {100, 200, 300, 400, 500, 600, 700};
    private static   short [] eraThresholds = {0, 0, 100, 250, 450, 700, 999};

    private static boolean   paused;
    private static boolean   hidden;
    public static Tile [][]  tiles;
    private static short [][] tileCache;

    private static ObjectList        pendingUnits   = new ObjectList();
    private static ObjectList        movedUnits = new ObjectList();

    public static Sprite []  iconSprites = new Sprite[35];
    public static Image []   iconImages = new Image[35];
    private static Sprite [] cursorSprites = new Sprite[2];

    private static boolean   musicEnabled = false;
    private static boolean   soundEnabled = false;
    private static boolean   vibrationEnabled = false;
    public static int      mapPixelWidth;       // map columns
    public static int      mapPixelHeight;       // map rows
    public static int      research;
    public static int        researchCost;
    private static boolean   techChosen;
    private static boolean            techScreenOpen = false;

    private static byte []     columnWidths = new byte[3];
    private static StringBuffer      textBuffer;
    private static short []    eventTable;
    private static short []    unitCosts;
    private static byte [][]   productionLists;
    private static ObjectList [] aiGroups;
    private static short []    aiScores;
    private static byte []     exploreYs;
    private static int         musicIndex;
    private static boolean     musicPlaying;
    private static boolean     musicLooping;
    private static int         leaderIndex;
    public static short []     replayYears;
    private static short []    replayScores;

    public static void addEntry(int id) {
        addEntry(id, false);
    }

    public static void addEntry(int id, boolean negate) {
        if (negate) {
            id = -id;
        }
        for (int i = 0; i < keyBuffer.length; i++) {
            if (keyBuffer[i] == id) {
                return;
            }
        }
        for (int i = 0; i < keyBuffer.length; i++) {
            if (keyBuffer[i] == 0) {
                keyBuffer[i] = id;
                return;
            }
        }
    }

    private static void removeEntry(int id) {
        for (int i = 0; i < keyBuffer.length; i++) {
            if (MathUtil.abs(keyBuffer[i]) == id) {
                keyBuffer[i] = 0;
            }
        }
    }

    public static final boolean hasEntry(int id) {
        for (int i = 0; i < keyBuffer.length; i++) {
            if (MathUtil.abs(keyBuffer[i]) == id) {
                return true;
            }
        }
        return false;
    }

    private static void setLevelData(int x, byte [] raw, boolean flag) {
        layoutReady = flag;
        saveData = raw;
        layoutHeight = x;
        queueScreen(3, true, true);
    }
    private static void loadLevelData(int x, byte [] raw) {
        setLevelData(x, raw, false);
    }
    
    /**
     * Loads the bonus unit sprite for level modes 8 and 10.
     */
    private static final void loadBonusSprites() {
        menuOpen = false;
        if (layoutHeight == 8 || layoutHeight == 10) {
            menuOpen = true;
            int unitLevel;
            if (research < 3) {
                unitLevel = MathUtil.random(3, 12);
            } else {
                unitLevel = MathUtil.random(12, 21);
            }            
            MapUnit u = createUnit(1, 4, unitLevel, false);
            menuIndex = u.typeId;
            MathUtil.loadPack("/6");
            try {
                buildSprite(parseIndex("/6"), iconSprites, menuIndex, 12, -1);
            } catch (Exception ex) {
                // the sprite failed to load: pick another unit
                int retryLevel;
                if (research < 3) {
                    retryLevel = MathUtil.random(3, 12);
                } else {
                    retryLevel = MathUtil.random(12, 21);
                }
                u = createUnit(1, 4, retryLevel, false);
                menuIndex = u.typeId;
            }
            int frame = u.getStat(36);
            menuSound = new Panel();
            menuSound.setSprite(iconSprites[menuIndex]);
            menuSound.setAnimation(frame, -1);
            Engine.lookupRect(45, 5);
            menuX = Engine.rectX;
            menuY = Engine.rectY;
            Engine.lookupRect(45, 6);
            menuWidth = Engine.rectX;
            menuHeight = Engine.rectY;
        }
    } 

    private static void updateProgress(int p) {
        Engine.lookupRect(45, 12);
        Engine.setRectWidth(45, 11,
                 Engine.rectWidth * p / 100);
    }

    private static final boolean isAllowed(int id, int lv) {
        for (int i = 0, j = lv < 3 ? 0: 1; i < menuOrder[j].length; i++) {
            if (menuOrder[j][i] == id) {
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
                layoutTable[q][c] = b;
            } else {
                layoutTable[q][c] = (r | 1) & 0xfff | (dp & 0xffff) << 16;
                paletteColors[q]++;
            }
        }
    }

    private static void propagateFlags() {
        for (int i = 0; i < layoutTable.length; i++) {
            for (int j = 0; j < layoutTable[i].length; j++) {
                if ((layoutTable[i][j] & (int) 4) != 0) {
                    layoutTable[i][j] |= (int) 2;
                }
            }
        }
    }

    private static int getLoadFlags(int q, int id) {
        int b = layoutTable[q][id] & 0xfff;
        return b;
    }
    private static int setFlagBits(int q, int id, int f) {
        return layoutTable[q][id] = layoutTable[q][id] & ~0xfff | f & 0xfff;
    }

    private static void loadResource(int resType) {
        for (int id = 0; id < layoutTable[resType].length; id++) {
            int b = getLoadFlags(resType, id);
            if ((b & (int) 1) != 0) {
                new StringBuffer().append("Load resource manual: ").append(id);
                int i = id;
                int q = resType;
                if (resourcePath(resType).equals("/3")) {
                    terrainData = MathUtil.readResource(i);
                    if (i == 0) {
                        applyBytes(terrainData);
                    } else if (i == 1) {
                        loadTileData(terrainData);
                    } else if (i == 2) {
                        if (musicLooping) {
                            loadLevel(3, false);
                        }else if( musicPlaying){
                            loadLevel(musicIndex, false);
                        } else {
                            readLevel(terrainData);
                            // 3 means a random choice
                            if (terrainLayerCount == 3) {
                                terrainLayerCount = MathUtil.random(0, 3);
                            }
                            mapPixelWidth = terrainLayers[terrainLayerCount][0];
                            mapPixelHeight = terrainLayers[terrainLayerCount][1];
                            viewHeight = terrainLayers[terrainLayerCount][2];
                            specialCount= 1;
                            if (riverCount == 3) {
                                riverCount = MathUtil.random(0, 3);
                            } 
                            viewX = riverLayers[riverCount][0];
                            mapHeight = riverLayers[riverCount][1];
                            if (roadCount == 3) {
                                roadCount = MathUtil.random(0, 3);
                            }
                            viewY = roadLayers[roadCount][2];
                            mapWidth = 1;
                            viewWidth = ownerData[mapWidth];
                            byte [][] sets;
                            placeSpecialTiles(tiles = buildTileGrid(sets = generateNoiseGrid()));
                            initMapLayer();
                            initUnitLayer();
                            initViewLayer();
                        }
                    } else {
                        if (musicLooping) {
                            loadLevel(3, false);
                        } else if(musicPlaying){
                            loadLevel(musicIndex, false);
                        } else {
                            readLevel(terrainData);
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
        for (int id = 0; id < layoutTable[y].length; id++) {
            int b = getLoadFlags(y, id);
            if ((b & (int) 1) != 0) {
                new StringBuffer().append("Load text: ").append(id);
                markLoaded(y, id);
                MathUtil.loadText("/8", id);
            }
        }
    }
    private static void markLoaded(int i, int id) {
        layoutTable[i][id] &= ~((int) 1);
        layoutTable[i][id] |= (int) 4;
    }

    private static int loadFirstSprite(String s, Sprite [] s1) {
        int q = parseIndex(s);
        for (int id = 0; id < layoutTable[q].length; id++) {
            int b = getLoadFlags(q, id);
            if ((b & (int) 1) != 0) {
                buildSprite(q,s1, id, b, layoutTable[q][id] >> 16 & 0xffff);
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
            Image [] g = iconImages;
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
                            if (isAllowed(j, research)) {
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
                            if (hasSide(j)) {
                                p.prepareFrames(0, j, j);
                            }
                        }
                        p.finish();
                        break;
                    case 16:
                        for (int j = 0; j < p.layerTotal; j++) {
                            if (hasSide(j)) {
                                for (int k = 0; k < 24; k++) {
                                    if (isAllowed(k, research)) {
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
        for (int id = 0; id < layoutTable[i].length && id < s1.length; id++) {
            int b1 = getLoadFlags(i, id);
            if (((b1 & (int) 2) != 0) || resourcesLoaded) {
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
        productionLists = new byte[15][];
        for (int id = 0; id < productionLists.length; id++) {
            new StringBuffer().append("Load ai data: ").append(id);
            productionLists[id] = MathUtil.readResource(id);
        }
    }

    private static void buildMenu(int i) {
        Sprite s = cursorSprites[i];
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
        pendingUnits.clear();
        leaderIndex = 0;
        beginRead(raw);
        try {
            mapPixelWidth = readUnsignedByte();
            tiles = new Tile[mapPixelHeight = readUnsignedByte()][mapPixelWidth];
            for (int j = 0; j < mapPixelHeight; j++) {
                for (int i = 0; i < mapPixelWidth; i++) {
                    int kId = readShort();
                    int k = kId;
                    int t = kId;
                    Tile tile = createTile(kId, true);
                    tile.row = j;
                    tile.col = i;
                    markResource("/6", tile.baseId, 12, -1);
                    if (tile.altId != -1) {
                        markResource("/6", tile.altId, 12, -1);
                    }
                    if (tile.secondaryId != -1) {
                        markResource("/6", tile.secondaryId, 12, -1);
                    }
                    tiles[j][i] = tile;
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
                pendingUnits.add(u);
                markResource("/6", uId, 12, -1);
                addSide(u.getStat(0));
            }

            int tc = readShort();
            for (int i = 0; i < tc; i++) {
                Tile gTile = getTile(readUnsignedByte(), readUnsignedByte());
                gTile.marked = true;
            }

            int ec;
            tileCache = new short[ec = readShort()][];
            for (int i = 0; i < ec; i++) {
                byte size = readByte();
                tileCache[i] = new short[size];
                byte trigger = readByte();
                byte conditionCount = readByte();
                int pos = 0;
                tileCache[i][pos++] = (short) trigger;
                tileCache[i][pos++] = (short) conditionCount;
                for (int j = 0; j < conditionCount; j++) {
                    tileCache[i][pos++] = (short) readByte();
                    tileCache[i][pos++] = (short) readShort();
                }
                byte action = readByte();
                byte argCount = readByte();
                tileCache[i][pos++] = (short) action;
                int argStart = pos;
                tileCache[i][pos++] = (short) argCount;
                for (int j = 0; j < argCount; j++) {
                    tileCache[i][pos++] = (short) readByte();
                    tileCache[i][pos++] = (short) readShort();
                }
                if (action == 3) {
                    int arg;
                    if ((arg = getTriggerParam(16, i, argStart)) == 0) {
                        leaderIndex++;
                    }
                } else if (action == 6) {
                    int arg;
                    addSide(arg = getTriggerParam(2, i, argStart));
                    replayYears[arg]++;
                } else if (action == 8) {
                    int arg = getTriggerParam(2, i, argStart);
                    replayScores[arg]++;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            ex.getMessage();
        }
        exploreYs = null;
    }

    private static final void applyBytes(byte [] raw) {
        beginRead(raw);
        try {
            movedUnits.clear();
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

                movedUnits.add(x);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        exploreYs = null;
    }
}
