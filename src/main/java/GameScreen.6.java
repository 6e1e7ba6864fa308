//GameScreen
public final class GameScreen extends Engine{

    private static boolean gameStarted;

    //State
    private static short repaintMode = 0;

    //Game 
    public static int state = -1;
    public static int nextState = -1;

    private static boolean stateChanged;
    private static boolean stateLocked;

    private static int[] paletteColors;

    private static boolean layoutReady;

    // Level setup data passed when a game is started
    private static byte priceTable[] = {
		0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2
	};

    private static boolean menuOpen;
    private static boolean menuAnimating;

    private static int menuItemCount;
    private static boolean resourcesLoaded;

    // Setup menu options
    private static int terrainSize;
    private static byte terrainLayers[][];
    private static int terrainLayerCount;
    private static byte riverLayers[][];
    private static int riverCount;
    private static byte roadLayers[][];
    private static int roadCount;

    private static byte[] specialData;
    private static byte[] ownerData;
    private static short tileIndices[];
    private static byte visibility[][];

    private static Panel musicTrack;

    // Selected row of the setup menu
    private static int cursorY;

    // Saved clip rectangle
    private static int cursorTargetX;
    private static int cursorTargetY;
    private static int cursorBlink;
    private static int scrollSpeedX;

    private static byte civilizationFlags[];

    public static short[] cityXs;
    public static short[] cityYs;

    private static byte cityData[][];

    private static short eraThresholds[] = { 
                0, 0, 100, 250, 450, 700, 999
              }; 

    private static boolean paused;
    private static boolean hidden;

    private static int scoreTable[];

    public static byte[] settings;

    private static short tileCache[][];

    //Sprite array 
    public static Sprite[] unitSprites = new Sprite[34];

    //Sprite array 
    private static Sprite[] cursorSprites = new Sprite[2];

    private static boolean musicEnabled = false;

    private static int clipX;

    public static int scrollY;
    public static int research;
    public static int researchCost;

    private static int techCount = 0;

    private static boolean messagesEnabled = true;
    private static boolean chartVisible;
    private static int dialogX;
    private static boolean dialogOpen;
    private static boolean fullRepaint = true;

    private static int glyphMetrics[][];

    private static byte[] tutorialPages;
    private static byte[] tutorialLines;

    private static int[][] hintRects;

    private static short[] hintTexts;

    private static byte[] channelVolumes;

    private static Panel ambientSounds[];
    private static byte[] soundQueue;
    private static int soundQueueSize;
    private static boolean soundReady;
    private static boolean soundMuted;

    private static byte resourceData[][];

    static boolean lowMemory;

    private static short eventData[][];

    private static byte[] unitAttack;

    public static int unitCount;

    private static boolean fortifyPending;

    private static short aiPlans[][];

    private static boolean aiAttacking;
    private static boolean aiDefending;
    private static boolean showGrid;
    private static boolean needsRedraw;

    // Cursor position
    private static int minimapX;
    private static int minimapY;

    private static int minimapScrollX;
    private static int minimapScrollY;

    private static boolean minimapOpen;
    private static boolean pathBlocked;
    private static boolean pathByBoat;

    private static int goToY;

    public static int targetX;

    // Contents of the "sys" record
    private static byte[] directionYs;
    private static boolean exploring;

    // Contents of the "civ" record
    private static byte[] exploreXs;

    private static boolean contactMatrix[][];
    private static boolean warMatrix[][];

    private static int titleTimer;
    private static int wonderIndex;

    public static short[] replayYears;
    private static short[] replayScores;

    private static int spaceshipData[];

    private static int menuArrowTimer;

    private static boolean keyboardOpen;
    private static boolean keyboardShift;

    private static int keyboardRow;
    private static int keyboardColumn;

    private static int touchHistory[];

    /**** Flow ****/
    private static void handleState(int prevScreen) {
        boolean redraw;

        switch (prevScreen) {
            case 0: // Game setup menu
                try {
                        Thread.sleep(50L);
                } catch (Exception ex) {}
                MathUtil.clearKeys();
                if (nextState != 5) {
                        scrollY = 0;
                        terrainLayerCount = 0;
                        riverCount = 0;
                        research = 0;
                        terrainSize = 1;
                        roadCount = 1;
                        cursorY = 5;
                }
                menuItemCount = 2;
                cursorY = 5;
                layoutMenu();
                for (int itemIndex = 5; itemIndex <= 9; itemIndex++) {
                    cycleOption(itemIndex, 0, false);
                }
                setStateWith(6, 2);
                Engine.setItemVisible(6, 38, false);
                musicTrack = new Panel(unitSprites[33], 0, 0);
		Engine.findItem(6, 38);
                if (Engine.itemAnim >= 0) {
			musicTrack.setAnim(Engine.itemAnim, -1);
			musicTrack.setPosition(Engine.itemX, Engine.itemY);
                }
                break;
                
            case 1: 
                musicTrack = null;
                break;
                
            case 2:
                if (musicTrack != null) {
			musicTrack.update(MathUtil.frameTime);
                }
                redraw = false;
                
                
                if (MathUtil.getKey() == 2) { // Next item
			requestScreen(31, 1);
			redraw = true;
                    
                        cursorY++;
                        if (cursorY > 9)
			cursorY = 5;
                } else if (MathUtil.getKey() == 1) { // Previous item
			requestScreen(31, 1);
			redraw = true;
                    
                        cursorY--;
			if (cursorY < 5) {
				cursorY = 9;
                        }
                } else if (MathUtil.getKey() == 3) { // Previous value
			requestScreen(31, 1);
			redraw = true;
			cycleOption(cursorY, -1, true);
                } else if (MathUtil.getKey() == 4) { // Next value
			requestScreen(31, 1);
			redraw = true;
			cycleOption(cursorY, 1, true);
                }
                
                
                if (redraw) {
			layoutMenu();
			Engine.refreshLayout(6);
                }

                if (MathUtil.getKey() == 19) { 
			requestScreen(31, 1);
			pathBlocked = true;
			resetColumnState(6, false);
			setLevelData(4, priceTable, false);

                } else if (MathUtil.getKey() == 5 || MathUtil.getKey() == 18) { // Start the game, replacing random choices
			while (scrollY == 21 || scrollY == 4) {
				scrollY = MathUtil.random(0, 21);
                        }
			if (research == 7) {
				research = MathUtil.random(0, 7);
                        }
			if (terrainSize == 3) {
					terrainSize = MathUtil.random(2, 3);
                        }
			pathByBoat = false;
			requestScreen(31, 1);
			setLevelData(10, priceTable, true);

                } else if (MathUtil.getKey() == 6) { // Randomize all options
			requestScreen(31, 1);
                        int itemIndex = 5;
						
                        do {
				if (itemIndex <= 9) {
                                cycleOption(itemIndex, MathUtil.random(0, 21), false);
					itemIndex++;
                            } else {
					break;
                                }
                        } while (true);
                } else if (MathUtil.getKey() == 16 && scrollY != 21) {
			queueScreen(5, true, true);
		}
                
                        
				
                if (pathBlocked) {
                        if (goToY == 35) {
                                while (scrollY == 21 || scrollY == 4) {
					scrollY = MathUtil.random(0, 21);
                                }
				if (research == 7) {
					research = MathUtil.random(0, 7);
                                }
					if (terrainSize == 3) {
						terrainSize = MathUtil.random(0, 3);
                                }
					setLevelData(10, priceTable, true);
                            } else {
					queueScreen(4, true, true);
                                }
                }
                break;

            case 3:
                return;

            default:
                break;
        }
    }

    private static void layoutMenu() {
	Engine.findItem(6, cursorY - 5 + 5);
	int top = Engine.itemY - 23;

	Engine.setItemY(6, 3, top);
	Engine.setItemY(6, 4, top);

	Engine.findItem(6, 3);
	int bottom = top + (Engine.itemHeight >> 1);

	Engine.setItemY(6, 32, bottom);
	Engine.setItemY(6, 33, bottom);
    }


    private static void cycleOption(int itemIndex, int delta, boolean wrapAround) {
        int s, i;
        
        int value = 0, itemId1 = 0, itemId2 = 0;
        
        switch (itemIndex) {
            case 5:
                s = 1 + (wrapAround ? 21 : 20);
                i = delta % s;
                scrollY = (s + scrollY + i) % s;
                if (scrollY == 4) {
                        scrollY += (i > 0 ? 1 : -1);
                    }
                boolean isRandom = scrollY == 21;
                value = scrollY;
                itemId1 = (isRandom ? 99 : 139 + scrollY);
                itemId2 = (isRandom ? 99 : 246 + scrollY * 10);
                Engine.setItemVisible(6, 39, !isRandom);
                break;
                
            case 6:
                s = 1 + (wrapAround ? 3 : 2);
                i = delta % s;
                terrainLayerCount = (s + terrainLayerCount + i) % s;
                value = 1 + terrainLayerCount;
                itemId1 = (terrainLayerCount == 3 ? 99 : 101 + terrainLayerCount);
                itemId2 = (terrainLayerCount == 3 ? 99 : 120 + terrainLayerCount);
                break;
                
            case 7:
                s = 1 + (wrapAround ? 3 : 2);
                i = delta % s;
                terrainSize = (s + terrainSize + i) % s;
                value = 21 + terrainSize;
                itemId1 = (terrainSize == 3 ? 99 : 104 + terrainSize);
                itemId2 = (terrainSize == 3 ? 99 : 123 + terrainSize);
                break;
                
            case 8:
                s = 1 + (wrapAround ? 7 : 6);
                i = delta % s;
                research = (s + research + i) % s;
                value = 13 + research;
                itemId1 = (research == 7 ? 99 : 107 + research);
                itemId2 = (research == 7 ? 99 : 126 + research);
                break;
                
            case 9:
                s = 1 + (wrapAround ? 3 : 2);
                i = delta % s;
                riverCount = (s + riverCount + i) % s;
                value = 5 + riverCount;
                itemId1 = (riverCount == 3 ? 99 : 114 + riverCount);
                itemId2 = (riverCount == 3 ? 99 : 133 + riverCount);
                break;

            default:
                break;
        }
        
        int valueIndex = itemIndex - 5;
        Engine.setItemNumber(6, valueIndex + 17, value);
        Engine.setItemString(6, valueIndex + 22, itemId1);
        Engine.setItemString(6, valueIndex + 27, itemId2);
    }

    private static void processFrame(int param) {
        if (gameStarted) {
		return;
        }
        if (param == 2) {
                if (musicEnabled) {
                        for (int itemIndex = 0; itemIndex < tileCache.length; itemIndex++) {
                                if (tileCache[itemIndex] != null) {
                                        short eventX = tileCache[itemIndex][0];
                                        short eventY = tileCache[itemIndex][1];
                                        
                                        boolean conditionMet = checkCondition(itemIndex, eventX);
                                        
                                        if (titleTimer == 0) {
                                                Engine.setItemVisible(62, 5, false);
                                        }
                                        
                                        if ((titleTimer == 71 || titleTimer == 84 || titleTimer == 123) && menuItemCount == 4) {
                                                if (lowMemory) {
                                                        Engine.setItemVisible(62, 0, false);
                                                } else {
                                                        Engine.setItemVisible(62, 0, true);
                                                }
                                        }
                                        
                                        if (titleTimer == 33 && menuItemCount == 4) {
                                                Engine.setItemVisible(62, 0, false);
                                                Engine.setItemVisible(62, 3, false);
                                        }
                                        
                                        if (titleTimer == 61 && menuItemCount == 4) {
                                                if (lowMemory || isEnabled(30)) {
                                                        Engine.setItemVisible(62, 3, false);
                                                } else {
                                                        Engine.setItemVisible(62, 3, true);
                                                }
                                        }
                                        
                                        if (titleTimer == 113 && menuItemCount == 4) {
                                                if (lowMemory) {
                                                        Engine.setItemVisible(62, 3, false);
                                                } else {
                                                        Engine.setItemVisible(62, 3, true);
                                                }
                                        }
                                        
                                        if (titleTimer == 50 && menuItemCount == 4) {
                                                if (lowMemory) {
                                                        Engine.setItemVisible(62, 0, false);
                                                } else {
                                                        Engine.setItemVisible(62, 0, true);
                                                }
                                        }
                                        
                                        if (titleTimer == 38 && menuItemCount == 4) {
                                                if (lowMemory) {
                                                        Engine.setItemVisible(62, 5, false);
                                                } else {
                                                        Engine.setItemVisible(62, 5, true);
                                                }
                                        }
                                        
                                        if (titleTimer == 98 && menuItemCount == 4) {
                                                if (isEnabled(37)) {
                                                        Engine.setItemVisible(10, 35, false);
                                                } else {
                                                        Engine.setItemVisible(10, 35, true);
                                                }
                                        }
                                        
                                        if ((titleTimer == 63 || titleTimer == 116) && menuItemCount == 4 && MathUtil.getKey() == 18) {
                                                Engine.setItemVisible(62, 4, false);
                                        }
                                        
                                        if ((titleTimer == 38 || titleTimer == 0) && menuItemCount == 4) {
                                                Engine.setItemVisible(41, 0, false);
                                        }
                                        
                                        if ((titleTimer == 45 || titleTimer == 42 || titleTimer == 61) && menuItemCount == 4) {
                                                Engine.setItemVisible(41, 0, true);
                                        }
                                        
                                        if (titleTimer == 118 && menuItemCount == 5 && MathUtil.getKey() == 18) {
                                                Engine.setItemVisible(62, 4, false);
                                        }
                                        
                                        if (titleTimer == 70 && menuItemCount == 5) {
                                                Engine.setItemVisible(41, 0, false);
                                        }
                                        
                                        if (titleTimer == 83 && menuItemCount == 5) {
                                                Engine.setItemVisible(41, 0, true);
                                        }
                                        
                                        if (titleTimer == 116 && menuItemCount == 5) {
                                                if (lowMemory || isEnabled(30)) {
                                                        Engine.setItemVisible(62, 3, false);
                                                } else {
                                                        Engine.setItemVisible(62, 3, true);
                                                }
                                        }
                                        
                                        if (titleTimer == 92 && menuItemCount == 5) {
                                                if (lowMemory) {
                                                        Engine.setItemVisible(62, 0, false);
                                                } else {
                                                        Engine.setItemVisible(62, 0, true);
                                                }
                                        }
                                        
                                        if (conditionMet) {
                                                int argIndex = 2 + eventY * 2;
                                                short argValue = tileCache[itemIndex][argIndex++];
                                                
                                                StringBuffer sb = new StringBuffer();
                                                sb.append("FFFFFFFFF=").append(itemIndex).append(" ").append(eventX).append(" ").append(argValue);
                                                
                                                executeTrigger(itemIndex, argValue, argIndex);
                                                
                                                titleTimer = itemIndex;
                                                
                                                if (itemIndex == 59 || itemIndex == 76 || itemIndex == 81 || itemIndex == 97 || itemIndex == 71) {
                                                        StringBuffer sb2 = new StringBuffer();
                                                        sb2.append("KKKKKKKK11111111111111KKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKK==").append(itemIndex);
                                                        Engine.setItemVisible(62, 0, false);
                                                }
                                                
                                                if (itemIndex == 84 || itemIndex == 82) {
                                                        Engine.setItemVisible(62, 6, false);
                                                }
                                                
                                                if (itemIndex == 124) {
                                                        minimapX = 89;
                                                        minimapY = 131;
                                                }
                                                
                                                tileCache[itemIndex] = null;
                                                
                                        }
                                }
                        }
                        
                        if (state == 8) {
                                removeEntry(12);
                        }
                        
                        if (exploreXs[118] == 1 && dialogX == -1 && keyboardOpen && !keyboardShift && !isSoundReady(0)) {
                                requestMenu(0, 0);
                        }
                
                }
                
                wonderIndex = -1;

                if (!MathUtil.menuEnabled || state == 3 || exploreXs == null || exploreXs[118] == 2) {
                        return;
                }

                if (keyboardColumn != -1) {
                        requestMenu(keyboardColumn, 0);
                        return;
                }
        }
        else if (param == 3) {
               if (aiDefending || showGrid) {
		paintMap(MathUtil.graphics);
		aiDefending = false;
                }

                if (state != 4 && (!lowMemory || state != 8) && state != 21) {
			drawHud(MathUtil.graphics, true);
                }
                paintFrame();
                
                if (state == 8 || state == 17 || state == 25) {
                        if (state == 17 && techCount != 0 || state == 25 || state == 8) {
				handleCursorKeys();
                        }

                        if (state == 17 && techCount == 0) {
                                return;
                    }

                        if (isEnabled(59) || isEnabled(37) || isEnabled(60) || minimapOpen || !needsRedraw || techCount == 2) {
				return;
                    }

			minimapScrollX = unitSprites[33].getFrameWidth(0);
			minimapScrollY = unitSprites[33].getFrameHeight(0);

                        if (!lowMemory) {
                                if (pathByBoat) {
                                        if (lowMemory && (targetX == 25 || targetX == 26)) {
						unitSprites[33].drawFrame(MathUtil.graphics, 0, minimapX, minimapY, 0);
                                        return;
                                    }
					unitSprites[33].drawFrame(MathUtil.graphics, 47, minimapX, minimapY, 0);
                                    return;
				}
				if (!lowMemory || targetX == -1) {
				unitSprites[33].drawFrame(MathUtil.graphics, 0, minimapX, minimapY, 0);
                                    return;
                                }
                        } else if (targetX != 39) {
				unitSprites[33].drawFrame(MathUtil.graphics, 0, minimapX, minimapY, 0);
                        return;
                    }

			unitSprites[33].drawFrame(MathUtil.graphics, 47, minimapX, minimapY, 0);
                }
        }

    }

    private static boolean hitTest(short[] bounds) {
        if (minimapX > bounds[0] && 
            minimapX < bounds[0] + bounds[2] && 
            minimapY > bounds[1] && 
                minimapY < bounds[1] + bounds[3]) {
            return true;
        }
        return false;
    }

    private static void saveClip() {
	cursorTargetX = MathUtil.getClipX();
	cursorTargetY = MathUtil.getClipY();
	cursorBlink = MathUtil.getClipWidth();
	scrollSpeedX = MathUtil.getClipHeight();
    }

    private static void restoreClip() {
	MathUtil.setClip(MathUtil.graphics, cursorTargetX, cursorTargetY, cursorBlink, scrollSpeedX);
    }

    private static void initGame() {
        short[] eventTable;
        MathUtil.startLoading();
        
        loadResources();
        
        MathUtil.resetLoader();
        MathUtil.openPack("/2");
        buildSprite(parseIndex("/2"), cursorSprites, 0, 0, -1);
        eventTable = (short[])MathUtil.getResource(2);
        cursorSprites[0].setFrameData(eventTable);
        buildMenu(0);
        MathUtil.closePack();
        Engine.layoutSprites = unitSprites;
        Engine.layoutPanelSprites = cursorSprites;
        Engine.initLayouts();
        soundMuted = false;
        soundReady = true;
        soundQueueSize = 0;
        ambientSounds = new Panel[3];
        soundQueue = new byte[3];
        try {
                MathUtil.loadText("/1", 1, 0);
        } catch (Exception ex4) {}
        
        MathUtil.openStore("/8", 0);
        byte[] sysBytes = MathUtil.readRecord("sys");
        if (sysBytes == null || sysBytes.length != 2) {
                directionYs = new byte[2];
                directionYs[0] = 80;
        } else {
                directionYs = sysBytes;
                exploring = true;
            }
        menuArrowTimer = directionYs[0];
        keyboardRow = menuArrowTimer;
        
        byte[] fileBytes = MathUtil.readRecord("civ");
        if (fileBytes == null || fileBytes.length != 137) {
                exploreXs = new byte[137];
                resetSaves();
        } else {
                exploreXs = fileBytes;
            }
        
        MathUtil.openPack("/10");
        
        cityXs = (short[])MathUtil.getResource(21);
        cityYs = (short[])MathUtil.getResource(0);
        hintTexts = (short[])MathUtil.getResource(1);
        hintRects = (int[][])MathUtil.getResource(2);
        spaceshipData = (int[])MathUtil.getResource(10);
        
        scoreTable = (int[])MathUtil.getResource(11);
        settings = (byte[])MathUtil.getResource(12);
        cityData = (byte[][])MathUtil.getResource(9);
        tileIndices = (short[])MathUtil.getResource(13);
        terrainLayers = (byte[][])MathUtil.getResource(3);
        
        riverLayers = (byte[][])MathUtil.getResource(4);
        specialData = (byte[])MathUtil.getResource(7);
        roadLayers = (byte[][])MathUtil.getResource(6);
        ownerData = (byte[])MathUtil.getResource(5);
        tutorialPages = (byte[])MathUtil.getResource(8);
        
        tutorialLines = new byte[tutorialPages.length];
        visibility = (byte[][])MathUtil.getResource(14);
        eventData = (short[][])MathUtil.getResource(15);
        touchHistory = (int[])MathUtil.getResource(16);
        aiPlans = (short[][])MathUtil.getResource(17);
        
        resourceData = (byte[][])MathUtil.getResource(18);
        civilizationFlags = (byte[])MathUtil.getResource(19);
        glyphMetrics = (int[][])MathUtil.getResource(20);
        
        MathUtil.closePack();
        
        byte rows = terrainLayers[2][0];
        byte cols = terrainLayers[2][1];
        
        contactMatrix = new boolean[cols][rows];
        warMatrix = new boolean[cols][rows];

        MathUtil.openPack("/4");
        buildSprite(parseIndex("/4"), unitSprites, 18, 12, -1);
        buildSprite(parseIndex("/4"), unitSprites, 32, 0, -1);
        MathUtil.closePack();
        
        replayYears = new short[81 / 3];
        replayScores = new short[81 / 3];
        
        Viewport.init(GloftCIVI.display, GloftCIVI.instance, 240, 320);
    }

    private static boolean randomChance() { 
         if((MathUtil.frameCounter>>8)%5>1 )
             return true;
         else
             return false;
    }

}
