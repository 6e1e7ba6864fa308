public final class GameScreen extends Engine
{
    private static short mode = 0;
    private static boolean panelVisible;
    private static boolean panelFinished;
    private static boolean scrollDone;
    private static int maxFrames;
    private static int frameCounter;
    private static short[] levelThresholds = {-4000, -3500, -3000, -2000, 1000, 1100, 1200, 1500, 1800, 1900, 1950, 1998, 2020, 2040};
    private static boolean scrolledLeft;
    private static boolean scrolledRight;
    private static GameFont[] fonts = new GameFont[2];
    private static boolean panelOpen = false;
    private static boolean panelClosing = false;
    private static int heldButton;
    private static int heldAction;
    private static boolean momentum;
    private static int scrollOffset;
    private static int scrollMin;
    private static boolean leftFast;
    private static boolean audioPaused;
    private static LevelMap[] levelMap;
    private static boolean pointerEventPending;
    private static int lastKey;
    private static int lastAction2;
    private static int[] pointerTarget;
    private static int levelBase;
    private static int cellHeight;
    private static int cellWidth;
    private static int totalHeight;
    private static int cursorCol;
    private static int[][] cellsByGroup;
    private static int[] groupOffsets;
    private static int cursorRow4;
    private static int totalItems;
    private static int count1;
    private static int[] cellData;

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

            count1 = 0;

            restoreStates();
            setStateWith(54, 4);

            levelBase = 20;

            Engine.loadElementRect(54, 25);
            totalHeight = Engine.rectHeight;

            Engine.loadElementRect(56, 1);
            cellHeight = Engine.rectHeight;

            Engine.loadElementRect(55, 2);
            cellWidth = Engine.rectHeight;

            Engine.loadElementRect(54, 25);
            totalHeight = Engine.rectHeight;

            Engine.setElementValue(54, 6, levelBase);

            // Collect the entries of each of the four groups; each entry takes six values in cellData.
            cellsByGroup = new int[4][];
            groupOffsets = new int[4];

            for (int t = 0; t < 4; t++)
            {
                int group = t;
                int size = 0;

                for (int i = 0; i < cellData.length; i += 6)
                {
                    if (cellData[i + 1] == group)
                    {
                        size++;
                    }
                }

                cellsByGroup[t] = new int[size];
                groupOffsets[t] = cellWidth + (cellHeight * size);

                int count = 0;

                for (int i = 0; i < cellData.length; i += 6)
                {
                    if (cellData[i + 1] == t)
                    {
                        cellsByGroup[t][count++] = cellData[i];
                    }
                }
            }

            cursorCol = 0;
            cursorRow4 = 0;
            scrollOffset = 0;

            scrollMin = totalHeight;

            for (int i = 0; i < groupOffsets.length; i++)
            {
                scrollMin -= groupOffsets[i];
            }

            scrollMin = MathUtil.max(scrollMin, 0);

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

                playSound(31, 1);
                closePanel(54, false);
                changeScreen(0, true, true);
            }

            Engine.loadElementRect(54, 25);
            updateStatSelection();

            if (MathUtil.isPointerInRect(Engine.rectX, Engine.rectY, Engine.rectWidth, Engine.rectHeight))
            {
                updateStatSelection();
            }

            if (pointerEventPending && lastKey == 54 && lastAction2 == 22)
            {
                playSound(31, 1);
                closePanel(54, false);
                changeScreen(0, true, true);
                return;
            }

            break;

        case 3:

            saveClip();

            Engine.loadElementPosition(54, 25);
            int x = Engine.rectX;
            int y = Engine.rectY + scrollOffset;

            for (int i = 0; i < cellsByGroup.length; i++)
            {
                for (int j = 0; j < cellsByGroup[i].length; j++)
                {
                    if (j == 0)
                    {
                        Engine.setElementValue(55, 1, i + 694);
                        Engine.drawElement(MathUtil.graphics, 55, x, y);
                        y += cellWidth;
                    }

                    int state = cellsByGroup[i][j];

                    Engine.setElementFlag(56, 3, cursorRow4 == i && cursorCol == j);

                    Engine.setElementValue(56, 2, lookupUnitStat(state, 2));

                    Engine.drawElement(MathUtil.graphics, 56, x, y);

                    y += cellHeight;
                }
            }

            restoreClip();

            Engine.loadElementRect(54, 7);

            createTile(cellsByGroup[cursorRow4][cursorCol], false).draw(MathUtil.graphics, Engine.rectX, Engine.rectY);

            int currentPercent = 0;

            if (scrollMin != 0)
            {
                currentPercent = MathUtil.clampPercent((scrollOffset * 100) / scrollMin);
            }

            drawProgressBar(49, 4, currentPercent);

            int colour = fonts[0].getColour();
            fonts[0].setColour(2);

            fonts[0].drawString(MathUtil.graphics, new StringBuffer().append(count1 + 1).append("/").append(totalItems).toString(), 120, 310, 3);

            fonts[0].setColour(colour);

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
