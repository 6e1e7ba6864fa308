public final class GameScreen extends Engine
{
    private static short repaintMode = 0;
    private static boolean stateChanged;
    private static boolean stateLocked;
    private static boolean layoutReady;
    private static int menuIndex;
    private static int terrainSize;
    private static short[] milestoneYears = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static boolean paused;
    private static boolean hidden;
    private static GameFont[] cursorSprites = new GameFont[2];
    private static boolean musicEnabled = false;
    private static boolean soundEnabled = false;
    private static int screenWidth;
    private static int screenHeight;
    private static boolean techChosen;
    private static int chartWidth;
    private static int chartMax;
    private static boolean dialogOpen;
    private static boolean fullRepaint;
    private static LevelMap[] channelSounds;
    private static boolean pathByBoat;
    private static int goToX;
    private static int goToY;
    private static int[] musicLengths;
    private static int keyboardKey;
    private static int keyboardHeight;
    private static int keyboardLength;
    private static int keyboardMax;
    private static int keyboardCursor;
    private static int[][] touchAreas;
    private static int[] touchActions;
    private static int touchCount;
    private static int touchDeltaX;
    private static int touchDeltaY;
    private static int[] touchHistory;

    // Step 0 sets up the list, step 2 handles input, step 3 draws it.
    private static void runStep(int step)
    {
        switch (step)
        {
        case 0:

            MathUtil.atom();

            try
            {
                Thread.sleep(200L);
            }
            catch (Exception e)
            {
                // ignored
            }

            MathUtil.atom();

            touchDeltaY = 0;

            restoreStates();
            setStateWith(54, 4);

            keyboardKey = 20;

            Engine.loadElementRect(54, 25);
            keyboardMax = Engine.rectHeight;

            Engine.loadElementRect(56, 1);
            keyboardHeight = Engine.rectHeight;

            Engine.loadElementRect(55, 2);
            keyboardLength = Engine.rectHeight;

            Engine.loadElementRect(54, 25);
            keyboardMax = Engine.rectHeight;

            Engine.setElementValue(54, 6, keyboardKey);

            // Collect the entries of each of the four groups; each entry takes six values in cellData.
            touchAreas = new int[4][];
            touchActions = new int[4];

            for (int t = 0; t < 4; t++)
            {
                int group = t;
                int size = 0;

                for (int i = 0; i < touchHistory.length; i += 6)
                {
                    if (touchHistory[i + 1] == group)
                    {
                        size++;
                    }
                }

                touchAreas[t] = new int[size];
                touchActions[t] = keyboardLength + (keyboardHeight * size);

                int count = 0;

                for (int i = 0; i < touchHistory.length; i += 6)
                {
                    if (touchHistory[i + 1] == t)
                    {
                        touchAreas[t][count++] = touchHistory[i];
                    }
                }
            }

            keyboardCursor = 0;
            touchCount = 0;
            chartWidth = 0;

            chartMax = keyboardMax;

            for (int i = 0; i < touchActions.length; i++)
            {
                chartMax -= touchActions[i];
            }

            chartMax = MathUtil.max(chartMax, 0);

            showStatDelta();

            return;

        case 2:

            if (MathUtil.getKeyCode() == 19)
            {
                try
                {
                    Thread.sleep(200L);
                }
                catch (Exception e)
                {
                    // ignored
                }

                requestScreen(31, 1);
                resetColumnState(54, false);
                queueScreen(0, true, true);
            }

            Engine.loadElementRect(54, 25);
            updateStatSelection();

            if (MathUtil.isPointerInRect(Engine.rectX, Engine.rectY, Engine.rectWidth, Engine.rectHeight))
            {
                updateStatSelection();
            }

            if (pathByBoat && goToX == 54 && goToY == 22)
            {
                requestScreen(31, 1);
                resetColumnState(54, false);
                queueScreen(0, true, true);
                return;
            }

            break;

        case 3:

            saveClip();

            Engine.loadElementPosition(54, 25);
            int x = Engine.rectX;
            int y = Engine.rectY + chartWidth;

            for (int i = 0; i < touchAreas.length; i++)
            {
                for (int j = 0; j < touchAreas[i].length; j++)
                {
                    if (j == 0)
                    {
                        Engine.setElementValue(55, 1, i + 694);
                        Engine.drawElement(MathUtil.graphics, 55, x, y);
                        y += keyboardLength;
                    }

                    int state = touchAreas[i][j];

                    Engine.setElementFlag(56, 3, touchCount == i && keyboardCursor == j);

                    Engine.setElementValue(56, 2, lookupUnitStat(state, 2));

                    Engine.drawElement(MathUtil.graphics, 56, x, y);

                    y += keyboardHeight;
                }
            }

            restoreClip();

            Engine.loadElementRect(54, 7);

            createTile(touchAreas[touchCount][keyboardCursor], false).draw(MathUtil.graphics, Engine.rectX, Engine.rectY);

            int currentPercent = 0;

            if (chartMax != 0)
            {
                currentPercent = MathUtil.clampPercent((chartWidth * 100) / chartMax);
            }

            drawProgressBar(49, 4, currentPercent);

            int colour = cursorSprites[0].getColour();
            cursorSprites[0].setColour(2);

            cursorSprites[0].drawString(MathUtil.graphics, new StringBuffer().append(touchDeltaY + 1).append("/").append(touchDeltaX).toString(), 120, 310, 3);

            cursorSprites[0].setColour(colour);

            return;

        default:
            break;
        }

    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T
    {
        throw (T) exception;
    }
}
