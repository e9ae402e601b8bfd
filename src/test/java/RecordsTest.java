import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.*;
import java.util.concurrent.Callable;
import org.junit.Test;

/** Records and reset records (items 4, 7), and the opponents gallery (item 21, entries 22-31), driven from the main menu. */
public class RecordsTest {
    static Object get(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameScreen.class.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }

    static boolean is(String name, Object value) {
        try { return value.equals(get(name)); } catch (Exception e) { throw new RuntimeException(e); }
    }

    static int selected() throws Exception { return ((int[]) get("unlockFlags"))[(Integer) get("lastY")]; }

    static int menu() throws Exception { return ((int[]) get("levelCounts"))[(Integer) get("menuDepth")]; }

    /** Presses key until done holds (a key pressed while the game switches screens is dropped, as on a phone). */
    static void press(int key, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 50; i++) {
            Emulator.key(key);
            for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; Thread.sleep(10))
                if (done.call()) return;
        }
        throw new AssertionError("key " + key + " had no effect");
    }

    /** Starts the game, answers "Enable sound?" with yes, skips the intro and waits for the main menu. */
    static void toMenu(String... jad) throws Exception {
        Emulator.start(jad);
        skipIntro();
    }

    static void skipIntro() throws Exception {
        Emulator.waitFor(() -> is("dialogOpen", true), 10000);
        press(-5, () -> is("dialogOpen", false));
        Emulator.waitFor(() -> is("nextLevel", true), 20000);
        press(-5, () -> is("gameStarted", false) && is("menuDepth", 0));
    }

    static void moveTo(int key, int item) throws Exception { press(key, () -> selected() == item); }

    /** Selects the item opening text screen menu, waits until it shows a text starting with first and ending with last. */
    static void open(int menu, String first, String last) throws Exception {
        Callable<Boolean> shown = () -> menu() == menu && text().startsWith(first) && text().endsWith(last);
        press(-5, shown);
        Thread.sleep(100);
        assertTrue(text(), shown.call());
    }

    static void back() throws Exception { press(-7, () -> is("menuDepth", 0)); }

    static String text() throws Exception {
        StringBuilder s = new StringBuilder();
        String[] label = (String[]) get("tx_text"), value = (String[]) get("tx_value");
        for (int i = 0; i < (Integer) get("tx_lines"); i++) s.append(label[i]).append(value[i] == null ? "" : "=" + value[i]).append('\n');
        return s.toString();
    }

    @Test
    public void recordsShowWonVenueAndResetToDefaults() throws Exception {
        toMenu();
        moveTo(-2, 4);
        open(5, "Sunset Bay=0\n", "Total=0\n");
        back();
        // venue 1 won with 1234 points, stored as the game stores a new best
        call("loadRecords", 1);
        ((int[]) get("records"))[0] = 1234;
        ((String[]) get("names"))[0] = "1.2.2024 10:00:00";
        call("saveRecords");
        open(5, "Sunset Bay=1234\nCoral Cove=0\n", "Total=1234\n");
        back();
        moveTo(-2, 7);
        press(-5, () -> is("dialogOpen", true));
        press(-5, () -> is("dialogOpen", false));
        assertEquals(0, new DataInputStream(new ByteArrayInputStream(Emulator.rms("4201")[0])).readInt());
        moveTo(-1, 4);
        open(5, "Sunset Bay=0\n", "Total=0\n");
        Emulator.check();
    }

    @Test
    public void opponentsOpenOnceVenue1IsUnlockedAndShowOnlyMetOpponents() throws Exception {
        toMenu();
        moveTo(-2, 4); // Opponents (item 21) is greyed and skipped
        // the tutorial won: venue 1 unlocked and saved as the game does, then the game started again
        ((byte[]) get("saveData"))[16] |= 2;
        call("loadOptions");
        Emulator.restart();
        skipIntro();
        moveTo(-2, 21);
        press(-5, () -> menu() == 10 && selected() == 22); // Kai and Lani, the pair of venue 1's first match
        moveTo(-2, 23);
        moveTo(-2, 22); // the others are greyed
        moveTo(-1, 23);
        open(12, "Lani\n", "never gives up.\n");
        Emulator.check();
    }
}
