import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The game follows the device volume (the VolumeControl of channel 0's player) after a pause and resume too. */
public class VolumeSyncTest {
    @Test
    public void theVolumeIsFollowedAfterAResume() throws Exception {
        GameDriver.quickPlay();
        MIDletAccess host = MIDletBridge.getMIDletAccess(GloftCIVI.instance);
        host.pauseApp();
        host.startApp();
        // The body is empty. Only its passage through the event thread after pauseApp and startApp
        // matters.
        GameDriver.onEventThread(new Runnable() {
            public void run() {
            }
        });
        assertTrue("pause menu", GameDriver.until(14, 100));
        GameDriver.frames(20);
        GameDriver.press(GameDriver.FIRE); // Resume
        assertTrue("resumed", GameDriver.until(8, 100));
        GameDriver.frames(20);

        // a player on channel 0 whose VolumeControl reads 37: the device volume
        InvocationHandler probe = new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                if (m.getName().equals("getControl")) {
                    return Proxy.newProxyInstance(VolumeControl.class.getClassLoader(), new Class[] {VolumeControl.class}, this);
                }
                return m.getReturnType() == int.class ? Integer.valueOf(37) : null;
            }
        };
        panel("players", Player[].class)[0] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, probe);
        panel("channelSound", int[].class)[0] = 0;
        panel("channelLoops", int[].class)[0] = 0; // looped: playing until stopped
        // Every field is set before the single frame that is expected to pick up 37.
        GameDriver.setField("sysLoaded", true); // the device volume is used (a sys record was read)
        GameDriver.frames(1);
        assertEquals("the game's volume", 37, ((Integer) GameDriver.field("gameVolume")).intValue());
    }

    /**
     * The named static field of Panel is read. type.cast throws if its type differs. Arrays come
     * back as the same objects, so writes into them reach the game.
     */
    private static <T> T panel(String name, Class<T> type) throws Exception {
        java.lang.reflect.Field f = Panel.class.getDeclaredField(name);
        f.setAccessible(true);
        return type.cast(f.get(null));
    }
}
