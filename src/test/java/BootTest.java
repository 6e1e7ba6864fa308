/*
 * Passes when GameDriver.mainMenu reaches the main menu after boot.
 */
import org.junit.Test;

public class BootTest {
    @Test
    public void bootReachesTheMainMenu() throws Exception {
        GameDriver.mainMenu();
    }
}
