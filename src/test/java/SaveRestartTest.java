import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * A quick play game saved in one run of the program is continued in the next: the first run is a JVM of
 * its own (main), the next one is this test's, with the record stores the first left.
 */
public class SaveRestartTest {
    /** The first run: quick play, the settler founds a city, the game is saved on the way to the main menu. */
    public static void main(String[] args) throws Exception {
        GameDriver.quickPlay();
        ((MapUnit) ((ObjectList) GameDriver.field("allUnits")).items[0]).foundCity();
        GameDriver.frames(20);
        GameDriver.saveAndQuit();
        // Exit status 0 tells the test that the run got this far; an exception thrown out of main
        // ends the JVM with a nonzero status.
        System.exit(0);
    }

    @Test
    public void savedGameContinuesAfterARestart() throws Exception {
        // A fresh temporary civ.home keeps this run's record stores apart from any other run; both
        // JVMs use it.
        String home = java.nio.file.Files.createTempDirectory("civ").toString();
        // Same java binary and class path as the test; the output goes to first.log in that home,
        // to read when the run fails.
        Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dciv.home=" + home,
                "-cp", System.getProperty("java.class.path"), "SaveRestartTest").redirectErrorStream(true)
                .redirectOutput(new File(home, "first.log")).start();
        assertEquals("the first run saved and ended", 0, first.waitFor());

        // Set before the main menu loads, so that this JVM reads the stores the first run left.
        System.setProperty("civ.home", home);
        GameDriver.mainMenu();
        GameDriver.pickMenuRow(0); // Resume
        GameDriver.toMap();
        ObjectList units = (ObjectList) GameDriver.field("allUnits");
        MapUnit city = null;
        for (int i = 0; i < units.size; i++) {
            MapUnit u = (MapUnit) units.items[i];
            if (u.isCity() && u.getOwner() == GameScreen.playerCiv) {
                city = u;
            }
        }
        assertNotNull("the saved city", city);
        // nameText is private; a value there shows that the restored city's label was built on
        // load.
        java.lang.reflect.Field label = MapUnit.class.getDeclaredField("nameText");
        label.setAccessible(true);
        assertNotNull("its name label", label.get(city));
        GameDriver.press(GameDriver.RIGHT_SOFT); // the research to choose, the city founded
        GameDriver.frames(10);
        assertTrue("the map answers its keys", GameScreen.state != 8);
    }
}
