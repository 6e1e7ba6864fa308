import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Engine {
    private static boolean optionResumed = false;
    private static short repaintMode = 0;
    public static int nextState = -1;
    private static boolean stateChanged;
    private static int[] paletteColors;
    private static boolean menuClosing = false;
    private static boolean resourcesLoaded;
    private static int terrainSize;
    private static int[] tileColors;
    private static int visibilityCount;
    private static int cursorTargetX;
    private static int cursorTargetY;
    private static short[] eraStartYears = { -4000, -2000, 250, 1250, 1700, 1905, 1980 };
    private static short[] milestoneYears = { -4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950,
            1998, 2020, 2040 };
    private static short[] eraScores = { 100, 200, 300, 400, 500, 600, 700 };
    private static byte[] eraLevels = { 1, 1, 1, 2, 3, 4, 5 };
    private static boolean paused;
    private static boolean hidden;
    private static int listOffset = 0;
    private static int listSize = 0;
    public static Tile[][] tiles;
    public static MapUnit activeUnit = null;
    public static Sprite[] unitSprites = new Sprite[34];
    public static Image[] iconImages = new Image[35];
    private static boolean musicEnabled = false;
    public static int screenWidth;
    public static int screenHeight;
    private static int clipX;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    private static boolean techScreenOpen = false;
    private static int messageIndex;
    private static byte[][] messages;
    private static int messageTimer;
    private static boolean messagesEnabled = true;
    private static int popupY;
    private static int popupScroll;
    private static int popupSelection;
    private static int popupType;
    private static int popupResult;
    private static int columnShields = 1;
    private static byte[] columnWidths = new byte[3];
    private static boolean chartVisible;
    private static int chartX;
    private static int chartY;
    private static int chartWidth;
    private static int chartOffset = 0;
    private static int chartSelection = 0;
    private static int dialogX;
    private static int dialogY;
    private static boolean dialogOpen;
    private static int frameDelay;
    private static int animationX;
    private static int animationY;
    private static int animationTargetX;
    private static int animationTargetY;
    private static int animationStep;
    private static int animationSteps;
    static Image[] flagImages;
    static boolean advisorEnabled;
    private static boolean justShown;
    private static short[] bufferRegions;
    private static boolean bufferDirty;
    private static int bufferWidth;
    private static int bufferHeight;
    private static byte[] channelPriorities;
    private static boolean resourceError;
    private static boolean resourceBusy;
    private static boolean resourceDone;
    private static short[][] eventData;
    private static boolean unitListOpen;
    private static boolean unitListDirty;
    public static int unitCount;
    private static boolean fortifyPending;
    private static boolean aiSkipped;
    private static int keyRepeatDelay;
    private static int[] pathYs;
    private static boolean pathFound;
    private static boolean pathByBoat;
    private static boolean pathRoadOnly;
    private static int goToX;
    private static int goToY;
    private static byte[] exploreXs;
    private static int musicIndex;
    private static int keyboardColumn;
    private static int keyboardKey;

    private static void drawMenuRows() {
        int production = activeUnit.getStat(14);
        Engine.lookupElement(12, 29);
        int x = Engine.elementX;
        int top = Engine.elementY;
        int y = chartWidth + top;
        Engine.setElementTextId(32, 1, 71);
        Engine.drawPanel(MathUtil.graphics, 32, x, y);
        y += chartY;
        for (int row = 0; row < messageTimer; row++) {
            if (row == messageIndex) {
                if (row == columnWidths[0] && columnWidths[columnShields] > 0) {
                    Engine.setElementTextId(32, 1, 72);
                    Engine.drawPanel(MathUtil.graphics, 32, x, y);
                    y += chartY;
                }
                if (row == columnWidths[0] + columnWidths[columnShields]) {
                    Engine.setElementTextId(32, 1, 1121);
                    Engine.drawPanel(MathUtil.graphics, 32, x, y);
                    y += chartY;
                }
                Engine.setElementVisible(33, 4, false);
                byte category = messages[row][0];
                byte id = messages[row][1];
                boolean flagged;
                boolean isCurrent;
                String label;
                if (category != 4) {
                    flagged = activeUnit.isFlagLocked(category, id);
                    isCurrent = activeUnit.carried != null && category == activeUnit.carried.category
                            && id == activeUnit.carried.getStat(4);
                    // the item already in progress is shown instead of a fresh one
                    MapUnit unit = isCurrent ? activeUnit.carried : createUnit(category, 4, id, false);
                    int turns = ceilDiv(unit.getRemainingCost(), production);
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
                    Engine.setElementText(33, 3, getUnitLevel(activeUnit) + " " + MathUtil.getString(1805));
                }

                if (!isCurrent) {
                    Engine.setElementStyle(33, 3, flagged ? 1 : 0);
                }

                Engine.drawPanel(MathUtil.graphics, 33, x, 0);
                y += chartX;
            }
        }

        Engine.fonts[0].setPalette(0);
        if (popupY == 0) {
            if (popupResult == 0) {
                unitSprites[33].drawFrame(MathUtil.graphics, 33, 1, 18, 0);
                Engine.fonts[0].setPalette(2);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(71), 40, 25, Graphics.TOP | Graphics.HCENTER);
                Engine.fonts[0].setPalette(0);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(72), 120, 25, Graphics.TOP | Graphics.HCENTER);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(1121), 200, 25, Graphics.TOP | Graphics.HCENTER);
            } else if (popupResult == 1) {
                unitSprites[33].drawFrame(MathUtil.graphics, 33, 82, 18, 0);
                Engine.fonts[0].setPalette(2);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(72), 120, 25, Graphics.TOP | Graphics.HCENTER);
                Engine.fonts[0].setPalette(0);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(71), 40, 25, Graphics.TOP | Graphics.HCENTER);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(1121), 200, 25, Graphics.TOP | Graphics.HCENTER);
            } else {
                unitSprites[33].drawFrame(MathUtil.graphics, 33, 163, 18, 0);
                Engine.fonts[0].setPalette(2);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(1121), 200, 25, Graphics.TOP | Graphics.HCENTER);
                Engine.fonts[0].setPalette(0);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(71), 40, 25, Graphics.TOP | Graphics.HCENTER);
                Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(72), 120, 25, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            if (popupResult == 0) {
                if (popupScroll > 1) {
                    unitSprites[33].drawFrame(MathUtil.graphics, 34, 0, 60, 0);
                    unitSprites[33].drawFrame(MathUtil.graphics, 35, 223, 60, 0);
                }

                unitSprites[33].drawFrame(MathUtil.graphics, 33, 1, 18, 0);
            } else if (popupResult == 1) {
                if (popupSelection > 1) {
                    unitSprites[33].drawFrame(MathUtil.graphics, 34, 0, 60, 0);
                    unitSprites[33].drawFrame(MathUtil.graphics, 35, 223, 60, 0);
                }

                unitSprites[33].drawFrame(MathUtil.graphics, 33, 82, 18, 0);
            } else {
                if (popupType > 1) {
                    unitSprites[33].drawFrame(MathUtil.graphics, 34, 0, 60, 0);
                    unitSprites[33].drawFrame(MathUtil.graphics, 35, 223, 60, 0);
                }

                unitSprites[33].drawFrame(MathUtil.graphics, 33, 163, 18, 0);
            }

            Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(71), 40, 25, Graphics.TOP | Graphics.HCENTER);
            Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(72), 120, 25, Graphics.TOP | Graphics.HCENTER);
            Engine.fonts[0].drawString(MathUtil.graphics, MathUtil.getString(1121), 200, 25, Graphics.TOP | Graphics.HCENTER);
        }

        unitSprites[33].drawFrame(MathUtil.graphics, 36, -1, 39, 0);
    }

    private static void drawProgressBar(int screen, int element, int percent) {
        Engine.lookupElement(screen, element);
        if (Engine.elementFound) {
            int knobHeight = unitSprites[18].frameHeight(12) * 5 / 4;
            int track = unitSprites[Engine.elementSprite].frameHeight(Engine.elementFrame) - knobHeight;
            int knobY = Engine.elementY + (knobHeight >> 1) + track * percent / 100;
            unitSprites[18].drawFrame(MathUtil.graphics, 12, Engine.elementX, knobY, 0);
        }
    }

    private static void selectEntry() {
        byte category = messages[messageIndex][0];
        byte id = messages[messageIndex][1];
        if (category == 4) {
            activeUnit.carryStatus = id;
            activeUnit.carried = null;
        } else {
            activeUnit.startProduction(category, id);
        }

        refreshTotals(false, false);
        updateStatusPanel(true);
    }

    private static void clearMenuItems() {
        if (messages != null) {
            for (int i1 = 0; i1 < messages.length; ++i1) {
                messages[i1] = null;
            }
        }

        messages = null;
        deselectUnit();
    }

    private static boolean consumeActionPress() {
        boolean pressed = musicEnabled && (optionResumed || (pathByBoat && goToX == 61 && goToY == 0));
        if (optionResumed) optionResumed = false;
        return pressed;
    }

    private static void updateScreen(int phase) {
        switch (phase) {
            case 0:
                keyboardKey = 0;
                chartOffset = 0;
                chartSelection = 0;
                Panel.stopAll();
                keyboardColumn = -1;
                keyboardColumn = -1;
                keyboardColumn = -1;
                if (MathUtil.suspended || (isSoundReady(0) && Panel.getState(0) != 31)) {
                    Panel.stopAll();
                    keyboardColumn = -1;
                }
                if (nextState != 15 && nextState != 27) {
                    // remember where to go back to on resume
                    if (nextState != 12 && nextState != 13 && nextState != 27) {
                        dialogX = nextState;
                    }
                    suspendScreen();
                }
                dialogY = musicIndex == 1 ? 2 : 1;
                if (dialogOpen) {
                    cancelState(dialogY);
                    dialogOpen = false;
                }

                showScreen(16);
                setStateWith(dialogY, 2);
                Engine.lookupElement(dialogY, 0);
                if (Engine.elementFrame != 18) {
                    Engine.setElementFrame(dialogY, 0, 18);
                }
                break;
            case 1:
                resetColumnState(1, false);
                justShown = true;
                break;
            case 2:
                if (dialogY == 2) {
                    if (MathUtil.getKey() == 2) {
                        requestScreen(31, 1);
                        ++chartOffset;
                        if (chartOffset > 6) {
                            chartOffset = 0;
                        }
                    }

                    if (MathUtil.getKey() == 1) {
                        requestScreen(31, 1);
                        --chartOffset;
                        if (chartOffset < 0) {
                            chartOffset = 6;
                        }
                    }

                    for (int row = 0; row <= 6; ++row) {
                        if (row != chartOffset) {
                            Engine.setElementFrame(2, row, 18);
                        }
                    }

                    Engine.setElementFrame(2, chartOffset, 19);
                    if (MathUtil.getKey() == 5 || MathUtil.getKey() == 18) {
                        requestScreen(31, 1);
                        switch (chartOffset) {
                            case 0:
                                if (exploreXs[118] == 1) requestMenu(0, 0);
                                pathRoadOnly = false;
                                if (dialogX == 12) {
                                    flushMessage();
                                    return;
                                }

                                queueScreen(dialogX, true, true);
                                break;
                            case 1:
                                showMessageKey(12, 0, 55);
                                break;
                            case 2:
                                setState(dialogY, 8);
                                queueScreen(15, true, true);
                                break;
                            case 3:
                                setState(dialogY, 8);
                                queueScreen(27, true, true);
                                break;
                            case 4:
                                setState(dialogY, 8);
                                showMessageKey(13, 0, 53);
                                break;
                            case 5:
                                setState(dialogY, 8);
                                showMessageKey(8, 0, 52);
                                break;
                            case 6:
                                setState(dialogY, 8);
                                showMessageKey(10, 0, 67);
                        }
                    }
                } else {
                    if (MathUtil.getKey() == 2) {
                        requestScreen(31, 1);
                        ++chartSelection;
                        if (chartSelection > 5) {
                            chartSelection = 0;
                        }
                    }

                    if (MathUtil.getKey() == 1) {
                        requestScreen(31, 1);
                        --chartSelection;
                        if (chartSelection < 0) {
                            chartSelection = 5;
                        }
                    }

                    for (int row = 0; row <= 5; ++row) {
                        if (row != chartSelection) {
                            Engine.setElementFrame(1, row, 18);
                        }
                    }

                    Engine.setElementFrame(1, chartSelection, 19);
                    if (MathUtil.getKey() == 5 || MathUtil.getKey() == 18) {
                        requestScreen(31, 1);
                        switch (chartSelection) {
                            case 0:
                                if (exploreXs[118] == 1) {
                                    requestMenu(0, 0);
                                }

                                if (dialogX == 12) {
                                    flushMessage();
                                    return;
                                }

                                queueScreen(dialogX, true, true);
                                break;
                            case 1:
                                showMessageKey(12, 0, 55);
                                break;
                            case 2:
                                setState(dialogY, 8);
                                queueScreen(15, true, true);
                                break;
                            case 3:
                                queueScreen(27, true, true);
                                break;
                            case 4:
                                setState(dialogY, 8);
                                showMessageKey(8, 0, 52);
                                break;
                            case 5:
                                setState(dialogY, 8);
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
                setShortRectFromDefault(bufferRegions = new short[8], 0, 4, 12);
                setShortRectFromDefault(bufferRegions, 1, 4, 13);

                bufferHeight = 1;
                bufferWidth = 0;

                for (int i = 1; i < 8; ++i) {
                    bufferHeight *= 10;
                }

                Engine.lookupElement(4, 4);
                int firstRowY = Engine.elementY;
                Engine.lookupElement(4, 5);
                int rowGap = Engine.elementY - firstRowY;
                boolean showExtra = !musicEnabled && hasProgress();

                if (!musicEnabled) {
                    showScreen(2);
                }

                int offset = showExtra ? 0 : rowGap >> 1;
                if (musicEnabled) {
                    offset -= 15;
                }

                Engine.setScrollOffset(4, offset);
                Engine.lookupElement(4, 3);
                int titleY = Engine.elementY;
                Engine.setElementParam(4, 14, 320);
                Engine.setElementParam(4, 1, 0);
                Engine.setElementParam(4, 8, 7);
                Engine.setElementParam(4, 15, 320);
                unitSprites[Engine.elementSprite].frameHeight(Engine.elementFrame);
                Engine.setElementVisible(4, 6, showExtra);
                Engine.setElementVisible(4, 11, showExtra);
                if (nextState == 12) {
                    cancelState(4);
                }

                if (!musicEnabled) {
                    showScreen(18);
                }

                setStateWith(4, 2);
                Engine.setElementParam(4, 0, titleY - offset);
                refreshToggleLabels();
                break;
            case 2:
                Engine.setElementVisible(4, 6, !musicEnabled && hasProgress());
                Engine.setElementVisible(4, 11, !musicEnabled && hasProgress());
                int key = MathUtil.getKey();
                if (!musicEnabled) {
                    if (key == 2) {
                        ++keyRepeatDelay;
                        if (keyRepeatDelay > (!musicEnabled && hasProgress() ? 6 : 5)) {
                            keyRepeatDelay = 4;
                        }
                    }

                    if (key == 1) {
                        --keyRepeatDelay;
                        if (keyRepeatDelay < 4) {
                            keyRepeatDelay = !musicEnabled && hasProgress() ? 6 : 5;
                        }
                    }
                } else {
                    if (key == 2) {
                        ++keyRepeatDelay;
                        if (keyRepeatDelay > 5) {
                            keyRepeatDelay = 4;
                        }
                    }

                    if (key == 1) {
                        --keyRepeatDelay;
                        if (keyRepeatDelay < 4) {
                            keyRepeatDelay = 5;
                        }
                    }
                }

                for (int row = 4; row <= 6; ++row) {
                    if (row != keyRepeatDelay) {
                        Engine.setElementFrame(4, row, 18);
                    }
                }

                Engine.setElementFrame(4, keyRepeatDelay, 19);
                if (key == 5 || key == 18) {
                    switch (keyRepeatDelay) {
                        case 0:
                            setState(4, 8);
                            queueScreen(16, true, true);
                            break;
                        case 4:
                            ++exploreXs[118];
                            if (exploreXs[118] > 2) {
                                exploreXs[118] = 0;
                            }

                            refreshToggleLabels();
                            if (exploreXs[118] == 2) {
                                Panel.stopAll();
                                keyboardColumn = -1;
                                return;
                            }

                            if (exploreXs[118] == 1) {
                                if (musicEnabled) {
                                    exploreXs[118] = 0;
                                    requestScreen(31, 1);
                                    exploreXs[118] = 1;
                                } else {
                                    requestMenu(1, 1);
                                }
                            } else if (exploreXs[118] == 0) {
                                if (musicEnabled) {
                                    requestScreen(31, 1);
                                } else {
                                    requestMenu(1, 1);
                                }
                            }
                            break;
                        case 5:
                            if (exploreXs[118] == 0) {
                                requestScreen(31, 1);
                            }

                            exploreXs[5] = (byte) (1 - exploreXs[5]);
                            refreshToggleLabels();
                            saveCiv();
                            break;
                        case 6:
                            if (exploreXs[118] == 0) {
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
                    if (exploreXs[118] == 0) {
                        requestScreen(31, 1);
                    }

                    resetColumnState(4, false);
                    if (!musicEnabled) {
                        queueScreen(4, true, true);
                    } else {
                        queueScreen(14, true, true);
                    }
                } else if (key == 17 && bufferDirty) {
                    setState(4, 8);
                    queueScreen(16, true, true);
                }

                if (pathFound) {
                    queueScreen(musicEnabled ? 14 : 4, true, true);
                }

                // a hidden key sequence unlocks extra entries
                if (!bufferDirty && bufferHeight != 0) {
                    if (MathUtil.getKey() == 3) {
                        pushDigit(1);
                    } else if (MathUtil.getKey() == 4) {
                        pushDigit(2);
                    }

                    if (bufferWidth == 21221121) {
                        bufferDirty = true;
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
        Engine.setElementText(4, 7, formatIntPair(23, 29 + exploreXs[118]));
        Engine.setElementText(4, 10, formatIntPair(24, exploreXs[5] == 0 ? 27 : 31));
    }

    private static void drawInfoPanel() {
        Engine.setElementText(8, 4, formatIntPair(92, 139 + frameDelay));
        Engine.setElementText(8, 5, formatIntPair(160, 161 + frameDelay));
        Engine.setElementTextId(8, 6, 182 + frameDelay);
        Engine.setElementFrame(8, 1, frameDelay);
        String[] args = new String[2];
        args[0] = MathUtil.getString(204 + frameDelay);
        args[1] = MathUtil.getString(844 + eventData[frameDelay][0]);
        Engine.setElementText(8, 7, formatKey(203, args));
    }

    private static final void paintCameraView(Graphics graphics) {
        saveClip();
        MathUtil.setClip(0, 15, 240, 305);

        for (int row = 0; row < mapPixelHeight; ++row) {
            for (int col = 0; col < mapPixelWidth; ++col) {
                int screenX = tileScreenX(row, col);
                int screenY = tileScreenY(row, col);
                if (isNearRect(screenX, screenY, 0, 0, 240, 320)) {
                    Tile tile = tiles[row][col];
                    tile.draw(graphics, screenX, screenY);
                }
            }
        }

        int left = animationTargetX - screenWidth;
        int top = animationTargetY - screenHeight;
        MathUtil.setColor(10066329);
        MathUtil.fillRect(left, top, animationStep, animationSteps);
        MathUtil.setColor(0);
        MathUtil.fillRect(left + 1, top + 1, animationStep - 2, animationSteps - 2);
        // dim everything outside the view frame
        MathUtil.setAlphaColor(1140850688);
        if (left > 0) {
            MathUtil.fillAlphaRect(graphics, 0, 0, left, 320);
        }

        if (left + animationStep < 240) {
            MathUtil.fillAlphaRect(graphics, left + animationStep, 0, 240 - left - animationStep, 320);
        }

        if (top > 0) {
            MathUtil.fillAlphaRect(graphics, left, 0, animationStep, top);
        }

        if (top + animationSteps < 320) {
            MathUtil.fillAlphaRect(graphics, left, top + animationSteps, animationStep, 320 - top - animationSteps);
        }

        restoreClip();
    }

    private static void unloadOverlays() {
        listOffset = animationX;
        listSize = animationY;
        screenWidth = animationTargetX * 100 / 50;
        screenHeight = animationTargetY * 100 / 50;
        computeBounds(true);
        updateScroll();
        if (flagImages != null) {
            for (int i1 = 0; i1 < flagImages.length; ++i1) {
                flagImages[i1] = null;
            }
        }

        flagImages = null;
    }
}
