import static org.junit.Assert.*;

import com.nokia.mid.ui.DeviceControl;
import org.junit.Test;

// Main menu as a player drives it: navigation, Help text, Options stored in "ropt", Exit dialog, exit and restart.
public class MenuTest {
    static Object get(String n) { return Emulator.get(n); }
    static boolean is(String n, Object v) { try { return v.equals(get(n)); } catch (Exception e) { throw new RuntimeException(e); } }
    static int menuCursor() throws Exception { return (Integer) get("menuCursor"); }
    static byte opt(int i) throws Exception { return ((byte[]) get("saveData"))[i]; }

    /** Presses keys one by one, each handled by the game loop before the next. */
    static void k(int... codes) throws Exception {
        // Waiting for keyCount 0 keeps the next key from being dropped mid-frame.
        for (int c : codes) { Emulator.key(c); Emulator.waitFor(() -> is("keyCount", 0), 5000); }
    }

    @Test public void navigateSubmenuAndBack() throws Exception {
        MenuKeys.toMenu();
        k(-2); // New game -> Records: the grey Opponents is skipped
        assertEquals(2, menuCursor());
        k(-1);
        assertEquals(0, menuCursor());
        k(-1); // wraps to Exit
        assertEquals(7, menuCursor());
        k(-1, -1, -1); // Options
        k(-5);
        assertEquals(1, get("menuDepth"));
        assertEquals(1, ((int[]) get("menuIdStack"))[1]);
        k(-7);
        assertEquals(0, get("menuDepth"));
        assertEquals(4, menuCursor());
    }

    @Test public void helpShowsAndScrolls() throws Exception {
        MenuKeys.toMenu();
        k(-1, -1, -1, -5); // Help
        assertEquals(3, ((int[]) get("menuIdStack"))[1]);
        assertTrue((Integer) get("tx_maxscroll") > 0);
        k(-1); // already at the top
        assertEquals(0, get("textTopLine"));
        k(-2);
        assertEquals(1, get("textTopLine"));
        Emulator.waitFor(() -> upArrow(), 2000);
        k(-1);
        Emulator.waitFor(() -> !upArrow(), 2000);
    }

    /**
     * A white pixel at (64, 149) is the up arrow, shown once the text is scrolled.
     */
    static boolean upArrow() { return (Emulator.screen().getRGB(64, 149) & 0xFFFFFF) == 0xFFFFFF; }

    @Test public void optionsAreStoredSavedOnExitAndKept() throws Exception {
        MenuKeys.toMenu();
        k(-2, -2, -2, -5, -5); // Options, Sound off
        // Sound off is written to "ropt" at once, not only on exit.
        assertEquals(0, Emulator.rms("ropt")[0][0]);
        k(-2, -5, -5); // Vibration off, on
        // Switching vibration on gives a 500 ms vibration.
        assertEquals(500, DeviceControl.lastVibraMillis);
        k(-5); // off
        k(-2, -4); // Volume 32 -> 40, sound back on
        byte[] ropt = Emulator.rms("ropt")[0];
        // Bytes 0, 1 and 2 are sound, vibration and volume, all written immediately.
        assertArrayEquals(new byte[] {1, 0, 40}, new byte[] {ropt[0], ropt[1], ropt[2]});
        k(-5); // select toggles the bar: 40 -> 0 and sound off
        assertEquals(0, opt(2)); assertEquals(0, opt(0));
        k(-5, -3); // 0 -> 64 -> 56
        assertEquals(56, Emulator.rms("ropt")[0][2]);
        k(-7); // Back
        k(-7); // Back at the root = Exit, asks first
        assertTrue(is("dialogOpen", true));
        k(-7); // No
        assertTrue(is("dialogOpen", false));
        k(-7);
        ((byte[]) get("saveData"))[3] = 7; // not yet written: stopGame must save it
        ((GameScreen) get("instance")).keyPressed(-5); // Yes (the MIDlet is gone before a release)
        Emulator.waitFor(() -> Emulator.midlet() == null, 3000);
        // Exit clears the game thread.
        assertNull(get("gameThread"));
        assertEquals(7, Emulator.rms("ropt")[0][3]);
        Emulator.restart();
        MenuKeys.skipIntro();
        // The values written before exit come back after the restart.
        assertArrayEquals(new byte[] {1, 0, 56}, new byte[] {opt(0), opt(1), opt(2)});
    }
}
