import static org.junit.Assert.*;

import org.junit.Test;

/** Start-up as a player sees it: "Enable sound?", the intro, skip, the main menu; the answer is in "ropt" at the next start. */
public class StartupTest {
    static Object get(String name) {
        return Emulator.get(name);
    }

    static boolean is(String name) {
        return (Boolean) get(name);
    }

    static int rgb(int x, int y) {
        // Gives -1 while nothing is drawn, so the colour waits keep polling; the mask drops alpha
        // before comparing with 0xRRGGBB.
        return Emulator.screen() == null ? -1 : Emulator.screen().getRGB(x, y) & 0xFFFFFF;
    }

    /** Answers the start-up question with key, skips the intro once it runs, and checks the main menu is shown. */
    static void answerAndSkip(int key) throws Exception {
        Emulator.waitFor(() -> is("introRunning") && is("dialogOpen"), 15000); // asked
        MenuKeys.press(key, () -> !is("dialogOpen")); // a key before the loop's (or showNotify's) resetKeys is dropped
        Emulator.waitFor(() -> is("introStarted"), 90000); // intro loaded (sounds: slow on a busy machine), now drawing the sunrise
        Emulator.waitFor(() -> rgb(64, 1) == 0x7914D5, 5000); // the sky at the top of the intro
        Emulator.waitFor(() -> rgb(64, 90) != rgb(0, 90), 10000); // the sun (73 wide) has risen past row 90
        java.awt.image.BufferedImage shot = Emulator.screen();
        // Row 90 is sky at x 0 and sun at x 64; the edges below are checked against these two.
        int sky = shot.getRGB(0, 90), sun = shot.getRGB(64, 90);
        // A sun 73 wide centred on x 64 covers 64 - 36 = 28 through 64 + 36 = 100, so x 27 and x
        // 101 are sky.
        assertEquals("sun centred on x 64: sky left of it", sky, shot.getRGB(27, 90));
        assertEquals("sun from x 28", sun, shot.getRGB(28, 90));
        assertEquals("sun to x 100", sun, shot.getRGB(100, 90));
        assertEquals("sky right of it", sky, shot.getRGB(101, 90));
        MenuKeys.press(-5, () -> !is("introRunning")); // menu 0 built in that key's pass
        assertEquals(8, get("itemCount"));
        int[] stack = (int[]) get("menuIdStack"), shown = (int[]) get("menuItemIds");
        // menuIdStack is indexed by menuDepth, so this reads the menu on top.
        assertEquals("menu 0 at the root", 0, stack[(Integer) get("menuDepth")]);
        assertEquals(0, get("menuDepth"));
        assertFalse(is("dialogOpen"));
        // initMenu's one-time patch: New game, Opponents (item 21), Records, Reset records, Options, Help, About, Exit
        assertArrayEquals(new int[] {1, 21, 4, 7, 2, 6, 8, 5}, java.util.Arrays.copyOf(shown, (Integer) get("itemCount")));
    }

    /** Exit from the main menu (Back at the root, then yes): the game saves "ropt" as it stops. */
    static byte[] exitAndReadOptions() throws Exception {
        Emulator.key(-7);
        Emulator.waitFor(() -> is("dialogOpen"), 5000);
        ((GameScreen) get("instance")).keyPressed(-5); // yes (the MIDlet is gone before a release)
        Emulator.waitFor(() -> Emulator.midlet() == null, 5000); // destroyed after stopGame saved
        // First record of the store.
        return Emulator.rms("ropt")[0];
    }

    @Test
    public void startAnswerSkipReachesMainMenuAndAnswerIsStored() throws Exception {
        Emulator.start();
        answerAndSkip(-5); // yes: sound on at the default volume
        byte[] opt = exitAndReadOptions();
        assertEquals("sound on", 1, opt[0]);
        // Byte 2 of the record holds the volume.
        assertEquals("default volume", 32, opt[2]);

        Emulator.restart(); // the game asks again at every start; until then "ropt" keeps the answer
        Emulator.waitFor(() -> is("dialogOpen"), 15000);
        assertArrayEquals(opt, Emulator.rms("ropt")[0]);
        answerAndSkip(-7); // no: sound stays off
        assertEquals("sound off", 0, exitAndReadOptions()[0]);
        Emulator.stop();
    }
}
