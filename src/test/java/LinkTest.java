import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

/** More games (item 16): hidden without the JAD property X-Mrg-GMG-URL; with it, opens that URL and exits. */
public class LinkTest extends MenuKeys {
    @Test
    public void moreGamesOnlyWithTheJadPropertyOpensItAndExits() throws Exception {
        toMenu();
        moveTo(-1, 5); // Exit, the last item
        moveTo(-1, 8); // About: no More games before Exit
        String url = "http://127.0.0.1/games";
        // A new start with the JAD property; More games (16) now comes just before Exit.
        toMenu("X-Mrg-GMG-URL: " + url);
        moveTo(-1, 5);
        moveTo(-1, 16);
        Emulator.platformRequestResult = true; // the platform asks the MIDlet to exit
        try { Emulator.key(-5); } catch (AssertionError exited) { } // the game may be gone before the release
        // Allows 3 s for the game to exit on its own after platformRequest returns true.
        Emulator.waitFor(() -> Emulator.midlet() == null, 3000);
        // Exactly one request, and it is the JAD URL.
        assertEquals(Arrays.asList(url), Emulator.urls);
        assertTrue(Emulator.errors.toString(), Emulator.errors.isEmpty());
    }
}
