import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** An interruption on the map: the host pauses and restarts the MIDlet (its window minimised and restored). */
public class InterruptTest {
    @Test
    public void resumeOpensThePauseMenuAndTheMapRunsAgain() throws Exception {
        GameDriver.quickPlay();

        // pauseApp then startApp is what the host does when the window is minimised and restored;
        // the game should come back on its pause menu (state 14), not straight on the map.
        MIDletAccess host = MIDletBridge.getMIDletAccess(GloftCIVI.instance);
        host.pauseApp();
        host.startApp();
        GameDriver.onEventThread(new Runnable() { // the host's notifications queued before it have run
            public void run() {
            }
        });
        // startApp must lift the suspension, or no frame runs and the wait for state 14 below
        // times out.
        assertFalse("MainLoop runs no frame", MathUtil.isSuspended());
        assertTrue("pause menu", GameDriver.until(14, 100));
        GameDriver.frames(20);
        GameDriver.press(GameDriver.FIRE); // Resume
        assertTrue("resumed", GameDriver.until(8, 100));
        GameDriver.frames(20);
        assertEquals("the map's HUD is back", 4, ((int[]) GameDriver.field("windowStates"))[18] & 0xffff);
        int x = (Integer) GameDriver.field("cursorScreenX");
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.frames(5);
        // A RIGHT press must move the cursor right, which shows that keys reach the map again
        // after the resume.
        assertTrue("the map cursor does not move", (Integer) GameDriver.field("cursorScreenX") > x);
    }
}
