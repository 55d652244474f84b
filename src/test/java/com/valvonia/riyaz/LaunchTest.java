/*
 * Launches the app and checks that its first screen shows each expected heading, hint and label. A
 * failure names the missing part and prints the whole screen.
 */
package com.valvonia.riyaz;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void launchOpensTheVarisaiCatalogueOfMelakarta15() {
        String shown = Screen.launch().show();
        for (String part : new String[]{"Saralai Varisai Studio", "DAILY PRACTICE", "Practice section", "Find a varisai or tala", "Melakarta", "Taalam: ", "practised"})
            assertTrue(part + " missing in\n" + shown, shown.contains(part));
    }
}
