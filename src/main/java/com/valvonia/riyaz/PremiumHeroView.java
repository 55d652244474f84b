/*
 * Draws a rounded gradient banner with two text lines. The text is chosen from three suppliers
 * that are read on every call, so it shows the membership and remaining allowance at draw time.
 * invalidate keeps the accessibility description matched to the drawn text.
 */
package com.valvonia.riyaz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/** The catalogue banner that shows the daily allowance or premium membership. */
public class PremiumHeroView extends View {
    private final LongSupplier remaining;
    private final BooleanSupplier paid, signedIn;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), title = new Paint(Paint.ANTI_ALIAS_FLAG), detail = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PremiumHeroView(Context context, LongSupplier remaining, BooleanSupplier paid, BooleanSupplier signedIn) {
        super(context);
        this.remaining = remaining; this.paid = paid; this.signedIn = signedIn;
        float density = getResources().getDisplayMetrics().density;
        // Text sizes are in dp, scaled by the display density.
        title.setColor(0xFFE5C485); title.setTextSize(18 * density); title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        detail.setColor(0xFFA3B0C7); detail.setTextSize(13 * density);
        setContentDescription(text());
    }

    /** Two lines: the state, then what it means for today's practice. */
    String text() {
        // Premium wins first, then any remaining time; only after that does the signed-in state
        // pick which exhausted message is shown.
        if (paid.getAsBoolean()) return "PREMIUM MEMBER\nUnlimited riyaz";
        long left = remaining.getAsLong();
        if (left > 0) return "DAILY PRACTICE · " + MainActivity.format(left) + " LEFT\nFree every day · subscribe for unlimited riyaz";
        return signedIn.getAsBoolean() ? "DAILY PRACTICE PAUSED\nVerify your account or subscribe"
                : "2 FREE MINUTES USED TODAY\nSign in to subscribe or return tomorrow";
    }

    /** MainActivity invalidates the banner whenever the allowance changes; the description follows the text. */
    @Override public void invalidate() {
        String shown = text();
        // The description is reset only when the text has changed.
        if (!shown.contentEquals(String.valueOf(getContentDescription()))) setContentDescription(shown);
        super.invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density, radius = 18 * density, pad = 16 * density;
        // A new gradient is built on each draw so it follows the current width and height.
        fill.setShader(new LinearGradient(0, 0, getWidth(), getHeight(), 0xFF263451, 0xFF17243B, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, fill);
        String[] lines = text().split("\n");
        // text() always returns two lines, so lines[1] exists. The first line sits 4 dp above the
        // vertical centre and the second 18 dp below it.
        canvas.drawText(lines[0], pad, getHeight() / 2f - 4 * density, title);
        canvas.drawText(lines[1], pad, getHeight() / 2f + 18 * density, detail);
    }
}
