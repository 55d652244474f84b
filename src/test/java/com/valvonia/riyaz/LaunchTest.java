package com.valvonia.riyaz;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    @Test public void launchShowsCatalogue() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String shown = texts(activity.getWindow().getDecorView());
        System.out.println(shown);
        assertTrue(shown.contains("Saralai Varisai Studio"));
    }
}
