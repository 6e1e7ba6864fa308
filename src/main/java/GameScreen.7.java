import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
	private static short mode = 0;
	public static int currentScreen2 = -1;
	private static boolean enabled;
	private static int[] pathBuffer;
	private static byte[] cursorSteps = {0, 0, 5, 5, 25, 0, 55, 2, 2, 2, 2, 2};
	private static boolean drawEnabled;
	private static boolean active = false;
	private static int currentLevel;
	private static boolean active2;
	private static int currentIndex;
	private static int difficultyLevel;
	private static int cursorRow2;
	private static int animFrame;
	private static int dialogIndex;
	private static int actionCount = 0;
	private static boolean active3 = false;
	private static int actionCount2;
	private static Image previewImage;
	private static short[] yearMarks = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
	private static short[] stepTable = {100, 200, 300, 400, 500, 600, 700};
	private static boolean autoFire;
	private static boolean paused;
	public static Sprite[] spriteFrames = new Sprite[34];
	private static boolean bgmPlaying = false;
	public static int[] cellCoords = new int[4];
	public static int playerId;
	public static int difficulty2;
	private static boolean soundMuted = false;
	private static boolean showHints = true;
	private static boolean vibrating;
	private static boolean musicEnabled = true;
	private static boolean demoMode;
	private static byte[] saveData;
	private static byte[] cityLevelData;
	private static byte[][] aiState;
	private static boolean turnEnded;
	private static int levelCount;
	private static boolean anyAutoPending;
	private static boolean flagAt;
	private static boolean flagAu;
	private static int lastAction2;
	private static byte[] bucketOne;
	private static byte[] flags;
	private static int difficulty;
	private static boolean finished;
	private static boolean expertMode;
	private static int cursorRow5;

	private static void handleStep(int step) {
        switch (step) {
            case 0:
                cursorRow5 = 0;
                actionCount = 0;
                boolean hasWeapon = Connection.isOnline();
                setItemEnabled(0, 3, hasWeapon);
                setItemEnabled(0, 12, hasWeapon);
                boolean hasArmor = Connection.isDownloadEnabled();
                setItemEnabled(0, 4, hasArmor);
                setItemEnabled(0, 13, hasArmor);
                setItemValue(0, 9, hasSlot(flags[0], 2) ? 9 : 1);
                if (currentScreen2 == 3 || currentScreen2 == 7 || currentScreen2 == 9) {
                    requestMenu(1, 1);
                }
                if (currentScreen2 == 12 || (currentScreen2 == 9 && expertMode)) {
                    cancelState(0);
                }
                setStateWith(0, 4);
                showScreen(2);
                MathUtil.graphics.setClip(0, 0, 240, 320);
                break;

            case 2:
                if (flagAu) {
                    requestScreen(31, 1);
                    if (lastAction2 == 8) {
                        setState(0, 8);
                        showMessageKey(1, 2, 66);
                    } else {
                        resetColumnState(0, false);
                    }
                }
                if (flagAt) {
                    switch (lastAction2) {
                        case 0:
                            difficulty = 2;
                            if (loadLevel(2, true)) {
                                finished = true;
                                setLevelData(8, cursorSteps, true);
                            } else {
                                currentLevel = 2;
                                do {
                                    playerId = MathUtil.random(0, 21);
                                } while (playerId == 4);
                                difficultyLevel = 0;
                                currentIndex = 0;
                                difficulty2 = 0;
                                cursorRow2 = 0;
                                animFrame = 1;
                                setLevelData(8, cursorSteps, true);
                            }
                            break;
                        case 1:
                            difficulty = 1;
                            if (loadLevel(1, true)) {
                                showMenu(7, 2, MathUtil.getText(69) + "\n(" + MathUtil.getText(139 + playerId) + ", " + MathUtil.getText(488 + currentLevel - 4) + ")");
                            } else if (flags[3] == 0) {
                                queueScreen(5, true, true);
                            } else {
                                queueScreen(7, true, true);
                            }
                            break;
                        case 2:
                            difficulty = 0;
                            if (loadLevel(0, true)) {
                                showMenu(7, 2, MathUtil.getText(69) + "\n(" + MathUtil.getText(139 + playerId) + ", " + MathUtil.getText(107 + difficulty2) + ")");
                            } else if (flags[1] == 0) {
                                flags[1] = 1;
                                saveCiv();
                                showMessageKey(5, 2, 63);
                            } else {
                                queueScreen(24, true, true);
                            }
                            break;
                        case 3:
                        case 4:
                            expertMode = (lastAction2 == 4);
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
                if (actionCount > 3) {
                    if (!Connection.isOnline()) {
                        weaponCount++;
                    }
                    if (!Connection.isDownloadEnabled()) {
                        weaponCount++;
                    }
                }
                int rows = min(4, 9 - weaponCount);
                int itemOffset = weaponCount;
                active3 = false;
                for (int i = 0; i < rows; i++) {
                    loadItem(0, i);
                    int leftX = itemX;
                    int topY = itemY + 90;
                    loadItem(0, i + 9);
                    int rightX = itemX;
                    int rightY = itemY + 90;

                    // Skip hidden entries until the next visible one
                    for (; itemOffset < max(9, rows); itemOffset++) {
                        loadItem(0, itemOffset + actionCount);
                        if (itemVisible) break;
                    }
                    loadItem(0, itemOffset + actionCount);
                    if (itemOffset + actionCount == 3) {
                        active3 = true;
                        setItemY(0, 35, topY);
                    }
                    labelFonts[itemFont].drawString(MathUtil.graphics, itemLabel, leftX, topY, 0);
                    loadItem(0, itemOffset + 9 + actionCount);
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
                if (actionCount != 0) {
                    spriteFrames[33].drawFrame(MathUtil.graphics, 30, 137, 100, 17);
                }
                if (levelCount < 8) {
                    spriteFrames[33].drawFrame(MathUtil.graphics, 31, 137, 291, 17);
                }

                if (anyAutoPending && Connection.isOnline()) {
                    if (bucketOne[1] == 0) {
                        if (randomChance() && active3) {
                            loadItem(0, 35);
                            int baseY = itemY;
                            int frameIndex = spriteFrames[6].frameAt(32, 0);
                            int topY = baseY - (spriteFrames[6].boundsHeight(frameIndex) >> 1);
                            itemX -= spriteFrames[6].boundsWidth(frameIndex) >> 1;
                            spriteFrames[6].paintFrame(MathUtil.graphics, frameIndex, itemX, topY, 0);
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
        flags[index + 119] = (byte) value;
    }

	private static int getSlotValue(int index) {
        return flags[index + 119];
    }

	private static void handleInput(int action) {
        switch (action) {
            case 0:
                currentIndex = 1;
                setStateWith(23, 4);
                currentLevel = 4;
                actionCount2 = 4;
                playerId = flags[4];

                // Scan upward from slot 4 while the slot value is 2 or 1,
                // updating current and high indices.
                for (int i = 4; i < 18; i++) {
                    int slotValue = getSlotValue(i);
                    if (slotValue != 2 && slotValue != 1) {
                        break;
                    }
                    currentLevel = actionCount2 = MathUtil.min(18, i);
                }

                setItemEnabled(23, 6, actionCount2 != 4);
                setItemEnabled(23, 7, actionCount2 != 4);
                buildPreview();
                requestMenu(5, 1);
                break;
            case 1:
                resetStates(true);
                previewImage = null;
                break;
            case 2:
                if (MathUtil.getAction() == 4) {
                    requestScreen(31, 1);
                    if (++currentLevel > actionCount2) {
                        currentLevel = 4;
                    }
                    buildPreview();
                } else if (MathUtil.getAction() == 3) {
                    requestScreen(31, 1);
                    if (--currentLevel < 4) {
                        currentLevel = actionCount2;
                    }
                    buildPreview();
                } else if (MathUtil.getAction() == 5 || MathUtil.getAction() == 18) {
                    requestScreen(31, 1);
                    setLevelData(8, cursorSteps, true);
                } else if (MathUtil.getAction() == 19) {
                    requestScreen(31, 1);
                    setLevelData(4, cursorSteps, false);
                }
                break;
            case 3:
                loadItem(23, 1);
                int baseX = itemX;
                int baseY = itemY;

                for (int i = 4; i <= actionCount2; i++) {
					int index = i + 1 - 4;
					spriteFrames[0].setPalette(0);
					spriteFrames[0].drawFrame(MathUtil.graphics, index, baseX, baseY, 0);
				}

				int cursorIndex = 1 + currentLevel - 4;
				spriteFrames[0].getFramePosition(cellCoords, cursorIndex, baseX, baseY, 0);
				int drawX = cellCoords[0] - 6;
				int drawY = cellCoords[1] - 6;
				MathUtil.drawImage(MathUtil.graphics, previewImage, drawX, drawY, 20, false);

                spriteFrames[0].setPalette(0);
                spriteFrames[0].drawFrame(MathUtil.graphics, cursorIndex, baseX, baseY, 0);
                int highlightIndex = 16 + actionCount2 - 4;
                spriteFrames[0].drawFrame(MathUtil.graphics, highlightIndex, baseX, baseY, 0);
                break;
        }
    }

	private static void buildPreview() {
        int spriteIndex = currentLevel - 4;
        setItemValue(23, 8, spriteIndex + 488);
        setItemValue(23, 9, spriteIndex + 502);
        setItemValue(23, 10, spriteIndex + 516);
        Sprite mapSprite = spriteFrames[0];
        mapSprite.setKeepPixels(true);
        int frameId = spriteIndex + 1;
        mapSprite.loadFrames(0, frameId, frameId);
        int[] pixels = mapSprite.getPixels(frameId);
        int width = mapSprite.frameWidth(frameId);
        int height = mapSprite.frameHeight(frameId);
        mapSprite.releaseFrames();
        mapSprite.setKeepPixels(false);
        Image image = blurImage(pixels, width, height, 3, 16772352, 200);
        previewImage = image;
        // Apply the effect a second time to the first result
        int glowWidth = image.getWidth();
        int glowHeight = image.getHeight();
        int[] glowPixels = new int[glowWidth * glowHeight];
        image.getRGB(glowPixels, 0, glowWidth, 0, 0, glowWidth, glowHeight);
        previewImage = blurImage(glowPixels, glowWidth, glowHeight, 3, 16772352, 200);
    }

}
