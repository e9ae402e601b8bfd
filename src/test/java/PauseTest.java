import static org.junit.Assert.*;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

// The pause key and hiding the game (pauseApp, as MicroEmulator's window does when minimised) open the in-match menu;
// Resume (right soft) goes on where the match stopped; Quit match returns to the main menu.
public class PauseTest {
    /** The menu shown, -1 while the match runs. */
    static int menu() throws Exception { int d = MatchTest.i("menuDepth"); return MatchTest.b("matchPlaying") ? -1 : d < 0 ? -2 : ((int[]) MatchTest.get("menuIdStack"))[d]; }
    static void until(java.util.concurrent.Callable<Boolean> c) throws Exception { MatchTest.until(() -> { try { return c.call(); } catch (Exception e) { throw new RuntimeException(e); } }); }

    @Test public void pauseResumeQuit() throws Exception {
        MatchTest.toMatch();
        String[] text = (String[]) MatchTest.get("tx_text");
        String intro = text[0];
        MatchTest.missServe();
        // text is the array the field held, so later reads see the game writing into it; the wait
        // ends when the intro line is replaced by the rally's message.
        until(() -> MatchTest.b("tx_ready") && text[0] != null && !text[0].equals(intro)); // the rally's message
        String line = text[0];
        Emulator.key(-7);
        until(() -> menu() == 2);
        int clock = MatchTest.i("gameClock");
        Thread.sleep(300);
        // The game clock does not advance while the menu is open.
        assertEquals(clock, MatchTest.i("gameClock"));
        Emulator.key(-7);
        until(() -> menu() == -1 && line.equals(text[0]));
        assertEquals(12, MatchTest.st());
        // Pausing and resuming leave the score and the state unchanged.
        assertEquals(1, MatchTest.i("opponentPoints"));

        MIDletAccess app = MIDletBridge.getMIDletAccess(Emulator.midlet());
        app.pauseApp();
        // pauseApp opens the same menu as the pause key and sets isHidden.
        until(() -> menu() == 2 && MatchTest.b("isHidden"));
        app.startApp();
        Thread.sleep(300);
        assertFalse(MatchTest.b("isHidden"));

        // Three downs reach Quit match; select opens the confirmation.
        for (int k : new int[] {-2, -2, -2, -5}) Emulator.key(k); // Quit match, then Yes
        until(() -> MatchTest.b("dialogOpen"));
        Emulator.key(-5);
        until(() -> menu() == 0 && !MatchTest.b("matchInProgress"));
    }
}
