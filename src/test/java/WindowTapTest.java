import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A tap acts on the element tapped, not on the one the cursor's hover has focused: the empire panel
 * (window 39, the general hit test) with the cursor on Research, a tap on Civs, pressed and let go within one frame.
 * "Choose a Unit" (window 19) and the production screen (state 18) read the key focus only, as the first commit does.
 */
public class WindowTapTest {
    @Test
    public void aQuickTapOnCivsOpensCivs() throws Exception {
        GameDriver.quickPlay();
        CityProductionTest.foundCity(); // Research can be chosen
        // 48 is the key code of '0'.
        GameDriver.press(48); // 0: the empire panel
        GameDriver.frames(10);
        GameDriver.cursorTo(158, 50); // the cursor on Research
        assertEquals("Research focused", 53, GameDriver.field("pickedItem"));
        // Both events run in one task, so no frame passes between press and release. The tap must
        // open Civs while pickedItem still holds Research (53).
        GameDriver.onEventThread(new Runnable() {
            public void run() {
                ((Engine) MathUtil.screen).pointerPressed(96, 50);
                ((Engine) MathUtil.screen).pointerReleased(96, 50);
            }
        });
        assertTrue("the tap on Civs did not open them", GameDriver.until(26, 30));
    }
}
