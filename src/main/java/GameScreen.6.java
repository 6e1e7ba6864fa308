//GameScreen
public final class GameScreen extends Engine{

    private static boolean paused;

    //State
    private static short mode = 0;

    //Game 
    public static int currentScreen = -1;
    public static int currentScreen2 = -1;

    private static boolean paused2;
    private static boolean dirty2;

    private static int[] pathBuffer;

    private static boolean silent;

    // Level setup data passed when a game is started
    private static byte cursorSteps3[] = {
		0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2
	};

    private static boolean draw;
    private static boolean active;

    private static int currentLevel;
    private static boolean prevAnim;

    // Setup menu options
    private static int currentIndex;
    private static byte tileData[][];
    private static int difficultyLevel;
    private static byte stateTable[][];
    private static int cursorRow2;
    private static byte buildingData[][];
    private static int startOption;

    private static byte[] terrainTypes;
    private static byte[] ownerMap;
    private static short maxValues[];
    private static byte patternData[][];

    private static Panel currentDialog;

    // Selected row of the setup menu
    private static int activeItem;

    // Saved clip rectangle
    private static int gridHeight;
    private static int savedClipY;
    private static int focusIndex;
    private static int offsetRow;

    private static byte mapTiles[];

    public static short[] pieceSizes;
    public static short[] bonusFlags2;

    private static byte animFrames[][];

    private static short defenseTable[] = { 
                0, 0, 100, 250, 450, 700, 999
              }; 

    private static boolean frozen;
    private static boolean armed;

    private static int columnHeights[];

    public static byte[] cityNames;

    private static short pendingEvents[][];

    //Sprite array 
    public static Sprite[] spriteFrames = new Sprite[34];

    //Sprite array 
    private static Sprite[] panels = new Sprite[2];

    private static boolean eventsActive = false;

    private static int tickCount;

    public static int playerId;
    public static int difficulty2;
    public static int playerId2;

    private static int pendingAction = 0;

    private static boolean enabled = true;
    private static boolean highlighted;
    private static int cursorRange;
    private static boolean inputLocked;
    private static boolean drawEnabled = true;

    private static int itemRows[][];

    private static byte[] saveData;
    private static byte[] saveBuffer;

    private static int[][] prerequisites;

    private static short[] baseCosts;

    private static byte[] statusBytes;

    private static Panel activeEffects[];
    private static byte[] animDelays;
    private static int animHead;
    private static boolean animPaused;
    private static boolean attacked;

    private static byte mapRegions[][];

    static boolean autoMode;

    private static short armyData[][];

    private static byte[] tempBytes;

    public static int cooldown;

    private static boolean saved;

    private static short eventScripts[][];

    private static boolean alerted;
    private static boolean redrawPending;
    private static boolean hasMoney;
    private static boolean actionDone;

    // Cursor position
    private static int cursorX4;
    private static int cursorY4;

    private static int panelWidth;
    private static int panelHeight;

    private static boolean blocked;
    private static boolean confirmPending;
    private static boolean altCursor;

    private static int lastAction2;

    public static int focusedAction;

    // Contents of the "sys" record
    private static byte[] sysData;
    private static boolean sysLoaded;

    // Contents of the "civ" record
    private static byte[] flags;

    private static boolean openSet[][];
    private static boolean closedSet[][];

    private static int lastEvent;
    private static int cursorIndex;

    public static short[] bonusValues;
    private static short[] bonusFlags;

    private static int bonusTable[];

    private static int baseTile;

    private static boolean commandSent;
    private static boolean isOwned;

    private static int baseSlot;
    private static int pendingChoice;

    private static int cellData[];

    /**** Flow ****/
    private static void handleState(int prevScreen) {
        boolean redraw;

        switch (prevScreen) {
            case 0: // Game setup menu
                try {
                        Thread.sleep(50L);
                } catch (Exception ex) {}
                Util.clearKeys();
                if (currentScreen2 != 5) {
                        playerId = 0;
                        difficultyLevel = 0;
                        cursorRow2 = 0;
                        difficulty2 = 0;
                        currentIndex = 1;
                        startOption = 1;
                        activeItem = 5;
                }
                currentLevel = 2;
                activeItem = 5;
                layoutMenu();
                for (int itemIndex = 5; itemIndex <= 9; itemIndex++) {
                    cycleOption(itemIndex, 0, false);
                }
                setStateWith(6, 2);
                Engine.setItemVisible(6, 38, false);
                currentDialog = new Panel(spriteFrames[33], 0, 0);
		Engine.findItem(6, 38);
                if (Engine.itemAnim >= 0) {
			currentDialog.setAnim(Engine.itemAnim, -1);
			currentDialog.setPosition(Engine.itemX, Engine.itemY);
                }
                break;
                
            case 1: 
                currentDialog = null;
                break;
                
            case 2:
                if (currentDialog != null) {
			currentDialog.update(Util.frameTime);
                }
                redraw = false;
                
                
                if (Util.getKey() == 2) { // Next item
			requestScreen(31, 1);
			redraw = true;
                    
                        activeItem++;
                        if (activeItem > 9)
			activeItem = 5;
                } else if (Util.getKey() == 1) { // Previous item
			requestScreen(31, 1);
			redraw = true;
                    
                        activeItem--;
			if (activeItem < 5) {
				activeItem = 9;
                        }
                } else if (Util.getKey() == 3) { // Previous value
			requestScreen(31, 1);
			redraw = true;
			cycleOption(activeItem, -1, true);
                } else if (Util.getKey() == 4) { // Next value
			requestScreen(31, 1);
			redraw = true;
			cycleOption(activeItem, 1, true);
                }
                
                
                if (redraw) {
			layoutMenu();
			Engine.refreshLayout(6);
                }

                if (Util.getKey() == 19) { 
			requestScreen(31, 1);
			confirmPending = true;
			resetColumnState(6, false);
			setLevelData(4, cursorSteps3, false);

                } else if (Util.getKey() == 5 || Util.getKey() == 18) { // Start the game, replacing random choices
			while (playerId == 21 || playerId == 4) {
				playerId = Util.random(0, 21);
                        }
			if (difficulty2 == 7) {
				difficulty2 = Util.random(0, 7);
                        }
			if (currentIndex == 3) {
					currentIndex = Util.random(2, 3);
                        }
			altCursor = false;
			requestScreen(31, 1);
			setLevelData(10, cursorSteps3, true);

                } else if (Util.getKey() == 6) { // Randomize all options
			requestScreen(31, 1);
                        int itemIndex = 5;
						
                        do {
				if (itemIndex <= 9) {
                                cycleOption(itemIndex, Util.random(0, 21), false);
					itemIndex++;
                            } else {
					break;
                                }
                        } while (true);
                } else if (Util.getKey() == 16 && playerId != 21) {
			queueScreen(5, true, true);
		}
                
                        
				
                if (confirmPending) {
                        if (lastAction2 == 35) {
                                while (playerId == 21 || playerId == 4) {
					playerId = Util.random(0, 21);
                                }
				if (difficulty2 == 7) {
					difficulty2 = Util.random(0, 7);
                                }
					if (currentIndex == 3) {
						currentIndex = Util.random(0, 3);
                                }
					setLevelData(10, cursorSteps3, true);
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
	Engine.findItem(6, activeItem - 5 + 5);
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
                playerId = (s + playerId + i) % s;
                if (playerId == 4) {
                        playerId += (i > 0 ? 1 : -1);
                    }
                boolean isRandom = playerId == 21;
                value = playerId;
                itemId1 = (isRandom ? 99 : 139 + playerId);
                itemId2 = (isRandom ? 99 : 246 + playerId * 10);
                Engine.setItemVisible(6, 39, !isRandom);
                break;
                
            case 6:
                s = 1 + (wrapAround ? 3 : 2);
                i = delta % s;
                difficultyLevel = (s + difficultyLevel + i) % s;
                value = 1 + difficultyLevel;
                itemId1 = (difficultyLevel == 3 ? 99 : 101 + difficultyLevel);
                itemId2 = (difficultyLevel == 3 ? 99 : 120 + difficultyLevel);
                break;
                
            case 7:
                s = 1 + (wrapAround ? 3 : 2);
                i = delta % s;
                currentIndex = (s + currentIndex + i) % s;
                value = 21 + currentIndex;
                itemId1 = (currentIndex == 3 ? 99 : 104 + currentIndex);
                itemId2 = (currentIndex == 3 ? 99 : 123 + currentIndex);
                break;
                
            case 8:
                s = 1 + (wrapAround ? 7 : 6);
                i = delta % s;
                difficulty2 = (s + difficulty2 + i) % s;
                value = 13 + difficulty2;
                itemId1 = (difficulty2 == 7 ? 99 : 107 + difficulty2);
                itemId2 = (difficulty2 == 7 ? 99 : 126 + difficulty2);
                break;
                
            case 9:
                s = 1 + (wrapAround ? 3 : 2);
                i = delta % s;
                cursorRow2 = (s + cursorRow2 + i) % s;
                value = 5 + cursorRow2;
                itemId1 = (cursorRow2 == 3 ? 99 : 114 + cursorRow2);
                itemId2 = (cursorRow2 == 3 ? 99 : 133 + cursorRow2);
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
        if (paused) {
		return;
        }
        if (param == 2) {
                if (eventsActive) {
                        for (int itemIndex = 0; itemIndex < pendingEvents.length; itemIndex++) {
                                if (pendingEvents[itemIndex] != null) {
                                        short eventX = pendingEvents[itemIndex][0];
                                        short eventY = pendingEvents[itemIndex][1];
                                        
                                        boolean conditionMet = checkCondition(itemIndex, eventX);
                                        
                                        if (lastEvent == 0) {
                                                Engine.setItemVisible(62, 5, false);
                                        }
                                        
                                        if ((lastEvent == 71 || lastEvent == 84 || lastEvent == 123) && currentLevel == 4) {
                                                if (autoMode) {
                                                        Engine.setItemVisible(62, 0, false);
                                                } else {
                                                        Engine.setItemVisible(62, 0, true);
                                                }
                                        }
                                        
                                        if (lastEvent == 33 && currentLevel == 4) {
                                                Engine.setItemVisible(62, 0, false);
                                                Engine.setItemVisible(62, 3, false);
                                        }
                                        
                                        if (lastEvent == 61 && currentLevel == 4) {
                                                if (autoMode || isEnabled(30)) {
                                                        Engine.setItemVisible(62, 3, false);
                                                } else {
                                                        Engine.setItemVisible(62, 3, true);
                                                }
                                        }
                                        
                                        if (lastEvent == 113 && currentLevel == 4) {
                                                if (autoMode) {
                                                        Engine.setItemVisible(62, 3, false);
                                                } else {
                                                        Engine.setItemVisible(62, 3, true);
                                                }
                                        }
                                        
                                        if (lastEvent == 50 && currentLevel == 4) {
                                                if (autoMode) {
                                                        Engine.setItemVisible(62, 0, false);
                                                } else {
                                                        Engine.setItemVisible(62, 0, true);
                                                }
                                        }
                                        
                                        if (lastEvent == 38 && currentLevel == 4) {
                                                if (autoMode) {
                                                        Engine.setItemVisible(62, 5, false);
                                                } else {
                                                        Engine.setItemVisible(62, 5, true);
                                                }
                                        }
                                        
                                        if (lastEvent == 98 && currentLevel == 4) {
                                                if (isEnabled(37)) {
                                                        Engine.setItemVisible(10, 35, false);
                                                } else {
                                                        Engine.setItemVisible(10, 35, true);
                                                }
                                        }
                                        
                                        if ((lastEvent == 63 || lastEvent == 116) && currentLevel == 4 && Util.getKey() == 18) {
                                                Engine.setItemVisible(62, 4, false);
                                        }
                                        
                                        if ((lastEvent == 38 || lastEvent == 0) && currentLevel == 4) {
                                                Engine.setItemVisible(41, 0, false);
                                        }
                                        
                                        if ((lastEvent == 45 || lastEvent == 42 || lastEvent == 61) && currentLevel == 4) {
                                                Engine.setItemVisible(41, 0, true);
                                        }
                                        
                                        if (lastEvent == 118 && currentLevel == 5 && Util.getKey() == 18) {
                                                Engine.setItemVisible(62, 4, false);
                                        }
                                        
                                        if (lastEvent == 70 && currentLevel == 5) {
                                                Engine.setItemVisible(41, 0, false);
                                        }
                                        
                                        if (lastEvent == 83 && currentLevel == 5) {
                                                Engine.setItemVisible(41, 0, true);
                                        }
                                        
                                        if (lastEvent == 116 && currentLevel == 5) {
                                                if (autoMode || isEnabled(30)) {
                                                        Engine.setItemVisible(62, 3, false);
                                                } else {
                                                        Engine.setItemVisible(62, 3, true);
                                                }
                                        }
                                        
                                        if (lastEvent == 92 && currentLevel == 5) {
                                                if (autoMode) {
                                                        Engine.setItemVisible(62, 0, false);
                                                } else {
                                                        Engine.setItemVisible(62, 0, true);
                                                }
                                        }
                                        
                                        if (conditionMet) {
                                                int argIndex = 2 + eventY * 2;
                                                short argValue = pendingEvents[itemIndex][argIndex++];
                                                
                                                StringBuffer sb = new StringBuffer();
                                                sb.append("FFFFFFFFF=").append(itemIndex).append(" ").append(eventX).append(" ").append(argValue);
                                                
                                                executeTrigger(itemIndex, argValue, argIndex);
                                                
                                                lastEvent = itemIndex;
                                                
                                                if (itemIndex == 59 || itemIndex == 76 || itemIndex == 81 || itemIndex == 97 || itemIndex == 71) {
                                                        StringBuffer sb2 = new StringBuffer();
                                                        sb2.append("KKKKKKKK11111111111111KKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKKK==").append(itemIndex);
                                                        Engine.setItemVisible(62, 0, false);
                                                }
                                                
                                                if (itemIndex == 84 || itemIndex == 82) {
                                                        Engine.setItemVisible(62, 6, false);
                                                }
                                                
                                                if (itemIndex == 124) {
                                                        cursorX4 = 89;
                                                        cursorY4 = 131;
                                                }
                                                
                                                pendingEvents[itemIndex] = null;
                                                
                                        }
                                }
                        }
                        
                        if (currentScreen == 8) {
                                removeId(12);
                        }
                        
                        if (flags[118] == 1 && cursorRange == -1 && commandSent && !isOwned && !isSoundReady(0)) {
                                requestMenu(0, 0);
                        }
                
                }
                
                cursorIndex = -1;

                if (!Util.menuEnabled || currentScreen == 3 || flags == null || flags[118] == 2) {
                        return;
                }

                if (pendingChoice != -1) {
                        requestMenu(pendingChoice, 0);
                        return;
                }
        }
        else if (param == 3) {
               if (redrawPending || hasMoney) {
		paintMap(Util.graphics);
		redrawPending = false;
                }

                if (currentScreen != 4 && (!autoMode || currentScreen != 8) && currentScreen != 21) {
			drawHud(Util.graphics, true);
                }
                paintFrame();
                
                if (currentScreen == 8 || currentScreen == 17 || currentScreen == 25) {
                        if (currentScreen == 17 && pendingAction != 0 || currentScreen == 25 || currentScreen == 8) {
				handleCursorKeys();
                        }

                        if (currentScreen == 17 && pendingAction == 0) {
                                return;
                    }

                        if (isEnabled(59) || isEnabled(37) || isEnabled(60) || blocked || !actionDone || pendingAction == 2) {
				return;
                    }

			panelWidth = spriteFrames[33].getFrameWidth(0);
			panelHeight = spriteFrames[33].getFrameHeight(0);

                        if (!autoMode) {
                                if (altCursor) {
                                        if (autoMode && (focusedAction == 25 || focusedAction == 26)) {
						spriteFrames[33].drawFrame(Util.graphics, 0, cursorX4, cursorY4, 0);
                                        return;
                                    }
					spriteFrames[33].drawFrame(Util.graphics, 47, cursorX4, cursorY4, 0);
                                    return;
				}
				if (!autoMode || focusedAction == -1) {
				spriteFrames[33].drawFrame(Util.graphics, 0, cursorX4, cursorY4, 0);
                                    return;
                                }
                        } else if (focusedAction != 39) {
				spriteFrames[33].drawFrame(Util.graphics, 0, cursorX4, cursorY4, 0);
                        return;
                    }

			spriteFrames[33].drawFrame(Util.graphics, 47, cursorX4, cursorY4, 0);
                }
        }

    }

    private static boolean hitTest(short[] bounds) {
        if (cursorX4 > bounds[0] && 
            cursorX4 < bounds[0] + bounds[2] && 
            cursorY4 > bounds[1] && 
                cursorY4 < bounds[1] + bounds[3]) {
            return true;
        }
        return false;
    }

    private static void saveClip() {
	gridHeight = Util.getClipX();
	savedClipY = Util.getClipY();
	focusIndex = Util.getClipWidth();
	offsetRow = Util.getClipHeight();
    }

    private static void restoreClip() {
	Util.setClip(Util.graphics, gridHeight, savedClipY, focusIndex, offsetRow);
    }

    private static void initGame() {
        short[] eventTable;
        Util.startLoading();
        
        loadResources();
        
        Util.resetLoader();
        Util.openPack("/2");
        buildSprite(parseIndex("/2"), panels, 0, 0, -1);
        eventTable = (short[])Util.getResource(2);
        panels[0].setFrameData(eventTable);
        buildMenu(0);
        Util.closePack();
        Engine.layoutSprites = spriteFrames;
        Engine.layoutPanelSprites = panels;
        Engine.initLayouts();
        attacked = false;
        animPaused = true;
        animHead = 0;
        activeEffects = new Panel[3];
        animDelays = new byte[3];
        try {
                Util.loadText("/1", 1, 0);
        } catch (Exception ex4) {}
        
        Util.openStore("/8", 0);
        byte[] sysBytes = Util.readRecord("sys");
        if (sysBytes == null || sysBytes.length != 2) {
                sysData = new byte[2];
                sysData[0] = 80;
        } else {
                sysData = sysBytes;
                sysLoaded = true;
            }
        baseTile = sysData[0];
        baseSlot = baseTile;
        
        byte[] fileBytes = Util.readRecord("civ");
        if (fileBytes == null || fileBytes.length != 137) {
                flags = new byte[137];
                resetSaves();
        } else {
                flags = fileBytes;
            }
        
        Util.openPack("/10");
        
        pieceSizes = (short[])Util.getResource(21);
        bonusFlags2 = (short[])Util.getResource(0);
        baseCosts = (short[])Util.getResource(1);
        prerequisites = (int[][])Util.getResource(2);
        bonusTable = (int[])Util.getResource(10);
        
        columnHeights = (int[])Util.getResource(11);
        cityNames = (byte[])Util.getResource(12);
        animFrames = (byte[][])Util.getResource(9);
        maxValues = (short[])Util.getResource(13);
        tileData = (byte[][])Util.getResource(3);
        
        stateTable = (byte[][])Util.getResource(4);
        terrainTypes = (byte[])Util.getResource(7);
        buildingData = (byte[][])Util.getResource(6);
        ownerMap = (byte[])Util.getResource(5);
        saveData = (byte[])Util.getResource(8);
        
        saveBuffer = new byte[saveData.length];
        patternData = (byte[][])Util.getResource(14);
        armyData = (short[][])Util.getResource(15);
        cellData = (int[])Util.getResource(16);
        eventScripts = (short[][])Util.getResource(17);
        
        mapRegions = (byte[][])Util.getResource(18);
        mapTiles = (byte[])Util.getResource(19);
        itemRows = (int[][])Util.getResource(20);
        
        Util.closePack();
        
        byte rows = tileData[2][0];
        byte cols = tileData[2][1];
        
        openSet = new boolean[cols][rows];
        closedSet = new boolean[cols][rows];

        Util.openPack("/4");
        buildSprite(parseIndex("/4"), spriteFrames, 18, 12, -1);
        buildSprite(parseIndex("/4"), spriteFrames, 32, 0, -1);
        Util.closePack();
        
        bonusValues = new short[81 / 3];
        bonusFlags = new short[81 / 3];
        
        Viewport.init(GloftCIVI.display, GloftCIVI.instance, 240, 320);
    }

    private static boolean randomChance() { 
         if((Util.frameCounter>>8)%5>1 )
             return true;
         else
             return false;
    }

}
