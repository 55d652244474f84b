/*
 * Tests of the varisai catalogue and the practice screen run through Screen, followed by direct
 * checks of CarnaticMusic, Swara and NativeLibrary. The screen tests filter by section, search and
 * saved state, and pick a melakarta ragam from the dialog and from the picker. They also check
 * that speed, pitch, language and position survive a rotation and a relaunch. The unit tests cover
 * melakarta variants, pitch, notation parsing and its error messages, text and JSON round trips,
 * and saving to and removing from the device library.
 */
package com.valvonia.riyaz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import java.io.ByteArrayInputStream;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    @Test public void catalogueFiltersBySectionSearchAndSaved() {
        Screen s = Screen.launch();
        s.pick("Practice section", "Janta");
        String janta = s.show();
        assertTrue(janta.contains("Janta Varisai 2") && !janta.contains("Sarali Varisai 1"));
        s.pick("Practice section", "All varisai");
        // Switching back to All varisai first ensures the search runs over the whole catalogue,
        // not only Janta.
        s.type("Find a varisai", "dhruva");
        String found = s.show();
        assertTrue(found.contains("Dhruva Tala Alankaram") && !found.contains("Matya"));
        // A search with no match shows the empty-list message instead of an empty list.
        s.type("Find a varisai", "zzz");
        assertTrue(s.show().contains("No practice here yet"));
        // The search is cleared before the tap, so Matya Tala Alankaram is visible to be tapped.
        s.type("Find a varisai", "");
        s.tap("Matya Tala Alankaram");
        s.tap("More options"); s.tap("☆ Favourite"); s.back();
        // The first tap on ★ Saved narrows the list to favourites, and the second tap brings back
        // the whole catalogue.
        s.tap("★ Saved");
        String saved = s.show();
        assertTrue(saved.contains("Matya Tala Alankaram") && !saved.contains("Sarali Varisai 1"));
        s.tap("★ Saved");
        assertTrue(s.show().contains("Sarali Varisai 1"));
    }

    @Test public void melakartaDialogAndPickerChangeTheRagam() {
        Screen s = Screen.launch();
        s.tap("Melakarta");
        s.type("Number or Melakarta name", "kalyani");
        assertFalse(s.show().contains("15. Mayamalavagowla"));
        s.tap("Favourite 65. Mechakalyani");
        // Favourites only stays in effect after the search is cleared, so only starred ragams
        // remain in the list.
        s.tap("Favourites only");
        s.type("Number or Melakarta name", "");
        String favourites = s.show();
        assertTrue(favourites.contains("Favourite 65. Mechakalyani: ★") && !favourites.contains("1. Kanakangi"));
        s.tap("65. Mechakalyani");
        s.tap("Sarali Varisai 1");
        String score = s.show();
        // Mechakalyani has variants {0,2,3,2,0,2,3}, so its R and M show as R2 and M2.
        assertTrue(score.contains("Ragam: 65. Mechakalyani") && score.contains("R2") && score.contains("M2"));
        s.pick("Melakarta ragam", "15. Maya");
        // pick matches the partial item text "15. Maya" to a full ragam name.
        assertTrue(s.show().contains("Ragam: 15. Mayamalavagowla"));
        s.tap("More options"); s.tap("Scale info");
        // The arohanam follows variants(15) = {0,1,3,1,0,1,3}, which gives R1 G3 M1 D1 N3.
        assertTrue(s.show().contains("Arohanam: S R1 G3 M1 P D1 N3 S'"));
    }

    @Test public void practiceScreenControlsPersistAndRestore() {
        Screen s = Screen.launch();
        s.tap("Sarali Varisai 2");
        s.tap("Next valvonia");
        assertTrue(s.show().contains("3/18"));
        // The two taps give a net change of +4 BPM; the [64] checked after the relaunch comes from
        // this change.
        s.tap("Increase speed by 5 BPM"); s.tap("Decrease speed by 1 BPM");
        s.pick("Carnatic speed", "2nd"); s.pick("Pitch", "D");
        s.tap("More options"); s.pick("Language", "Tamil"); s.back();
        assertTrue(s.show().contains("ரி1"));
        // rotate recreates the activity, and the step counter and the Tamil swara names come back.
        s.rotate();
        String restored = s.show();
        assertTrue(restored.contains("3/18") && restored.contains("ரி1"));
        s.back();
        assertTrue(s.show().contains("Practice section"));
        // After relaunch, a different varisai still opens with the stored speed, pitch and
        // Carnatic speed.
        s.relaunch();
        s.tap("Sarali Varisai 1");
        String kept = s.show();
        assertTrue(kept.contains("[64]") && kept.contains("▾ D") && kept.contains("2nd speed"));
    }

    @Test public void guideScaleAndCreditTexts() {
        Screen s = Screen.launch();
        s.tap("Sarali Varisai 1");
        s.tap("More options");
        s.tap("Notation guide");
        assertTrue(s.show().contains("A standalone comma holds"));
        s.back();
        s.tap("Sound credits");
        assertTrue(s.show().contains("synthesised on the device"));
        s.back(); s.back(); s.back();
        s.tap("Account"); s.tap("Sound credits");
        assertTrue(s.show().contains("No recorded samples"));
    }

    @Test public void melakartaVariantsAndPitch() {
        // Each array gives one variant number per swara from S to N; 1 is the lowest combination
        // and 72 the highest.
        assertArrayEquals(new int[]{0, 1, 3, 1, 0, 1, 3}, CarnaticMusic.variants(15));
        assertArrayEquals(new int[]{0, 2, 3, 2, 0, 2, 3}, CarnaticMusic.variants(65));
        assertArrayEquals(new int[]{0, 1, 1, 1, 0, 1, 1}, CarnaticMusic.variants(1));
        assertArrayEquals(new int[]{0, 3, 3, 2, 0, 3, 3}, CarnaticMusic.variants(72));
        assertEquals("65. Mechakalyani", CarnaticMusic.choices()[64]);
        NativeLibrary.Exercise adapted = CarnaticMusic.adapt(CarnaticMusic.custom(null, "", "S R , G - 'D", "Adi"), 29);
        // S is 0 and R is 2 in ragam 29. The hold and the rest count as 0, G is 4, and 'D is a
        // lower-octave D at -3.
        assertEquals("[0, 2, 0, 4, 0, -3]", adapted.notes.stream().map(n -> n.chromatic).toList().toString());
        assertTrue(adapted.notes.get(2).hold && adapted.notes.get(4).rest && adapted.notes.get(1).carnaticNumber == 2);
        // Sa one octave up from base 57 is 440 Hz, and Swara.carnatic(1,1,0) from base 48 is one
        // semitone above C at about 138.59 Hz. This is consistent with bases numbered as MIDI
        // notes.
        assertEquals(440, new Swara(0, 0, 1).frequency(57, 0), 1e-9);
        assertEquals(138.59, Swara.carnatic(1, 1, 0).frequency(48, 0), 0.01);
        assertEquals(-1, new Swara(6, 0, 0).variant(2));
    }

    @Test public void notationParsesWritesBackAndNamesBadTokens() {
        StringBuilder out = new StringBuilder();
        for (Swara s : Swara.parseAll("''S 'N S, r | M^ ( P D' -")) out.append(s.encode()).append(' ');
        // Bars and the "(" are dropped, and "S," comes back as two tokens: S and a hold.
        assertEquals("''S 'N S , r M^ P D' - ", out.toString());
        for (String bad : new String[]{"X", "S^", "m"})
            try { Swara.parse(bad); fail(bad); } catch (IllegalArgumentException e) { assertTrue(e.getMessage().contains(bad)); }
        // The unknown token Q on the second line is named in the message.
        try { CarnaticMusic.custom(null, "t", "S R\nS Q", "Adi"); fail(); } catch (IllegalArgumentException e) { assertTrue(e.getMessage().contains("Q")); }
    }

    @Test public void roundTripsAndDeviceLibrary() throws Exception {
        String text = "S R G M | P , | D N\n'N S - S' | G M | D P";
        NativeLibrary.Exercise e = CarnaticMusic.custom("mine", "Mine", text, "Rupaka");
        // The text, including its bars and line break, survives custom, and it also survives adapt
        // to ragam 40.
        assertEquals(text, CarnaticMusic.text(e));
        e = CarnaticMusic.adapt(e, 40);
        assertEquals(text, CarnaticMusic.text(e));
        // These extra fields are set so that the JSON round trip has to carry them too.
        e.owner = "me"; e.lessonType = "phrase"; e.teachingData = new JSONObject().put("startBeat", 2); e.beatsPerCycle = 8; e.subdivision = 2;
        String json = NativeLibrary.encode(e).toString();
        assertEquals(json, NativeLibrary.encode(NativeLibrary.decode(new JSONObject(json))).toString());
        NativeLibrary.Exercise h = NativeLibrary.fromText(null, "H", "S r G | M^ P", "S' n d P");
        assertEquals("S r G | M^ P", NativeLibrary.sectionText(h.sections.get(0)));
        // Five swaras from the first section plus four from the second give 9 notes.
        assertEquals(9, h.notes.size());
        // Reading 20 bytes under a limit of 10 throws an IOException.
        try { NativeLibrary.read(new ByteArrayInputStream(new byte[20]), 10); fail(); } catch (java.io.IOException expected) { }
        NativeLibrary library = new NativeLibrary(RuntimeEnvironment.getApplication());
        // Saving the same exercise twice keeps one entry, and a removal by the wrong owner leaves
        // it in place.
        library.save(e); library.save(e); library.removeOwned("mine", "other");
        // A new NativeLibrary reads from storage, which shows the change was persisted and is not
        // just held in memory.
        assertEquals(1, new NativeLibrary(RuntimeEnvironment.getApplication()).exercises.size());
        library.removeOwned("mine", "me");
        assertTrue(new NativeLibrary(RuntimeEnvironment.getApplication()).exercises.isEmpty());
    }
}
