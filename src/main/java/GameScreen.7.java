import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
	private static short repaintMode = 0;
	public static int nextState = -1;
	private static boolean stateChanged;
	private static int[] paletteColors;
	private static byte[] priceTable = {0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2};
	private static boolean menuOpen;
	private static boolean menuClosing = false;
	private static int menuItemCount;
	private static boolean resourcesLoaded;
	private static int terrainSize;
	private static int terrainLayerCount;
	private static int riverCount;
	private static int roadCount;
	private static int specialCount;
	private static int cityCount = 0;
	private static boolean cityViewOpen = false;
	private static int selectedCity;
	private static Image cityImage;
	private static short[] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
	private static short[] eraScores = {100, 200, 300, 400, 500, 600, 700};
	private static boolean paused;
	private static boolean hidden;
	public static Sprite[] unitSprites = new Sprite[34];
	private static boolean musicEnabled = false;
	public static int[] softKeyLabels = new int[4];
	public static int scrollY;
	public static int research;
	private static boolean techScreenOpen = false;
	private static boolean messagesEnabled = true;
	private static boolean chartVisible;
	private static boolean fullRepaint = true;
	private static boolean tutorialActive;
	private static byte[] tutorialPages;
	private static byte[] unitDefense;
	private static byte[][] diplomacyStates;
	private static boolean treatyPending;
	private static int keyRepeatTimer;
	private static boolean pathValid;
	private static boolean pathBlocked;
	private static boolean pathByBoat;
	private static int goToY;
	private static byte[] directionYs;
	private static byte[] exploreXs;
	private static int musicIndex;
	private static boolean leaderScreenOpen;
	private static boolean menuArrowUp;
	private static int touchStartX;

	private static void handleStep(int step) {
        switch (step) {
            case 0:
                touchStartX = 0;
                cityCount = 0;
                boolean hasWeapon = Connection.isOnline();
                setItemEnabled(0, 3, hasWeapon);
                setItemEnabled(0, 12, hasWeapon);
                boolean hasArmor = Connection.isDownloadEnabled();
                setItemEnabled(0, 4, hasArmor);
                setItemEnabled(0, 13, hasArmor);
                setItemValue(0, 9, hasSlot(exploreXs[0], 2) ? 9 : 1);
                if (nextState == 3 || nextState == 7 || nextState == 9) {
                    requestMenu(1, 1);
                }
                if (nextState == 12 || (nextState == 9 && menuArrowUp)) {
                    cancelState(0);
                }
                setStateWith(0, 4);
                showScreen(2);
                MathUtil.graphics.setClip(0, 0, 240, 320);
                break;

            case 2:
                if (pathByBoat) {
                    requestScreen(31, 1);
                    if (goToY == 8) {
                        setState(0, 8);
                        showMessageKey(1, 2, 66);
                    } else {
                        resetColumnState(0, false);
                    }
                }
                if (pathBlocked) {
                    switch (goToY) {
                        case 0:
                            musicIndex = 2;
                            if (loadLevel(2, true)) {
                                leaderScreenOpen = true;
                                setLevelData(8, priceTable, true);
                            } else {
                                menuItemCount = 2;
                                do {
                                    scrollY = MathUtil.random(0, 21);
                                } while (scrollY == 4);
                                terrainLayerCount = 0;
                                terrainSize = 0;
                                research = 0;
                                riverCount = 0;
                                roadCount = 1;
                                setLevelData(8, priceTable, true);
                            }
                            break;
                        case 1:
                            musicIndex = 1;
                            if (loadLevel(1, true)) {
                                showMenu(7, 2, MathUtil.getText(69) + "\n(" + MathUtil.getText(139 + scrollY) + ", " + MathUtil.getText(488 + menuItemCount - 4) + ")");
                            } else if (exploreXs[3] == 0) {
                                queueScreen(5, true, true);
                            } else {
                                queueScreen(7, true, true);
                            }
                            break;
                        case 2:
                            musicIndex = 0;
                            if (loadLevel(0, true)) {
                                showMenu(7, 2, MathUtil.getText(69) + "\n(" + MathUtil.getText(139 + scrollY) + ", " + MathUtil.getText(107 + research) + ")");
                            } else if (exploreXs[1] == 0) {
                                exploreXs[1] = 1;
                                saveCiv();
                                showMessageKey(5, 2, 63);
                            } else {
                                queueScreen(24, true, true);
                            }
                            break;
                        case 3:
                        case 4:
                            menuArrowUp = (goToY == 4);
                            queueScreen(9, true, true);
                            break;
                        case 5:
                            queueScreen(15, true, true);
                            break;
                        case 6:
                            queueScreen(27, true, true);
                            break;
                        case 7:
                            queueScreen(11, true, true);
                            break;
                    }
                }
                break;

            case 3:
                int weaponCount = 0;
                if (cityCount > 3) {
                    if (!Connection.isOnline()) {
                        weaponCount++;
                    }
                    if (!Connection.isDownloadEnabled()) {
                        weaponCount++;
                    }
                }
                int rows = min(4, 9 - weaponCount);
                int itemOffset = weaponCount;
                cityViewOpen = false;
                for (int i = 0; i < rows; i++) {
                    loadItem(0, i);
                    int leftX = itemX;
                    int topY = itemY + 90;
                    loadItem(0, i + 9);
                    int rightX = itemX;
                    int rightY = itemY + 90;

                    // Skip hidden entries until the next visible one
                    for (; itemOffset < max(9, rows); itemOffset++) {
                        loadItem(0, itemOffset + cityCount);
                        if (itemVisible) break;
                    }
                    loadItem(0, itemOffset + cityCount);
                    if (itemOffset + cityCount == 3) {
                        cityViewOpen = true;
                        setItemY(0, 35, topY);
                    }
                    labelFonts[itemFont].drawString(MathUtil.graphics, itemLabel, leftX, topY, 0);
                    loadItem(0, itemOffset + 9 + cityCount);
                    if (itemValueId != -1) {
                        if (itemValueId == 7 || itemValueId == 8) {
                            valueFonts[itemFont].setPalette(1);
                        } else {
                            valueFonts[itemFont].setPalette(0);
                        }
                        valueFonts[itemFont].drawString(MathUtil.graphics, MathUtil.getText(itemValueId), rightX, rightY, itemAlignH | itemAlignV);
                    }
                    itemOffset++;
                }

                loadItem(0, 36);
                labelFonts[itemFont].drawString(MathUtil.graphics, itemLabel, itemX, itemY, 0);
                if (cityCount != 0) {
                    unitSprites[33].drawFrame(MathUtil.graphics, 30, 137, 100, 17);
                }
                if (keyRepeatTimer < 8) {
                    unitSprites[33].drawFrame(MathUtil.graphics, 31, 137, 291, 17);
                }

                if (pathValid && Connection.isOnline()) {
                    if (directionYs[1] == 0) {
                        if (randomChance() && cityViewOpen) {
                            loadItem(0, 35);
                            int baseY = itemY;
                            int frameIndex = unitSprites[6].frameAt(32, 0);
                            int topY = baseY - (unitSprites[6].boundsHeight(frameIndex) >> 1);
                            itemX -= unitSprites[6].boundsWidth(frameIndex) >> 1;
                            unitSprites[6].paintFrame(MathUtil.graphics, frameIndex, itemX, topY, 0);
                        }
                    }
                }
                break;
        }
    }

	private static int max(int a, int b) {
        return a > b ? a : b;
    }

	private static int min(int a, int b) {
        return a < b ? a : b;
    }

	private static void setSlotValue(int index, int value) {
        exploreXs[index + 119] = (byte) value;
    }

	private static int getSlotValue(int index) {
        return exploreXs[index + 119];
    }

	private static void handleInput(int action) {
        switch (action) {
            case 0:
                terrainSize = 1;
                setStateWith(23, 4);
                menuItemCount = 4;
                selectedCity = 4;
                scrollY = exploreXs[4];

                // Scan upward from slot 4 while the slot value is 2 or 1,
                // updating current and high indices.
                for (int i = 4; i < 18; i++) {
                    int slotValue = getSlotValue(i);
                    if (slotValue != 2 && slotValue != 1) {
                        break;
                    }
                    menuItemCount = selectedCity = MathUtil.min(18, i);
                }

                setItemEnabled(23, 6, selectedCity != 4);
                setItemEnabled(23, 7, selectedCity != 4);
                buildPreview();
                requestMenu(5, 1);
                break;
            case 1:
                resetStates(true);
                cityImage = null;
                break;
            case 2:
                if (MathUtil.getAction() == 4) {
                    requestScreen(31, 1);
                    if (++menuItemCount > selectedCity) {
                        menuItemCount = 4;
                    }
                    buildPreview();
                } else if (MathUtil.getAction() == 3) {
                    requestScreen(31, 1);
                    if (--menuItemCount < 4) {
                        menuItemCount = selectedCity;
                    }
                    buildPreview();
                } else if (MathUtil.getAction() == 5 || MathUtil.getAction() == 18) {
                    requestScreen(31, 1);
                    setLevelData(8, priceTable, true);
                } else if (MathUtil.getAction() == 19) {
                    requestScreen(31, 1);
                    setLevelData(4, priceTable, false);
                }
                break;
            case 3:
                loadItem(23, 1);
                int baseX = itemX;
                int baseY = itemY;

                for (int i = 4; i <= selectedCity; i++) {
					int index = i + 1 - 4;
					unitSprites[0].setPalette(0);
					unitSprites[0].drawFrame(MathUtil.graphics, index, baseX, baseY, 0);
				}

				int cursorIndex = 1 + menuItemCount - 4;
				unitSprites[0].getFramePosition(softKeyLabels, cursorIndex, baseX, baseY, 0);
				int drawX = softKeyLabels[0] - 6;
				int drawY = softKeyLabels[1] - 6;
				MathUtil.drawImage(MathUtil.graphics, cityImage, drawX, drawY, 20, false);

                unitSprites[0].setPalette(0);
                unitSprites[0].drawFrame(MathUtil.graphics, cursorIndex, baseX, baseY, 0);
                int highlightIndex = 16 + selectedCity - 4;
                unitSprites[0].drawFrame(MathUtil.graphics, highlightIndex, baseX, baseY, 0);
                break;
        }
    }

	private static void buildPreview() {
        int spriteIndex = menuItemCount - 4;
        setItemValue(23, 8, spriteIndex + 488);
        setItemValue(23, 9, spriteIndex + 502);
        setItemValue(23, 10, spriteIndex + 516);
        Sprite mapSprite = unitSprites[0];
        mapSprite.setKeepPixels(true);
        int frameId = spriteIndex + 1;
        mapSprite.loadFrames(0, frameId, frameId);
        int[] pixels = mapSprite.getPixels(frameId);
        int width = mapSprite.frameWidth(frameId);
        int height = mapSprite.frameHeight(frameId);
        mapSprite.releaseFrames();
        mapSprite.setKeepPixels(false);
        Image image = blurImage(pixels, width, height, 3, 16772352, 200);
        cityImage = image;
        // Apply the effect a second time to the first result
        int glowWidth = image.getWidth();
        int glowHeight = image.getHeight();
        int[] glowPixels = new int[glowWidth * glowHeight];
        image.getRGB(glowPixels, 0, glowWidth, 0, 0, glowWidth, glowHeight);
        cityImage = blurImage(glowPixels, glowWidth, glowHeight, 3, 16772352, 200);
    }

}
