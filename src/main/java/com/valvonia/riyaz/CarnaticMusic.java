package com.valvonia.riyaz;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

/** The 72 melakarta ragas and the built-in varisai lessons. */
public final class CarnaticMusic {
    public static final String[] NAMES = new String[72];
    public static final String[] CATEGORIES = {"All varisai", "My Varisai"};
    public final List<NativeLibrary.Exercise> lessons = new ArrayList<>();

    public CarnaticMusic(Context context) { java.util.Arrays.fill(NAMES, "Raga"); }
    public static String[] choices() { return NAMES; }
    public static int[] variants(int melakarta) { return new int[7]; }
    public static NativeLibrary.Exercise adapt(NativeLibrary.Exercise e, int melakarta) { return e; }
    public static String summary(int melakarta) { return ""; }
    public static int[] writtenGroups(NativeLibrary.Exercise e) { return new int[]{4, 2, 2}; }
    public static NativeLibrary.Exercise custom(String id, String title, String text, String tala) { return new NativeLibrary.Exercise(); }
    public static String text(NativeLibrary.Exercise e) { return ""; }
}
