import static org.junit.Assert.*;

import java.lang.reflect.*;
import org.junit.Test;

// New game / Continue (main menu items 1 / 0), venue selection (menu 8) and the ladder (menu 9).
public class NewGameTest {
    static Object get(String n) { return Emulator.get(n); }

    /**
     * Unlike the other readers, a failed read counts as "not yet" instead of throwing.
     */
    static boolean is(String n, Object v) { try { return v.equals(get(n)); } catch (Exception e) { return false; } }

    /** A key, handled by the game loop (with what it starts: keyCount is cleared after). */
    static void key(int code) throws Exception { Emulator.key(code); Emulator.waitFor(() -> is("keyCount", 0), 20000); }

    static int menu() throws Exception { return ((int[]) get("menuIdStack"))[(Integer) get("menuDepth")]; }

    /** Sound question -> yes, intro -> skip, until the main menu is shown. */
    static void toMenu(boolean restart) throws Exception {
        if (restart) Emulator.restart(); else Emulator.start();
        MenuKeys.skipIntro();
        assertEquals(0, menu());
    }

    /** A run stored as the game stores it: venue 2 open, round 3 (index 2) reached, running score 300; then restart. */
    static void storedRun() throws Exception {
        toMenu(false);
        byte[] sd = (byte[]) get("saveData");
        // 6 sets bits 2 and 4, so venues 1 and 2 are open.
        sd[16] = 6;
        sd[21] = 2;
        sd[22] = 2;
        // Score bytes hold value - 127: 300 = 1 << 8 | 44, stored as 1 - 127 and 44 - 127.
        sd[23] = (byte) (1 - 127);
        sd[24] = (byte) (44 - 127);
        Method save = GameScreen.class.getDeclaredMethod("saveOptions"); // writes "ropt"
        save.setAccessible(true);
        save.invoke(null);
        toMenu(true);
    }

    @Test public void newGameAsksWhenARunIsStored() throws Exception {
        storedRun();
        assertEquals("Continue is the first item", 0, ((int[]) get("menuItemIds"))[0]);
        key(-2); // New game
        key(-5);
        assertEquals(true, get("dialogOpen"));
        // The question shown is strings[26].
        assertEquals(((String[]) get("strings"))[26], get("dialogText"));
        key(-5); // yes
        assertEquals(8, menu());
        byte[] ropt = Emulator.rms("ropt")[0];
        assertEquals("run cleared", 0, ropt[22]);
        // -127 is a score byte of 0.
        assertEquals("venue scores reset", -127, ropt[6]);
    }

    @Test public void lockedVenueRefused() throws Exception {
        toMenu(false);
        key(-5); // New game, no run: no question
        assertEquals(8, menu());
        key(-4); // venue 1, locked until the tutorial is done
        key(-5);
        assertEquals(8, menu());
        ((byte[]) get("saveData"))[16] |= 2;
        key(-5);
        assertEquals(9, menu());
        assertEquals(3, get("screenState"));
    }

    @Test public void continueRestoresTheStoredRound() throws Exception {
        storedRun();
        key(-5); // Continue
        assertEquals(9, menu());
        assertEquals(2, get("selectedVenue"));
        assertEquals(2, get("ladderRound"));
        byte[] sd = (byte[]) get("saveData");
        // Decodes the two score bytes back: (1 << 8) | 44 = 300.
        assertEquals(300, (sd[6] + 127) << 8 | (sd[7] + 127));
    }
}
