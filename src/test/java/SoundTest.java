import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest {
    /**
     * With sound on (the boot question answered yes), every move on the main menu plays the click (effect 31)
     * on channel 0, not only the first one: the one-effect-a-frame latch starts each frame clear.
     */
    @Test
    public void everyMenuMovePlaysTheClick() throws Exception {
        GameDriver.mainMenu();
        // channelLast is private and static; channel 0's entry is reset to -1 so that each press
        // must set it anew.
        java.lang.reflect.Field last = Panel.class.getDeclaredField("channelLast");
        last.setAccessible(true);
        for (int k = 0; k < 3; k++) {
            Panel.stopAll(); // the menu music or the last click is over
            ((int[]) last.get(null))[0] = -1;
            GameDriver.press(k % 2 == 0 ? GameDriver.DOWN : GameDriver.UP);
            // the sound started on channel 0 (the click lasts 100 ms of wall-clock time: it may be over by now)
            assertEquals("click " + k, 31, ((int[]) last.get(null))[0]);
            GameDriver.frames(3);
        }
        // a click of no WAV header (here a MIDI file of one 2 s note) plays on after it starts: the channel
        // has no length for it from the clock, its Player tells when it ends
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 13,
            0, (byte) 0x90, 60, 100, (byte) 0x83, 0, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0};
        // Puts the MIDI data in place of the click (sound 31), then clears every channel before
        // the press.
        Panel.loadSound(midi, 1, 31);
        Panel.stopAll();
        GameDriver.press(GameDriver.DOWN);
        // Straight after the press, channel 0 must still report 31, since the note lasts about 2
        // s.
        assertEquals("the MIDI click plays on", 31, Panel.getCurrentTrack(0));
    }
}
