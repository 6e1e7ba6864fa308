import static org.junit.Assert.*;
import org.junit.Test;

public class BootTest {
    @Test
    public void bootReachesTheMainMenu() throws Exception {
        GameDriver.start();
        assertTrue("sound question", GameDriver.until(12, 600));
        GameDriver.frames(20);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("title", GameDriver.until(2, 100));
        GameDriver.frames(20);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("main menu", GameDriver.until(4, 100));
    }
}
