import static org.junit.Assert.*;
import java.util.function.BooleanSupplier;
import org.junit.Test;

// The tutorial (venue 0) played to the end: moves, a missed practice ball and its retry, received balls, a serve;
// the last page unlocks venue 1 in "ropt" and returns to the venue selection.
public class TutorialTest {
    static Object get(String n) { return Emulator.get(n); }
    static int i(String n) { return MatchTest.i(n); }
    static boolean b(String n) { return MatchTest.b(n); }
    static int stage() { return i("tutorialStage"); }
    static void until(BooleanSupplier c) throws Exception { MatchTest.until(c); }
    static void press(int key, BooleanSupplier c) throws Exception { MatchTest.press(key, c); }
    /**
     * Waits for the stage to change, so the next call does not press again on the same page.
     */
    static void next() throws Exception { int s = stage(); Emulator.key(-5); until(() -> stage() != s); }

    /** As a player: moves the player on the ball's side to the lane where it comes down; at 8 and 10 jumps (5) to hit it over. */
    static void rally(int s) throws Exception {
        int jumped = -1;
        // Each stage gets 30 s; the assertion in the update fails the test once time runs out.
        for (long end = System.currentTimeMillis() + 30000; stage() == s; assertTrue(System.currentTimeMillis() < end)) {
            Sprite[] sp = (Sprite[]) get("sprites");
            int[] a = (int[]) get("arcControls"), t = (int[]) get("arcTimings");
            // arcControls holds 9 ints per path and arcTimings 2; a positive entry 8 picks player
            // 1, otherwise player 2.
            int path = sp[0].pathIndex, x = a[path * 9 + 6], p = a[path * 9 + 8] > 0 ? 1 : 2;
            // An x below -10240 is the back lane; posX is split at the same value.
            boolean back = x < -10240;
            if (x < 0 && sp[p].state != 2 && (sp[p].posX < -10240) != back)
                Emulator.key(p == 1 ? (back ? 52 : 54) : (back ? 49 : 51));
            int left = t[path * 2 + 1] - i("gameClock");
            // One jump per path, in the last 650 ms before the ball comes down; stage 5 only asks
            // for moves.
            if (s != 5 && x < 0 && jumped != path && left < 650 && left > 0) { Emulator.key(53); jumped = path; }
            Thread.sleep(20);
        }
    }

    @Test public void tutorialUnlocksVenue1() throws Exception {
        Emulator.start();
        until(() -> b("dialogOpen"));
        press(-5, () -> b("dialogOpen"));
        until(() -> b("introStarted"));
        press(-5, () -> b("introRunning"));
        press(-5, () -> i("menuType") == 0);
        until(() -> i("selectedVenue") == 0); // venue 0: the tutorial
        press(-5, () -> i("screenState") != 11);
        press(-5, () -> i("screenState") == 11);
        until(() -> stage() == 0);
        next();
        press(54, () -> i("allowedDirs") == 2); // '6' then '4': player 1 to the net and back
        press(52, () -> stage() == 1);
        next();
        press(51, () -> i("allowedDirs") == 8); // '3' then '1': player 2
        press(49, () -> stage() == 3);
        next();
        until(() -> stage() != 5); // nobody moves: the pass lands
        assertEquals(50, stage());
        assertEquals(((String[]) get("strings"))[122], get("tx_message"));
        next();
        assertEquals(4, stage());
        // At most 60 steps to reach stage 16.
        for (int s, k = 0; (s = stage()) != 16; assertTrue(++k < 60)) {
            if (s == 5 || s == 8 || s == 10) rally(s);
            else if (s == 14) { // toss, jump, hit
                Emulator.key(-5); Thread.sleep(1500); Emulator.key(-5);
                until(() -> b("serveHeld") || stage() != 14);
                Thread.sleep(300); Emulator.key(-5);
                until(() -> stage() != 14);
            } else next();
        }
        Emulator.key(-5);
        until(() -> i("screenState") == 2);
        assertEquals(1, i("selectedVenue")); // venue 1 selected
        // Bit 1 of byte 16 marks venue 1; a missing store counts as not yet written.
        until(() -> { try { return (Emulator.rms("ropt")[0][16] & 2) != 0; } catch (Exception e) { return false; } });
    }
}
