/*
 * Robolectric harness that runs MainActivity and acts for both the user and the system: it renders
 * the top window as text lines, finds views by their text, hint or description to tap, type and
 * pick, and answers permission requests and document pickers. Every action ends in settle(), which
 * pumps the main looper and lets system() play the platform's part: it starts and stops
 * PlaybackService, holds document pickers for file(), sends view intents to a fetching browser,
 * and opens PremiumPaymentActivity, returning its result once it finishes. The fields activity and
 * controller are replaced on rotate and relaunch, so callers must read them again afterwards. The
 * microphone source is installed once per Screen and feeds any AudioRecord the app opens.
 */
package com.valvonia.riyaz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Drives the app as a person and the system would: reads the top window, taps, types, answers pickers. */
public final class Screen {
    /**
     * Replaced by rotate() and relaunch(); every query goes through the current one.
     */
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    /** Activities the app started that are still open (the payment screen), top last. */
    public final List<Activity> opened = new ArrayList<>();
    /**
     * Built on the first start intent system() sees and set back to null when a stop request is
     * seen.
     */
    public ServiceController<PlaybackService> service;
    /**
     * Holds "Browser: " plus the URI; for loopback hosts it also holds the page's text, or the
     * exception the fetch threw.
     */
    public String browserPage = "";
    /**
     * The last open-document or create-document request, waiting for file(); relaunch() clears it.
     */
    private ShadowActivity.IntentForResult picker;
    /**
     * How many toasts show() has already reported, so each toast is printed only once.
     */
    private int toasts;
    private final Microphone microphone = new Microphone();

    /** The phone's microphone: samples in real time, silence until sing(hz) makes it hear a steady tone. */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Volatile because the test thread writes it while the thread reading the recorder samples
         * it.
         */
        volatile double hz;
        /**
         * Running sample index that is never reset, so the sine stays continuous across reads and
         * across tone changes.
         */
        private long t;
        @Override public int readInShortArray(short[] a, int off, int size, boolean blocking) {
            // Amplitude 8000 at an assumed rate of 44100 samples a second; at hz 441, for example,
            // one period spans exactly 100 samples.
            for (int i = 0; i < size; i++) a[off + i] = (short) (8000 * Math.sin(2 * Math.PI * hz * t++ / 44100));
            // Sleeps as long as the samples last, so a read of 4410 samples takes about 100 ms, as
            // from a live microphone; an interrupt only cuts the sleep short.
            try { Thread.sleep(size * 1000L / 44100); } catch (InterruptedException e) { }
            return size;
        }
    }

    private Screen(ActivityController<MainActivity> controller) {
        this.controller = controller; activity = controller.get();
        // The source is installed after setup() has already built the activity but before the
        // first settle.
        ShadowAudioRecord.setSource(microphone);
        settle();
    }

    public static Screen launch() { return new Screen(Robolectric.buildActivity(MainActivity.class).setup()); }

    /** Points the app at an account server before launch. */
    public static void server(String url) {
        // commit() writes synchronously, so the URL is stored before a later launch() builds the
        // activity that reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("riyaz-server", 0).edit().putString("url", url).commit();
    }

    /** The microphone hears a steady tone of hz from now on (0: silence). */
    public void sing(double hz) { microphone.hz = hz; }

    /** The activity is recreated as on a rotation. */
    public void rotate() {
        // Flips the orientation, so portrait becomes landscape and any other value becomes
        // portrait, then recreates the activity through the controller.
        boolean land = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
        controller.configurationChange();
        // configurationChange() may hand back a new instance, so the field is refreshed from the
        // controller.
        activity = controller.get();
        settle();
    }

    /** The app is closed and opened again from the launcher; what it stored stays. */
    public void relaunch() {
        // Tears the old activity fully down before the new one starts, as closing the app would.
        controller.pause().stop().destroy();
        // Payments, the picker and opened screens belonged to the destroyed activity; keeping them
        // would route results to it. The service field is kept.
        opened.clear(); pending.clear(); picker = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /**
     * The newest payment screen when one is open, otherwise the main activity.
     */
    private Activity top() { return opened.isEmpty() ? activity : opened.get(opened.size() - 1); }

    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the newest dialog back, returning the first still showing that belongs to the
        // top activity or to none; null when there is none.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && (d.getOwnerActivity() == null || d.getOwnerActivity() == top())) return d;
        }
        return null;
    }

    /** The root view of the top window: an open dialog first, then the screen. */
    public View window() { Dialog d = dialog(); return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView(); }

    /**
     * Each visible labelled view gives one line in tree order, then a toast line only if the toast
     * count rose since the previous call, then each posted notification as title · text with its
     * action titles in brackets. Calling it twice in a row therefore reports a new toast only the
     * first time.
     */
    public String show() {
        StringBuilder out = new StringBuilder();
        collect(window(), out);
        if (ShadowToast.shownToastCount() != toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            out.append("Notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" · ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.actions != null) for (Notification.Action a : n.actions) out.append(" [").append(a.title).append(']');
            out.append('\n');
        }
        return out.toString();
    }

    private void collect(View view, StringBuilder out) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        String line = label(view);
        if (!line.isEmpty()) out.append(line).append('\n');
        // A Spinner's children are skipped because label() already prints its selected item.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Builds one line from a view, for example an empty EditText with hint Email gives "[Email]",
     * a checked CheckBox reading Remember gives "[x] Remember", and a SeekBar described Volume at
     * 30 of 100 gives "Volume: slider 30/100". A null hint prints as "[null]".
     */
    private static String label(View view) {
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        String description = view.getContentDescription() == null ? "" : view.getContentDescription().toString();
        if (view instanceof EditText) text = text.isEmpty() ? "[" + ((EditText) view).getHint() + "]" : "[" + text + "]";
        if (view instanceof CompoundButton) text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
        if (view instanceof Spinner) text = "▾ " + ((Spinner) view).getSelectedItem();
        if (view instanceof SeekBar) text = "slider " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax();
        // The description is dropped when empty or already inside the text, used alone when there
        // is no text, and otherwise set before the text with a colon.
        String line = description.isEmpty() || text.contains(description) ? text : text.isEmpty() ? description : description + ": " + text;
        // Line breaks and the spaces around them collapse to one space, so each view stays on one
        // line.
        line = line.replaceAll("\\s*\n\\s*", " ").trim();
        if (view.isSelected() && !line.isEmpty()) line = "» " + line + " «";
        // Only a non-empty line gets the disabled mark, so unlabelled disabled containers print
        // nothing.
        return line.isEmpty() || view.isEnabled() ? line : line + " (disabled)";
    }

    /** The first visible view of that type whose text, hint or description holds wanted, or is it when whole. */
    private View find(View view, String wanted, Class<?> type, boolean whole) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (type.isInstance(view)) {
            String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
            String hint = view instanceof TextView && ((TextView) view).getHint() != null ? ((TextView) view).getHint().toString() : "";
            CharSequence description = view.getContentDescription();
            String said = description == null ? "" : description.toString();
            // Whole mode compares text and description exactly and ignores the hint; partial mode
            // also searches the hint, and an empty wanted matches the first view of the type,
            // which pick() relies on.
            if (whole ? text.equals(wanted) || said.equals(wanted) : text.contains(wanted) || hint.contains(wanted) || said.contains(wanted)) return view;
        }
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted, type, whole);
            if (found != null) return found;
        }
        return null;
    }

    public void tap(String text) {
        // An exact match is tried across the window before any substring match, so a view reading
        // exactly "Pa" wins over an earlier one reading "Pause".
        View view = find(window(), text, View.class, true);
        if (view == null) view = find(window(), text, View.class, false);
        if (view != null) {
            // Rows inside a list are clicked through the AdapterView so its item-click listener
            // fires, which a plain performClick on the row would not.
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
            } else view.performClick();
            settle();
            return;
        }
        // With nothing on screen, the first notification action whose title contains the text is
        // sent.
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications())
            if (n.actions != null) for (Notification.Action a : n.actions) if (a.title.toString().contains(text)) {
                try { a.actionIntent.send(); } catch (Exception e) { throw new AssertionError(e); }
                settle();
                return;
            }
        throw new AssertionError("Nothing shows \"" + text + "\":\n" + show());
    }

    public void type(String hint, String text) {
        // Takes the first EditText whose text, hint or description contains the words; setText
        // fires the field's text watchers before settle().
        View field = find(window(), hint, EditText.class, false);
        if (field == null) throw new AssertionError("No field \"" + hint + "\":\n" + show());
        ((EditText) field).setText(text);
        settle();
    }

    public void pick(String label, String item) {
        View view = find(window(), label, Spinner.class, false);
        // Without a matching Spinner any list in the window is used, because the empty search
        // matches the first AdapterView; the label then only appears in the error.
        AdapterView<?> list = view != null ? (AdapterView<?>) view : (AdapterView<?>) find(window(), "", AdapterView.class, false);
        if (list == null) throw new AssertionError("No list \"" + label + "\":\n" + show());
        for (int i = 0; i < list.getCount(); i++) if (String.valueOf(list.getItemAtPosition(i)).contains(item)) {
            if (list instanceof Spinner) list.setSelection(i);
            else list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
            settle();
            return;
        }
        throw new AssertionError("No item \"" + item + "\" in " + label);
    }

    public void back() {
        Dialog d = dialog();
        // An open dialog takes the back press before the activity under it.
        if (d != null) d.onBackPressed(); else top().onBackPressed();
        settle();
    }

    public void waitMs(long ms) {
        // Advances the clock in 50 ms steps, settling after each so work posted by earlier steps
        // runs in order; 120 ms runs as 50, 50 and 20.
        for (long done = 0; done < ms; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - done)));
            settle();
        }
    }

    public void allow() { answerPermission(true); }
    public void deny() { answerPermission(false); }

    private void answerPermission(boolean granted) {
        // Reads the main activity's last request, not one from a payment screen, and gives every
        // permission in it the same answer.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) throw new AssertionError("No permission request");
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // The application's permission state is set before the callback, so a permission check
        // inside the callback sees the same answer.
        if (granted) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        else shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** Answers the pending open or create document picker with that file. */
    public void file(String path) {
        if (picker == null) throw new AssertionError("No document picker is open");
        ShadowActivity.IntentForResult pending = picker;
        // Cleared before the result is delivered so a picker the result handler opens anew is
        // kept.
        picker = null;
        shadowOf(activity).receiveResult(pending.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
        settle();
    }

    public void shot(String path) throws Exception {
        View root = window();
        // Before layout the root can measure 0 by 0, so the bitmap is at least 1 by 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    /** Runs what is due now and, like the system, starts what the app asked for and hands results back. */
    public void settle() {
        // Always runs eight rounds, whether or not there is work; a round with nothing to do
        // sleeps 5 ms so background threads such as the recorder can post to the main thread.
        for (int round = 0; round < 8; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean work = system();
            if (!work) { try { Thread.sleep(5); } catch (InterruptedException ignored) { } }
        }
        // A final idle runs what the last round's results queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reports whether any start, stop or activity request was handled in this pass.
     */
    private boolean system() {
        boolean work = false;
        Intent started;
        while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            work = true;
            // One service instance takes every start intent; each call passes flags 0 and start id
            // 1.
            if (service == null) service = Robolectric.buildService(PlaybackService.class, started).create();
            service.get().onStartCommand(started, 0, 1);
        }
        // Any stop request destroys the service, and the next start builds a new one.
        while (shadowOf(activity.getApplication()).getNextStoppedService() != null) {
            work = true;
            if (service != null) { service.destroy(); service = null; }
        }
        // Only the main activity's requests are read; screens in opened are not scanned.
        Activity from = activity;
        {
            ShadowActivity.IntentForResult forResult;
            while ((forResult = shadowOf(from).getNextStartedActivityForResult()) != null) {
                work = true;
                // Drops the matching plain-start entry so the same intent is not browsed again by
                // the loop below.
                shadowOf(from).getNextStartedActivity();
                String action = forResult.intent.getAction();
                // Pickers wait for file(), view intents go to the browser, the payment screen is
                // built and opened, and any other request is dropped.
                if (Intent.ACTION_OPEN_DOCUMENT.equals(action) || Intent.ACTION_CREATE_DOCUMENT.equals(action)) picker = forResult;
                else if (Intent.ACTION_VIEW.equals(action)) browse(forResult.intent);
                else if (forResult.intent.getComponent() != null && forResult.intent.getComponent().getClassName().equals(PremiumPaymentActivity.class.getName())) {
                    Activity payment = Robolectric.buildActivity(PremiumPaymentActivity.class, forResult.intent).setup().get();
                    opened.add(payment);
                    // Remembers which request the payment screen answers, so its result can be
                    // delivered later.
                    pending.add(new Object[]{payment, forResult});
                }
            }
            Intent plain;
            while ((plain = shadowOf(from).getNextStartedActivity()) != null) { work = true; browse(plain); }
        }
        // Iterates over a copy because finished entries are removed inside the loop.
        for (Object[] p : new ArrayList<>(pending)) {
            Activity payment = (Activity) p[0];
            // A payment screen that has not called finish stays pending.
            if (!payment.isFinishing()) continue;
            work = true;
            pending.remove(p);
            opened.remove(payment);
            // Hands the payment screen's result code and data back to the main activity under the
            // original request.
            shadowOf(activity).receiveResult(((ShadowActivity.IntentForResult) p[1]).intent, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        }
        return work;
    }

    /**
     * Each entry holds the payment activity and the IntentForResult that opened it.
     */
    private final List<Object[]> pending = new ArrayList<>();

    /** A browser: the app is left and returned to; pages on this machine are fetched, so the stand-in's own pages run. */
    private void browse(Intent intent) {
        Uri uri = intent.getData();
        browserPage = "Browser: " + uri;
        // The app is paused and stopped while the page is visited, then restarted and resumed, so
        // its resume code runs afterwards.
        controller.pause().stop();
        if (uri != null && "127.0.0.1".equals(uri.getHost())) try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            // Status 400 and above reads the error stream, so a failure page's text is still
            // recorded.
            try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                // Tags become spaces and runs of whitespace one space, so "<h1>A</h1><p>B</p>"
                // reads "A B".
                browserPage += "\n" + new String(in.readAllBytes(), "UTF-8").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
            }
        } catch (Exception e) { browserPage += "\n" + e; }
        controller.restart().start().resume();
    }
}
