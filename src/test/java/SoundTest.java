import static org.junit.Assert.*;

import com.nokia.mid.ui.DeviceControl;
import java.lang.reflect.Field;
import javax.microedition.media.Player;
import org.junit.Test;

/** Sound and vibration through MicroEmulator's media players (null ALSA device) and the DeviceControl stand-in. */
public class SoundTest {
    static Field field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) {
        // Reflection errors become AssertionError, so the waitFor lambdas need no checked
        // exceptions; the null target works because the fields are static.
        try { return field(name).get(null); } catch (Exception e) { throw new AssertionError(e); }
    }

    static Player[] players() {
        return (Player[]) get("players");
    }

    /** Starts the game as a fresh VM would (sounds not loaded yet), answers "Enable sound?" and waits for the intro. */
    static void startAndAnswer(int key) throws Exception {
        Emulator.stop();
        field("audioInitialized").set(null, false); // the emulator closed the last run's players; a new VM loads them again
        Emulator.start();
        Emulator.waitFor(() -> (Boolean) get("dialogOpen") && (Boolean) get("needsRedraw"), 15000);
        MenuKeys.press(key, () -> !(Boolean) get("dialogOpen")); // the first key after start-up can be dropped
        Emulator.waitFor(() -> (Boolean) get("introStarted"), 90000); // sounds loaded, intro clip 0 played if sound is on
    }

    @Test
    public void clipOnlyWithSoundOnVibrationOnlyWhenOn() throws Exception {
        startAndAnswer(-7); // no
        for (Player p : players())
            assertEquals("a MIDI player per clip, none started", Player.PREFETCHED, p.getState());

        Emulator.key(-5); // skip the intro
        Emulator.waitFor(() -> !(Boolean) get("introRunning") && (int) get("itemCount") == 8, 5000);
        // Cleared so the checks below see only vibration caused by the option keys.
        DeviceControl.lastVibraMillis = 0;
        for (int k : new int[] {-2, -2, -2, -5, -2, -5}) Emulator.key(k); // Options, Vibration: off
        // saveData[1] is 0 once the option is off; waiting here keeps the next check from running
        // before the toggle.
        Emulator.waitFor(() -> ((byte[]) get("saveData"))[1] == 0, 5000);
        assertEquals("no vibration when turned off", 0, DeviceControl.lastVibraMillis);
        Emulator.key(-5); // on: a 500 ms buzz
        Emulator.waitFor(() -> DeviceControl.lastVibraMillis == 500, 5000);

        startAndAnswer(-5); // yes
        Emulator.waitFor(() -> players()[0].getState() != Player.PREFETCHED, 5000); // started (closed once it ends)
        // Only clip 0 starts; every other player stays prefetched.
        for (int i = 1; i < players().length; i++) assertEquals(Player.PREFETCHED, players()[i].getState());
        Emulator.stop();
    }
}
