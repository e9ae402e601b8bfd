import org.junit.Test;

/** Opponents (item 21): open once venue 1 is unlocked; entries 22-31 open once that opponent has been met. */
public class GalleryTest extends MenuKeys {
    @Test
    public void opponentsOpenOnceVenue1IsUnlockedAndShowOnlyMetOpponents() throws Exception {
        toMenu();
        moveTo(-2, 4); // Opponents (item 21) is greyed and skipped
        // the tutorial won: venue 1 unlocked and saved as the game does, then the game started again
        ((byte[]) get("saveData"))[16] |= 2;
        // Written to "ropt" so that the restart reads venue 1 as open.
        call("saveOptions");
        Emulator.restart();
        skipIntro();
        moveTo(-2, 21);
        // Entry 22 is the first selectable one, because only that pair has been met.
        key(-5, () -> menu() == 10 && selected() == 22); // Kai and Lani, the pair of venue 1's first match
        moveTo(-2, 23);
        moveTo(-2, 22); // the others are greyed
        moveTo(-1, 23);
        open(12, "Lani\n", "never gives up.\n");
        Emulator.check();
    }
}
