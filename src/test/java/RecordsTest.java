import org.junit.Test;

/** Records (item 4) shows each venue's best and the total; Reset records (item 7) brings back the defaults. */
public class RecordsTest extends MenuKeys {
    @Test
    public void recordsShowWonVenueAndResetToDefaults() throws Exception {
        toMenu();
        moveTo(-2, 4);
        open(5, "Sunset Bay=0\n", "Total=0\n");
        back();
        // venue 1 won with 1234 points, stored as the game stores a new best
        call("loadRecords", 1);
        ((int[]) get("records"))[0] = 1234;
        ((String[]) get("recordTexts"))[0] = "1.2.2024 10:00:00";
        // Writes the edited arrays back, so the next open lists 1234 and also shows Coral Cove.
        call("saveRecords");
        open(5, "Sunset Bay=1234\nCoral Cove=0\n", "Total=1234\n");
        back();
        moveTo(-2, 7);
        // Reset records asks first; the second select answers yes and closes the dialog.
        key(-5, () -> is("dialogOpen", true));
        key(-5, () -> is("dialogOpen", false));
        moveTo(-1, 4);
        open(5, "Sunset Bay=0\n", "Total=0\n");
        Emulator.check();
    }
}
