/*
 * UI tests cover varisai that the user adds, edits, removes, imports, exports and writes as
 * phrases. Unit tests check how PersonalTeachingLesson.clean validates a composition lesson, and
 * how NativeCompositionPattern and LessonSequence turn the lesson's lines into a play order and
 * labels. Edits are detected through the carnatic-edit: keys in the riyaz-native preferences.
 * Removal is checked separately for each account, using a local AccountServer and AccountClient to
 * switch accounts.
 */
package com.valvonia.riyaz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import com.valvonia.riyaz.stub.AccountServer;
import java.io.File;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OwnVarisaiTest {
    static final String NOTES = "S R G M | P D | N S'";

    static Screen addMine(String title) {
        Screen s = Screen.launch();
        // The notes field is found by its hint, "S R G M |".
        s.tap("＋ Add"); s.type("Varisai title", title); s.type("S R G M |", NOTES); s.tap("Save");
        return s;
    }

    /** The open dialog's OK button, when its title holds the same word. */
    static void ok(Screen s) { ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); s.settle(); }

    /**
     * Returns true when any riyaz-native preference key starts with carnatic-edit:, that is, when
     * an override is stored.
     */
    static boolean edited(Screen s) {
        SharedPreferences prefs = s.activity.getSharedPreferences("riyaz-native", 0);
        return prefs.getAll().keySet().stream().anyMatch(k -> k.startsWith("carnatic-edit:"));
    }

    @Test public void addOwnVarisaiAndEditForMe() {
        Screen s = addMine("Mine");
        // A successful save opens the new varisai's practice screen.
        assertTrue(s.show(), s.show().contains("Play from start"));
        s.tap("All alankars");
        String catalogue = s.show();
        assertTrue(catalogue, catalogue.contains("My Varisai") && catalogue.contains("Mine"));
        // A bad token keeps the editor open and is named.
        s.tap("＋ Add"); s.type("S R G M |", "S R X M"); s.tap("Save");
        String shown = s.show();
        assertTrue(shown, shown.contains("Add varisai") && shown.contains("X"));
        // back closes the editor that stayed open because of the bad token.
        s.back();
        // Editing for me stores an override; "Restore original for me" removes it.
        s.tap("Mine"); s.tap("Edit valvonia for me"); s.type("S R G M |", "S S G M | P D | N S'"); s.tap("Save");
        assertTrue(edited(s));
        s.tap("Edit valvonia for me"); s.tap("Restore original for me");
        assertFalse(edited(s));
    }

    @Test public void removeAndUndo() {
        Screen s = addMine("Mine");
        s.tap("Delete or remove this practice");
        // A practice the user made asks for deletion; the built-in one in removalIsPerAccount asks
        // to remove from the list instead.
        assertTrue(s.show().contains("Delete my practice?"));
        s.tap("Remove");
        assertFalse(s.show().contains("Mine"));
        s.tap("Undo removal");
        assertTrue(s.show().contains("Mine"));
    }

    /**
     * Counts catalogue rows by splitting on " practised\n". The limit -1 keeps the trailing empty
     * piece, so for "a practised\nb practised\n" the split gives 3 pieces and the count is 2.
     */
    static int lessons(Screen s) { return s.show().split(" practised\n", -1).length - 1; }

    @Test public void removalIsPerAccount() throws Exception {
        AccountServer server = new AccountServer(0); Screen.server(server.url());
        try {
            Screen s = Screen.launch(); int all = lessons(s);
            s.tap(" practised"); s.tap("Delete or remove this practice");
            assertTrue(s.show().contains("Remove from my list?"));
            s.tap("Remove");
            assertEquals(all - 1, lessons(s));
            // Another account still sees it and has nothing to restore.
            new AccountClient(s.activity).login("ravi@example.com", "secret1", true);
            Screen other = Screen.launch();
            assertEquals(all, lessons(other));
            other.tap("Undo removal");
            assertTrue(other.show().contains("Nothing to restore."));
            // After signing out, the signed-out list still has its own removal and can undo it.
            new AccountClient(s.activity).signout();
            s = Screen.launch();
            assertEquals(all - 1, lessons(s));
            s.tap("Undo removal");
            assertEquals(all, lessons(s));
        } finally { server.stop(); }
    }

    @Test public void importAndExport() throws Exception {
        File dir = Files.createTempDirectory("varisai").toFile(), text = new File(dir, "v.txt"), json = new File(dir, "v.json");
        // A text file with the VARISAI: prefix imports as a varisai with the default title.
        Files.writeString(text.toPath(), "VARISAI: " + NOTES);
        Screen s = Screen.launch();
        s.tap("Import file"); s.file(text.getPath());
        s.tap("More options"); s.tap("Export JSON"); s.file(json.getPath());
        String shown = s.show();
        assertTrue(shown, shown.contains("Valvonia exported."));
        JSONObject exported = new JSONObject(Files.readString(json.toPath()));
        assertEquals("Imported varisai", exported.getString("title"));
        // Reading the export back replaces the varisai with the same id.
        exported.put("title", "Round trip"); Files.writeString(json.toPath(), exported.toString());
        // Importing the edited JSON replaces the entry with the same id, so the title becomes
        // Round trip instead of a second entry appearing.
        s.tap("All alankars"); s.tap("Import file"); s.file(json.getPath());
        s.tap("All alankars");
        assertTrue(s.show(), s.show().contains("Round trip"));
        // A file that is not a varisai is refused with a message.
        Files.writeString(text.toPath(), "Shopping list: milk, eggs");
        s.tap("Import file"); s.file(text.getPath());
        shown = s.show();
        // A file that does not parse is reported in a toast naming the unknown swara.
        assertTrue(shown, shown.contains("Toast: Unknown swara"));
    }

    @Test public void phrasePractice() {
        Screen s = Screen.launch();
        s.tap("Phrase practice"); s.tap("+ Add phrase notes");
        s.tap("Insert S"); s.tap("Insert g"); s.tap("Upper"); s.tap("Insert S"); s.tap("Extend");
        // Upper raises the next S to S', and Extend adds a hold.
        assertTrue(s.show(), s.show().contains("[S g S' , ]"));
        s.tap("Save phrase");
        assertTrue(s.show(), s.show().contains("Phrase practice"));
        // After 8 s of looper time the phrase is still playing.
        s.tap("Play"); s.waitMs(8000);
        assertTrue(s.show(), s.show().contains("Pause"));
        s.tap("Select lines to repeat"); ok(s);
        assertTrue(s.show(), s.show().contains("Selected lines · [1]"));
        s.tap("All alankars"); s.tap("Phrase practice");
        assertTrue(s.show(), s.show().contains("S g S' ,"));
    }

    /**
     * Builds a composition lesson with two beats per cycle and one subdivision; each argument is
     * one cycle as a JSONArray of beat texts.
     */
    static JSONObject lesson(Object... cycles) throws Exception {
        return new JSONObject().put("tala", "Custom").put("beatsPerCycle", 2).put("subdivision", 1)
            .put("lessonType", "composition").put("cycles", new JSONArray(cycles));
    }

    @Test public void lessonRules() throws Exception {
        // Refused in turn: no cycles, blank beats, an unknown swara X, and the cycle ['S R','G'].
        for (JSONObject bad : new JSONObject[]{lesson(new JSONArray()), lesson(new JSONArray("['','']")),
                lesson(new JSONArray("['S','X']")), lesson(new JSONArray("['S R','G']"))})
            try { PersonalTeachingLesson.clean(bad); fail(bad.toString()); }
            catch (IllegalArgumentException refused) { assertFalse(refused.getMessage().isEmpty()); }
        // The unknown swara is named in the refusal.
        try { PersonalTeachingLesson.clean(lesson(new JSONArray("['S','X']"))); } catch (IllegalArgumentException e) { assertTrue(e.getMessage().contains("X")); }
        NativeLibrary.Exercise e = PersonalTeachingLesson.clean(lesson(new JSONArray("['S','R']"), new JSONArray("['G','M']"))
            .put("playbackSequence", new JSONArray("[1,0,1]")));
        // Two cycles of two single-swara beats give 4 notes.
        assertEquals(4, e.notes.size());
        assertArrayEquals(new String[]{"Whole piece", "Line 1", "Line 2"}, NativeCompositionPattern.labels(e));
        assertArrayEquals(new int[]{2, 3, 0, 1, 2, 3}, NativeCompositionPattern.order(e, -1));
        assertArrayEquals(new int[]{2, 3}, NativeCompositionPattern.order(e, 1));
        assertArrayEquals(new int[]{2, 3, 0, 1}, NativeCompositionPattern.order(e, new int[]{1, 0, 5}));
        // The zero-based sequence is shown with one-based line labels.
        assertEquals("Line 2 → Line 1 → Line 2", LessonSequence.text(e.teachingData.opt("playbackSequence")));
    }
}
