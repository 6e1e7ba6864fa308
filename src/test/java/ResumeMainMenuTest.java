import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** After a pause and resume, the pause menu's Main Menu leads to a main menu that starts another game. */
public class ResumeMainMenuTest {
    @Test
    public void theMainMenuWorksAfterAResume() throws Exception {
        GameDriver.quickPlay();
        MIDletAccess host = MIDletBridge.getMIDletAccess(GloftCIVI.instance);
        // Minimise and restore as the host does them; the game comes back on its pause menu.
        host.pauseApp();
        host.startApp();
        assertTrue("pause menu", GameDriver.until(14, 100));
        GameDriver.frames(20);
        GameDriver.press(GameDriver.FIRE); // Resume
        assertTrue("resumed", GameDriver.until(8, 100));
        GameDriver.frames(20);
        // saveAndQuit goes to the main menu; the check is that Quick Play from there still reaches
        // a map.
        GameDriver.saveAndQuit();
        GameDriver.frames(20);
        GameDriver.pickMenuRow(0); // Quick Play
        GameDriver.toMap();
    }
}
