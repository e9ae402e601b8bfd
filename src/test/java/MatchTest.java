import static org.junit.Assert.*;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.junit.Test;

// Matches at venue 1 (open as after the tutorial): rallies and score, a won round in "ropt", a venue completed, a lost run.
public class MatchTest {
    static Object get(String n) { return Emulator.get(n); }
    /**
     * Goes through Number so byte, short and int statics all read as int.
     */
    static int i(String n) { try { return ((Number) get(n)).intValue(); } catch (Exception e) { throw new RuntimeException(e); } }
    static boolean b(String n) { try { return (Boolean) get(n); } catch (Exception e) { throw new RuntimeException(e); } }
    static int st() { return i("screenState"); }
    static String msg() { try { return String.valueOf(get("tx_message")); } catch (Exception e) { throw new RuntimeException(e); } }
    /**
     * The first record of "ropt" holds the whole saveData image.
     */
    static byte[] ropt() throws Exception { return Emulator.rms("ropt")[0]; }
    static void until(BooleanSupplier c) throws Exception { Emulator.waitFor(c, 20000); }
    /** Presses key while c holds (a key pressed while the game loads is dropped). */
    static void press(int key, BooleanSupplier c) throws Exception {
        // Up to 50 presses, each followed by up to 3 s (150 x 20 ms) of waiting for c to stop
        // holding.
        for (int k = 0; k < 50 && c.getAsBoolean(); k++) { // the game loop handles keys: give each one time
            Emulator.key(key);
            for (int t = 0; t < 150 && c.getAsBoolean(); t++) Thread.sleep(20);
        }
        // Fails if c still holds after the last press.
        assertFalse(c.getAsBoolean());
    }
    static void press(BooleanSupplier c) throws Exception { press(-5, c); }

    /** Sound yes, skip the intro, New game, venue 1 (saveData[16] = 2 as the tutorial leaves it), then its first match. */
    static void toMatch() throws Exception {
        Emulator.start();
        until(() -> b("dialogOpen"));
        press(() -> b("dialogOpen"));
        Emulator.waitFor(() -> b("introStarted"), 90000); // the intro loads the sounds: slow on a busy machine
        ((byte[]) get("saveData"))[16] = 2;
        press(() -> b("introRunning"));
        until(() -> i("keyCount") == 0); // the main menu is built in that key's pass (menuType is stale till then)
        press(() -> i("menuType") == 0);
        until(() -> i("selectedVenue") == 0); // venue select opens on the tutorial (statics outlive a restart)
        // Right steps from the tutorial (venue 0) to venue 1.
        press(-4, () -> i("selectedVenue") == 0);
        // Selects venue 1, pressing until the ladder (state 3) shows.
        press(() -> st() != 3);
        nextMatch();
    }

    /** Ladder (state 3) -> preview (4) -> intro (11) -> play (10). */
    static void nextMatch() throws Exception {
        press(() -> st() == 3);
        press(() -> st() == 4);
        until(() -> st() == 11);
        press(() -> st() == 11);
    }

    /** Our serve: toss, let the ball drop: the point goes to them. */
    static void missServe() throws Exception {
        assertTrue(b("serveHeld"));
        Emulator.key(-5);
        // State 12 is the screen after a rally's point.
        until(() -> st() == 12);
    }

    /** '8','4','7','7','4','8' sets our score to 5; the next rally ends the match; OK counts the result, OK stores it. */
    static void winMatch() throws Exception {
        // Char codes of '8', '4', '7', '7', '4', '8', sent without waiting between keys.
        for (int k : new int[] {56, 52, 55, 55, 52, 56}) Emulator.key(k);
        missServe();
        press(() -> st() == 12);
        press(() -> i("resultLine") != 5);
        press(() -> st() == 5);
        until(() -> i("keyCount") == 0); // that key's handling, with its save, is over
    }

    @Test public void ralliesScore() throws Exception {
        toMatch();
        missServe();
        assertEquals(0, i("playerPoints"));
        assertEquals(1, i("opponentPoints"));
        until(() -> msg().endsWith("0 - 1"));
        for (int r = 0; r < 10 && i("playerPoints") == 0; r++) { // the AI serves next; serve properly on ours
            press(() -> st() == 12);
            if (b("serveHeld")) {
                // Press, wait 1.5 s, press again; after the ball returns or the rally ends, press
                // once more.
                Emulator.key(-5); Thread.sleep(1500); Emulator.key(-5);
                until(() -> b("serveHeld") || st() == 12);
                Thread.sleep(300); Emulator.key(-5);
            }
            // Waits until the message shows the current score, so the next loop reads settled
            // points.
            until(() -> st() == 12 && msg().endsWith(i("playerPoints") + " - " + i("opponentPoints")));
        }
        assertEquals(1, i("playerPoints"));
    }

    @Test public void matchWonStoresRound() throws Exception {
        toMatch();
        winMatch();
        assertEquals(3, st());
        // 5 << 4 | 1 = 81.
        assertEquals(5 << 4 | 1, ropt()[17]);
        assertEquals(1, ropt()[22]);
    }

    @Test public void venueCompleted() throws Exception {
        toMatch();
        for (int round = 0; round < 4; round++) {
            if (round > 0) nextMatch();
            winMatch();
        }
        assertEquals(6, st());
        assertNotNull(Emulator.rms("4201"));
        // & 6 keeps bits 2 and 4: venues 1 and 2 are both marked open.
        assertEquals(4 | 2, ropt()[16] & 6);
        press(() -> st() == 6);
        // After a completed venue the next one, 2, is selected.
        until(() -> !b("matchPlaying") && i("selectedVenue") == 2);
    }

    @Test public void lostMatchEndsRun() throws Exception {
        toMatch();
        winMatch();
        assertEquals(1, ropt()[22]);
        nextMatch();
        Field f = GameScreen.class.getDeclaredField("opponentPoints");
        f.setAccessible(true);
        f.setInt(null, 4); // as after four lost rallies
        missServe();
        press(() -> st() == 12);
        press(() -> i("resultLine") != 5);
        press(() -> st() == 5);
        until(() -> i("keyCount") == 0);
        assertEquals(7, st());
        // A lost match clears the run byte that the won match set to 1.
        assertEquals(0, ropt()[22]);
        press(() -> st() == 7);
        assertEquals(2, st());
    }
}
