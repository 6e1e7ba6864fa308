/*
 * Drives the main menu's screens by key presses and checks the state each one reaches, with
 * asserts on the options profile byte, the civilopedia windows, the credits text, the online flags
 * and the exit dialog. The tests share one booted game in this JVM: menu() boots it only when no
 * screen exists yet. Each test must end with the game back on the main menu (state 4), which
 * back() waits for, so the next test finds it there in any order.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu's screens: each test starts on the main menu, opens a screen and comes back to it. */
public class FrontEndTest {
    @Test
    public void optionsGridToggleIsSavedInTheProfile() throws Exception {
        menu();
        GameDriver.pickMenuRow(5);
        assertTrue("options", GameDriver.until(15, 100));
        GameDriver.frames(20);
        // The grid byte is read before toggling; with 0 stored the saved record must hold 1, and
        // with 1 it must hold 0.
        byte grid = ((byte[]) GameDriver.field("civProfile"))[5];
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.frames(5);
        byte[] civ = MathUtil.readRecord("civ");
        assertEquals(137, civ.length);
        assertEquals("grid toggled and saved", 1 - grid, civ[5]);
        back();
    }

    @Test
    public void civilopediaOpensAnAdvancedRulesArticleWithNoGame() throws Exception {
        menu();
        GameDriver.pickMenuRow(6);
        assertTrue("index", GameDriver.until(27, 100));
        GameDriver.frames(20);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("Advanced Rules", GameDriver.until(28, 100));
        GameDriver.frames(20);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.frames(20);
        assertEquals("article shown", 4, window(49));
        assertNotEquals("index hidden under it", 4, window(48));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("back to the index", GameDriver.until(27, 100));
        GameDriver.frames(20);
        back();
    }

    @Test
    public void creditsShowTheVersionOfTheJad() throws Exception {
        menu();
        GameDriver.pickMenuRow(7);
        assertTrue("credits", GameDriver.until(11, 100));
        GameDriver.frames(20);
        assertTrue(((String[]) GameDriver.field("creditLines"))[1].endsWith(" 1.0.0"));
        back();
    }

    @Test
    public void onlineAndDownloadOpenTheStandInPage() throws Exception {
        menu();
        // Row 3 opens the page with downloadPage false and row 4 with it true, and back() must
        // clear pageOpen each time.
        for (int row = 3; row <= 4; row++) {
            GameDriver.pickMenuRow(row);
            assertTrue("online page", GameDriver.until(9, 100));
            GameDriver.frames(20);
            assertTrue(Connection.pageOpen);
            assertEquals(row == 4, Connection.downloadPage);
            back();
            assertFalse(Connection.pageOpen);
        }
        assertEquals("online entry visited, in \"sys\"", 1, MathUtil.readRecord("sys")[1]);
    }

    @Test
    public void exitAnsweredNoStaysOnTheMainMenu() throws Exception {
        menu();
        GameDriver.pickMenuRow(8);
        assertTrue("quit dialog", GameDriver.until(12, 100));
        GameDriver.frames(20);
        // Fire answers with the dialog's first focus, which this test takes as No, so the game
        // should return to state 4.
        GameDriver.press(GameDriver.FIRE);
        assertTrue("main menu", GameDriver.until(4, 100));
        GameDriver.frames(20);
    }

    /** Boots to the main menu once; later tests find the game there. */
    private static void menu() throws Exception {
        if (MathUtil.screen == null) {
            GameDriver.mainMenu();
        }
        assertEquals("on the main menu", 4, GameScreen.state);
    }

    /** Back (right soft key) to the main menu. */
    private static void back() {
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertTrue("main menu", GameDriver.until(4, 100));
        GameDriver.frames(20);
    }

    private static int window(int w) {
        // Only the low 16 bits of a window's entry hold its state, and the tests read 4 as shown.
        return ((int[]) GameDriver.field("windowStates"))[w] & 0xffff;
    }
}
