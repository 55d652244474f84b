package com.valvonia.riyaz;

import android.content.Context;
import android.view.View;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/** The catalogue banner that shows the daily allowance or premium membership. */
public class PremiumHeroView extends View {
    public PremiumHeroView(Context context, LongSupplier remaining, BooleanSupplier paid, BooleanSupplier signedIn) { super(context); }
}
