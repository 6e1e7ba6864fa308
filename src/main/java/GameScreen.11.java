import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
    private static boolean initialized = false;
    private static short shortValue = 0;
    public static int currentScreen2 = -1;
    private static boolean paused2;
    private static int[] pathBuffer;
    private static boolean waiting = false;
    private static boolean ready;
    private static int cooldown2;
    private static int[] counts;
    private static int cursorRow;
    private static int explorePct;
    private static int turnPhase;
    private static short[] levelThresholds = { -4000, -2000, 250, 1250, 1700, 1905, 1980 };
    private static short[] levelThresholds2 = { -4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950,
            1998, 2020, 2040 };
    private static short[] stepTable = { 100, 200, 300, 400, 500, 600, 700 };
    private static byte[] levelTable = { 1, 1, 1, 2, 3, 4, 5 };
    private static boolean locked;
    private static boolean active;
    private static int cellScaleX = 0;
    private static int tileStride = 0;
    public static Tile[][] tileGrid;
    public static MapUnit selectedUnit = null;
    public static Sprite[] spriteFrames = new Sprite[34];
    public static Image[] images = new Image[35];
    private static boolean inGame = false;
    public static int cameraX;
    public static int cameraY;
    private static int viewLayout;
    public static int mapHeight;
    public static int gridHeight2;
    private static boolean finished = false;
    private static int selectedEntry;
    private static byte[][] entryTable;
    private static int entryCount;
    private static boolean enabled = true;
    private static int bonusHealth;
    private static int armyCount;
    private static int bonusDefense;
    private static int bonusArmor;
    private static int activeSection;
    private static int secondSlot = 1;
    private static byte[] dirtyFlags = new byte[3];
    private static boolean highlighted;
    private static int rowHeight;
    private static int lineHeight;
    private static int scrollOffset;
    private static int cursorMain = 0;
    private static int cursorSub = 0;
    private static int cursorRange;
    private static int screenMode;
    private static boolean cancelPending;
    private static int menuSelection;
    private static int savedScaleX;
    private static int savedScaleY;
    private static int cursorX;
    private static int cursorY;
    private static int viewWidth;
    private static int viewHeight;
    static Image[] overlayImages;
    static boolean allResearched;
    private static boolean dirty;
    private static short[] menuItems;
    private static boolean attackReady;
    private static int codeValue;
    private static int codeBase;
    private static byte[] actorTable;
    private static boolean inputLocked;
    private static boolean refreshNeeded;
    private static boolean allyNearby;
    private static short[][] armyData;
    private static boolean tracking;
    private static boolean cancelled;
    public static int cooldown;
    private static boolean visible;
    private static boolean autoFire;
    private static int dialogIndex;
    private static int[] directionIndex;
    private static boolean backRequested;
    private static boolean pointerActive;
    private static boolean awaitingResume;
    private static int lastKey;
    private static int lastAction2;
    private static byte[] flags;
    private static int difficulty;
    private static int pendingChoice;
    private static int pauseCursor;

    private static void drawMenuRows() {
        int production = selectedUnit.getStat(14);
        Engine.lookupElement(12, 29);
        int x = Engine.elementX;
        int top = Engine.elementY;
        int y = scrollOffset + top;
        Engine.setElementTextId(32, 1, 71);
        Engine.drawPanel(MathUtil.graphics, 32, x, y);
        y += lineHeight;
        for (int row = 0; row < entryCount; row++) {
            if (row == selectedEntry) {
                if (row == dirtyFlags[0] && dirtyFlags[secondSlot] > 0) {
                    Engine.setElementTextId(32, 1, 72);
                    Engine.drawPanel(MathUtil.graphics, 32, x, y);
                    y += lineHeight;
                }
                if (row == dirtyFlags[0] + dirtyFlags[secondSlot]) {
                    Engine.setElementTextId(32, 1, 1121);
                    Engine.drawPanel(MathUtil.graphics, 32, x, y);
                    y += lineHeight;
                }
                Engine.setElementVisible(33, 4, false);
                byte category = entryTable[row][0];
                byte id = entryTable[row][1];
                boolean flagged;
                boolean isCurrent;
                String label;
                if (category != 4) {
                    flagged = selectedUnit.hasFlagFor(category, id);
                    isCurrent = selectedUnit.carried != null && category == selectedUnit.carried.category
                            && id == selectedUnit.carried.getStat(4);
                    // the item already in progress is shown instead of a fresh one
                    MapUnit unit = isCurrent ? selectedUnit.carried : createUnit(category, 4, id, false);
                    int turns = ceilDiv(unit.getMaxHp(), production);
                    label = turns + " " + MathUtil.getString(1178);
                } else {
                    isCurrent = false;
                    flagged = false;
                    label = "";
                }

                Engine.setElementVisible(33, 1, false);
                Engine.setElementTextId(33, 0, getSpriteIndex(category, id, false));
                Engine.setElementStyle(33, 0, flagged ? 1 : 0);
                Engine.setElementVisible(33, 3, true);
                if (!isCurrent) {
                    Engine.setElementText(33, 3, label);
                } else {
                    Engine.setElementStyle(33, 3, 2);
                    Engine.setElementText(33, 3, getUnitLevel(selectedUnit) + " " + MathUtil.getString(1805));
                }

                if (!isCurrent) {
                    Engine.setElementStyle(33, 3, flagged ? 1 : 0);
                }

                Engine.drawPanel(MathUtil.graphics, 33, x, 0);
                y += rowHeight;
            }
        }

        Engine.fonts[0].setPalette(0);
        if (bonusHealth == 0) {
            if (activeSection == 0) {
                spriteFrames[33].drawFrame(MathUtil.graphics, 33, 1, 18, 0);
                Engine.fonts[0].setPalette(2);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(71), 40, 25, Graphics.TOP | Graphics.HCENTER);
                Engine.fonts[0].setPalette(0);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(72), 120, 25, Graphics.TOP | Graphics.HCENTER);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(1121), 200, 25, Graphics.TOP | Graphics.HCENTER);
            } else if (activeSection == 1) {
                spriteFrames[33].drawFrame(MathUtil.graphics, 33, 82, 18, 0);
                Engine.fonts[0].setPalette(2);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(72), 120, 25, Graphics.TOP | Graphics.HCENTER);
                Engine.fonts[0].setPalette(0);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(71), 40, 25, Graphics.TOP | Graphics.HCENTER);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(1121), 200, 25, Graphics.TOP | Graphics.HCENTER);
            } else {
                spriteFrames[33].drawFrame(MathUtil.graphics, 33, 163, 18, 0);
                Engine.fonts[0].setPalette(2);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(1121), 200, 25, Graphics.TOP | Graphics.HCENTER);
                Engine.fonts[0].setPalette(0);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(71), 40, 25, Graphics.TOP | Graphics.HCENTER);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(72), 120, 25, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            if (activeSection == 0) {
                if (armyCount > 1) {
                    spriteFrames[33].drawFrame(MathUtil.graphics, 34, 0, 60, 0);
                    spriteFrames[33].drawFrame(MathUtil.graphics, 35, 223, 60, 0);
                }

                spriteFrames[33].drawFrame(MathUtil.graphics, 33, 1, 18, 0);
            } else if (activeSection == 1) {
                if (bonusDefense > 1) {
                    spriteFrames[33].drawFrame(MathUtil.graphics, 34, 0, 60, 0);
                    spriteFrames[33].drawFrame(MathUtil.graphics, 35, 223, 60, 0);
                }

                spriteFrames[33].drawFrame(MathUtil.graphics, 33, 82, 18, 0);
            } else {
                if (bonusArmor > 1) {
                    spriteFrames[33].drawFrame(MathUtil.graphics, 34, 0, 60, 0);
                    spriteFrames[33].drawFrame(MathUtil.graphics, 35, 223, 60, 0);
                }

                spriteFrames[33].drawFrame(MathUtil.graphics, 33, 163, 18, 0);
            }

            Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(71), 40, 25, Graphics.TOP | Graphics.HCENTER);
            Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(72), 120, 25, Graphics.TOP | Graphics.HCENTER);
            Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(1121), 200, 25, Graphics.TOP | Graphics.HCENTER);
        }

        spriteFrames[33].drawFrame(MathUtil.graphics, 36, -1, 39, 0);
    }

    private static void drawProgressBar(int screen, int element, int percent) {
        Engine.lookupElement(screen, element);
        if (Engine.elementFound) {
            int knobHeight = spriteFrames[18].frameHeight(12) * 5 / 4;
            int track = spriteFrames[Engine.elementSprite].frameHeight(Engine.elementFrame) - knobHeight;
            int knobY = Engine.elementY + (knobHeight >> 1) + track * percent / 100;
            spriteFrames[18].drawFrame(MathUtil.graphics, 12, Engine.elementX, knobY, 0);
        }
    }

    private static void selectEntry() {
        byte category = entryTable[selectedEntry][0];
        byte id = entryTable[selectedEntry][1];
        if (category == 4) {
            selectedUnit.buildMode = id;
            selectedUnit.carried = null;
        } else {
            selectedUnit.setProduction(category, id);
        }

        refreshTotals(false, false);
        updateStatusPanel(true);
    }

    private static void clearMenuItems() {
        if (entryTable != null) {
            for (int i1 = 0; i1 < entryTable.length; ++i1) {
                entryTable[i1] = null;
            }
        }

        entryTable = null;
        deselectUnit();
    }

    private static boolean consumeActionPress() {
        boolean pressed = inGame && (initialized || (pointerActive && lastKey == 61 && lastAction2 == 0));
        if (initialized) initialized = false;
        return pressed;
    }

    private static void updateScreen(int phase) {
        switch (phase) {
            case 0:
                pauseCursor = 0;
                cursorMain = 0;
                cursorSub = 0;
                Panel.stopAll();
                pendingChoice = -1;
                pendingChoice = -1;
                pendingChoice = -1;
                if (MathUtil.suspended || (isSoundReady(0) && Panel.getState(0) != 31)) {
                    Panel.stopAll();
                    pendingChoice = -1;
                }
                if (currentScreen2 != 15 && currentScreen2 != 27) {
                    // remember where to go back to on resume
                    if (currentScreen2 != 12 && currentScreen2 != 13 && currentScreen2 != 27) {
                        cursorRange = currentScreen2;
                    }
                    suspendScreen();
                }
                screenMode = difficulty == 1 ? 2 : 1;
                if (cancelPending) {
                    cancelState(screenMode);
                    cancelPending = false;
                }

                showScreen(16);
                setStateWith(screenMode, 2);
                Engine.lookupElement(screenMode, 0);
                if (Engine.elementFrame != 18) {
                    Engine.setElementFrame(screenMode, 0, 18);
                }
                break;
            case 1:
                resetColumnState(1, false);
                dirty = true;
                break;
            case 2:
                if (screenMode == 2) {
                    if (MathUtil.getKey() == 2) {
                        requestScreen(31, 1);
                        ++cursorMain;
                        if (cursorMain > 6) {
                            cursorMain = 0;
                        }
                    }

                    if (MathUtil.getKey() == 1) {
                        requestScreen(31, 1);
                        --cursorMain;
                        if (cursorMain < 0) {
                            cursorMain = 6;
                        }
                    }

                    for (int row = 0; row <= 6; ++row) {
                        if (row != cursorMain) {
                            Engine.setElementFrame(2, row, 18);
                        }
                    }

                    Engine.setElementFrame(2, cursorMain, 19);
                    if (MathUtil.getKey() == 5 || MathUtil.getKey() == 18) {
                        requestScreen(31, 1);
                        switch (cursorMain) {
                            case 0:
                                if (flags[118] == 1) requestMenu(0, 0);
                                awaitingResume = false;
                                if (cursorRange == 12) {
                                    flushMessage();
                                    return;
                                }

                                queueScreen(cursorRange, true, true);
                                break;
                            case 1:
                                showMessageKey(12, 0, 55);
                                break;
                            case 2:
                                setState(screenMode, 8);
                                queueScreen(15, true, true);
                                break;
                            case 3:
                                setState(screenMode, 8);
                                queueScreen(27, true, true);
                                break;
                            case 4:
                                setState(screenMode, 8);
                                showMessageKey(13, 0, 53);
                                break;
                            case 5:
                                setState(screenMode, 8);
                                showMessageKey(8, 0, 52);
                                break;
                            case 6:
                                setState(screenMode, 8);
                                showMessageKey(10, 0, 67);
                        }
                    }
                } else {
                    if (MathUtil.getKey() == 2) {
                        requestScreen(31, 1);
                        ++cursorSub;
                        if (cursorSub > 5) {
                            cursorSub = 0;
                        }
                    }

                    if (MathUtil.getKey() == 1) {
                        requestScreen(31, 1);
                        --cursorSub;
                        if (cursorSub < 0) {
                            cursorSub = 5;
                        }
                    }

                    for (int row = 0; row <= 5; ++row) {
                        if (row != cursorSub) {
                            Engine.setElementFrame(1, row, 18);
                        }
                    }

                    Engine.setElementFrame(1, cursorSub, 19);
                    if (MathUtil.getKey() == 5 || MathUtil.getKey() == 18) {
                        requestScreen(31, 1);
                        switch (cursorSub) {
                            case 0:
                                if (flags[118] == 1) {
                                    requestMenu(0, 0);
                                }

                                if (cursorRange == 12) {
                                    flushMessage();
                                    return;
                                }

                                queueScreen(cursorRange, true, true);
                                break;
                            case 1:
                                showMessageKey(12, 0, 55);
                                break;
                            case 2:
                                setState(screenMode, 8);
                                queueScreen(15, true, true);
                                break;
                            case 3:
                                queueScreen(27, true, true);
                                break;
                            case 4:
                                setState(screenMode, 8);
                                showMessageKey(8, 0, 52);
                                break;
                            case 5:
                                setState(screenMode, 8);
                                showMessageKey(10, 0, 67);
                                break;
                        }
                    }
                }
                break;
            case 3:
            default:
                break;
        }
    }

    private static void updateSettingsScreen(int phase) {
        switch (phase) {
            case 0:
                setShortRectFromDefault(menuItems = new short[8], 0, 4, 12);
                setShortRectFromDefault(menuItems, 1, 4, 13);

                codeBase = 1;
                codeValue = 0;

                for (int i = 1; i < 8; ++i) {
                    codeBase *= 10;
                }

                Engine.lookupElement(4, 4);
                int firstRowY = Engine.elementY;
                Engine.lookupElement(4, 5);
                int rowGap = Engine.elementY - firstRowY;
                boolean showExtra = !inGame && hasProgress();

                if (!inGame) {
                    showScreen(2);
                }

                int offset = showExtra ? 0 : rowGap >> 1;
                if (inGame) {
                    offset -= 15;
                }

                Engine.setScrollOffset(4, offset);
                Engine.lookupElement(4, 3);
                int titleY = Engine.elementY;
                Engine.setElementParam(4, 14, 320);
                Engine.setElementParam(4, 1, 0);
                Engine.setElementParam(4, 8, 7);
                Engine.setElementParam(4, 15, 320);
                spriteFrames[Engine.elementSprite].frameHeight(Engine.elementFrame);
                Engine.setElementVisible(4, 6, showExtra);
                Engine.setElementVisible(4, 11, showExtra);
                if (currentScreen2 == 12) {
                    cancelState(4);
                }

                if (!inGame) {
                    showScreen(18);
                }

                setStateWith(4, 2);
                Engine.setElementParam(4, 0, titleY - offset);
                refreshToggleLabels();
                break;
            case 2:
                Engine.setElementVisible(4, 6, !inGame && hasProgress());
                Engine.setElementVisible(4, 11, !inGame && hasProgress());
                int key = MathUtil.getKey();
                if (!inGame) {
                    if (key == 2) {
                        ++dialogIndex;
                        if (dialogIndex > (!inGame && hasProgress() ? 6 : 5)) {
                            dialogIndex = 4;
                        }
                    }

                    if (key == 1) {
                        --dialogIndex;
                        if (dialogIndex < 4) {
                            dialogIndex = !inGame && hasProgress() ? 6 : 5;
                        }
                    }
                } else {
                    if (key == 2) {
                        ++dialogIndex;
                        if (dialogIndex > 5) {
                            dialogIndex = 4;
                        }
                    }

                    if (key == 1) {
                        --dialogIndex;
                        if (dialogIndex < 4) {
                            dialogIndex = 5;
                        }
                    }
                }

                for (int row = 4; row <= 6; ++row) {
                    if (row != dialogIndex) {
                        Engine.setElementFrame(4, row, 18);
                    }
                }

                Engine.setElementFrame(4, dialogIndex, 19);
                if (key == 5 || key == 18) {
                    switch (dialogIndex) {
                        case 0:
                            setState(4, 8);
                            queueScreen(16, true, true);
                            break;
                        case 4:
                            ++flags[118];
                            if (flags[118] > 2) {
                                flags[118] = 0;
                            }

                            refreshToggleLabels();
                            if (flags[118] == 2) {
                                Panel.stopAll();
                                pendingChoice = -1;
                                return;
                            }

                            if (flags[118] == 1) {
                                if (inGame) {
                                    flags[118] = 0;
                                    requestScreen(31, 1);
                                    flags[118] = 1;
                                } else {
                                    requestMenu(1, 1);
                                }
                            } else if (flags[118] == 0) {
                                if (inGame) {
                                    requestScreen(31, 1);
                                } else {
                                    requestMenu(1, 1);
                                }
                            }
                            break;
                        case 5:
                            if (flags[118] == 0) {
                                requestScreen(31, 1);
                            }

                            flags[5] = (byte) (1 - flags[5]);
                            refreshToggleLabels();
                            saveCiv();
                            break;
                        case 6:
                            if (flags[118] == 0) {
                                requestScreen(31, 1);
                            }

                            setState(4, 8);
                            showMessageKey(2, 0, 56);
                            break;
                        case 14:
                            resetColumnState(4, false);
                            break;
                    }
                } else if (key == 19) {
                    if (flags[118] == 0) {
                        requestScreen(31, 1);
                    }

                    resetColumnState(4, false);
                    if (!inGame) {
                        queueScreen(4, true, true);
                    } else {
                        queueScreen(14, true, true);
                    }
                } else if (key == 17 && attackReady) {
                    setState(4, 8);
                    queueScreen(16, true, true);
                }

                if (backRequested) {
                    queueScreen(inGame ? 14 : 4, true, true);
                }

                // a hidden key sequence unlocks extra entries
                if (!attackReady && codeBase != 0) {
                    if (MathUtil.getKey() == 3) {
                        pushDigit(1);
                    } else if (MathUtil.getKey() == 4) {
                        pushDigit(2);
                    }

                    if (codeValue == 21221121) {
                        attackReady = true;
                        Engine.setElementVisible(4, 0, true);
                        Engine.setElementVisible(4, 2, true);
                    }
                }
                break;
            default:
                break;
        }
    }

    private static void refreshToggleLabels() {
        Engine.setElementText(4, 7, formatIntPair(23, 29 + flags[118]));
        Engine.setElementText(4, 10, formatIntPair(24, flags[5] == 0 ? 27 : 31));
    }

    private static void drawInfoPanel() {
        Engine.setElementText(8, 4, formatIntPair(92, 139 + menuSelection));
        Engine.setElementText(8, 5, formatIntPair(160, 161 + menuSelection));
        Engine.setElementTextId(8, 6, 182 + menuSelection);
        Engine.setElementFrame(8, 1, menuSelection);
        String[] args = new String[2];
        args[0] = MathUtil.getString(204 + menuSelection);
        args[1] = MathUtil.getString(844 + armyData[menuSelection][0]);
        Engine.setElementText(8, 7, formatKey(203, args));
    }

    private static final void paintCameraView(Graphics graphics) {
        saveClip();
        MathUtil.setClip(0, 15, 240, 305);

        for (int row = 0; row < gridHeight2; ++row) {
            for (int col = 0; col < mapHeight; ++col) {
                int screenX = tileScreenX(row, col);
                int screenY = tileScreenY(row, col);
                if (isNearRect(screenX, screenY, 0, 0, 240, 320)) {
                    Tile tile = tileGrid[row][col];
                    tile.draw(graphics, screenX, screenY);
                }
            }
        }

        int left = cursorX - cameraX;
        int top = cursorY - cameraY;
        MathUtil.setColor(10066329);
        MathUtil.fillRect(left, top, viewWidth, viewHeight);
        MathUtil.setColor(0);
        MathUtil.fillRect(left + 1, top + 1, viewWidth - 2, viewHeight - 2);
        // dim everything outside the view frame
        MathUtil.setAlphaColor(1140850688);
        if (left > 0) {
            MathUtil.fillAlphaRect(graphics, 0, 0, left, 320);
        }

        if (left + viewWidth < 240) {
            MathUtil.fillAlphaRect(graphics, left + viewWidth, 0, 240 - left - viewWidth, 320);
        }

        if (top > 0) {
            MathUtil.fillAlphaRect(graphics, left, 0, viewWidth, top);
        }

        if (top + viewHeight < 320) {
            MathUtil.fillAlphaRect(graphics, left, top + viewHeight, viewWidth, 320 - top - viewHeight);
        }

        restoreClip();
    }

    private static void unloadOverlays() {
        cellScaleX = savedScaleX;
        tileStride = savedScaleY;
        cameraX = cursorX * 100 / 50;
        cameraY = cursorY * 100 / 50;
        computeBounds(true);
        updateScroll();
        if (overlayImages != null) {
            for (int i1 = 0; i1 < overlayImages.length; ++i1) {
                overlayImages[i1] = null;
            }
        }

        overlayImages = null;
    }
}
