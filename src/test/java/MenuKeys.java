import java.lang.reflect.*;
import java.util.concurrent.Callable;

/** Drives the menus with keys as a player does and reads what GameScreen shows from its statics. */
public class MenuKeys {
    static Object get(String name) { return Emulator.get(name); }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameScreen.class.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // The receiver is null because the game's methods are static.
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(name);
    }

    static boolean is(String name, Object value) {
        // The value is compared first, so a null static reads as false instead of throwing.
        try { return value.equals(get(name)); } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * Returns the item id at the cursor, not the position: greyed and hidden items shift
     * positions.
     */
    static int selected() throws Exception { return ((int[]) get("menuItemIds"))[(Integer) get("menuCursor")]; }

    /**
     * The id of the menu on top of the stack.
     */
    static int menu() throws Exception { return ((int[]) get("menuIdStack"))[(Integer) get("menuDepth")]; }

    /** Presses key once and waits until done holds. */
    static void key(int key, Callable<Boolean> done) throws Exception {
        Emulator.key(key);
        // Polls every 10 ms for up to 5 s.
        for (long end = System.currentTimeMillis() + 5000; !done.call(); Thread.sleep(10))
            if (System.currentTimeMillis() > end) throw new AssertionError("key " + key + " had no effect");
    }

    /** Presses key until done holds, each time after the game loop's pass has taken the last one: the game drops keys
     *  pressed while it loads a screen, and showNotify's resetKeys can drop the first one, as on a phone. */
    static void press(int key, Callable<Boolean> done) throws Exception {
        // At most 20 presses, each waited on until keyCount is back to 0.
        for (int i = 0; i < 20 && !done.call(); i++) {
            Emulator.key(key);
            Emulator.waitFor(() -> is("keyCount", 0), 5000);
        }
        if (!done.call()) throw new AssertionError("key " + key + " had no effect");
    }

    /** Starts the game, answers "Enable sound?" with yes, skips the intro and waits for the main menu. */
    static void toMenu(String... jad) throws Exception {
        Emulator.start(jad);
        skipIntro();
    }

    static void skipIntro() throws Exception {
        Emulator.waitFor(() -> is("introRunning", true) && is("dialogOpen", true), 15000); // asked (statics outlive a restart)
        press(-5, () -> is("dialogOpen", false));
        Emulator.waitFor(() -> is("introStarted", true), 90000);
        press(-5, () -> is("introRunning", false));
        Emulator.waitFor(() -> is("menuPainted", true), 10000); // the menu is drawn: keys count from now on
    }

    static void moveTo(int key, int item) throws Exception { key(key, () -> selected() == item); }

    /** Selects the item that opens text screen menu; waits until its text starts with first and ends with last. */
    static void open(int menu, String first, String last) throws Exception {
        Callable<Boolean> shown = () -> menu() == menu && text().startsWith(first) && text().endsWith(last);
        // On timeout, the error shows the menu and text actually on screen.
        try { key(-5, shown); } catch (AssertionError e) { throw new AssertionError("menu " + menu() + " shows:\n" + text()); }
    }

    static void back() throws Exception { key(-7, () -> is("menuDepth", 0)); }

    static String text() throws Exception {
        StringBuilder s = new StringBuilder();
        String[] label = (String[]) get("tx_text"), value = (String[]) get("tx_value");
        // Each line is the label, or label=value when a value is set.
        for (int i = 0; i < (Integer) get("tx_lines"); i++) s.append(label[i]).append(value[i] == null ? "" : "=" + value[i]).append('\n');
        return s.toString();
    }
}
