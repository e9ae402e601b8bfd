import static org.junit.Assert.*;
import java.awt.image.BufferedImage;
import org.junit.Test;

// The key sequences as a player types them; a wrong key in the middle of a first try starts the sequence over.
public class CheatTest {
    static int i(String n) { return MatchTest.i(n); }
    /** One key at a time, as a player types: the next once the game has taken the last (it drops keys that come mid-frame). */
    static void type(int... keys) throws Exception { for (int k : keys) { Emulator.key(k); MatchTest.until(() -> i("keyCount") == 0); } }
    /** Pixels unlike the ground in the bottom-left corner, where the speed shows. */
    static int speedPixels() {
        BufferedImage s = Emulator.screen();
        int n = 0;
        // The pixel at (60, 150) stands for the ground; 0 means nothing is drawn in the 30 x 20
        // corner.
        for (int y = 140; y < 160; y++) for (int x = 0; x < 30; x++) if (s.getRGB(x, y) != s.getRGB(60, 150)) n++;
        return n;
    }

    @Test public void scoreToFiveWinsNextRally() throws Exception {
        MatchTest.toMatch();
        // This sequence is wrong at the fourth key, so the score stays 0 and winMatch's full
        // sequence must still work afterwards.
        type('8', '4', '7', '9');
        assertEquals(0, i("playerPoints"));
        MatchTest.winMatch(); // '8','4','7','7','4','8', then the rally lost
        assertEquals(3, MatchTest.st()); // the ladder, after a won match
    }

    @Test public void speedUpShowsFiveSeconds() throws Exception {
        MatchTest.toMatch();
        // Ending on '9' is rejected, so clockSpeed stays at its starting 256.
        type('*', '#', '0', '8', '0', '9');
        assertEquals(256, i("clockSpeed"));
        type('*', '#', '0', '8', '0', '8', '#', '*');
        // Each accepted entry adds 32: 256 -> 288.
        assertEquals(288, i("clockSpeed"));
        // First wait for the speed to be drawn, then for it to go; the gap must be at least 5000
        // ms of game time.
        MatchTest.until(() -> speedPixels() > 20);
        MatchTest.until(() -> speedPixels() == 0);
        assertTrue(i("currentTime") - i("speedChangeTime") >= 5000);
        java.lang.reflect.Field f = GameScreen.class.getDeclaredField("clockSpeed");
        f.setAccessible(true);
        // The field is static, so the target object is null.
        f.setInt(null, 512);
        type('*', '#', '0', '8', '0', '8', '#', '*');
        assertEquals(32, i("clockSpeed")); // past 512 it wraps
    }

    @Test public void allVenuesOpen() throws Exception {
        Emulator.start();
        MatchTest.until(() -> MatchTest.b("dialogOpen"));
        MatchTest.press(() -> MatchTest.b("dialogOpen"));
        MatchTest.until(() -> MatchTest.b("introStarted"));
        ((byte[]) MatchTest.get("saveData"))[16] = 2; // venue 1 open
        MatchTest.press(() -> MatchTest.b("introRunning"));
        MatchTest.until(() -> i("keyCount") == 0); // the main menu is built in that key's pass (menuType is stale till then)
        MatchTest.press(() -> i("menuType") == 0);
        type('*', '#', '9');
        type('*', '#', '6', '7', '4', '#'); // '6'/'4' also step the venue right and back
        // -1 is every bit set, so every venue is open.
        assertEquals(-1, ((byte[]) MatchTest.get("saveData"))[16]);
        assertEquals(7, i("venueCount"));
        // Each left press must change selectedVenue; it steps back modulo 7 until venue 6 is
        // selected.
        while (i("selectedVenue") % 7 != 6) { int r = i("selectedVenue"); MatchTest.press(-3, () -> i("selectedVenue") == r); }
        MatchTest.press(() -> MatchTest.st() != 3); // venue 6 opens
    }
}
