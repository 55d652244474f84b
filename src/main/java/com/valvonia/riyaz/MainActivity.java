/*
 * Runs a music-practice app from one Activity that builds all of its screens in code. onCreate
 * restores clamped preferences and picks an opening screen, shell() rebuilds the common frame, and
 * showCatalog, showPractice and many dialogs fill its body. The exercise list comes from
 * availableExercises and catalogExercises, which merge the bundled library, Carnatic lessons,
 * teacher assignments and per-account removals. practiceExercise then layers assignments, personal
 * corrections, raga generation or melakarta adaptation over the selected item and caches the
 * result. Opening, playing, single-swara previews and drone playback all go through
 * authorizePractice, which checks the daily allowance and, when needed, runs an online membership
 * check before the action. Playback lives in a PracticePlayback owned by the application, so it
 * survives recreation, and several background callbacks check isDestroyed and whether the account
 * identity or a run counter changed before they touch the screen.
 */
package com.valvonia.riyaz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity keeps one root view for its whole life. Each screen change goes through shell(),
 * which clears root and creates new header, status and body views, so fields such as play, time,
 * bpmField or position point at whatever the last practice screen created and can be stale or null
 * on other screens.
 */
public class MainActivity extends Activity {
    /**
     * root is created once in onCreate. header and body are replaced by every shell() call.
     * settingsPanel is built by showPractice and later moved into the More options dialog by
     * openControls.
     */
    private LinearLayout root, header, body, settingsPanel;
    private Button settingsSummary;
    /**
     * Holds the pretty-printed JSON between export() and the document-creation result, where
     * onActivityResult writes it to the chosen file.
     */
    private String exportText;
    private NativeLibrary library;
    /**
     * Null on the catalogue and home screens and non-null on the practice screen. practiceExercise
     * derives the playable version from it, and navigateBack uses it to decide where back leads.
     */
    private NativeLibrary.Exercise selected;
    /**
     * Cache pairs for practiceExercise: correctionSource and correctionCopy serve the Hindustani
     * path, practiceSource and practiceCopy the Carnatic path. Setting a source field to null
     * forces the next practiceExercise call to rebuild its copy. droneExercise is the single-note
     * item used for tanpura-only playback.
     */
    private NativeLibrary.Exercise correctionCopy, correctionSource, customCopy, customSource, droneExercise, practiceCopy, practiceSource;
    private CarnaticMusic carnaticMusic;
    private CustomRaga customRaga;
    /**
     * Reset to an empty string after each applied shared-library sync.
     */
    private String customCopyId = "";
    private AudioEngine audio;
    /**
     * Taken from the application in onCreate, so one playback object outlives activity recreation,
     * and its active() state decides which screen onCreate opens.
     */
    private PracticePlayback playback;
    /**
     * Both come from the application-level membership session. access supplies the remaining
     * verified time that updateSessionStatus passes to RenewalNotice.
     */
    private SessionMembership membershipSession;
    private MembershipAccess access;
    /**
     * Closed by shell() and showPracticeTools before a new instance replaces it, and paused by
     * onPause.
     */
    private NativePracticeTools practiceTools;
    /**
     * Created afresh by each showCatalog call; updateSessionStatus invalidates it so it redraws
     * with current allowance values.
     */
    private PremiumHeroView hero;
    /**
     * googleLogin stores the open account dialog and its status text here so the Google observer
     * can dismiss it on success or show a failure message.
     */
    private AlertDialog googleDialog, membershipDialog;
    private TextView googleInfo, position;
    /**
     * Prevents a second checkout request while a pricing or checkout call is in flight; it is
     * cleared on the UI thread once the network call ends, whether it succeeded or failed.
     */
    private boolean checkoutPending;
    /**
     * runId is a generation counter: stop() and authorizePractice increment it, and tick loops and
     * pending membership callbacks compare their captured value and quit when it no longer
     * matches. sessionMs is session time already counted before the current start. verifiedUntil
     * takes expiresAt from an access response and is reset to 0 on sign-out.
     */
    private long runId, sessionMs, verifiedUntil;
    /**
     * CREAM holds the same dark value as INK; its name does not describe that colour.
     */
    private final int GOLD = 0xFFE5C485, CREAM = 0xFF0C1425, MUTED = 0xFFA3B0C7, PANEL = 0xFF17243B, INK = 0xFF0C1425;
    /**
     * Teacher-assigned exercises keyed by id, in server order. Any library exercise with the same
     * id is replaced by the assigned version in availableExercises, catalogExercises and
     * effectiveHindustani.
     */
    private final Map<String, NativeLibrary.Exercise> assignedExercises = new LinkedHashMap<>();
    /**
     * Ragas delivered with assignments; predefinedRagas appends them after the bundled or
     * downloaded ragas.
     */
    private final List<CustomRaga> assignedRagas = new ArrayList<>();
    /**
     * Ids hidden by the assignment data; matching exercises are removed from both exercise lists.
     */
    private final Set<String> assignedHidden = new HashSet<>();
    /**
     * Identity the three assignment collections were last loaded for; loadAssignedCache reloads
     * them only when the current identity differs.
     */
    private String assignmentIdentity = "";
    /**
     * Wall-clock milliseconds of the last assignment poll. A value of 0 lets the next automatic
     * sync poll at once, because the 60-second throttle compares against it.
     */
    private long assignmentChecked = 0;
    /**
     * Generation counter for assignment work: each reload or poll increments it, and a response
     * whose captured run differs is discarded.
     */
    private int assignmentRun = 0;
    /**
     * Set when a renewal payment link is opened in the browser; onResume then clears it and
     * refreshes membership once.
     */
    private boolean renewalBrowserPending = false;
    /**
     * Name of the raga practice section shown in the catalogue; an empty value means all sections,
     * which RagaPracticeSections.matches receives as is.
     */
    private String ragaPracticeSection = "";
    /**
     * catalogQuery remembers the catalogue search so the practice screen's previous and next
     * buttons walk the same filtered list. correctionState is the key string that practiceExercise
     * compares to decide whether its Hindustani copy is current.
     */
    private String catalogQuery = "", correctionState = "";
    /**
     * Identity seen by the last correctionAccountChanged call; a change of identity resets the
     * practice caches and redraws the screen.
     */
    private String correctionIdentity = "";
    /**
     * Wall-clock time of the last shared-library check; automatic syncs are skipped within 60
     * seconds of it.
     */
    private long lastLibraryCheck = 0;
    /**
     * catalogLoading blocks overlapping library downloads until the UI-thread result clears it.
     * ragaAll is part of the correction cache key and is set in onCreate when resumed playback is
     * not the custom raga's own path.
     */
    private boolean catalogLoading = false, ragaAll = false;
    private StudentPracticeSync studentPracticeSync;
    /**
     * All settings, favourites, removals, overrides and cached assignments live in the private
     * "riyaz-native" preferences file.
     */
    private SharedPreferences prefs; private UserCorrections userCorrections;
    /**
     * melakarta stays within 1 to 72 because onCreate clamps the stored value and the scale picker
     * offers only those numbers.
     */
    private String tradition = "hindustani"; private int melakarta = 15;
    /**
     * lessonFilter indexes the section labels of the current tradition. practiceRaga is the
     * melakarta the Carnatic cache was built for; -1 guarantees the first build.
     */
    private int lessonFilter = 0, practiceRaga = -1;
    /**
     * homeVisible makes shell() leave out the bottom navigation row.
     */
    private boolean favouritesOnly = false, homeVisible;
    private AccountClient account; private PlayStoreBilling playBilling;
    private OnBackInvokedCallback appBackCallback;
    /**
     * The handler runs on the main looper so tick() can update views. tiles holds one view per
     * rendered note, in playback order, so tiles.get(index) is the highlighted note.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()); private final List<TextView> tiles=new ArrayList<>();
    /**
     * notesPerBeat stays within 1 to 4, and Carnatic uses only 1, 2 or 4. notationSize 0 to 2
     * indexes notationScale. bpm is kept to 30 to 300 by setBpm. tonic is a semitone number whose
     * value modulo 12 picks the pitch name. fineTune is in cents from -50 to 50. lessonPractice of
     * -1 means the whole piece.
     */
    private int notesPerBeat=1, notationSize=0, bpm=60, tonic=60, fineTune=0, index=0, rounds=0, instrumentChoice=0, lessonPractice=-1, thaat=1, raga=0, language=0;
    /**
     * selectedLessonLines is null unless the user picked several composition lines; currentPlan
     * prefers it over lessonPractice. mainPitchValues maps pitch-spinner positions back to tonic
     * values near the current tonic.
     */
    private int[] selectedLessonLines = null; private int[] mainPitchValues; private Spinner mainPitchSpinner;
    /**
     * totalBase is the stored total for the exercise before this session. started is the
     * elapsedRealtime reading copied from playback when playing began, so updateTime adds the
     * running part.
     */
    private long totalBase=0, started=0; private boolean playing=false, loop=true, metro=true, sound=true, countin=true, scroll=true, loading=false;
    /**
     * tanpuraOnly is true only while drone-only playback runs from this screen; stop() clears it.
     */
    private boolean harmonium = false, updating = false, tanpuraOnly = false;
    private TextView status, roundText, time, renewalNotice; private Button play, droneButton; private SeekBar tempo; private EditText bpmField; private ScrollView scoreScroll; private HorizontalScrollView carnaticViewport;
    /**
     * Stops practice when the system reports audio becoming noisy, such as headphones being
     * unplugged, so sound does not switch to the speaker.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) { stop(); } };
    /**
     * Each callback first checks isDestroyed because the sign-in flow finishes in a browser and
     * can report back late. connected() replaces the AccountClient so the new session is read,
     * then resets per-account caches before checking membership.
     */
    private final GoogleSignIn.Observer googleObserver = new GoogleSignIn.Observer() {
        @Override public void connected() { if(isDestroyed()) return; account=new AccountClient(MainActivity.this); correctionAccountChanged(); if(googleDialog!=null&&googleDialog.isShowing()) googleDialog.dismiss(); updateSessionStatus(); checkOpeningMembership(); toast("Google account connected. Checking premium access\u2026"); }
        @Override public void failed(String message) { if(isDestroyed()) return; if(googleInfo!=null) googleInfo.setText(message); toast(message); }
        @Override public void openBrowser(String url) { if(!isDestroyed()) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
    };

    /**
     * Playback and membership come from the application first because the opening screen below
     * depends on whether playback is still active. Membership is cleared only on a cold start with
     * no running playback, so a recreated activity keeps its verified state. Stored values are
     * clamped on read, for example a saved fineTune of 80 becomes 50 and a thaat of 12 becomes 10.
     */
    @Override public void onCreate(Bundle state) { super.onCreate(state); playback=((RiyazApplication) getApplication()).playback(); membershipSession=((RiyazApplication) getApplication()).membership; if(state==null && !playback.active()) membershipSession.clear(); access=membershipSession.access; prefs = getSharedPreferences("riyaz-native", MODE_PRIVATE); userCorrections=new UserCorrections(this); notesPerBeat=Math.max(1,Math.min(4,prefs.getInt("notesPerBeat",1))); notationSize=Math.max(0,Math.min(2,prefs.getInt("notationSize",0))); bpm = prefs.getInt("bpm",60); tonic = prefs.getInt("tonic",48); fineTune = Math.max(-50, Math.min(50, prefs.getInt("fineTune",0))); thaat=Math.max(0,Math.min(10,prefs.getInt("thaat",1))); restoreCustomRaga(); raga=0;
        // A fixed tradition; when it is empty the saved preference decides.
        tradition = "carnatic".isEmpty() ? prefs.getString("tradition","hindustani") : "carnatic"; notesPerBeat = Math.max(1,Math.min(4,prefs.getInt("division-"+tradition, notesPerBeat))); if(isCarnatic() && notesPerBeat==3) notesPerBeat=4; melakarta=Math.max(1,Math.min(72,prefs.getInt("melakarta",15))); lessonFilter=prefs.getInt("filter-"+tradition,0); language=Math.max(0,Math.min(Swara.LABELS.length-1,prefs.getInt("language", 0))); harmonium=prefs.getBoolean("harmonium",true); instrumentChoice=Math.max(0,Math.min(2,prefs.getInt("instrumentChoice",harmonium?0:1))); loop = true; metro=prefs.getBoolean("metro",true); sound=prefs.getBoolean("sound",true); countin=prefs.getBoolean("countin",true); scroll=prefs.getBoolean("scroll",true);
        // root is focusable in touch mode and takes focus so no text field grabs focus and opens
        // the keyboard at start. The insets listener adds system-bar padding to the base 14 by 8
        // dp: from API 30 it also includes the display cutout, and older versions use the
        // system-window insets.
        root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setFocusableInTouchMode(true); getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); root.requestFocus(); root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{INK,0xFF162341})); getWindow().setStatusBarColor(INK); getWindow().setNavigationBarColor(INK); root.setPadding(dp(14),dp(8),dp(14),dp(8)); root.setOnApplyWindowInsetsListener((view,insets)->{if(Build.VERSION.SDK_INT >= 30){Insets sys=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());view.setPadding(dp(14)+sys.left,dp(8)+sys.top,dp(14)+sys.right,dp(8)+sys.bottom);}else{view.setPadding(dp(14)+insets.getSystemWindowInsetLeft(),dp(8)+insets.getSystemWindowInsetTop(),dp(14)+insets.getSystemWindowInsetRight(),dp(8)+insets.getSystemWindowInsetBottom());}return insets;}); setContentView(root);
        // When the library or Carnatic data fails to load, only an error text is shown and the
        // rest of onCreate is skipped, so no receiver or back callback is registered and no screen
        // is built.
        try { library=new NativeLibrary(this); carnaticMusic=new CarnaticMusic(this); audio=playback.audio; } catch(Exception failure) { root.addView(text("Could not load the native library: " + failure.getMessage(),17)); return; }
        // From API 33 the noisy receiver is registered as not exported and back is handled through
        // OnBackInvokedDispatcher. Older versions reach navigateBack through onBackPressed.
        account=new AccountClient(this); studentPracticeSync=new StudentPracticeSync(this,library); correctionIdentity=accountIdentity(); IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY); if (Build.VERSION.SDK_INT >= 33) { registerReceiver(noisy, noisyFilter, Context.RECEIVER_NOT_EXPORTED); appBackCallback=this::navigateBack; getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, appBackCallback); } else registerReceiver(noisy, noisyFilter);
        // Opening screen, checked in order: running tanpura-only playback keeps drone mode with a
        // bare shell and one button; other running playback reopens its exercise and copies its
        // state; a recreated activity shows the catalogue; a cold start shows the tradition
        // chooser.
        if(playback.active()&&playback.source.id.equals("tanpura-only")){tanpuraOnly=true;droneExercise=playback.source;selected=null;homeVisible=false;shell(false);body.addView(button("All practice",()->showCatalog("")));}
        else if(playback.active()){selected=playback.source; if(customRaga!=null&&!selected.id.equals(customRaga.path.id))ragaAll=true;readPlaybackState();showPractice();}
        else if(state!=null){homeVisible=false;showCatalog("");}else showTraditionChooser();
        // The saved exercise is reopened from the bundle only when no playback is running. The
        // index is clamped to the last note, so a saved index of 25 in a 20-note exercise becomes
        // 19.
        if(state!=null&&!playback.active()){for(NativeLibrary.Exercise candidate:availableExercises()) if(candidate.id.equals(state.getString("exercise"))){open(candidate);index=Math.min(candidate.notes.size()-1,state.getInt("index"));rounds=state.getInt("rounds");sessionMs=state.getLong("session");totalBase=state.getLong("base");highlight();updateTime();break;}}
        checkOpeningMembership();
    } private void checkOpeningMembership(){if(!account.signedIn())return;String identity=accountIdentity();if(membershipSession.cached(identity)==null)status.setText("\u25cf CHECKING MEMBERSHIP\u2026");membershipSession.check(identity,account::access,(result,failure)->runOnUiThread(()->{if(isDestroyed()||!identity.equals(accountIdentity()))return;allowance().verify(identity);updateSessionStatus();if(failure!=null)status.setText("ACCOUNT CONNECTED \u00b7 RECONNECT TO VERIFY PREMIUM");}));} private void updateSessionStatus(){if(status==null||account==null)return;if(renewalNotice!=null){String notice=RenewalNotice.text(membershipSession.cached(accountIdentity()),access.remaining(SystemClock.elapsedRealtime()));renewalNotice.setText(notice);renewalNotice.setVisibility(notice.isEmpty()?View.GONE:View.VISIBLE);}if(hero!=null)hero.invalidate();if(paid())status.setText("PREMIUM MEMBER \u00b7 UNLIMITED RIYAZ");else if(entitled())status.setText("DAILY PRACTICE \u00b7 "+format(dailyRemaining())+" REMAINING");else status.setText(account.signedIn()?"DAILY ACCESS \u00b7 OPEN ACCOUNT TO VERIFY OR SUBSCRIBE":"2 FREE MINUTES USED \u00b7 SIGN IN TO SUBSCRIBE");}
    /**
     * Converts dp to pixels with rounding; at density 2.75, 14 dp gives 38.5 plus 0.5, truncated
     * to 39 pixels.
     */
    private int dp(float value){return(int)(value*getResources().getDisplayMetrics().density+.5f);}
    /**
     * Every text view made here starts gold with 4 dp padding; callers change colour, typeface or
     * padding afterwards where needed.
     */
    private TextView text(String value,int size){TextView view=new TextView(this);view.setText(value);view.setTextSize(size);view.setTextColor(GOLD);view.setPadding(dp(4),dp(4),dp(4),dp(4));return view;}
    /**
     * Buttons keep a 48 dp minimum height for touch targets, and the click runs the given action
     * without passing the view.
     */
    private Button button(String label,Runnable action){Button button=new Button(this);button.setText(label);button.setTextSize(14);button.setAllCaps(false);button.setMinHeight(dp(48));button.setMinimumHeight(dp(48));button.setTextColor(GOLD);button.setBackground(background(PANEL));button.setOnClickListener(view->action.run());return button;}
    /**
     * Shared rounded panel background: 20 dp corners and a 1 dp outline around the given fill.
     */
    private GradientDrawable background(int fill){GradientDrawable drawable=new GradientDrawable();drawable.setColor(fill);drawable.setCornerRadius(dp(20));drawable.setStroke(dp(1),0xFF30415C);return drawable;}
    private LinearLayout column(){LinearLayout value=new LinearLayout(this);value.setOrientation(LinearLayout.VERTICAL);return value;}
    private LinearLayout row(){LinearLayout value=new LinearLayout(this);value.setOrientation(LinearLayout.HORIZONTAL);value.setGravity(Gravity.CENTER_VERTICAL);return value;}
    /**
     * Closes open practice tools first, then rebuilds the frame from scratch. Because the fixed
     * "carnatic" literal is not empty, the first test in the title choice is false and the title
     * is always the studio name. updateSessionStatus immediately replaces the placeholder status
     * text. body takes all spare height so the navigation row stays at the bottom, and that row is
     * added only when not gated and not on home.
     */
    private void shell(boolean gate){if(practiceTools!=null)practiceTools.close();root.removeAllViews();header=row();TextView title=text("carnatic".isEmpty()&&gate?isCarnatic()?"Sarali Varisai":"Valvonia":"Saralai Varisai Studio",isCarnatic()?16:19);title.setLetterSpacing(.1f);title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));title.setTextColor(GOLD);header.setPadding(dp(12),dp(9),dp(9),dp(9));GradientDrawable headerDrawable=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xFF1B2C49,0xFF263451});headerDrawable.setCornerRadius(dp(18));header.setBackground(headerDrawable);header.addView(title,new LinearLayout.LayoutParams(0,-2,1));Button accountButton=button("Account",this::showMembership);accountButton.setBackground(background(PANEL));header.addView(accountButton,new LinearLayout.LayoutParams(dp(96),dp(38)));root.addView(header);status=text("SACRED BANSI \u00b7 Valvonia practice",11);status.setTextColor(MUTED);root.addView(status);renewalNotice=text("",13);renewalNotice.setBackground(background(PANEL));renewalNotice.setContentDescription("Renewal reminder");renewalNotice.setOnClickListener(view->showAccount());root.addView(renewalNotice);updateSessionStatus();body=column();droneButton=button(tanpuraOnly&&playback.active()?"\u25a0 Stop tanpura":"\u25b6 Tanpura only",this::toggleTanpuraOnly);LinearLayout droneControls=row();droneControls.addView(droneButton,new LinearLayout.LayoutParams(0,-2,1));droneControls.addView(practiceIcon("\u2699","Tanpura settings",this::tanpuraSettings),new LinearLayout.LayoutParams(dp(44),dp(44)));body.addView(droneControls);root.addView(body,new LinearLayout.LayoutParams(-1,0,1));LinearLayout nav=row();nav.setPadding(0,dp(8),0,0);nav.addView(button("Home",this::showTraditionChooser),new LinearLayout.LayoutParams(0,dp(46),1));nav.addView(button(isCarnatic()?"Melakarta":"Thaats",this::showScales),new LinearLayout.LayoutParams(0,dp(46),1));if(!isCarnatic())nav.addView(button("Songs",this::showSongs),new LinearLayout.LayoutParams(0,dp(46),1));nav.addView(button("\u2605 Saved",()->{favouritesOnly=true;showCatalog("");}),new LinearLayout.LayoutParams(0,dp(46),1));nav.addView(button("Premium",this::showMembership),new LinearLayout.LayoutParams(0,dp(46),1));if(!gate&&!homeVisible)root.addView(nav);}
    /**
     * Favourites are stored per account under "favourites-" plus the identity and copied into a
     * new set, because the set returned by getStringSet must not be modified. toggleFavourite
     * removes the path when add() reports it was already present. chooseTradition saves the
     * current division under the old tradition key before switching, and for Carnatic turns 3
     * notes per beat into 4.
     */
    private Set<String> favourites(){return new HashSet<>(prefs.getStringSet("favourites-"+accountIdentity(), Collections.emptySet()));}private void toggleFavourite(String path){Set<String> values=favourites();if(!values.add(path))values.remove(path);prefs.edit().putStringSet("favourites-"+accountIdentity(),values).apply();}private boolean isCarnatic(){return tradition.equals("carnatic");}private Tala currentTala(){if(selected!=null&&!practiceExercise().lessonType.isEmpty()){NativeLibrary.Exercise lesson=practiceExercise();return new Tala(lesson.taalName,"",lesson.talaGroups);}return isCarnatic()&&selected!=null?Tala.named(selected.tala):Tala.COMMON;}private String scaleLabel(){return isCarnatic()?melakarta+". "+CarnaticMusic.NAMES[melakarta-1]:customRaga!=null?customRaga.name+(customRaga.predefined?" \u00b7 raga":" \u00b7 custom raga"):thaat==0?"As written":Swara.THAATS[thaat]+" thaat";}private void chooseTradition(String value){String chosenTradition=!"carnatic".isEmpty()?"carnatic":value;stop();prefs.edit().putInt("division-"+tradition, notesPerBeat).apply();tradition=chosenTradition;notesPerBeat=Math.max(1,Math.min(4,prefs.getInt("division-"+tradition, isCarnatic()?1:prefs.getInt("notesPerBeat",1))));if(isCarnatic()&&notesPerBeat==3)notesPerBeat=4;raga=0;lessonFilter=prefs.getInt("filter-"+tradition,0);prefs.edit().putInt("instrumentChoice",instrumentChoice).putString("tradition",tradition).putInt("raga",0).apply();favouritesOnly=false;homeVisible=false;showCatalog("");}

  private void showTraditionChooser() {
    // While the tradition literal is not empty, the chooser is never built and the catalogue opens
    // through chooseTradition instead.
    if (!"carnatic".isEmpty()) { chooseTradition("carnatic"); return; }
    // Stops audio and clears the selection so the chooser never sits above running practice.
    stop(); selected=null; homeVisible=true; shell(false);
    ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.ic_riyaz);
    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(88),dp(88)); lp.gravity=Gravity.CENTER; lp.setMargins(0,dp(25),0,dp(10)); body.addView(logo,lp);
    TextView title=text("Choose your practice",27); title.setTypeface(null,Typeface.BOLD); body.addView(title);
    body.addView(text("Two traditions. One daily practice.",14));
    // Each button captures its own tradition string for chooseTradition.
    for (String item : new String[]{"hindustani","carnatic"}) {
      Button b=button(item.equals("carnatic") ? "Carnatic\n72 Melakarta ragas · Sarali, Janti & Tala Alankara" : "Hindustani\n10 thaats · Simple & Medium alankars", () -> chooseTradition(item));
      b.setTextSize(17); b.setGravity(Gravity.CENTER_VERTICAL|Gravity.START); b.setPadding(dp(20),dp(16),dp(20),dp(16));
      LinearLayout.LayoutParams bp=new LinearLayout.LayoutParams(-1,dp(112)); bp.setMargins(0,dp(16),0,0); body.addView(b,bp);
    }
    body.addView(text("2 minutes free daily · View premium plans in your currency",12));
  }

  private void navigateBack() {
    // Inside a lesson, going back returns to the catalogue.
    if (selected != null) { showCatalog(""); return; }
    // This branch needs the fixed tradition literal to be empty. Otherwise back at the catalogue
    // level does nothing, because onBackPressed is overridden to call only this method, so the
    // activity stays open.
    if (!homeVisible && "carnatic".isEmpty()) { showTraditionChooser(); return; }
  }

  /** Whether an exercise made on this device belongs to the current thaat or raga scope. */
  private boolean scopeMatches(NativeLibrary.Exercise e) {
    // Three ways to match: phrase items match everywhere; an item's scope, with empty read as
    // "thaats", equals the current additionScope; or no raga is selected and the item is unscoped
    // or thaat-wide. With a plain thaat selected, an item scoped "thaats" passes by the third
    // clause even though additionScope is "thaat:" plus the thaat name.
    return e.practiceScope.equals("phrase")||(e.practiceScope.isEmpty()?"thaats":e.practiceScope).equals(additionScope())||(!ragaSelected()&&(e.practiceScope.isEmpty()||e.practiceScope.equals("thaats")));
  }
  /**
   * A custom thaat is a CustomRaga in thaatMode, and it counts as a thaat here rather than as a
   * raga.
   */
  private boolean ragaSelected() { return customRaga!=null&&!customRaga.thaatMode; }
  /**
   * A raga gives "raga:" plus its id; a custom thaat gives "thaat:" plus its id; a plain thaat
   * gives "thaat:" plus its name from Swara.THAATS.
   */
  private String additionScope() { return ragaSelected()?"raga:"+customRaga.id:"thaat:"+(customRaga==null?Swara.THAATS[thaat]:customRaga.id); }
  /**
   * Builds the unfiltered list for the current tradition and scale. catalogExercises adds
   * favourites, section and search filters on top, and onCreate searches this list to restore a
   * saved exercise.
   */
  private List<NativeLibrary.Exercise> availableExercises() {
    // Loads the assignment maps first so they belong to the current account before they are merged
    // below.
    loadAssignedCache();
    List<NativeLibrary.Exercise> exercises=new ArrayList<>();
    // A selected raga's own path comes first.
    if (!isCarnatic() && ragaSelected()) exercises.add(customRaga.path);
    // Carnatic lessons come from CarnaticMusic ahead of library items.
    if (isCarnatic()) exercises.addAll(carnaticMusic.lessons);
    // An item must match the tradition. Carnatic items made on this device also need the current
    // owner and a scope that is empty, this melakarta or phrase. Hindustani device items need the
    // owner and scopeMatches, while shared items need the selected raga's id, or an empty ragaId
    // when no raga is selected.
    for(NativeLibrary.Exercise e: library.exercises)
      if(isCarnatic()==("carnatic".equals(e.tradition))
          && (!isCarnatic()||!"On this device".equals(e.source)||(e.owner.equals(accountIdentity())&&(e.practiceScope.isEmpty()||e.practiceScope.equals("melakarta:"+melakarta)||e.practiceScope.equals("phrase")))) // Exercises made for another Melakarta never join this Melakarta.
          && (isCarnatic()||("On this device".equals(e.source)?(e.owner.equals(accountIdentity())&&scopeMatches(e)):ragaSelected()?e.ragaId.equals(customRaga.id):e.ragaId.isEmpty()))) exercises.add(e);
    // Assigned exercises for this raga, or with no raga when none is selected, are appended when
    // not already listed. For section filters 4 and up they must match the category; filter 5, for
    // example, picks index 1, "Taan".
    if (!isCarnatic()) { for(NativeLibrary.Exercise a:assignedExercises.values())if(ragaSelected()?a.ragaId.equals(customRaga.id):a.ragaId.isEmpty())if(exercises.stream().noneMatch(e->e.id.equals(a.id))&&(lessonFilter<4||new String[]{"Composition","Taan","Vistaar","Songs","Phrase practice"}[lessonFilter-4].equals(a.category)))exercises.add(a);
      // Replaces every listed item that has an assigned version with that version, keeping its
      // position.
      exercises.replaceAll(e->assignedExercises.getOrDefault(e.id,e));
      exercises.removeIf(e->assignedHidden.contains(e.id));
    }
    // With a raga selected, keep only the chosen practice section, in section order.
    if (!isCarnatic()&&ragaSelected()) { exercises.removeIf(e->!RagaPracticeSections.matches(ragaPracticeSection,e.lessonType)); exercises.sort(Comparator.comparingInt(e->RagaPracticeSections.order(e.lessonType))); }
    // Removed ids are stored as one string such as "|a|b|". Searching for the id wrapped in bars
    // keeps "medium-1" from matching inside "medium-12".
    exercises.removeIf(e->prefs.getString("removed-practice:"+accountIdentity(),"|").contains("|"+e.id+"|"));
    return exercises;
  }

  private void showScales() {
    // Single-element holder lets the custom-raga button dismiss a dialog that is created after the
    // button.
    final AlertDialog[] holder = new AlertDialog[1];
    LinearLayout box = column();
    if (!isCarnatic()) { Button custom = button("＋ Custom / User-created ragas", () -> {
      if (holder[0] != null) holder[0].dismiss();
      showCustomRagas();
    }); box.addView(custom); }
    EditText search = new EditText(this); search.setHint(isCarnatic() ? "Number or Melakarta name" : "Find a thaat or raga"); search.setSingleLine(); box.addView(search);
    CheckBox onlyFavourites = new CheckBox(this); onlyFavourites.setText("Favourites only"); box.addView(onlyFavourites);
    // The list scrolls inside a fixed 340 dp area so the dialog keeps its search field in view.
    LinearLayout list = column(); ScrollView scroll = new ScrollView(this); scroll.addView(list); box.addView(scroll, new LinearLayout.LayoutParams(-1, dp(340)));
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle(isCarnatic() ? "72 Melakarta ragas" : "Thaats & predefined ragas").setView(box).setNegativeButton("Close", null).create();
    // render rebuilds the whole list on each keystroke and checkbox change. Hindustani shows
    // matching predefined ragas first, then numbered scales: thaats 1 to 10 or melakartas 1 to 72.
    Runnable render=()->{list.removeAllViews();Set<String> fav=favourites();
      if(!isCarnatic())for(CustomRaga found:predefinedRagas()){String id="raga:"+found.id;
        // Matching is a case-insensitive substring test on the name; an empty search matches
        // everything.
        if(!found.name.toLowerCase(Locale.ROOT).contains(search.getText().toString().toLowerCase(Locale.ROOT))||(onlyFavourites.isChecked()&&!fav.contains(id)))continue;
        LinearLayout row=row(); row.addView(button(found.name,()->{dialog.dismiss();useCustomRaga(found);}),new LinearLayout.LayoutParams(0,-2,1));
        // The raga star closes and reopens the dialog, which resets the search text and the
        // checkbox.
        row.addView(button(fav.contains(id)?"★":"☆",()->{toggleFavourite(id);dialog.dismiss();showScales();}));list.addView(row);}
      // Thaat numbering starts at 1, so THAATS[0], shown elsewhere as "As written", is never
      // offered here.
      int count=isCarnatic()?72:10;
      for(int i=1;i<=count;i++){String label=isCarnatic()?i+". "+CarnaticMusic.NAMES[i-1]:Swara.THAATS[i], id=(isCarnatic()?"mela:":"thaat:")+i;
        if(!label.toLowerCase(Locale.ROOT).contains(search.getText().toString().toLowerCase(Locale.ROOT)) || (onlyFavourites.isChecked() && !fav.contains(id))) continue;
        // Picking a thaat clears any custom raga. On the practice screen, a custom-raga path or a
        // device item outside the new scope falls back to the first library exercise, and
        // correctionSource is cleared so practiceExercise rebuilds for the new scale.
        LinearLayout row=row(); int choice=i; row.addView(button(label,()->{if(isCarnatic())melakarta=choice; else{thaat=choice;customRaga=null;prefs.edit().remove("custom-raga-id").apply();}saveSettings();dialog.dismiss();if(selected!=null){if(selected.id.startsWith("custom-raga:")||(!isCarnatic()&&"On this device".equals(selected.source)&&!scopeMatches(selected)))selected=library.exercises.get(0);correctionSource=null;showPractice();}else showCatalog("");}),new LinearLayout.LayoutParams(0,-2,1));
        // The thaat star updates its own label in place and reopens the dialog only when
        // Favourites only is ticked, so an unstarred row disappears.
        Button star=button(fav.contains(id)?"★":"☆",()->{});star.setContentDescription("Favourite "+label);star.setOnClickListener(v->{toggleFavourite(id);star.setText(favourites().contains(id)?"★":"☆");if(onlyFavourites.isChecked())reopenScales(dialog);});row.addView(star,new LinearLayout.LayoutParams(dp(48),-2));list.addView(row);}};
    search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){render.run();}public void afterTextChanged(Editable e){}});onlyFavourites.setOnCheckedChangeListener((b,c)->render.run());render.run();holder[0]=dialog;dialog.show();
  }
  private void reopenScales(AlertDialog d){d.dismiss();showScales();}
  /** Opens the catalogue on the Songs section. */
  private void showSongs(){ragaPracticeSection="Songs";lessonFilter=ragaSelected()?0:7;favouritesOnly=false;showCatalog("");}
  private void showCatalog(String search) {
    // Section chips do the filtering once a raga is selected, so the valvonia filter is reset.
    if (!isCarnatic() && ragaSelected()) lessonFilter=0;
    // stop() runs and the session counters reset because leaving practice ends the session.
    stop(); homeVisible=false; selected=null; sessionMs=0; index=0; rounds=0; shell(false);
    // The hero receives suppliers rather than values, so each redraw reads the current allowance
    // and sign-in state.
    hero=new PremiumHeroView(this,this::dailyRemaining,this::paid,()->account.signedIn());
    body.addView(hero,new LinearLayout.LayoutParams(-1,dp(115)));
    FlowLayout libraryActions=new FlowLayout(this,5);
    libraryActions.addView(button("Phrase practice",this::showPhrases));
    libraryActions.addView(button("＋ Add",()->edit(null)));
    libraryActions.addView(button("Import file",this::importFile));
    libraryActions.addView(button("Undo removal",this::restoreRemovedPractice));
    // Importing a composition needs a destination raga, because the personal lesson editor saves
    // into the selected raga's scope.
    if(!isCarnatic())libraryActions.addView(button("Import composition",()->{if(!ragaSelected()){toast("Select the destination raga first.");return;}CompositionImport.show(this,lesson->{PersonalTeachingLesson.clean(lesson);editPersonalLesson(null,lesson.optString("lessonType","composition"),lesson);});}));
    if(!isCarnatic())libraryActions.addView(button("Sync shared",this::syncLibrary));
    if(!isCarnatic())libraryActions.addView(button(customRaga==null?"＋ Custom raga":"Raga: "+customRaga.name,this::showCustomRagas));
    libraryActions.addView(button(favouritesOnly?"★ Saved":"☆ Saved",()->{favouritesOnly=!favouritesOnly;showCatalog("");}));
    body.addView(libraryActions);
    addRagaControls(body);
    if(!isCarnatic()&&ragaSelected()){
      FlowLayout sectionChips=new FlowLayout(this,5);
      sectionChips.addView(button("All practice",()->{ragaPracticeSection="";lessonFilter=0;showCatalog("");}));
      for(String section:RagaPracticeSections.NAMES)sectionChips.addView(button(section,()->{ragaPracticeSection=section;lessonFilter=0;showCatalog("");}));
      // The phrase chip appears only when the current raga actually has a phrase item.
      if(availableExercises().stream().anyMatch(e->e.lessonType.equals("phrase")))sectionChips.addView(button("Phrase practice",()->{ragaPracticeSection="Phrase practice";lessonFilter=0;showCatalog("");}));
      body.addView(sectionChips);
      body.addView(text((ragaPracticeSection.isEmpty()?"Choose a practice category for ":ragaPracticeSection+" · ")+customRaga.name,17));
    } else {
      String[] labels=isCarnatic()?CarnaticMusic.CATEGORIES:new String[]{"All alankars","Simple alankars","Medium alankars","My alankars","Composition","Taan","Vistaar","Songs","Phrase practice"};
      // lessonFilter is clamped to the label count, so a value saved under another label set
      // cannot index past the Carnatic categories. Picking a section saves it per tradition and
      // rebuilds the catalogue.
      lessonFilter=Math.max(0,Math.min(labels.length-1,lessonFilter)); LinearLayout c=select("Practice section",labels,lessonFilter,value->{lessonFilter=value;prefs.edit().putInt("filter-"+tradition,value).apply();showCatalog("");}); c.getChildAt(1).setLayoutParams(new LinearLayout.LayoutParams(-1,dp(40))); body.addView(c);
    }
    EditText find=new EditText(this); find.setSingleLine(); find.setHint(isCarnatic()?"Find a varisai or tala":"Find an valvonia"); find.setText(search); find.setTextSize(14); body.addView(find);
    ScrollView scroll=new ScrollView(this); LinearLayout list=column(); scroll.addView(list); body.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
    fillCatalog(list,search);
    // Typing refills only the list, without rebuilding the screen, so the search field keeps
    // focus.
    find.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){fillCatalog(list,s.toString());}public void afterTextChanged(Editable s){}});
  }
  /**
   * Uses the thaat that applies to the current practice, 0 when notes are shown as written.
   */
  private String preview(NativeLibrary.Section section){ return preview(section,practiceThaat()); }
  /**
   * Short notation preview of the first phrases of a section.
   */
  private String preview(NativeLibrary.Section section,int selectedThaat) {
    StringBuilder text=new StringBuilder(section.name).append(": ");
    // At most three phrases and twelve notes per phrase, so long sections stay readable on a
    // button.
    int max=Math.min(3,section.phrases.size());
    for(int i=0;i<max;i++) {
      if(i>0) text.append("  ,  ");
      List<Swara> phrase=section.phrases.get(i);
      for(int j=0;j<Math.min(12,phrase.size());j++) {
        Swara note=phrase.get(j);
        // A hold is shown as a comma and a rest as a dash; neither gets a degree or marks.
        if(note.hold) text.append(',');
        else if(note.rest) text.append('—');
        else {
          // degree 0 to 6 indexes the sargam initials S R G M P D N.
          text.append("SRGMPDN".charAt(note.degree));
          // The variant is taken relative to the given thaat; 0 shows the note plainly, as used
          // for corrected or raga notes.
          int adjustment=note.variant(selectedThaat);
          if(adjustment<0) text.append('\u0332'); // combining low line
          if(adjustment>0) text.append('\u030D'); // combining vertical line above
          // One combining dot per octave step, above for higher and below for lower, so octave -2
          // adds two dots below.
          for(int octave=0;octave<Math.abs(note.octave);octave++) text.append(note.octave>0?'\u0307':'\u0323'); // combining dot above/below
        }
        text.append(' ');
      }
      if(phrase.size()>12) text.append('…');
    }
    if(section.phrases.size()>max) text.append("  ,  …");
    // trim removes the space left after the last note.
    return text.toString().trim();
  }
  /**
   * Rows are grouped under a heading that is added whenever the caption differs from the previous
   * row, so headings follow the list's order and a caption can appear twice if its items are not
   * adjacent.
   */
  private void fillCatalog(LinearLayout list, String search) {
    catalogQuery=search; list.removeAllViews(); String current="";
    int shown=0;
    for(NativeLibrary.Exercise e:catalogExercises(search)){
      // With a raga selected the caption is its practice section. Otherwise a Hindustani alankar
      // is captioned by difficulty, such as "Simple alankars", a lesson by its category, and a
      // Carnatic item by its category.
      String caption = !isCarnatic()&&ragaSelected()?RagaPracticeSections.of(e.lessonType):(!isCarnatic()?(e.lessonType.isEmpty()?e.difficulty+" alankars":e.category):e.category);
      if(!current.equals(caption)){TextView t=text(caption,19);t.setTypeface(null,Typeface.BOLD);list.addView(t);current=caption;}
      // The preview uses the effective version, with corrections and adaptations applied, but the
      // button opens the plain item, because practiceExercise rebuilds the effective version when
      // practice starts.
      NativeLibrary.Exercise lesson=isCarnatic()?effectiveCarnatic(e):effectiveHindustani(e);
      // Notes are previewed as written, with thaat 0, when the lesson carries a personal
      // correction that is not an all-thaat correction or a custom raga is active. The && binds
      // before ||, so the custom-raga test alone is enough.
      String preview=isCarnatic()?e.title+"\n"+carnaticPreview(lesson):preview(lesson.sections.get(0),UserCorrections.corrected(lesson)&&!"All thaat correction".equals(lesson.source)||customRaga!=null?0:thaat)+(lesson.sections.size()>1?"\n"+preview(lesson.sections.get(1),UserCorrections.corrected(lesson)&&!"All thaat correction".equals(lesson.source)||customRaga!=null?0:thaat):"");
      if(!e.lessonType.isEmpty())preview=e.title+" · "+e.taalName+" · "+e.beatsPerCycle+" beats\n"+preview;
      // Meta text ends with " · " from patternInfo so the practised time can follow directly.
      String taalamMeta=isCarnatic()?"Taalam: "+e.tala+" · ":(UserCorrections.corrected(lesson)?"Your correction · ":"");String meta=taalamMeta+(isCarnatic()?"":patternInfo(lesson));
      Button b=button(preview+"\n"+meta+format(prefs.getLong("total-"+e.id,0))+" practised",()->open(e));
      // For example, "medium-3" is announced as "Valvonia 13" and "sangrah-5" as "Valvonia 5".
      b.setContentDescription((isCarnatic()?e.title:"Valvonia "+(e.id.startsWith("sangrah-")?e.id.substring(8):(e.id.startsWith("medium-")?(Integer.parseInt(e.id.substring(7))+10)+"":e.id)))+"; "+preview);
      // Bold and 1.2 times size cover the preview part and muted colour the meta part; this works
      // because the preview text is the prefix of the button text.
      SpannableString styled=new SpannableString(b.getText()); styled.setSpan(new StyleSpan(Typeface.BOLD),0,preview.length(),0); styled.setSpan(new RelativeSizeSpan(1.20f),0,preview.length(),0); styled.setSpan(new ForegroundColorSpan(MUTED),preview.length(),styled.length(),0); b.setText(styled); b.setTextSize(14); b.setGravity(Gravity.CENTER_VERTICAL|Gravity.START); b.setPadding(dp(14),dp(14),dp(14),dp(14)); b.setMinHeight(dp(78)); b.setBackground(background(PANEL)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(0,dp(5),0,dp(5)); list.addView(b,p);shown++;
    }
    // shown counts rows added, so an empty filter result gets an explanatory line instead of a
    // blank list.
    if(shown==0)list.addView(text("No practice here yet. Add your own in this raga, or choose another section.",14));
  }

    /**
     * Filters availableExercises for the catalogue and for previous and next navigation. The
     * Hindustani sort moves Medium items after all others and keeps the earlier order within each
     * group, because List.sort is stable.
     */
    private List<NativeLibrary.Exercise> catalogExercises(String query) {
        List<NativeLibrary.Exercise> visible = availableExercises();
        if (!isCarnatic()) visible.sort(Comparator.comparingInt(item -> "Medium".equals(item.difficulty) ? 1 : 0));
        List<NativeLibrary.Exercise> filtered = new ArrayList<>();
        for (NativeLibrary.Exercise item : visible) {
            // favourites() is read from preferences again for each item.
            if (favouritesOnly && !favourites().contains(item.id)) continue;
            // Carnatic filter 0 shows all categories; any other value must equal the item's
            // category.
            if (isCarnatic() && lessonFilter > 0
                    && !CarnaticMusic.CATEGORIES[lessonFilter].equals(item.category)) continue;
            if (isCarnatic()) {
                // Carnatic exercises are filtered by category only.
            } else if (customRaga != null && item.id.equals(customRaga.path.id)) {
                // The generated raga path item ignores the difficulty and source filters.
            } else if (lessonFilter == 1 && !"Simple".equals(item.difficulty)) {
                continue;
            } else if (lessonFilter == 2 && !"Medium".equals(item.difficulty)) {
                continue;
            } else if (lessonFilter == 3 && !"On this device".equals(item.source)) {
                continue;
            }
            // Hindustani filters 4 to 8 name a category, for example 6 selects "Vistaar".
            if (!isCarnatic() && lessonFilter >= 4
                    && !new String[] {"Composition", "Taan", "Vistaar", "Songs", "Phrase practice"}[lessonFilter - 4]
                    .equals(item.category)) {
                continue;
            }
            // The query is matched case-insensitively against title, difficulty and category; an
            // empty query keeps everything.
            String searchable = (item.title + " " + item.difficulty + " " + item.category).toLowerCase(Locale.ROOT);
            if (searchable.contains(query.toLowerCase(Locale.ROOT))) filtered.add(item);
        }
        if (!isCarnatic()) {
            // Assigned exercises for the current raga scope and section category are added when
            // their id is not already in the filtered list.
            for (NativeLibrary.Exercise item : assignedExercises.values()) {
                if (ragaSelected() ? !item.ragaId.equals(customRaga.id) : !item.ragaId.isEmpty()) continue;
                if (lessonFilter >= 4 && !new String[] {"Composition", "Taan", "Vistaar", "Songs", "Phrase practice"}[lessonFilter - 4]
                        .equals(item.category)) continue;
                if (filtered.stream().noneMatch(existing -> existing.id.equals(item.id))) filtered.add(item);
            }
            // Replaces each remaining item by its assigned version where one exists, then drops
            // hidden ids.
            filtered.replaceAll(item -> assignedExercises.getOrDefault(item.id, item));
            filtered.removeIf(item -> assignedHidden.contains(item.id));
        }
        // With a raga selected, keep only the chosen practice section, in section order.
        if (!isCarnatic() && ragaSelected()) {
            filtered.removeIf(item -> !RagaPracticeSections.matches(ragaPracticeSection, item.lessonType));
            filtered.sort(Comparator.comparingInt(item -> RagaPracticeSections.order(item.lessonType)));
        }
        // Drop exercises the user removed for this account.
        filtered.removeIf(item -> prefs.getString("removed-practice:" + accountIdentity(), "|")
                .contains("|" + item.id + "|"));
        return filtered;
    }

    private void addValvoniaNavigation() {
        // Uses the stored catalogue query so the neighbours match what the catalogue showed.
        List<NativeLibrary.Exercise> alankars = catalogExercises(catalogQuery);
        int current = -1;
        for (int i = 0; i < alankars.size(); i++) if (alankars.get(i).id.equals(selected.id)) current = i;
        // position stays -1 when the selected item is not in the list, which disables both buttons
        // and leaves the counter empty.
        final int position = current;
        LinearLayout navigation = row();
        Button previous = button(isCarnatic() ? "← Previous" : "← Previous valvonia", () -> open(alankars.get(position - 1)));
        previous.setContentDescription(isCarnatic() ? "Previous exercise" : "Previous valvonia");
        previous.setEnabled(position > 0); previous.setAlpha(position > 0 ? 1f : 0.4f);
        Button next = button(isCarnatic() ? "Next →" : "Next valvonia →", () -> open(alankars.get(position + 1)));
        next.setContentDescription(isCarnatic() ? "Next exercise" : "Next valvonia");
        next.setEnabled(position >= 0 && position < alankars.size() - 1); next.setAlpha(position >= 0 && position < alankars.size() - 1 ? 1f : 0.4f);
        navigation.addView(previous, new LinearLayout.LayoutParams(0, dp(48), 1));
        // Shows a one-based counter; index 2 of 12 items reads "3 / 12".
        TextView count = text(position < 0 ? "" : position + 1 + " / " + alankars.size(), 10);
        count.setGravity(Gravity.CENTER);
        navigation.addView(count, new LinearLayout.LayoutParams(dp(50), dp(48)));
        navigation.addView(next, new LinearLayout.LayoutParams(0, dp(48), 1));
        body.addView(navigation);
    }

    /** Summarises the phrase lengths and phrase count of the first section. */
    private String patternInfo(NativeLibrary.Exercise e) {
        // low starts at 999 so the first phrase sets it. Phrases of 4, 4 and 6 notes give "4–6
        // notes / phrase · 3 phrases · ".
        int low = 999, high = 0;
        for (List<Swara> phrase : e.sections.get(0).phrases) {
            low = Math.min(low, phrase.size());
            high = Math.max(high, phrase.size());
        }
        String notes = low == high ? low + " notes / phrase" : low + "–" + high + " notes / phrase";
        return notes + " · " + e.sections.get(0).phrases.size()
                + (e.sections.get(0).phrases.size() == 1 ? " phrase · " : " phrases · ");
    }

    private String carnaticPreview(NativeLibrary.Exercise e) {
        StringBuilder preview = new StringBuilder();
        int shown = 0;
        // Previews only the first phrase of the first section.
        for (Swara swara : e.sections.get(0).phrases.get(0)) {
            // The post-increment tests the count before adding, so the ninth swara appends the
            // ellipsis; ten swaras show eight and then "…".
            if (shown++ == 8) { preview.append("…"); break; }
            String value;
            // Carnatic octaves are marked with an apostrophe for higher and a comma for lower.
            if (swara.hold) value = ",";
            else if (swara.rest) value = "—";
            else value = "SRGMPDN".charAt(swara.degree)
                + (swara.octave > 0 ? "'" : swara.octave < 0 ? "," : "");
            preview.append(value).append(' ');
        }
        return preview.toString().trim();
    }

    private void open(NativeLibrary.Exercise item) {
        // Opening counts as practice, so it waits for authorizePractice and may not happen at
        // once.
        authorizePractice(() -> openAllowed(item), true);
    }

    /**
     * Resets the line-repeat choice and counters for the new item and loads its stored total
     * practice time.
     */
    private void openAllowed(NativeLibrary.Exercise item) {
        stop();
        selectedLessonLines = null;
        lessonPractice = -1;
        selected = item;
        index = 0;
        rounds = 0;
        sessionMs = 0;
        totalBase = prefs.getLong("total-" + item.id, 0);
        showPractice();
    }

    /**
     * Icon buttons drop the 48 dp minimums set by button() so several fit in one row; callers set
     * their size.
     */
    private Button practiceIcon(String icon, String label, Runnable action) {
        Button button = button(icon, action);
        button.setTextSize(20);
        button.setContentDescription(label);
        button.setPadding(0, 0, 0, 0);
        button.setMinWidth(0); button.setMinimumWidth(0);
        button.setMinHeight(0); button.setMinimumHeight(0);
        return button;
    }

    private void showPractice() {
        // Teaching lessons fix notes per beat to their own subdivision before any control reads
        // it.
        if (!practiceExercise().lessonType.isEmpty()) notesPerBeat = practiceExercise().subdivision;
        homeVisible = false;
        // gate true leaves out the bottom navigation; the header is then hidden so the practice
        // controls have the room.
        shell(true);
        header.setVisibility(View.GONE);
        LinearLayout practiceNav = row();
        practiceNav.addView(practiceIcon("▦", "All alankars", () -> showCatalog("")),
                new LinearLayout.LayoutParams(dp(38), dp(44)));
        // Same filtered list and query as the catalogue, so previous and next follow the catalogue
        // order.
        List<NativeLibrary.Exercise> choices = catalogExercises(catalogQuery);
        int selectedIndex = -1;
        for (int index = 0; index < choices.size(); index++) {
            if (choices.get(index).id.equals(selected.id)) selectedIndex = index;
        }
        // Copy for the lambdas, which need an effectively final value; -1 disables both
        // directions.
        int currentIndex = selectedIndex;
        Button previous = practiceIcon("‹", "Previous valvonia", () -> {
            if (currentIndex > 0) open(choices.get(currentIndex - 1));
        });
        previous.setEnabled(selectedIndex > 0);
        practiceNav.addView(previous, new LinearLayout.LayoutParams(dp(38), dp(44)));
        TextView indexLabel = text(selectedIndex < 0 ? "" : (selectedIndex + 1) + "/" + choices.size(), 12);
        indexLabel.setPadding(0, 0, 0, 0); indexLabel.setGravity(Gravity.CENTER);
        practiceNav.addView(indexLabel, new LinearLayout.LayoutParams(0, dp(44), 1));
        Button next = practiceIcon("›", "Next valvonia", () -> {
            if (currentIndex >= 0 && currentIndex + 1 < choices.size()) open(choices.get(currentIndex + 1));
        });
        next.setEnabled(selectedIndex >= 0 && selectedIndex + 1 < choices.size());
        practiceNav.addView(next, new LinearLayout.LayoutParams(dp(38), dp(44)));
        // Carnatic items open the varisai editor; Hindustani items open a personal correction,
        // which leaves the shared item unchanged.
        practiceNav.addView(practiceIcon("✎", "Edit valvonia for me", () -> {
            if (isCarnatic()) edit(selected);
            else correctForMe();
        }), new LinearLayout.LayoutParams(dp(38), dp(44)));
        practiceNav.addView(practiceIcon("+", "Add valvonia in this thaat or raga", () -> edit(null)),
                new LinearLayout.LayoutParams(dp(38), dp(44)));
        practiceNav.addView(practiceIcon("⌫", "Delete or remove this practice", this::removePractice),
                new LinearLayout.LayoutParams(dp(38), dp(44)));
        practiceNav.addView(practiceIcon("♫", "Swara blocks and tuner", this::showPracticeTools),
                new LinearLayout.LayoutParams(dp(38), dp(44)));
        practiceNav.addView(practiceIcon("⋯", "More options", this::openControls),
                new LinearLayout.LayoutParams(dp(38), dp(44)));
        body.addView(practiceNav);

        // settingsContent and the panel built below are not shown on this screen; openControls
        // moves them into its dialog.
        LinearLayout settingsContent = column();
        LinearLayout pinnedSettings = column();
        pinnedSettings.setContentDescription("Pinned practice settings");
        pinnedSettings.setBackground(background(PANEL));
        pinnedSettings.setPadding(dp(10), dp(4), dp(10), dp(2));
        LinearLayout.LayoutParams pinnedParams = new LinearLayout.LayoutParams(-1, -2);
        pinnedParams.setMargins(0, dp(2), 0, dp(4));
        body.addView(pinnedSettings, pinnedParams);
        LinearLayout speedControls = row();
        LinearLayout speedColumn = column();
        TextView speedLabel = text("SPEED · BPM", 10);
        speedLabel.setTypeface(null, Typeface.BOLD);
        speedLabel.setPadding(dp(4), 0, dp(4), 0);
        speedColumn.addView(speedLabel);
        LinearLayout bpmControls = row();
        Button down5 = button("−5", () -> setBpm(bpm - 5));
        down5.setContentDescription("Decrease speed by 5 BPM");
        bpmControls.addView(down5, new LinearLayout.LayoutParams(dp(44), dp(48)));
        bpmField = new EditText(this);
        bpmField.setSingleLine();
        bpmField.setInputType(InputType.TYPE_CLASS_NUMBER);
        bpmField.setText("" + bpm);
        bpmField.setTextSize(20);
        bpmField.setTypeface(null, Typeface.BOLD);
        bpmField.setGravity(Gravity.CENTER);
        bpmField.setContentDescription("Tempo BPM");
        Button down1 = button("−1", () -> setBpm(bpm - 1));
        down1.setContentDescription("Decrease speed by 1 BPM");
        bpmControls.addView(down1, new LinearLayout.LayoutParams(dp(44), dp(48)));
        bpmControls.addView(bpmField, new LinearLayout.LayoutParams(dp(56), dp(40)));
        Button up1 = button("+1", () -> setBpm(bpm + 1));
        up1.setContentDescription("Increase speed by 1 BPM");
        bpmControls.addView(up1, new LinearLayout.LayoutParams(dp(44), dp(48)));
        Button up5 = button("+5", () -> setBpm(bpm + 5));
        up5.setContentDescription("Increase speed by 5 BPM");
        bpmControls.addView(up5, new LinearLayout.LayoutParams(dp(44), dp(48)));
        speedColumn.addView(bpmControls);
        speedControls.addView(speedColumn, new LinearLayout.LayoutParams(-1, -2));
        String speedTitle = isCarnatic() ? "Carnatic speed" : "Notes per beat";
        // Carnatic speeds are labelled first to third. Lessons with per-beat counts show "As
        // written" four times because the counts, not this setting, decide the rhythm.
        String[] speedChoices = isCarnatic() ? new String[] {"1st speed", "2nd speed", "3rd speed"} :
                practiceExercise().teachingData != null && practiceExercise().teachingData.has("beatCounts") ?
                new String[] {"As written", "As written", "As written", "As written"} :
                new String[] {"1 / beat", "2 / beat", "3 / beat", "4 / beat"};
        // Maps notesPerBeat back to a spinner position: Carnatic 4 to 2, 2 to 1 and anything else
        // to 0; Hindustani uses notesPerBeat minus 1.
        int speedSelection = isCarnatic() ? (notesPerBeat == 4 ? 2 : notesPerBeat == 2 ? 1 : 0) : notesPerBeat - 1;
        LinearLayout speed = quickSelect(speedTitle, speedChoices, speedSelection,
                choice -> {
                    // Carnatic positions 0, 1 and 2 mean 1, 2 and 4 notes per beat.
                    notesPerBeat = isCarnatic() ? new int[]{1, 2, 4}[choice] : choice + 1;
                    saveSettings();
                });
        pinnedSettings.addView(speedControls);
        // Losing focus commits the typed tempo; text that does not parse calls setBpm with the
        // current value, which rewrites the field.
        bpmField.setOnFocusChangeListener((field, focused) -> {
            if (!focused) {
                try { setBpm(Integer.parseInt(bpmField.getText().toString())); }
                catch (Exception e) { setBpm(bpm); }
            }
        });
        // Returning false lets the keyboard's default action continue after the value is
        // committed.
        bpmField.setOnEditorActionListener((field, action, event) -> {
            try { setBpm(Integer.parseInt(bpmField.getText().toString())); } catch (Exception ignored) {}
            bpmField.clearFocus();
            return false;
        });

        tempo = new SeekBar(this);
        tempo.setContentDescription("Speed slider, 30 to 300 BPM");
        // The bar runs from 0 to 270 and is offset by 30, so 120 BPM is progress 90.
        tempo.setMax(270); tempo.setProgress(bpm - 30);
        tempo.setProgressTintList(ColorStateList.valueOf(GOLD));
        tempo.setThumbTintList(ColorStateList.valueOf(GOLD));
        speedColumn.addView(tempo, new LinearLayout.LayoutParams(-1, dp(32)));
        tempo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int value, boolean user) {
                // Calls setBpm only when the value differs, because setBpm moves the bar itself
                // and would otherwise feed back into this listener.
                int selectedBpm = value + 30; if (selectedBpm != bpm) setBpm(selectedBpm);
            }
            public void onStartTrackingTouch(SeekBar bar) {}
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        // The pitch spinner has twelve names; floorMod keeps the position 0 to 11 even for a
        // negative tonic, and 48 gives 0.
        mainPitchValues = PitchChoices.values(tonic);
        String[] pitchNames = PitchChoices.NAMES;
        LinearLayout pitchButtons = row();
        pitchButtons.addView(speed);
        // The chosen position maps through mainPitchValues to a concrete tonic, and nothing is
        // saved when it equals the current one.
        LinearLayout pitch = quickSelect("Pitch", pitchNames, Math.floorMod(tonic, 12), choice -> {
            int selectedTonic = mainPitchValues[choice];
            if (selectedTonic != tonic) {
                tonic = selectedTonic; saveSettings(); renderScore();
            }
        });
        // Kept so the practice tools can move this spinner when they change the pitch.
        mainPitchSpinner = (Spinner) pitch.getChildAt(1);
        pitchButtons.addView(pitch);

        if (isCarnatic()) {
            String[] ragas = CarnaticMusic.choices();
            pitchButtons.addView(quickSelect("Melakarta ragam", ragas, melakarta - 1, choice -> {
                melakarta = choice + 1; saveSettings(); renderScore();
            }));
        } else {
            LinearLayout scaleSelection = column();
            LinearLayout mainRaga = row();
            mainRaga.addView(button("Thaat / raga\n" + scaleLabel(), this::showScales),
                    new LinearLayout.LayoutParams(0, -2, 1));
            mainRaga.addView(practiceIcon("+", "Add thaat or raga", this::addScale),
                    new LinearLayout.LayoutParams(dp(36), dp(44)));
            mainRaga.addView(practiceIcon("✎", "Edit selected thaat or raga", this::editScale),
                    new LinearLayout.LayoutParams(dp(36), dp(44)));
            scaleSelection.addView(mainRaga);
            pitchButtons.addView(scaleSelection, new LinearLayout.LayoutParams(0, -2, 2));
        }

        // Move Pitch and the speed picker after the scale picker.
        pitchButtons.removeView(pitch);
        pitchButtons.removeView(speed);
        pitchButtons.addView(pitch);
        pitchButtons.addView(speed);
        // Resulting order: scale or melakarta picker, then pitch, then speed.
        pinnedSettings.addView(pitchButtons);

        // Teaching lessons fix their subdivision, so the speed spinner is disabled.
        if (!practiceExercise().lessonType.isEmpty()) {
            speed.getChildAt(1).setEnabled(false);
        }

        LinearLayout volumeLine = row();
        volumeLine.addView(text("VOLUME", 10));
        SeekBar volume = new SeekBar(this);
        volume.setContentDescription("Volume");
        // Volume 0 to 100 with 85 as default; only user moves are saved and sent to the audio
        // engine as 0 to 1.
        volume.setMax(100); volume.setProgress(prefs.getInt("volume", 85));
        volumeLine.addView(volume, new LinearLayout.LayoutParams(0, dp(28), 1));
        TextView volumeLabel = text(volume.getProgress() + "%", 11);
        volumeLine.addView(volumeLabel, new LinearLayout.LayoutParams(dp(40), -2));
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int value, boolean user) {
                if (user) { prefs.edit().putInt("volume", value).apply(); audio.setVolume(value/100f); volumeLabel.setText(value + "%"); }
            }
            public void onStartTrackingTouch(SeekBar bar) {}
            public void onStopTrackingTouch(SeekBar bar) {}
        }); settingsContent.addView(volumeLine);
        settingsContent.addView(fineTuningControl());
        settingsPanel = column();
        settingsPanel.setPadding(dp(12), 0, dp(12), 0);
        settingsPanel.addView(settingsContent);
        FlowLayout display = new FlowLayout(this, 8);
        // The harmonium flag mirrors choice 0 so the older boolean preference stays in step.
        display.addView(select("Sound", new String[]{"Harmonium", "Violin", "Sitar · sampled"},
                instrumentChoice, choice -> { instrumentChoice = choice; harmonium = choice == 0; saveSettings(); }));
        display.addView(select("Language", Swara.LANGUAGE_NAMES, language, choice -> {
            language = choice; saveSettings(); renderScore();
        }));
        display.addView(select("Notation size", new String[] {"Normal", "Large", "Extra large"},
                notationSize, choice -> { notationSize = choice; saveSettings(); renderScore(); }));
        display.addView(button("Sound credits", () -> {
            // Shows at most 16000 characters of the sitar licence; a missing asset leaves the
            // button without effect.
            try (InputStream stream = getAssets().open("sitar/LICENSE.txt")) {
                TextView credits = text(NativeLibrary.read(stream, 16000), 12);
                ScrollView scroller = new ScrollView(this); scroller.addView(credits);
                new AlertDialog.Builder(this).setTitle("Sitar sample credits")
                        .setView(scroller).setPositiveButton("Close", null).show();
            } catch (Exception ignored) { }
        }));
        display.addView(button("Scale info", this::showScaleInfo));
        display.addView(button("Notation guide", this::showNotationGuide));
        // Plays middle Sa at the current pitch as a reference.
        display.addView(button("♪ Hear Sa", () -> hear(new Swara(0, 0, 0))));
        settingsPanel.addView(display);
        FlowLayout session = new FlowLayout(this, 4);
        // Each checkbox sets its flag and check() then saves and applies the settings.
        session.addView(check("Metronome", metro, value -> metro = value));
        session.addView(check("Note sound", sound, value -> sound = value));
        session.addView(check("Count-in", countin, value -> countin = value));
        session.addView(check("Auto-scroll", scroll, value -> scroll = value));
        // The keep-awake preference is read by syncPlayback whenever playback state changes.
        boolean awakeEnabled = prefs.getBoolean("keepAwake", true);
        session.addView(check("Keep screen awake", awakeEnabled, value -> {
            prefs.edit().putBoolean("keepAwake", value).apply(); syncPlayback();
        }));
        settingsPanel.addView(session);
        LinearLayout roundLine = row(); // temporary host; the timer is moved into the status line below.
        time = text("", 12); time.setTypeface(null, Typeface.BOLD);
        roundLine.addView(time, new LinearLayout.LayoutParams(0, -2, 1));
        settingsSummary = button("More options", this::openControls);
        settingsSummary.setTextSize(14);
        roundLine.addView(settingsSummary, new LinearLayout.LayoutParams(dp(125), dp(48)));
        settingsPanel.addView(roundLine);
        // The summary button is hidden; More options is reached from the icon row.
        settingsSummary.setVisibility(View.GONE);
        // Hidden progress line that also serves as the anchor where the transport rows are
        // inserted below.
        position = text("Play starts at the first note", 10);
        position.setTextColor(MUTED); position.setVisibility(View.GONE);
        body.addView(position);
        scoreScroll = new ScrollView(this);
        scoreScroll.setFillViewport(true);
        scoreScroll.setContentDescription("Practice score viewport");
        scoreScroll.setBackground(background(PANEL));
        scoreScroll.setPadding(dp(9), 0, dp(9), 0);
        body.addView(scoreScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Renders before the play button exists, so renderScore skips enabling it and it is
        // enabled below.
        renderScore();

        LinearLayout transport = row();
        transport.setContentDescription("Pinned playback controls");
        // One button toggles: it stops when playing or loading, and otherwise commits a typed
        // tempo first so playback starts at the shown speed.
        play = button("▶  Play from start", () -> {
            if (playing || loading) stop();
            else {
                try { setBpm(Integer.parseInt(bpmField.getText().toString())); } catch (Exception ignored) {}
                bpmField.clearFocus(); // Hide the keyboard before playback starts.
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(bpmField.getWindowToken(), 0);
                start(true);
            }
        });
        // Disabled when the exercise has no notes, since beginPractice would refuse to start.
        play.setEnabled(!practiceExercise().notes.isEmpty());
        play.setTextSize(17); play.setTypeface(null, Typeface.BOLD);
        play.setTextColor(INK);
        play.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{GOLD, 0xffbd9253}));
        ((GradientDrawable) play.getBackground()).setCornerRadius(dp(16));
        LinearLayout.LayoutParams primaryParams =
                new LinearLayout.LayoutParams(0, dp(44), 1);
        primaryParams.setMargins(0, dp(2), 0, 0);
        transport.addView(play, primaryParams);
        body.addView(transport);

        LinearLayout statusBar = row();
        roundText = text(rounds + " rounds", 12);
        // Moves the timer from the temporary row into the status bar.
        roundLine.removeView(time);
        statusBar.addView(time, new LinearLayout.LayoutParams(0, -2, 3));
        statusBar.setContentDescription("Practice time and rounds");
        statusBar.setPadding(dp(6), dp(2), dp(6), dp(4));
        statusBar.addView(roundText, new LinearLayout.LayoutParams(0, -2, 1));
        Button resetTimer = button("Reset timer", () -> {
            stop(); totalBase = prefs.getLong("total-" + selected.id, 0); sessionMs = 0; updateTime();
        });
        // Hidden; the same reset is offered in More options.
        resetTimer.setVisibility(View.GONE);
        resetTimer.setTextSize(10);
        resetTimer.setMinHeight(0);
        resetTimer.setMinimumHeight(0);
        resetTimer.setPadding(0, 0, 0, 0);
        statusBar.addView(resetTimer, new LinearLayout.LayoutParams(dp(100), dp(30)));
        body.addView(statusBar);
        // Both rows are reinserted at the progress line's index. Inserting transport there pushes
        // position down one place and statusBar then takes the next index, so the order is
        // transport, status bar, progress line, score.
        body.removeView(transport);
        body.removeView(statusBar);
        int scoreIndex = body.indexOfChild(position);
        body.addView(transport, scoreIndex);
        body.addView(statusBar, scoreIndex + 1);

        // Line repeats apply to teaching lessons except vistar.
        if (!practiceExercise().lessonType.isEmpty() && !practiceExercise().lessonType.equals("vistar")) {
            NativeLibrary.Exercise pieceForLoop = practiceExercise();
            LinearLayout compositionLoop = select("Repeat line", NativeCompositionPattern.labels(pieceForLoop),
                    lessonPractice + 1, choice -> {
                        int selectedLine = choice - 1;
                        // Skips redundant rebuilds, but a multi-line selection is always replaced;
                        // playback restarts only if it was running.
                        if (selectedLine != lessonPractice || selectedLessonLines != null) {
                            boolean wasPlaying = playing; stop(); selectedLessonLines = null;
                            lessonPractice = selectedLine; renderScore(); if (wasPlaying) beginPractice(false);
                        }
                    });
            compositionLoop.setContentDescription("Pinned composition line repeat");
            compositionLoop.getChildAt(1).setLayoutParams(new LinearLayout.LayoutParams(-1, dp(44)));
            // Placed after the status bar and before the progress line.
            body.addView(compositionLoop, scoreIndex + 2);
            // Shows the chosen lines one-based, so stored lines [0, 2] read "[1, 3]".
            Button selectedRepeats = button(selectedLessonLines == null ? "Select lines to repeat"
                    : "Selected lines · " + Arrays.toString(Arrays.stream(selectedLessonLines).map(i -> i + 1).toArray()),
                    () -> {
                        String[] lines = NativeCompositionPattern.labels(pieceForLoop);
                        // The first label is the whole-piece entry, so dropping it makes list
                        // position i match line i.
                        lines = Arrays.copyOfRange(lines, 1, lines.length);
                        boolean[] chosen = new boolean[lines.length];
                        // With no selection every line starts ticked; stored indexes beyond the
                        // list length are ignored.
                        if (selectedLessonLines == null) Arrays.fill(chosen, true);
                        else for (int line : selectedLessonLines) if (line < chosen.length) chosen[line] = true;
                        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this)
                                .setTitle("Repeat selected lines").setMultiChoiceItems(lines, chosen, (d, i, checked) -> chosen[i] = checked)
                                .setNegativeButton("Cancel", null).setNeutralButton("Whole piece", (d, i) -> {
                                    boolean wasPlaying = playing; stop(); selectedLessonLines = null; lessonPractice = -1; showPractice();
                                    if (wasPlaying) beginPractice(false);
                                }).setPositiveButton("Repeat", null).create();
                        // The positive button's listener is set after show so an empty selection
                        // can keep the dialog open with a message.
                        dialog.setOnShowListener(d -> dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                            List<Integer> newLines = new ArrayList<>();
                            for (int i = 0; i < chosen.length; i++) if (chosen[i]) newLines.add(i);
                            if (newLines.isEmpty()) { toast("Choose at least one line"); return; }
                            boolean wasPlaying = playing; stop(); selectedLessonLines = newLines.stream().mapToInt(i -> i).toArray();
                            lessonPractice = -1; dialog.dismiss(); showPractice(); if (wasPlaying) beginPractice(false); }));
                        dialog.show();
                    });
            body.addView(selectedRepeats, scoreIndex + 3);
        }
        // The status line is hidden on the practice screen, where the timer row replaces it.
        status.setVisibility(View.GONE);
        updateTime(); highlight(); updateSessionStatus();
        // When playback for this exercise is already running, the new controls are brought in step
        // with it.
        if (playback.source != null && playback.source.id.equals(selected.id)) syncPlayback();
    }

    private LinearLayout fineTuningControl() {
        LinearLayout box = column(); LinearLayout head = row();
        head.addView(text("Fine tune pitch", 13), new LinearLayout.LayoutParams(0, -2, 1));
        // Positive values get an explicit plus sign, for example "+12 cents".
        TextView value = text((fineTune > 0 ? "+" : "") + fineTune + " cents", 12);
        head.addView(value); box.addView(head);
        LinearLayout row = row(); SeekBar slider = new SeekBar(this);
        // The slider runs 0 to 100 with 50 as zero, so progress 62 means +12 cents.
        slider.setContentDescription("Fine tune pitch, -50 to +50 cents"); slider.setMax(100); slider.setProgress(fineTune + 50);
        Button less = button("−1", () -> slider.setProgress(Math.max(0, slider.getProgress() - 1))); less.setContentDescription("Decrease fine tuning by 1 cent");
        row.addView(less, new LinearLayout.LayoutParams(dp(44), dp(38)));
        row.addView(text("−50", 10)); row.addView(slider, new LinearLayout.LayoutParams(0, dp(38), 1)); row.addView(text("+50", 10));
        Button more = button("+1", () -> slider.setProgress(Math.min(100, slider.getProgress() + 1))); more.setContentDescription("Increase fine tuning by 1 cent");
        row.addView(more, new LinearLayout.LayoutParams(dp(44), dp(38)));
        Button zero = button("0", () -> slider.setProgress(50)); zero.setContentDescription("Reset fine tuning to zero cents");
        row.addView(zero, new LinearLayout.LayoutParams(dp(36), dp(38)));
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Every change saves settings, which also pushes the new tuning to any running
            // playback.
            public void onProgressChanged(SeekBar s, int progress, boolean user) { fineTune = progress - 50; value.setText((fineTune > 0 ? "+" : "") + fineTune + " cents"); saveSettings(); }
            public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {} });
        box.addView(row); return box;
    }

    /**
     * Wraps select() for the pinned rows: equal width weight, a 48 dp spinner height and a small
     * left margin.
     */
    private LinearLayout quickSelect(String name, String[] data, int value, SelectAction action) {
        LinearLayout wrap = select(name, data, value, action);
        wrap.getChildAt(0).setPadding(dp(4),0,dp(4),0);
        wrap.getChildAt(1).setLayoutParams(new LinearLayout.LayoutParams(-1, dp(48)));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -2, 1); layout.setMargins(dp(6),0,0,0); wrap.setLayoutParams(layout);
        return wrap;
    }

    private LinearLayout select(String name, String[] data, int value, SelectAction action) {
        LinearLayout wrap = column(); TextView label = text(name, 11); label.setTypeface(null, Typeface.BOLD); wrap.addView(label);
        // A spinner with a single entry is disabled, which is how the fixed-subdivision "As
        // written" lists stay unchangeable.
        Spinner spinner = new Spinner(this); spinner.setContentDescription(name); spinner.setEnabled(data.length > 1);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, data));
        spinner.setSelection(Math.max(0, Math.min(data.length - 1, value)));
        // The Sound spinner is wider to fit "Sitar · sampled".
        wrap.addView(spinner, new LinearLayout.LayoutParams(dp(name.equals("Sound") ? 145 : 120), dp(37)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            boolean ready;
            // ready swallows the first selection callback, which a Spinner delivers for its
            // initial selection after layout, so only real user choices run the action.
            public void onItemSelected(AdapterView<?> parent, View view, int idx, long id) { if (!ready) { ready = true; return; } action.choose(idx); }
            public void onNothingSelected(AdapterView<?> parent) {} });
        return wrap;
    }

    private interface SelectAction { void choose(int value); }

    private CheckBox check(String label, boolean value, CheckAction action) {
        CheckBox box = new CheckBox(this); box.setText(label); box.setTextSize(11); box.setTextColor(GOLD); box.setChecked(value);
        // Every toggle saves all settings and applies them live.
        box.setOnCheckedChangeListener((view, checked) -> { action.set(checked); saveSettings(); });
        return box;
    }

    /**
     * Sizes 0, 1 and 2 scale notation by 1, 1.3 and 1.6.
     */
    private float notationScale() { return new float[] {1f, 1.3f, 1.6f}[notationSize]; }

    /**
     * Unreadable stored JSON yields an empty list instead of an error.
     */
    private JSONArray customRagas() { try { return new JSONArray(prefs.getString("custom-ragas", "[]")); } catch (Exception e) { return new JSONArray(); } }

    private void restoreCustomRaga() {
        // Predefined ragas are searched before device-made ones; when nothing matches, customRaga
        // keeps its current value.
        String id = prefs.getString("custom-raga-id", "");
        for (CustomRaga raga : predefinedRagas()) if (raga.id.equals(id)) { customRaga = raga; return; }
        JSONArray items = customRagas();
        // A stored entry that fails to parse is skipped so the others can still match.
        for (int i = 0; i < items.length(); i++) try { CustomRaga raga = CustomRaga.read(items.getJSONObject(i)); if (raga.id.equals(id)) { customRaga = raga; return; } } catch (Exception ignore) {}
    }

    private void refreshCustomScale() {
        // customSource is cleared so custom-scale views rebuild, then the current screen is
        // redrawn.
        customSource = null;
        if (selected != null) showPractice(); else showCatalog("");
    }

    private void useCustomRaga(CustomRaga raga) {
        ragaPracticeSection = "";
        customRaga = raga; ragaAll = false;
        // A custom thaat keeps the current exercise unless it is a custom-raga path, which falls
        // back to the first library item; a raga replaces the selection with its own path.
        if (selected != null) selected = raga.thaatMode ? (selected.id.startsWith("custom-raga:") ? library.exercises.get(0) : selected) : raga.path;
        correctionSource = null; lessonFilter = 0; customSource = null;
        // thaat 0 and raga 0 make notes take their variants from the custom scale rather than a
        // numbered thaat.
        thaat = 0; this.raga = 0;
        prefs.edit().putString("custom-raga-id", raga.id).apply(); saveSettings();
        refreshCustomScale();
    }

    private interface CheckAction { void set(boolean value); }

    private List<CustomRaga> predefinedRagas() {
        List<CustomRaga> list = new ArrayList<>();
        try {
            // A downloaded reviewed-ragas.json in the files directory takes precedence over the
            // bundled asset; reading stops at 256 KiB.
            try (InputStream in = new File(getFilesDir(), "reviewed-ragas.json").exists() ? new FileInputStream(new File(getFilesDir(), "reviewed-ragas.json")) : getAssets().open("native/reviewed-ragas.json")) {
                JSONArray items = new JSONArray(NativeLibrary.read(in, 256 * 1024));
                // Every entry is marked predefined and its path is given the "Predefined raga"
                // source.
                for (int i = 0; i < items.length(); i++) { CustomRaga raga = CustomRaga.read(items.getJSONObject(i)); raga.predefined = true; raga.path.source = "Predefined raga"; list.add(raga); }
            }
        } catch (Exception ignore) {}
        list.addAll(assignedRagas);
        return list;
    }

    private List<Swara> practiceForms() {
        if (isCarnatic()) {
            // Carnatic forms are the seven swaras with the variants of the current melakarta.
            List<Swara> forms = new ArrayList<>(); int[] variants = CarnaticMusic.variants(melakarta);
            for (int i = 0; i < 7; i++) forms.add(Swara.carnatic(i, variants[i], 0));
            return forms;
        }
        // The TreeMap keys on the chromatic value, so repeated swaras in a raga appear once, in
        // ascending pitch, all in the middle octave.
        Map<Integer, Swara> unique = new TreeMap<>();
        if (customRaga != null) {
            for (Swara note : customRaga.up()) unique.put(note.chromatic, new Swara(note.degree, note.variant, 0));
            for (Swara note : customRaga.down()) unique.put(note.chromatic, new Swara(note.degree, note.variant, 0));
        } else for (int i = 0; i < 7; i++) { Swara note = new Swara(i, Swara.VARIANTS[thaat][i], 0); unique.put(note.chromatic, note); }
        return new ArrayList<>(unique.values());
    }

    /**
     * Hands the practice tools a Host adapter so they can read pitch, scale and entitlement and
     * use the shared audio engine without touching activity fields.
     */
    private void showPracticeTools() {
        if (practiceTools != null) practiceTools.close();
        (practiceTools = new NativePracticeTools(this, new NativePracticeTools.Host() {
            public List<Swara> forms() { return practiceForms(); }
            public String label(Swara note) { return Swara.label(note.degree, language, isCarnatic()) + (note.carnatic && note.carnaticNumber > 0 ? note.carnaticNumber : ""); }
            public int notation() { return isCarnatic() ? 2 : 0; }
            public int pitch() { return tonic; }
            public int cents() { return fineTune; }
            // Sa's frequency is raised by 2 to the power of cents over 1200; +12 cents multiplies
            // it by about 1.00696.
            public double sa() { return new Swara(0, 0, 0).frequency(tonic, 0) * Math.pow(2, fineTune / 1200.0); }
            public boolean available() { return selected != null; }
            public boolean allowed() { return entitled(); }
            public boolean playing() { return playback.active(); }
            // Tool use is charged against the daily allowance of the current account.
            public void charge(long ms) { allowance().consume(accountIdentity(), ms); updateSessionStatus(); }
            public void expired() { showMembership(); }
            // Changing pitch in the tools also moves the main pitch spinner and rerenders the
            // score.
            public void setPitch(int value) { tonic = value; mainPitchValues = PitchChoices.values(value); if (mainPitchSpinner != null) mainPitchSpinner.setSelection(Math.floorMod(value, 12)); saveSettings(); renderScore(); }
            // Holding a swara is refused while not entitled or while playback runs, so the two
            // sounds never overlap.
            public boolean hold(Swara note) { if (!entitled() || playback.active()) return false; audio.hold(note, tonic, 0, fineTune, soundChoice(), prefs.getInt("volume", 85) / 100f); return true; }
            public void hear(Swara note) { MainActivity.this.hear(note); }
            public void glide(Swara note) { audio.glideHeld(note, tonic, fineTune); }
            public void release() { audio.releaseHeld(); }
            public boolean sustaining() { return audio.holding(); }
            public void togglePlayback() { if (playback.active()) stop(); else start(true); }
        })).show();
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Results for request 508 go to the open practice tools, and only the first permission's
        // result is passed on.
        if (code == 508 && practiceTools != null) practiceTools.permission(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
    }

    private void showCustomRagas() {
        // Lists device-made ragas only; predefined ones are reached through the scale picker.
        LinearLayout box = column(); box.addView(text("Save your complete Aroha and Avaroha on this device. Straight reversed paths adapt valvonia patterns; other paths show Aroha / Avaroha only.", 14));
        final AlertDialog[] holder = new AlertDialog[1];
        holder[0] = new AlertDialog.Builder(this).setTitle("Custom thaats & ragas").setView(box).setNegativeButton("Close", null).create();
        box.addView(button("＋ Add thaat or raga", () -> { holder[0].dismiss(); addScale(); }));
        // Going back to thaats selects thaat 1.
        if (customRaga != null) box.addView(button("Use thaat instead", () -> { customRaga = null; customSource = null; prefs.edit().remove("custom-raga-id").apply(); thaat = 1; saveSettings(); holder[0].dismiss(); refreshCustomScale(); }));
        LinearLayout list = column(); ScrollView scroll = new ScrollView(this); scroll.addView(list); box.addView(scroll, new LinearLayout.LayoutParams(-1, dp(300)));
        JSONArray items = customRagas();
        for (int i = 0; i < items.length(); i++) {
            try {
                // Unreadable entries are skipped so the rest of the list still shows.
                CustomRaga raga = CustomRaga.read(items.getJSONObject(i)); LinearLayout row = row();
                row.addView(button(raga.name, () -> { holder[0].dismiss(); useCustomRaga(raga); }), new LinearLayout.LayoutParams(0, -2, 1));
                row.addView(button("Edit", () -> { holder[0].dismiss(); editCustomRaga(raga); })); list.addView(row);
            } catch (Exception ignore) {}
        }
        holder[0].show();
    }

    private Spinner addScopeChoice(LinearLayout box) {
        Spinner scope = new Spinner(this); scope.setContentDescription("Apply valvonia to");
        scope.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"This thaat only", "All thaats · not ragas"}));
        // With a raga selected the spinner is never added and stays at position 0, so callers save
        // into the raga's own scope.
        if (ragaSelected()) { box.addView(text("Only for " + scaleLabel() + ". Other ragas and thaats are unchanged.", 13)); return scope; }
        box.addView(text("Apply this valvonia to", 14)); box.addView(scope); return scope;
    }

    private void addScale() {
        new AlertDialog.Builder(this).setTitle("Add thaat or raga")
            .setItems(new String[]{"New thaat · seven swaras", "New raga · separate paths"}, (choiceDialog, choice) -> {
                if (choice == 1) { editCustomRaga(null); return; }
                try {
                    // A new thaat starts as the straight seven-swara scale and its reverse, ready
                    // for editing.
                    CustomRaga raga = new CustomRaga(UUID.randomUUID().toString(), "My thaat", "S R G M P D N S'", "S' N D P M G R S");
                    raga.thaatMode = true; editCustomRaga(raga);
                } catch (Exception e) { toast(e.getMessage()); }
            }).show();
    }

    private void editScale() {
        // Only a device-made scale is edited in place; a predefined raga or a numbered thaat is
        // copied first under a new id.
        if (customRaga != null && !customRaga.predefined) { editCustomRaga(customRaga); return; }
        try {
            CustomRaga raga;
            if (customRaga != null) raga = new CustomRaga(UUID.randomUUID().toString(), customRaga.name + " (my version)", customRaga.aroha, customRaga.avaroha);
            else {
                List<Swara> up = new ArrayList<>();
                // Builds the thaat's ascending swaras from its variants, then upper Sa, and the
                // avaroha is the same list reversed.
                for (int degree = 0; degree < 7; degree++) up.add(new Swara(degree, new Swara(degree, 0, 0).variant(thaat), 0));
                up.add(new Swara(0, 0, 1));
                StringBuilder aroha = new StringBuilder(), avaroha = new StringBuilder();
                for (Swara note : up) aroha.append(note.encode()).append(' ');
                Collections.reverse(up); for (Swara note : up) avaroha.append(note.encode()).append(' ');
                raga = new CustomRaga(UUID.randomUUID().toString(), scaleLabel() + " (my version)", aroha.toString(), avaroha.toString());
                raga.thaatMode = true;
            }
            editCustomRaga(raga);
        } catch (Exception e) { toast(e.getMessage()); }
    }

    private void editCustomRaga(CustomRaga existing) {
        LinearLayout box = column(); EditText name = new EditText(this), aroha = new EditText(this), avaroha = new EditText(this);
        // Names are limited to 60 characters.
        name.setHint(existing != null && existing.thaatMode ? "Thaat name" : "Raga name"); name.setSingleLine(); name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        aroha.setHint("Aroha: S R g P D S'"); avaroha.setHint("Avaroha: S' D P g R S"); aroha.setMinLines(2); avaroha.setMinLines(2);
        aroha.setContentDescription("Aroha swaras"); avaroha.setContentDescription("Avaroha swaras");
        if (existing != null) { name.setText(existing.name); aroha.setText(existing.aroha); avaroha.setText(existing.avaroha); }
        box.addView(name); box.addView(new NativeSwaraEntry(this, aroha, avaroha));
        box.addView(text("AROHA", 14)); box.addView(aroha); box.addView(text("AVAROHA", 14)); box.addView(avaroha);
        box.addView(text("Use spaces between swaras. Shuddha: S R G M P D N. Komal: r g d n. Teevra: M^. Upper: S'; lower: 'S. Enter 2–64 notes in each path, including repeated or omitted swaras. Use − Extend for a longer note; no rests. Example Shivranjani: S R g P D S' / S' D P g R S.", 13));
        TextView status = text("", 13); box.addView(status);
        ScrollView scroll = new ScrollView(this); scroll.addView(box);
        final AlertDialog[] holder = new AlertDialog[1];
        holder[0] = new AlertDialog.Builder(this).setTitle(existing != null && existing.thaatMode ? "Your custom thaat" : existing == null ? "Create custom raga" : "Edit custom raga").setView(scroll)
            .setPositiveButton("Save & use", null).setNegativeButton("Cancel", null).create();
        // The deletion is written with commit(), which reports failure, so a failed write shows a
        // message instead of going unnoticed.
        if (existing != null) box.addView(button("Delete this raga", () -> new AlertDialog.Builder(this).setTitle("Delete custom raga?").setNegativeButton("Keep", null).setPositiveButton("Delete", (confirmed, choice) -> {
            try {
                JSONArray kept = new JSONArray(), old = customRagas();
                for (int i = 0; i < old.length(); i++) { JSONObject item = old.getJSONObject(i); if (!item.getString("id").equals(existing.id)) kept.put(item); }
                if (!prefs.edit().putString("custom-ragas", kept.toString()).commit()) throw new Exception();
                // If the deleted raga was in use, practice returns to thaat 1.
                if (customRaga != null && customRaga.id.equals(existing.id)) { customRaga = null; customSource = null; prefs.edit().remove("custom-raga-id").apply(); thaat = 1; saveSettings(); }
                holder[0].dismiss(); refreshCustomScale();
            } catch (Exception e) { status.setText("Could not delete. Check device storage."); }
        }).show()));
        // The save listener is attached after show so validation errors keep the dialog open.
        holder[0].setOnShowListener(shown -> holder[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            try {
                CustomRaga raga = new CustomRaga(existing == null ? UUID.randomUUID().toString() : existing.id, name.getText().toString(), aroha.getText().toString(), avaroha.getText().toString());
                JSONArray kept = new JSONArray(), old = customRagas();
                // Any other saved raga with the same name, ignoring case, blocks the save; the
                // entry with this id is left out so it is replaced.
                for (int i = 0; i < old.length(); i++) { JSONObject item = old.getJSONObject(i); if (!item.getString("id").equals(raga.id)) { if (item.getString("name").equalsIgnoreCase(raga.name)) throw new IllegalArgumentException("A raga with this name is already saved."); kept.put(item); } }
                raga.thaatMode = existing != null && existing.thaatMode;
                if (raga.thaatMode) {
                    List<Swara> up = raga.up();
                    // A custom thaat must have eight ascending notes ending at upper Sa with an
                    // avaroha that is its exact reverse, and degrees 0 to 6 in order.
                    if (up.size() != 8 || !raga.straight) throw new IllegalArgumentException("A thaat needs seven ascending swaras, upper Sa, and their reverse.");
                    for (int i = 0; i < 7; i++) if (up.get(i).degree != i) throw new IllegalArgumentException("Use each of S R G M P D N in order.");
                }
                kept.put(raga.json());
                if (!prefs.edit().putString("custom-ragas", kept.toString()).commit()) throw new IllegalArgumentException("Could not save. Check device storage.");
                holder[0].dismiss(); useCustomRaga(raga);
            } catch (Exception e) { status.setText(e.getMessage()); }
        }));
        holder[0].show();
    }

    private String practiceIdentity() {
        String email = accountIdentity();
        // Signed-out users share the "guest" identity for corrections.
        return email.isEmpty() ? "guest" : email;
    }
    private String correctionScale() {
        // A raga's correction scale embeds its id, aroha and avaroha as JSON, so editing the
        // raga's paths starts a new correction scope.
        return !ragaSelected() ? additionScope() : "raga:" + new JSONArray(Arrays.asList(
            customRaga.id, customRaga.aroha, customRaga.avaroha)).toString();
    }
    // Rewrites each note's variant from the custom thaat's ascending scale.
    private NativeLibrary.Exercise customThaatNotes(NativeLibrary.Exercise source) {
        // Only custom thaats are rewritten, and personal corrections keep the variants the user
        // typed.
        if (customRaga == null || !customRaga.thaatMode
            || "Personal correction".equals(source.source)) return source;
        try {
            JSONObject json = NativeLibrary.encode(source); JSONArray sections = json.getJSONArray("sections");
            List<Swara> cycle = customRaga.up();
            for (int s = 0; s < sections.length(); s++) {
                JSONArray phrases = sections.getJSONObject(s).getJSONArray("phrases");
                for (int p = 0; p < phrases.length(); p++) {
                    JSONArray notes = phrases.getJSONArray(p);
                    for (int n = 0; n < notes.length(); n++) {
                        JSONObject note = notes.getJSONObject(n);
                        if (note.has("degree")) {
                            // The variant of each degree is taken from the thaat's ascending list
                            // at that degree's position, which holds because saved thaats keep
                            // degrees 0 to 6 in order.
                            int offset = cycle.get("SRGMPDN".indexOf(note.getString("degree"))).variant;
                            note.put("variant", offset < 0 ? "komal" : offset > 0 ? "teevra" : "shuddha");
                        }
                    }
                }
            }
            return NativeLibrary.decode(json);
        } catch (Exception ignored) { return source; }
    }

    /**
     * Layers, in order: the assigned version; for teaching lessons, a stored personal edit,
     * returned without raga processing; raga generation for items without a ragaId; the user's
     * correction for this scale; and the custom thaat's variants.
     */
    private NativeLibrary.Exercise effectiveHindustani(NativeLibrary.Exercise source) {
        loadAssignedCache();
        NativeLibrary.Exercise assigned = assignedExercises.getOrDefault(source.id, source);
        if (!assigned.lessonType.isEmpty()) {
            try {
                String json = prefs.getString(personalLessonKey(assigned), null);
                if (json != null) assigned = NativeLibrary.decode(new JSONObject(json));
            } catch (Exception ignored) {}
            return assigned;
        }
        if (customRaga != null && assigned.ragaId.isEmpty())
            assigned = customRaga.generated(assigned);
        return customThaatNotes(userCorrections.get(practiceIdentity(),
            correctionScale(), assigned));
    }

    /**
     * Runs on resume, sign-in changes and when the account dialog opens. It always schedules
     * practice sync and refreshes assignments, but resets caches and redraws only when the
     * identity has changed.
     */
    private void correctionAccountChanged() {
        if (studentPracticeSync != null) studentPracticeSync.schedule();
        loadAssignedCache(); syncAssignments(false);
        String identity = accountIdentity();
        if (correctionIdentity.equals(identity)) return;
        correctionIdentity = identity; correctionSource = null; practiceSource = null;
        // A device item owned by another account is closed, because the new account may not see
        // it.
        if (selected != null && "On this device".equals(selected.source)
            && !selected.owner.equals(identity)) { stop(); selected = null; }
        if (selected != null) { stop(); showPractice(); }
        else if (body != null && !homeVisible) showCatalog("");
    }

    private void addRagaControls(LinearLayout root) {
        if (!isCarnatic() && ragaSelected())
            root.addView(text("Aroha & Avaroha · add your own alankars for this raga.", 14));
    }

    private void correctForMe() {
        if (selected != null && selected.ragaId.equals("__phrase__")) { editPhrase(selected); return; }
        if (selected == null || isCarnatic()) return;
        if (!practiceExercise().lessonType.isEmpty()) { editPersonalLesson(practiceExercise()); return; }
        stop();
        // The account, scale and exercise are captured when the editor opens; both buttons refuse
        // to act if any has changed.
        String identity = practiceIdentity(), scale = correctionScale(), id = selected.id;
        NativeLibrary.Exercise original = selected, current = practiceExercise();
        LinearLayout content = column();
        Spinner scope = addScopeChoice(content);
        content.addView(text((account.signedIn() ? "Only for " + account.email() : "Saved on this phone without login")
            + " · " + scaleLabel()
            + ". Saved on this phone; other users, other scales and the shared library are unchanged. Signed-in practice syncs online for your teacher to review and copy.", 13));
        EditText aroha = new EditText(this), avaroha = new EditText(this);
        aroha.setContentDescription("Corrected Aroha"); avaroha.setContentDescription("Corrected Avaroha");
        // Aroha comes from the current, possibly corrected, version; avaroha comes from its second
        // section, or from the original when the current version has only one section.
        aroha.setText(UserCorrections.sectionText(current.sections.get(0), practiceThaat()));
        avaroha.setText(UserCorrections.sectionText((current.sections.size() > 1 ? current.sections
            : original.sections).get(1), practiceThaat()));
        aroha.setMinLines(3); avaroha.setMinLines(3);
        content.addView(new NativeSwaraEntry(this, aroha, avaroha));
        content.addView(text("AROHA", 14)); content.addView(aroha);
        content.addView(text("AVAROHA", 14)); content.addView(avaroha);
        content.addView(text("Separate swaras with spaces; use new lines for phrases. Komal: r g d n; teevra: M^. Lower: 'S; higher: S'. Your notes play as written.", 12));
        TextView status = text("", 13); content.addView(status);
        ScrollView scroll = new ScrollView(this); scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Correct this valvonia for me").setView(scroll)
            .setPositiveButton("Save my correction", null).setNegativeButton("Cancel", null).create();
        if (UserCorrections.corrected(current))
            content.addView(button("Restore original for me", () -> new AlertDialog.Builder(this)
                .setTitle("Remove only your correction?").setNegativeButton("Keep", null)
                .setPositiveButton("Restore", (d, which) -> {
                    try {
                        // The editor is bound to the account, scale and exercise it was opened for.
                        if (!identity.equals(practiceIdentity()) || !scale.equals(correctionScale())
                            || selected == null || !id.equals(selected.id))
                            throw new IllegalArgumentException("Account or scale changed. Reopen this editor.");
                        // Position 1 of the scope spinner, offered only for thaats, removes the
                        // thaat-wide correction; otherwise the scale-specific one is removed.
                        userCorrections.remove(identity,
                            !ragaSelected() && scope.getSelectedItemPosition() == 1 ? "thaats" : scale, id);
                        correctionSource = null; saveSettings(); dialog.dismiss(); showPractice();
                    } catch (Exception ex) { status.setText(ex.getMessage()); }
                }).show()));
        dialog.setOnShowListener(d -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                if (!identity.equals(practiceIdentity()) || !scale.equals(correctionScale())
                    || selected == null || !id.equals(selected.id))
                    throw new IllegalArgumentException("Account or scale changed. Reopen this editor.");
                userCorrections.put(identity,
                    !ragaSelected() && scope.getSelectedItemPosition() == 1 ? "thaats" : scale,
                    original, aroha.getText().toString(), avaroha.getText().toString());
                // A device item corrected for all thaats is rescoped to "thaats" and saved, so it
                // is listed in other thaats too.
                if (!ragaSelected() && scope.getSelectedItemPosition() == 1
                    && "On this device".equals(selected.source)) {
                    selected.practiceScope = "thaats"; library.save(selected);
                }
                // Clearing correctionSource makes practiceExercise rebuild with the new
                // correction.
                correctionSource = null; saveSettings(); dialog.dismiss(); showPractice();
            } catch (Exception ex) { status.setText(ex.getMessage()); }
        }));
        dialog.show();
    }

    private int practiceThaat() {
        // Phrases are always played as written.
        if (selected != null && selected.ragaId.equals("__phrase__")) return 0;
        // A numbered thaat applies only to Hindustani practice with no custom scale and with
        // either no correction or an all-thaat correction; otherwise 0 means notes keep their own
        // variants.
        return !isCarnatic() && customRaga == null && (!UserCorrections.corrected(practiceExercise())
            || "All thaat correction".equals(practiceExercise().source)) ? thaat : 0;
    }

    private String carnaticCorrectionKey(String id) {
        String scale = "melakarta:" + melakarta;
        // Carnatic edits are stored per account, melakarta and exercise id.
        return "carnatic-edit:" + UserCorrections.key(accountIdentity(), scale, id);
    }
    private NativeLibrary.Exercise effectiveCarnatic(NativeLibrary.Exercise source) {
        // Phrases are never adapted to a melakarta.
        if (source.ragaId.equals("__phrase__")) return source;
        try {
            String json = prefs.getString(carnaticCorrectionKey(source.id), null);
            if (json != null) {
                NativeLibrary.Exercise corrected = NativeLibrary.decode(new JSONObject(json));
                // Id, title and category come from the source so the catalogue shows the edited
                // item in its usual place and name.
                corrected.id = source.id; corrected.title = source.title;
                corrected.category = source.category;
                return CarnaticMusic.adapt(corrected, melakarta);
            }
        } catch (Exception ignored) {}
        // A missing or unreadable edit falls back to the source adapted to the current melakarta.
        return CarnaticMusic.adapt(source, melakarta);
    }

    private NativeLibrary.Exercise practiceExercise() {
        if (selected == null) return null;
        if (!isCarnatic()) {
            // The Hindustani copy is rebuilt only when the selected object, identity, correction
            // scale, correction revision or ragaAll changes, with the state read as identity,
            // scale, revision and flag joined by bars.
            String state = accountIdentity() + "|" + correctionScale() + "|"
                + userCorrections.revision() + "|" + ragaAll;
            // The selection is compared by reference, so any newly assigned object counts as a
            // change.
            if (correctionSource != selected || !correctionState.equals(state)) {
                correctionSource = selected; correctionState = state;
                correctionCopy = effectiveHindustani(selected);
            }
            return correctionCopy;
        }
        // The Carnatic copy is rebuilt when the selection or the melakarta changes.
        if (practiceSource != selected || practiceRaga != melakarta) {
            practiceSource = selected; practiceRaga = melakarta;
            practiceCopy = effectiveCarnatic(selected);
        }
        return practiceCopy;
    }

    private void showNotationGuide() {
        new AlertDialog.Builder(this).setTitle("Notation & practice guide").setMessage(
            "Hindustani: a line below marks komal; a vertical line above Ma marks teevra. Dots above/below show octave.\n\n" +
            "Carnatic: select one of the 72 numbered Melakarta ragas. The scale information gives R/G/M/D/N variant numbers. A standalone comma holds the preceding swara for one unit; - is a rest. Vertical bars separate tala angas, and the metronome accents their starts. Sarali rows match the supplied 4 + 2 + 2 Adi notation. Carnatic speeds: 1st = 1 note per beat, 2nd = 2, and 3rd = 4. Written bars keep the lesson layout while the live beat counter follows actual tempo.\n\n" +
            "Sarali 1–14: your supplied images. Jantai 1–14: your supplied images, with four written groups of four units per line. The metronome follows the selected speed across these groups. Upper/Lower exercises: progressive practice patterns. " +
            "Tala Alankara: traditional scalar patterns. Scale reference: karnatik.com/melakarta.pdf. " +
            "Tala reference: tala-notes.example/notations/alankarams.html.").setPositiveButton("Close", null).show();
    }

    private void showScaleInfo() {
        String body;
        if (customRaga != null && !isCarnatic()) body = customRaga.name + "\nAroha: "
            + customRaga.aroha + "\nAvaroha: " + customRaga.avaroha + "\n"
            + (customRaga.straight ? "Valvonia patterns follow raga steps." : "Different or vakra paths: Aroha / Avaroha only.");
        else if (isCarnatic()) body = CarnaticMusic.summary(melakarta);
        else {
            StringBuilder b = new StringBuilder(scaleLabel() + "\n");
            // Lists the seven swaras of the current thaat in encoded form.
            for (int i = 0; i < 7; i++) b.append(new Swara(i, new Swara(i, 0, 0).variant(thaat), 0).encode()).append(' ');
            body = b.toString();
        }
        new AlertDialog.Builder(this).setTitle(isCarnatic() ? "Melakarta ragam" : "Thaat")
            .setMessage(body).setPositiveButton("Close", null).show();
    }

    private NotationView tile(Swara s, final int i, boolean chart) {
        String sargam = Swara.label(s.degree, language, isCarnatic());
        // The note index passed in lets highlight() and a tap address this note.
        NotationView tile = new NotationView(this, s, isCarnatic(), practiceThaat(), sargam);
        tile.setTextSize(Math.round(19f * notationScale())); tile.setTextColor(GOLD);
        tile.setMinWidth(chart ? 0 : dp(32 * notationScale())); tile.setHeight(dp(72 * notationScale()));
        tile.setPadding(chart ? 0 : dp(3), 0, chart ? 0 : dp(3), 0);
        // The spoken description names the swara, its variant or Carnatic variant number, its
        // octave and its one-based position.
        tile.setContentDescription((s.hold ? "Hold previous swara, one count"
            : s.rest ? "Rest" : sargam + ", " + (isCarnatic() ? "variant " + s.carnaticNumber
                : s.variant(practiceThaat()) < 0 ? "komal, underline below" : s.variant(practiceThaat()) > 0
                    ? "teevra, vertical line above" : "shuddha") + ", octave " + s.octave) + ", note " + (i + 1));
        tile.setOnClickListener(v -> {
            if (s.hold) { toast("The comma holds the previous swara for one count."); return; }
            // Tapping stops playback, moves the cursor to this note and plays it.
            stop(); index = i; highlight(); hear(s);
        });
        tiles.add(tile); return tile;
    }

    private void renderTeachingScore() {
        // Teaching lessons lay out one cell per beat; the tile counter runs across all sections so
        // tile numbers match the note order used by playback.
        NativeLibrary.Exercise e = practiceExercise(); carnaticViewport = null; tiles.clear();
        LinearLayout content = column();
        TextView heading = text(e.ragaId.equals("__phrase__") ? "Phrase practice" : e.title + " · "
            + e.category + "\n" + e.taalName + " · " + e.beatsPerCycle + " beats · "
            + (e.teachingData.has("beatCounts") ? "per-beat swara counts" : e.subdivision + " swara(s) per beat"), 15);
        heading.setTypeface(null, Typeface.BOLD); content.addView(heading);
        if (e.lessonType.equals("composition")) content.addView(text(e.teachingData.has("playbackSequence")
            ? "Custom playback order: " + LessonSequence.text(e.teachingData.opt("playbackSequence"))
            : "Always repeats. Whole: Sthayi lines twice each, first Sthayi line twice again, then Antara lines twice each.", 13));
        int tile = 0;
        for (NativeLibrary.Section section : e.sections) {
            content.addView(text(section.name, 16));
            for (List<Swara> phrase : section.phrases) {
                FlowLayout row = new FlowLayout(this, 4); int cursor = 0;
                for (int beat = 0; beat < e.beatsPerCycle; beat++) {
                    int n = e.subdivision;
                    // With per-beat counts, each beat takes its own number of swaras from the
                    // section's row; otherwise it takes the lesson subdivision.
                    try { if (e.teachingData.has("beatCounts")) n = e.teachingData.getJSONArray("beatCounts").getJSONArray(e.sections.indexOf(section)).getInt(beat); }
                    catch (Exception ignored) {}
                    LinearLayout cell = column(); cell.setBackground(background(PANEL));
                    int first = e.teachingData == null ? 0 : e.teachingData.optInt("startBeat", 1) - 1;
                    // Beats are numbered from startBeat: with startBeat 9 in 16 beats, beat 0
                    // reads 9 and beat 8 reads (8 + 8) mod 16 + 1 = 1, marked sam.
                    int counted = (first + beat) % e.beatsPerCycle + 1;
                    cell.addView(text(counted + (counted == 1 ? " · sam" : ""), 12));
                    LinearLayout tones = new LinearLayout(this);
                    for (int position = 0; position < n; position++, tile++)
                        tones.addView(tile(phrase.get(cursor + position), tile, false),
                            new LinearLayout.LayoutParams(dp(32 * notationScale()), dp(72 * notationScale())));
                    // cursor moves past the swaras used so the next beat starts where this one
                    // ended.
                    cursor += n; cell.addView(tones);
                    JSONArray lyrics = e.teachingData.optJSONArray("beatLyrics");
                    JSONArray sectionLyrics = lyrics == null ? null : lyrics.optJSONArray(e.sections.indexOf(section));
                    // Per-beat lyrics are shown under a cell only when the text is not empty.
                    if (sectionLyrics != null && !sectionLyrics.optString(beat).isEmpty())
                        cell.addView(text(sectionLyrics.optString(beat), 15));
                    row.addView(cell);
                }
                content.addView(row);
            }
            if (!section.lyrics.isEmpty())
                content.addView(text(section.lyrics, 15));
        }
        scoreScroll.removeAllViews(); scoreScroll.addView(content); highlight();
    }

    /**
     * Rebuilds the whole score and the tile list, then restores the highlight.
     */
    private void renderScore() {
        if (selected == null || scoreScroll == null) return;
        if (!practiceExercise().lessonType.isEmpty()) { renderTeachingScore(); return; }
        carnaticViewport = null;
        // The play button follows the current item's note count after a change of scale or
        // settings.
        if (play != null) play.setEnabled(!practiceExercise().notes.isEmpty());
        LinearLayout panel = column();
        tiles.clear();
        if (!isCarnatic() && UserCorrections.corrected(practiceExercise())) {
            panel.addView(text("Your personal correction \u00b7 "
                    + scaleLabel() + " \u00b7 played as written", 12));
        }
        if (isCarnatic()) {
            TextView current = text("Ragam: " + scaleLabel() + "\nTaalam: "
                    + currentTala().name + " \u00b7 " + currentTala().grouping(), 12);
            current.setTextColor(MUTED);
            panel.addView(current);
        }
        int position = 0;
        for (NativeLibrary.Section section : practiceExercise().sections) {
            TextView heading = text(section.name.toUpperCase(Locale.ROOT),
                    Math.round(16 * notationScale()));
            heading.setTypeface(null, Typeface.BOLD);
            heading.setPadding(dp(4), dp(14), 0, dp(4));
            panel.addView(heading);
            if (isCarnatic()) {
                LinearLayout cycles = column();
                for (List<Swara> phrase : section.phrases) {
                    LinearLayout row = row();
                    // Written groups cycle along the phrase; with groups 4, 2 and 2, bars follow
                    // the 4th, 6th and 8th units, and the phrase end gets a double bar.
                    int[] counts = CarnaticMusic.writtenGroups(practiceExercise());
                    int count = 0, step = 0;
                    for (int note = 0; note < phrase.size(); note++) {
                        Swara swara = phrase.get(note);
                        row.addView(tile(swara, position++, false),
                                new LinearLayout.LayoutParams(dp(32 * notationScale()), dp(72 * notationScale())));
                        count++;
                        if (count == counts[step] || note == phrase.size() - 1) {
                            TextView bar = text(note == phrase.size() - 1 ? "\u2016" : "|", 19);
                            bar.setGravity(Gravity.CENTER);
                            row.addView(bar, new LinearLayout.LayoutParams(
                                    dp(12 * notationScale()), dp(72 * notationScale())));
                            step = (step + 1) % counts.length;
                            count = 0;
                        }
                    }
                    cycles.addView(row);
                }
                // Each Carnatic section scrolls sideways; carnaticViewport keeps the last one
                // built, which highlight() scrolls horizontally.
                HorizontalScrollView scroller = new HorizontalScrollView(this);
                scroller.setFillViewport(true);
                scroller.addView(cycles);
                carnaticViewport = scroller;
                panel.addView(scroller, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                continue;
            }
            // Pyramid layouts use a TriangleLayout with tiles sharing the row width; other layouts
            // flow phrases with a comma between them.
            boolean pyramid = "pyramid".equals(practiceExercise().layout);
            ViewGroup phrases;
            if (pyramid) phrases = new TriangleLayout(this, notationScale());
            else phrases = new FlowLayout(this, 4);
            for (int p = 0; p < section.phrases.size(); p++) {
                ViewGroup row;
                if (pyramid) row = new LinearLayout(this);
                else row = new FlowLayout(this, 1);
                for (Swara swara : section.phrases.get(p)) {
                    NotationView tile = tile(swara, position++, pyramid);
                    if (pyramid) row.addView(tile, new LinearLayout.LayoutParams(
                            0, dp(72 * notationScale()), 1));
                    else row.addView(tile);
                }
                if (!pyramid && p < section.phrases.size() - 1) {
                    TextView comma = text(",", 23);
                    comma.setGravity(Gravity.CENTER);
                    comma.setHeight(dp(72 * notationScale()));
                    row.addView(comma);
                }
                phrases.addView(row);
            }
            panel.addView(phrases, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        panel.setPadding(0, 0, 0, dp(10));
        scoreScroll.removeAllViews();
        scoreScroll.addView(panel);
        highlight();
    }

    private String noteText(Swara swara) {
        // A rest is a dash with empty lines above and below.
        if (swara.rest) return "\n—\n";
        String upper = "", lower = "";
        // One dot per octave step goes above or below the label.
        for (int i = 0; i < Math.abs(swara.octave); i++)
            if (swara.octave > 0) upper += "•";
            else lower += "•";
        // A short line above the degree marks a variant swara.
        if (swara.variant(practiceThaat()) > 0) upper += "│";
        // Three lines: upper marks, the language-dependent swara label, lower marks.
        return upper + "\n" + Swara.label(swara.degree, language, isCarnatic()) + "\n" + lower;
    }

    private void highlight() {
        for (int i = 0; i < tiles.size(); i++) {
            TextView tile = tiles.get(i);
            // Only the note at index is lit, and only while playing.
            boolean current = playing && i == index;
            tile.setTextColor(current ? INK : GOLD);
            tile.setBackground(current ? background(GOLD) : null);
            tile.setSelected(current);
        }
        // The progress line shows the one-based unit or note and the scale; Carnatic adds the tala
        // and, while playing, the current beat.
        if (position != null && selected != null)
            position.setText((isCarnatic() ? "Unit " : "Note ") + (index + 1) + " / "
                    + practiceExercise().notes.size() + " \u00b7 " + scaleLabel()
                    + (isCarnatic() ? " \u00b7 " + currentTala().name
                    + (playing ? " \u00b7 Beat " + playback.beat + " / "
                    + currentTala().beats : "") : ""));
        if (playing && scroll && index < tiles.size()) {
            View tile = tiles.get(index);
            // Scrolling is posted so it runs after layout and uses final positions.
            scoreScroll.post(() -> {
                int[] swaraLocation = new int[2], viewportLocation = new int[2];
                tile.getLocationInWindow(swaraLocation);
                scoreScroll.getLocationInWindow(viewportLocation);
                // Keep the active swara at the viewport's midpoint.
                int target = scoreScroll.getScrollY() + swaraLocation[1] - viewportLocation[1]
                        - scoreScroll.getHeight() / 2;
                // The target is clamped at 0 so the first notes never scroll above the top.
                scoreScroll.smoothScrollTo(0, Math.max(0, target));
                if (carnaticViewport != null) {
                    int[] horizontalViewport = new int[2];
                    carnaticViewport.getLocationInWindow(horizontalViewport);
                    // The same centring is applied horizontally to the Carnatic row.
                    carnaticViewport.smoothScrollTo(Math.max(0,
                            carnaticViewport.getScrollX() + swaraLocation[0]
                                    - horizontalViewport[0] - carnaticViewport.getWidth() / 2), 0);
                }
            });
        }
    }

    private void removePractice() {
        NativeLibrary.Exercise exercise = selected;
        if (exercise == null) return;
        // The owner is captured before the dialog; removal is refused if the account changes while
        // it is open.
        String owner = accountIdentity();
        // Only the owner's device-made items are deleted from the library; anything else is just
        // hidden for this account.
        boolean mine = "On this device".equals(exercise.source) && owner.equals(exercise.owner);
        new AlertDialog.Builder(this)
                .setTitle(mine ? "Delete my practice?" : "Remove from my list?")
                .setMessage("Only your account is affected. Undo last removal restores it.")
                .setNegativeButton("Keep", null)
                .setPositiveButton("Remove", (dialog, choice) -> {
                    try {
                        if (!owner.equals(accountIdentity()))
                            throw new IllegalArgumentException("Account changed. Reopen practice.");
                        stop();
                        JSONObject saved = new JSONObject().put("id", exercise.id);
                        if (mine) {
                            // The deleted item's JSON is kept with its id so undo can rebuild it.
                            saved.put("item", NativeLibrary.encode(exercise));
                            library.removeOwned(exercise.id, owner);
                        }
                        String removed = prefs.getString("removed-practice:" + owner, "|");
                        if (!removed.contains("|" + exercise.id + "|"))
                            removed += exercise.id + "|";
                        prefs.edit()
                                .putString("removed-practice:" + owner, removed)
                                .putString("last-removed:" + owner, saved.toString()).apply();
                        selected = null;
                        showCatalog("");
                    } catch (Exception error) {
                        toast(error.getMessage());
                    }
                }).show();
    }

    private void restoreRemovedPractice() {
        try {
            String owner = accountIdentity();
            String value = prefs.getString("last-removed:" + owner, "");
            if (value.isEmpty()) {
                toast("Nothing to restore." );
                return;
            }
            JSONObject saved = new JSONObject(value);
            // Deleted items are saved back to the library before being unhidden.
            if (saved.has("item")) library.save(NativeLibrary.decode(saved.getJSONObject("item")));
            // Removes the id with its bars, so "|a|b|" without b becomes "|a|".
            String removed = prefs.getString("removed-practice:" + owner, "|")
                    .replace("|" + saved.getString("id") + "|", "|");
            prefs.edit().putString("removed-practice:" + owner, removed)
                    .remove("last-removed:" + owner).apply();
            showCatalog("");
            toast("Practice restored.");
        } catch (Exception error) {
            toast("Could not restore practice.");
        }
    }

    private void openControls() {
        // A view can have only one parent, so the settings panel is taken out of the previous
        // dialog before it is added again.
        if (settingsPanel.getParent() != null)
            ((ViewGroup) settingsPanel.getParent()).removeView(settingsPanel);
        LinearLayout content = column();
        content.addView(settingsPanel);
        // Single-element holder lets the action buttons dismiss a dialog created after them.
        final AlertDialog[] popup = {null};
        FlowLayout actions = new FlowLayout(this, 5);
        CheckBox taanpuraPlayback = new CheckBox(this);
        taanpuraPlayback.setText("Tanpura with playback");
        taanpuraPlayback.setChecked(prefs.getBoolean("tanpura", true));
        taanpuraPlayback.setOnCheckedChangeListener((view, enabled) -> {
            prefs.edit().putBoolean("tanpura", enabled).apply(); applyLiveSettings();
        });
        content.addView(taanpuraPlayback);
        final String[] tuningStrings = {"Sa", "Komal Re", "Re", "Komal Ga", "Ga",
                "Ma", "Teevra Ma", "Pa", "Komal Dha", "Dha", "Komal Ni", "Ni"};
        content.addView(select("Tanpura first string", tuningStrings,
                Math.max(0, Arrays.asList(tuningStrings).indexOf(
                        prefs.getString("tanpura-first", "Pa"))), index -> {
            prefs.edit().putString("tanpura-first", tuningStrings[index]).apply();
            applyLiveSettings();
        }));
        SeekBar tuningVolume = new SeekBar(this);
        tuningVolume.setMax(100);
        tuningVolume.setProgress(prefs.getInt("tanpura-volume", 35));
        tuningVolume.setContentDescription("Tanpura volume");
        tuningVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean user) {
                // Only user changes are saved and sent to running playback.
                if (user) { prefs.edit().putInt("tanpura-volume", progress).apply(); applyLiveSettings(); }
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        content.addView(tuningVolume);
        actions.addView(button("Delete / remove this practice", () -> {
            popup[0].dismiss(); removePractice();
        }));
        actions.addView(button("Undo last removal", () -> {
            popup[0].dismiss(); restoreRemovedPractice();
        }));
        actions.addView(button(favourites().contains(selected.id) ? "\u2605 Remove favourite" : "\u2606 Favourite", () -> {
            popup[0].dismiss(); toggleFavourite(selected.id); showPractice();
        }));
        actions.addView(button("Edit / copy exercise", () -> { popup[0].dismiss(); edit(selected); }));
        actions.addView(button("Export JSON", () -> { popup[0].dismiss(); export(); }));
        if (!isCarnatic()) {
            actions.addView(button("Correct for me", () -> {
                popup[0].dismiss(); correctForMe();
            }));
            actions.addView(button("Custom ragas", () -> {
                popup[0].dismiss(); showCustomRagas();
            }));
        }
        actions.addView(button("Account", () -> { popup[0].dismiss(); showAccount(); }));
        actions.addView(button("Reset timer", () -> {
            stop(); totalBase = prefs.getLong("total-" + selected.id, 0); sessionMs = 0; updateTime();
        }));
        content.addView(actions);
        ScrollView scroll = new ScrollView(this); scroll.addView(content);
        popup[0] = new AlertDialog.Builder(this).setTitle("More options").setView(scroll)
                .setPositiveButton("Done", null).create();
        popup[0].show();
    }

    private void seek(int direction) {
        if (selected == null) return;
        boolean resume = playing; stop();
        // The cursor is clamped to the notes, so moving forward from the last note of 16 stays at
        // index 15.
        index = Math.max(0, Math.min(practiceExercise().notes.size() - 1, index + direction));
        highlight();
        // Playback resumes from the new index only if it was running.
        if (resume) start(false);
    }

    // ---------- Playback ----------

    private String accountIdentity() {
        // An exception while reading the binding counts as signed out, so callers get the same
        // empty identity.
        try { return account.signedIn() ? account.binding() : ""; }
        catch (Exception ignored) { return ""; }
    }
    /**
     * instrumentChoice 0, 1 and 2 map to the audio engine's sound names.
     */
    private String soundChoice() { return new String[]{"harmonium", "violin", "sitar"}[instrumentChoice]; }

    /**
     * The allowance is kept by the application, so daily usage persists across activity
     * recreation.
     */
    private DailyAllowance allowance() {
        return ((RiyazApplication) getApplication()).allowance();
    }

    private boolean paid() { return allowance().paid(accountIdentity()); }

    private long dailyRemaining() { return allowance().remaining(accountIdentity()); }

    private boolean entitled() { return allowance().allowed(accountIdentity()); }

    private void authorizePractice(Runnable approved, boolean countUsage) {
        // Order: run at once when entitled; ignore while a check is already running; send
        // signed-out users to the account dialog; and if a cached membership already exists, offer
        // the account dialog rather than checking online again.
        if (entitled()) { approved.run(); return; }
        if (loading) return;
        if (!account.signedIn()) {
            showAccount();
            toast("Your two free minutes are complete. Sign in to subscribe, or return tomorrow.");
            return;
        }
        if (membershipSession.cached(accountIdentity()) != null) {
            showAccount();
            toast("Today’s free practice is complete. Subscribe for unlimited practice or return tomorrow.");
            return;
        }

        loading = true;
        // The run token and owner make the callback ignore itself if stop() ran or the account
        // changed meanwhile.
        long token = ++runId;
        String owner = accountIdentity();
        if (play != null && selected != null) play.setText("■ Checking membership…");
        membershipSession.check(owner, account::access, (ignored, error) -> runOnUiThread(() -> {
            if (isDestroyed() || token != runId || !owner.equals(accountIdentity())) return;
            loading = false;
            // Verification is recorded against the owner captured before the check.
            allowance().verify(owner);
            if (play != null) play.setText("▶  Play from start");
            updateSessionStatus();
            // A network error stops any practice and explains that one online check is needed.
            if (error != null) { stop(); toast("Connect once when opening the app, then practise offline."); }
            else if (entitled()) approved.run();
            else {
                showAccount();
                toast("Your free practice is complete. Verify your account for premium access, subscribe, or return tomorrow.");
            }
        }));
    }

    private void start(boolean fromBeginning) {
        // Ignored while playing or loading so a double tap cannot start twice.
        if (playing || loading) return;
        authorizePractice(() -> beginPractice(fromBeginning), true);
    }

    private PlaybackPlan currentPlan() {
        NativeLibrary.Exercise exercise = practiceExercise();
        // Teaching lessons advance in their authored subdivision.
        int units = exercise.lessonType.isEmpty() ? notesPerBeat : exercise.subdivision;
        // Plain exercises have no lesson order; lessons use the selected lines, or the single
        // repeated line, where -1 means the whole piece.
        int[] lessonOrder = exercise.lessonType.isEmpty()
                ? null : (selectedLessonLines == null
                ? NativeCompositionPattern.order(exercise, lessonPractice)
                : NativeCompositionPattern.order(exercise, selectedLessonLines));
        // Counting starts at startBeat minus 1, so the metronome begins on the lesson's written
        // beat.
        int countPosition = exercise.teachingData == null ? 0
                : exercise.teachingData.optInt("startBeat", 1) - 1;
        return new PlaybackPlan(exercise.notes, bpm, units, tonic, practiceThaat(), soundChoice(), sound,
                metro, true, currentTala(), fineTune, lessonOrder, countPosition).withTanpura(
                        prefs.getBoolean("tanpura", true), prefs.getString("tanpura-first", "Pa"),
                        prefs.getInt("tanpura-volume", 35));
    }

    private void beginPractice(boolean fromBeginning) {
        // Refuses when nothing playable is selected or playback is already running or loading.
        if (selected == null || practiceExercise().notes.isEmpty() || playing || loading) return;
        index = 0; rounds = 0; scoreScroll.scrollTo(0, 0);
        // Entitlement is checked again because it may have run out between authorization and
        // start.
        if (!entitled()) { showMembership(); return; }
        // Count-in plays only when starting from the beginning and count-in is enabled.
        playback.start(selected, practiceExercise(), currentPlan(), accountIdentity(),
                totalBase, sessionMs, fromBeginning && countin,
                prefs.getInt("volume", 85) / 100F);
        // tick starts with the current run id and stops as soon as stop() increments it.
        syncPlayback(); tick(runId);
    }

    private void readPlaybackState() {
        if (playback == null || playback.source == null) return;
        // The index is clamped to the current notes, so playback at index 30 shown against 24
        // notes lights note 23.
        index = Math.min(playback.index, Math.max(0, practiceExercise().notes.size() - 1));
        rounds = playback.rounds;
        playing = playback.playing;
        loading = playback.loading;
        sessionMs = playback.elapsed;
        started = playback.started;
        totalBase = playback.base;
    }

    private void syncPlayback() {
        if (tanpuraOnly) {
            // Tanpura-only mode only updates the drone button; there is no score to sync.
            if (droneButton != null) droneButton.setText(playback.active() ? "■ Stop tanpura" : "▶ Tanpura only");
            return;
        }
        if (isDestroyed() || selected == null || playback == null || playback.source == null)
            return;
        readPlaybackState();
        if (play != null) play.setText(loading ? "■ Loading…" : playing ? "Ⅱ Pause" : "▶  Play from start");
        // The screen stays on only while playing or loading and only if keep-awake is enabled.
        if (playing || loading) {
            if (prefs.getBoolean("keepAwake", true)) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateTime(); updateSessionStatus(); highlight();
        // During count-in the counter counts up: with 8 beats and 8 left it shows "1 / 8".
        if (playback.count > 0 && position != null)
            position.setText("Count in · " + (currentTala().beats + 1 - playback.count)
                    + " / " + currentTala().beats);
        if (roundText != null) roundText.setText(rounds + " rounds");
        // A playback message is shown once and then cleared.
        if (!playback.message.isEmpty()) { toast(playback.message); playback.message = ""; }
    }

    private void applyLiveSettings() {
        // Drone playback gets a new drone plan so tanpura settings apply while it sounds.
        if (tanpuraOnly && playback.active()) {
            playback.update(droneExercise, droneExercise, dronePlan());
            return;
        }
        if (playback == null || !playback.active() || selected == null
                || practiceExercise().notes.isEmpty()) return;
        // Running practice is handed a fresh plan built from the current settings without
        // restarting.
        playback.update(selected, practiceExercise(), currentPlan());
        audio.setVolume(prefs.getInt("volume", 85) / 100F);
        syncPlayback();
    }

    private void tick(long run) {
        // Stops when the run changed or playback ended, so old loops die out.
        if (run != runId || !playing) return;
        // Entitlement is checked every 200 ms, so practice stops soon after access expires.
        if (!entitled()) {
            stop(); toast("Your verified access has expired. Connect to refresh your membership.");
            return;
        }
        updateTime(); handler.postDelayed(() -> tick(run), 200);
    }

    private void stop() {
        tanpuraOnly = false;
        if (droneButton != null) droneButton.setText("▶ Tanpura only");
        // Bumping runId cancels pending ticks and membership callbacks.
        runId++;
        if (playback != null) {
            // Running practice is stopped through playback; otherwise any single-note preview in
            // the audio engine is stopped.
            if (playback.active()) playback.stop();
            else if (audio != null) audio.stop();
        }
        playing = loading = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (play != null) play.setText("▶  Play from start");
        if (time != null) updateTime();
        if (selected != null) highlight();
    }

    private void hear(Swara swara) {
        // Previews are refused while practice plays so the sounds do not mix.
        if (playback.active()) {
            toast("Pause practice to preview a single swara."); return;
        }
        // Passes false as countUsage.
        stop(); authorizePractice(() -> hearAllowed(swara), false);
    }

    private void hearAllowed(Swara swara) {
        // Entitlement is checked again after authorization; rests make no sound.
        stop(); if (!entitled()) { showMembership(); return; } if (swara.rest) return;
        audio.hear(swara, tonic, practiceThaat(), fineTune, soundChoice(),
                prefs.getInt("volume", 85) / 100F, () -> { });
    }

    private void setBpm(int value) {
        // Tempo is clamped to 30 to 300, so 310 becomes 300 and 20 becomes 30.
        bpm = Math.max(30, Math.min(300, value));
        // Field and slider are updated only when they differ, so their listeners do not call back
        // here in a loop.
        if (bpmField != null && !bpmField.getText().toString().equals(bpm + "")) bpmField.setText(bpm + "");
        if (tempo != null && tempo.getProgress() != bpm - 30) tempo.setProgress(bpm - 30);
        saveSettings();
    }

    private void saveSettings() {
        // Writes all current settings at once, including the division under the current
        // tradition's key, and deletes the flute, human and meend keys.
        prefs.edit().putInt("instrumentChoice", instrumentChoice).putString("tradition", tradition)
                .putInt("melakarta", melakarta)
                .putInt("division-" + tradition, notesPerBeat).putInt("notesPerBeat", notesPerBeat)
                .putInt("notationSize", notationSize).putInt("bpm", bpm).putInt("tonic", tonic)
                .putInt("fineTune", fineTune)
                .putInt("thaat", thaat).putInt("raga", raga).putInt("language", language)
                .remove("flute").remove("human").remove("meend")
                .putBoolean("harmonium", harmonium)
                .putBoolean("loop", loop).putBoolean("metro", metro).putBoolean("sound", sound)
                .putBoolean("countin", countin).putBoolean("scroll", scroll).apply();
        // Every save pushes the new settings to any running playback.
        applyLiveSettings();
    }

    private void updateTime() {
        if (time == null || selected == null) return;
        // While playing, time since the recorded start is added; 30 s stored plus 15 s running
        // gives 45 s.
        long session = sessionMs + (playing ? SystemClock.elapsedRealtime() - started : 0);
        time.setText("SESSION " + format(session) + "  ·  TOTAL " + format(totalBase + session));
    }

    public static String format(long ms) {
        // Whole seconds only. 65000 ms reads "01:05", and from one hour the hours are shown, so
        // 3725000 ms reads "1:02:05".
        long s = ms / 1000;
        return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.ROOT, "%02d:%02d", s / 60, s % 60);
    }

    private String personalLessonKey(NativeLibrary.Exercise exercise) {
        // Personal lesson edits are stored per account, raga and lesson id.
        return "personal-lesson:" + UserCorrections.key(accountIdentity(), "raga:" + exercise.ragaId, exercise.id);
    }

    private void editPersonalLesson(NativeLibrary.Exercise exercise) {
        editPersonalLesson(exercise, "composition");
    }

    private void editPersonalLesson(NativeLibrary.Exercise exercise, String lessonType) {
        editPersonalLesson(exercise, lessonType, null);
    }

    private void editPersonalLesson(NativeLibrary.Exercise exercise, String lessonType, JSONObject initialLesson) {
        // Personal lessons belong to a raga, so a raga must be selected.
        if (!ragaSelected()) { toast("Select a raga first."); return; }
        stop();
        String owner = accountIdentity();
        // The raga id is captured so the save can detect a raga change while the editor is open.
        String ragaId = customRaga.id;
        LinearLayout fields = column(); TextView errors = text("", 14);
        LinearLayout content = column(); content.addView(errors); content.addView(fields);
        ScrollView scroller = new ScrollView(this); scroller.addView(content);
        AlertDialog editor = new AlertDialog.Builder(this)
                .setTitle(exercise == null ? "Add my raga practice" : "Edit lesson for me")
                .setView(scroller).create();
        try {
            JSONObject ragas = new JSONObject().put("ragas", new JSONArray()
                    .put(new JSONObject().put("id", ragaId).put("name", customRaga.name)));
            // Defaults for a new lesson: phrases get 4 beats in a custom tala, other types Teental
            // with 16 beats in four groups of 4; taan uses 2 swaras per beat, others 1; one empty
            // cycle fills every beat.
            JSONObject initial = exercise == null ? new JSONObject()
                    .put("lessonType", lessonType).put("ragaId", ragaId)
                    .put("tala", lessonType.equals("phrase") ? "Custom" : "Teental")
                    .put("beatsPerCycle", lessonType.equals("phrase") ? 4 : 16)
                    .put("subdivision", lessonType.equals("taan") ? 2 : 1).put("startBeat", 1)
                    .put("talaGroups", new JSONArray(lessonType.equals("phrase")
                            ? new int[] { 4 } : new int[] { 4, 4, 4, 4 }))
                    .put("cycles", new JSONArray().put(new JSONArray(Collections.nCopies(
                            lessonType.equals("phrase") ? 4 : 16, ""))))
                    : NativeLibrary.encode(exercise);
            if (initialLesson != null) {
                // An imported lesson replaces the defaults but is always moved into the selected
                // raga.
                initialLesson.put("ragaId", ragaId);
                initial = initialLesson;
            }
            new PersonalTeachingEditor(this, fields, errors, ragas, owner, initial,
                    lesson -> {
                        try {
                            // The editor may outlive a sign-in or raga change; refuse to save into the wrong scope.
                            if (!owner.equals(accountIdentity()) || !ragaSelected()
                                    || !ragaId.equals(customRaga.id)) {
                                throw new IllegalArgumentException("Account or raga changed. Reopen editor.");
                            }
                            // Stamps ownership, scope and source so availableExercises lists the
                            // lesson only for this account and raga; a new lesson gets a fresh
                            // "personal-" id.
                            lesson.put("ragaId", ragaId).put("owner", owner)
                                    .put("practiceScope", "raga:" + ragaId)
                                    .put("source", "On this device")
                                    .put("id", exercise == null ? "personal-" + UUID.randomUUID()
                                            : exercise.id);
                            NativeLibrary.Exercise cleaned = PersonalTeachingLesson.clean(lesson);
                            // A new lesson is saved to the library. An edit is stored as an
                            // override under the personal key, so the original item stays
                            // unchanged.
                            if (exercise == null) {
                                library.save(cleaned);
                                editor.dismiss();
                                open(cleaned);
                            } else {
                                prefs.edit().putString(personalLessonKey(exercise),
                                        NativeLibrary.encode(cleaned).toString()).apply();
                                correctionSource = null;
                                lessonPractice = -1;
                                editor.dismiss();
                                showPractice();
                            }
                            toast("Saved only for you in this raga on this phone.");
                        } catch (Exception error) { errors.setText(error.getMessage()); }
                    }, editor::dismiss);
            errors.setText("Saved for your account. Online copies are available to your academy teacher; other students and the original stay unchanged.");
            // Restore is offered only when an override exists for this lesson.
            if (exercise != null && prefs.contains(personalLessonKey(exercise))) {
                fields.addView(button("Restore original for me", () -> new AlertDialog.Builder(this)
                        .setMessage("Remove only your edit?")
                        .setNegativeButton("Keep", null)
                        .setPositiveButton("Restore", (dialog, id) -> {
                            prefs.edit().remove(personalLessonKey(exercise)).apply();
                            correctionSource = null;
                            lessonPractice = -1;
                            editor.dismiss();
                            showPractice();
                        }).show()));
            }
            editor.show();
        } catch (Exception error) { toast(error.getMessage()); }
    }

    private void edit(NativeLibrary.Exercise existing) { edit(existing, false); }

    private void edit(NativeLibrary.Exercise existing, boolean directValvonia) {
        if (existing != null && existing.ragaId.equals("__phrase__")) { editPhrase(existing); return; }
        // Teaching lessons are edited from their effective version, which includes any earlier
        // personal edit.
        if (existing != null && !existing.lessonType.isEmpty()) { editPersonalLesson(practiceExercise()); return; }
        // A new Hindustani item with a raga selected first asks for a type. Choosing Valvonia
        // recurses with directValvonia true so the menu is not shown again.
        if (existing == null && !isCarnatic() && ragaSelected() && !directValvonia) {
            new AlertDialog.Builder(this).setTitle("Add practice · " + customRaga.name)
                    .setItems(new String[] { "Valvonia", "Composition", "Taan", "Vistaar", "Songs",
                            "Phrase practice" }, (dialog, item) ->
                            { if (item == 0) edit(null, true);
                              else editPersonalLesson(null, item == 1 ? "composition" : item == 2 ? "taan"
                                    : item == 3 ? "vistar" : item == 4 ? "song" : "phrase"); }).show(); return; }
        if (isCarnatic()) { editCarnatic(existing); return; }
        stop();
        LinearLayout sheet = column(); sheet.setPadding(dp(16), 0, dp(16), 0);
        Spinner place = addScopeChoice(sheet);
        EditText title = new EditText(this), aroha = new EditText(this), avaroha = new EditText(this);
        title.setHint("Valvonia title");
        aroha.setHint("Aroha · S R G M | P D N S'");
        avaroha.setHint("Avaroha · S' N D P | M G R S");
        aroha.setMinLines(3); avaroha.setMinLines(3);
        sheet.addView(title);
        sheet.addView(new NativeSwaraEntry(this, aroha, avaroha));
        sheet.addView(aroha); sheet.addView(avaroha);
        sheet.addView(text("My alankars stay on this device. Export JSON for a backup. Example: S R | R G | G M; reverse: M G | G R | R S. Put spaces between notes. The − Extend button sustains the preceding note. Optional typed - remains a rest for older files. Use lowercase r g d n for komal, M^ for teevra, a leading apostrophe for lower octaves ('S) and a trailing apostrophe for upper octaves (S'). Attached commas such as S, still work. Use | for phrases.", 11));
        // An existing item's first two sections fill the two fields as text.
        if (existing != null) { title.setText(existing.title);
            aroha.setText(NativeLibrary.sectionText(existing.sections.get(0)));
            avaroha.setText(NativeLibrary.sectionText(existing.sections.get(1))); }
        ScrollView scroll = new ScrollView(this); scroll.addView(sheet);
        final AlertDialog d = new AlertDialog.Builder(this)
                .setTitle(existing == null ? "Add valvonia" : "Edit valvonia").setView(scroll)
                .setPositiveButton("Save", null).setNegativeButton("Cancel", null).create();
        d.setOnShowListener(dialog -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
            // Only alankars whose source is "On this device" keep their id. Any other existing
            // valvonia is passed a null id.
            NativeLibrary.Exercise item = NativeLibrary.fromText(existing != null
                && "On this device".equals(existing.source) ? existing.id : null,
                title.getText().toString(), aroha.getText().toString(), avaroha.getText().toString());
                // Edited items keep their layout and difficulty; new ones start as "phrases" and
                // "Simple".
                item.layout = existing == null ? "phrases" : existing.layout;
                item.difficulty = existing == null ? "Simple" : existing.difficulty;
                item.owner = accountIdentity();
                // Position 1, offered only without a raga, saves the item for all thaats;
                // otherwise it takes the current addition scope.
                item.practiceScope = !ragaSelected() && place.getSelectedItemPosition() == 1
                        ? "thaats" : additionScope(); library.save(item); d.dismiss(); open(item);
            } catch (Exception error) { toast(error.getMessage()); }
        }));
        d.show();
    }

    private void addCarnaticEntry(LinearLayout sheet, EditText notes) {
        // One row of buttons per octave, lower to upper, with seven swaras each.
        for (int octave = -1; octave <= 1; octave++) {
            FlowLayout row = new FlowLayout(this, 4);
            sheet.addView(text(octave < 0 ? "Lower octave" : octave > 0 ? "Upper octave" : "Middle octave", 12));
            for (int index = 0; index < 7; index++) {
                String base = "SRGMPDN".charAt(index) + "";
                // Lower-octave tokens get a leading apostrophe and upper-octave tokens a trailing
                // one, for example 'S and S'.
                final String token = octave < 0 ? "'" + base : octave > 0 ? base + "'" : base;
                // Sa and Pa, positions 0 and 4, carry no variant number; the others show the
                // current melakarta's variant.
                String variants = index == 0 || index == 4 ? ""
                        : CarnaticMusic.variants(melakarta)[index] + "";
                String label = Swara.label(index, language, true) + variants;
                row.addView(button((octave < 0 ? "'" : "") + label + (octave > 0 ? "'" : ""),
                        () -> insertCarnaticNote(notes, token + " ")));
            }
            sheet.addView(row);
        }
        FlowLayout controls = new FlowLayout(this, 4);
        controls.addView(button("⌒ Meend", () -> insertCarnaticNote(notes, "( ")));
        controls.addView(button("− Extend note", () -> insertCarnaticNote(notes, ", ")));
        controls.addView(button("New row", () -> insertCarnaticNote(notes, "\n")));
        sheet.addView(controls);
    }

    private void insertCarnaticNote(EditText notes, String token) {
        // Replaces the current selection, or inserts at the cursor when nothing is selected.
        int start = Math.max(0, notes.getSelectionStart());
        int end = Math.max(start, notes.getSelectionEnd());
        String before = notes.getText().toString().substring(0, start);
        // A space is added before the token unless the text is empty, already ends in whitespace,
        // or the token is a newline; inserting "G " after "S R" gives "S R G ".
        String prefix = before.isEmpty() || Character.isWhitespace(before.charAt(before.length() - 1))
                || token.equals("\n") ? "" : " ";
        notes.getText().replace(start, end, prefix + token);
        // The cursor moves to just after the inserted text.
        notes.setSelection(start + prefix.length() + token.length());
    }

    private void editCarnatic(NativeLibrary.Exercise existing) {
        stop();
        LinearLayout sheet = column(); sheet.setPadding(dp(16), 0, dp(16), 0);
        EditText title = new EditText(this), notes = new EditText(this);
        title.setHint("Varisai title");
        notes.setHint("S R G M | P D | N S'\nS' N D P | M G | R S");
        notes.setMinLines(5);
        notes.setGravity(Gravity.TOP);
        sheet.addView(title);
        sheet.addView(notes);
        addCarnaticEntry(sheet, notes);
        // The tala is held in an array so the spinner's lambda can change it; new items start in
        // Adi.
        String[] chosen = { existing == null ? "Adi" : existing.tala };
        String[] labels = new String[Tala.ALL.length];
        int selected = 0;
        for (int index = 0; index < labels.length; index++) {
            labels[index] = Tala.ALL[index].name + " · " + Tala.ALL[index].grouping();
            if (Tala.ALL[index].name.equals(chosen[0])) selected = index;
        }
        sheet.addView(select("Taalam", labels, selected,
                picked -> chosen[0] = Tala.ALL[picked].name));
        sheet.addView(text("One complete tala cycle per line. Separate swaras with spaces; | separates angas. In Adi, enter 8 units as 4 + 2 + 2. A standalone comma holds the previous swara for one count; - is a rest. Upper: S'. Lower: 'N. Select the Melakarta for R, G, M, D and N. Example: S R G M | P , | N S'. Personal varisai stay on this device; export JSON for backup.", 12));
        if (existing != null) {
            title.setText(existing.title);
            // An existing varisai is edited from its effective version at the current melakarta.
            notes.setText(CarnaticMusic.text(effectiveCarnatic(existing)));
        }
        ScrollView scroll = new ScrollView(this); scroll.addView(sheet);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(existing == null ? "Add varisai" : "Edit varisai").setView(scroll)
                .setPositiveButton("Save", null).setNegativeButton("Cancel", null)
                .setNeutralButton(existing == null ? null : "Restore original for me", (d, id) -> {
                    if (existing != null) {
                        prefs.edit().remove(carnaticCorrectionKey(existing.id)).apply();
                        practiceSource = null; open(existing);
                    }
                }).create();
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(clicked -> {
                    try {
                        // Only device-made items keep their id; edits to other items are stored as
                        // overrides below.
                        NativeLibrary.Exercise item = CarnaticMusic.custom(existing != null
                                && "On this device".equals(existing.source) ? existing.id : null,
                                title.getText().toString(), notes.getText().toString(), chosen[0]);
                        item.owner = accountIdentity();
                        // The item is scoped to the current melakarta, so it is listed only there.
                        item.practiceScope = "melakarta:" + melakarta;
                        if (existing != null) {
                            // An existing varisai is saved as a per-account edit and the original
                            // stays in the library.
                            prefs.edit().putString(carnaticCorrectionKey(existing.id),
                                    NativeLibrary.encode(item).toString()).apply();
                            practiceSource = null; dialog.dismiss(); open(existing); return;
                        }
                        library.save(item); dialog.dismiss(); open(item);
                    } catch (Exception error) { toast(error.getMessage()); }
                }));
        dialog.show();
    }

    private void loadAssignedCache() {
        if (prefs == null || account == null) return;
        String identity = accountIdentity();
        // Reloads only when the account changes; everything below resets the caches for the new
        // account.
        if (assignmentIdentity.equals(identity)) return;
        assignmentIdentity = identity; assignmentChecked = 0; assignmentRun++;
        assignedExercises.clear(); assignedHidden.clear(); assignedRagas.clear();
        // An assigned raga from the previous account cannot stay selected.
        if (customRaga != null && customRaga.id.startsWith("assigned-raga:")) {
            customRaga = null; selected = null;
        }
        if (account.signedIn()) {
            // Cached assignments are read only for signed-in users; unreadable data leaves the
            // caches empty.
            try { readAssignments(new JSONObject(prefs.getString("teacher-assignments:" + identity, "{}"))); }
            catch (Exception ignored) { }
        }
        // A selected assigned item that the new account lacks is closed.
        if (selected != null && selected.id.startsWith("assigned:")
                && !assignedExercises.containsKey(selected.id)) { stop(); selected = null; }
    }

    private void readAssignments(JSONObject data) throws Exception {
        // Results are collected in local collections first, so a parse error in the ragas throws
        // before any field is changed.
        List<CustomRaga> ragas = new ArrayList<>();
        JSONArray ragaItems = data.optJSONArray("ragas");
        if (ragaItems != null) for (int index = 0; index < ragaItems.length(); index++) {
            CustomRaga raga = CustomRaga.read(ragaItems.getJSONObject(index));
            raga.predefined = true; ragas.add(raga);
        }
        assignedRagas.clear(); assignedRagas.addAll(ragas);
        if (customRaga == null) {
            String savedId = prefs.getString("custom-raga-id", "");
            // A saved selection that names an assigned raga is restored once the assigned ragas
            // are known.
            for (CustomRaga raga : assignedRagas) if (raga.id.equals(savedId)) customRaga = raga;
        }
        Map<String, NativeLibrary.Exercise> exercises = new LinkedHashMap<>();
        Set<String> hidden = new HashSet<>();
        JSONArray items = data.optJSONArray("items");
        JSONArray hiddenItems = data.optJSONArray("hidden");
        if (items != null) for (int index = 0; index < items.length(); index++) {
            NativeLibrary.Exercise exercise = NativeLibrary.decode(items.getJSONObject(index));
            exercises.put(exercise.id, exercise);
        }
        if (hiddenItems != null) for (int index = 0; index < hiddenItems.length(); index++)
            hidden.add(hiddenItems.getString(index));
        // The assigned maps are replaced together, then both practice caches are cleared so
        // corrections rebuild.
        assignedExercises.clear(); assignedExercises.putAll(exercises);
        assignedHidden.clear(); assignedHidden.addAll(hidden);
        correctionSource = null; practiceSource = null;
    }

    private void syncAssignments(boolean manual) {
        if (isCarnatic() || account == null || prefs == null) return;
        loadAssignedCache();
        // Except on a manual sync, the server is polled at most once per 60 seconds. Carnatic
        // mode and signed-out users never poll.
        if (!account.signedIn() || (!manual
                && System.currentTimeMillis() - assignmentChecked < 60_000)) return;
        assignmentChecked = System.currentTimeMillis();
        // The identity and run number are captured so a stale reply can be recognised.
        final String identity = assignmentIdentity; final int run = ++assignmentRun;
        new Thread(() -> {
            try {
                // The network call runs on this thread; any failure is ignored.
                JSONObject data = account.assignments();
                runOnUiThread(() -> {
                    // Drop responses from an older request or for a different account.
                    if (isDestroyed() || run != assignmentRun || !identity.equals(accountIdentity())
                            || !data.optString("email").equalsIgnoreCase(account.email())) return;
                    try {
                        String encoded = data.toString();
                        // An unchanged reply leaves everything as it is, so the screen is not
                        // rebuilt.
                        if (encoded.equals(prefs.getString("teacher-assignments:" + identity, ""))) return;
                        readAssignments(data);
                        // The reply is cached only after it parsed.
                        prefs.edit().putString("teacher-assignments:" + identity, encoded).apply();
                        stop();
                        // A selection that became hidden or no longer assigned is closed before
                        // the screen is rebuilt.
                        if (selected != null && (assignedHidden.contains(selected.id)
                                || selected.id.startsWith("assigned:")
                                        && !assignedExercises.containsKey(selected.id)))
                            selected = null;
                        if (selected != null) showPractice();
                        else if (body != null && !homeVisible) showCatalog("");
                    } catch (Exception ignored) { }
                });
            } catch (Exception ignored) { }
        }, "Teacher assignments").start();
    }

    private void syncLibrary() { syncCatalog(true); }

    private void syncCatalog(boolean manual) {
        // Assignments are synced first, even when the library part is skipped below.
        syncAssignments(manual);
        if (isCarnatic() || library == null || catalogLoading) return;
        // Automatic checks run at most once per 60 seconds; manual ones always run.
        if (!manual && System.currentTimeMillis() - lastLibraryCheck < 60_000L) return;
        lastLibraryCheck = System.currentTimeMillis();
        catalogLoading = true;
        if (manual) toast("Checking shared ragas and alankars…");
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL("https://music-app.example/resources/practice-catalog?includeRagaAlankars=1").openConnection();
                // Ten-second connect and read timeouts, no redirects, and only a 200 response is
                // accepted.
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(10_000);
                connection.setInstanceFollowRedirects(false);
                if (connection.getResponseCode() != 200) throw new IOException("Shared library unavailable. Offline library kept.");
                JSONObject response;
                try (InputStream in = connection.getInputStream()) {
                    // The body is read up to 4,000,000 characters.
                    response = new JSONObject(NativeLibrary.read(in, 4_000_000));
                }
                JSONArray shared = response.getJSONArray("library");
                JSONArray reviewedRagas = response.getJSONArray("ragas");
                // More than 300 ragas are rejected, and every raga is parsed once so a bad entry
                // fails before anything is written.
                if (reviewedRagas.length() > 300) throw new IOException("Library too large");
                for (int index = 0; index < reviewedRagas.length(); index++)
                    CustomRaga.read(reviewedRagas.getJSONObject(index));
                // Ragas are written to a temporary file and synced to disk, then renamed into
                // place only after the library merge.
                File ragaCache = new File(getFilesDir(), "reviewed-ragas.tmp");
                try (FileOutputStream out = new FileOutputStream(ragaCache)) {
                    out.write(reviewedRagas.toString().getBytes("UTF-8"));
                    out.getFD().sync();
                }
                runOnUiThread(() -> {
                    catalogLoading = false;
                    if (isDestroyed()) return;
                    // While playback is active the update is not applied; a manual sync asks the
                    // user to stop first.
                    if (playback.active()) {
                        if (manual) toast("Stop playback, then sync to apply the library update.");
                        return;
                    }
                    try {
                        library.mergeShared(shared);
                        // A failed rename throws, so the update is reported as not applied.
                        if (!ragaCache.renameTo(new File(getFilesDir(), "reviewed-ragas.json")))
                            throw new IOException();
                        // customRaga is reloaded from the new data so the selection picks up any
                        // revised paths.
                        customRaga = null;
                        restoreCustomRaga(); customCopyId = "";
                        if (selected == null && !homeVisible) showCatalog("");
                        if (manual) toast("Shared ragas and alankars updated. Personal edits kept.");
                    } catch (Exception ignored) {
                        if (manual) toast("Could not apply update. Retry sync.");
                    }
                });
            } catch (Exception ignored) {
                // Any download or validation failure keeps the offline library.
                runOnUiThread(() -> { catalogLoading = false; if (manual) toast("Cannot connect. Offline library kept."); });
            } finally {
                if (connection != null) connection.disconnect();
            }
        }, "Shared library sync").start();
    }
    private void importFile() {
        stop();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any file type can be picked; the content decides how it is read.
        intent.setType("*/*");
        // 41: open a file to import
        startActivityForResult(intent, 41);
    }
    private void export() {
        if (selected == null) return;
        stop();
        try {
            // Exports the selected item, not the corrected version, indented by two spaces.
            exportText = NativeLibrary.encode(selected).toString(2);
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/json");
            intent.putExtra(Intent.EXTRA_TITLE, "valvonia.json");
            // 42: create a file for export
            startActivityForResult(intent, 42);
        } catch (Exception e) {
            toast("Could not export this valvonia.");
        }
    }
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // 43: returning from checkout
        if (request == 43) {
            membershipSession.clear();
            allowance().clear();
            checkOpeningMembership();
            return;
        }
        // Cancelled pickers and missing data end here quietly.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        try {
            if (request == 41) {
                String text;
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    // Imports are read up to 256 KiB.
                    text = NativeLibrary.read(in, 256 * 1024);
                }
                if (!isCarnatic() && text.trim().startsWith("{")) {
                    JSONObject imported = new JSONObject(text);
                    // JSON with any of these keys is treated as a composition and needs a selected
                    // raga.
                    if (imported.has("format") || imported.has("lines")
                        || imported.has("lessonType") || imported.has("composition")) {
                        if (!ragaSelected()) throw new IllegalArgumentException(
                            "Choose the destination raga, then import again.");
                        JSONObject lesson = CompositionImport.read(text, customRaga.id);
                        PersonalTeachingLesson.clean(lesson);
                        editPersonalLesson(null, lesson.optString("lessonType", "composition"), lesson);
                        return;
                    }
                }
                NativeLibrary.Exercise imported;
                if (text.trim().startsWith("{")) {
                    // Other JSON must be an encoded exercise. Carnatic text drops a leading
                    // "VARISAI:" label and is read in Adi tala.
                    imported = NativeLibrary.decode(new JSONObject(text));
                } else if (isCarnatic()) {
                    imported = CarnaticMusic.custom(null, "Imported varisai",
                        text.replaceFirst("(?i)^\\s*VARISAI\\s*:\\s*", ""), "Adi");
                } else {
                    // Hindustani text needs both labels in any case and may span lines, so "AROHA:
                    // S R G" followed by "AVAROHA: G R S" gives the paths "S R G" and "G R S".
                    Matcher matcher = Pattern.compile("(?is)^\\s*AROHA\\s*:\\s*(.*?)\\s*AVAROHA\\s*:\\s*(.*?)\\s*$").matcher(text);
                    if (!matcher.matches()) throw new IllegalArgumentException("Text files need AROHA: and AVAROHA: labels");
                    imported = NativeLibrary.fromText(null, "Imported valvonia", matcher.group(1), matcher.group(2));
                }
                // Imports become device items of the current tradition, owned by this account and
                // scoped to the current scale or melakarta.
                imported.source = "On this device";
                imported.tradition = tradition;
                if (!isCarnatic()) {
                    imported.owner = accountIdentity();
                    imported.practiceScope = additionScope();
                }
                if (isCarnatic()) {
                    imported.category = "My Varisai";
                    imported.owner = accountIdentity();
                    imported.practiceScope = "melakarta:" + melakarta;
                }
                library.save(imported);
                open(imported);
            } else if (request == 42) {
                try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                    // The export text is written as UTF-8.
                    out.write(exportText.getBytes("UTF-8"));
                }
                toast("Valvonia exported.");
            }
        } catch (Exception e) {
            // The exception's own message is shown when it has one.
            toast(e.getMessage() == null ? "The file could not be opened." : e.getMessage());
        }
    }
    /**
     * Plan buttons take their prices from the Play billing helper; restoring purchases needs a
     * signed-in account.
     */
    private void showPlayMembership() {
        stop();
        LinearLayout root = column();
        root.setPadding(dp(18), dp(8), dp(18), dp(8));
        root.addView(text("Saralai Varisai Studio Premium", 22));
        root.addView(text("All features free for two minutes daily without login. Premium gives unlimited practice in this app. Subscriptions renew through Google Play until cancelled.", 14));
        root.addView(button(account.signedIn() ? "Your account" : "Google / email login", this::showAccount));
        root.addView(button("Monthly · " + playBilling.price("monthly"), () -> subscribe("monthly")));
        root.addView(button("Yearly · " + playBilling.price("yearly"), () -> subscribe("yearly")));
        root.addView(text("The final price, currency, billing period and renewal terms are shown by Google Play before payment. No payment is taken by this app directly.", 12));
        root.addView(button("Restore purchases", () -> { if (!account.signedIn()) { showAccount(); return; } playBilling.restore(); }));
        root.addView(button("Manage Google Play subscription", () -> playBilling.manage()));
        root.addView(button("Privacy policy", () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://music-app.example/privacy")))));
        root.addView(button("Delete account", this::deleteAccountRequest));
        ScrollView scroll = new ScrollView(this); scroll.addView(root);
        new AlertDialog.Builder(this).setView(scroll).setPositiveButton("Close", null).show();
    }
    private void addPlayAccount(LinearLayout root, TextView status, AlertDialog dialog) {
        // Adds the account actions, starts a membership check whose result fills the status, and
        // then restores Play purchases.
        root.addView(button("Refresh membership", () -> refreshAccount(status, false)));
        root.addView(button("Restore Google Play purchases", () -> playBilling.restore()));
        root.addView(button("Monthly · " + playBilling.price("monthly"), () -> subscribe("monthly")));
        root.addView(button("Yearly · " + playBilling.price("yearly"), () -> subscribe("yearly")));
        root.addView(button("Manage Google Play subscription", () -> playBilling.manage()));
        root.addView(button("Verify email", () -> accountWork(() -> {
            try { account.verifyEmail();
                runOnUiThread(() -> status.setText("Verification email sent. Check your inbox and refresh membership."));
            } catch (Exception e) { runOnUiThread(() -> status.setText(e.getMessage())); }
        })));
        root.addView(button("Delete account", this::deleteAccountRequest));
        // Sign-out stops playback, resets per-account caches and membership, and reopens the
        // account dialog in its signed-out form.
        root.addView(button("Sign out", () -> { stop(); account.signout(); correctionAccountChanged(); membershipSession.clear(); verifiedUntil = 0; dialog.dismiss(); showAccount(); }));
        membershipSession.check(accountIdentity(), account::access,
            (access, error) -> runOnUiThread(() -> { if (isDestroyed()) return;
                if (error == null) accountStatus(status, access); else status.setText(
                    "Reconnect to verify premium access. Your daily free practice remains available."); }));
        playBilling.restore();
    }
    
    private void deleteAccountRequest() {
        // Deletion is requested by email; if no app can handle the mail link, a web page opens
        // instead.
        new AlertDialog.Builder(this).setTitle("Delete your account")
            .setMessage("Request deletion of your Example Music login and associated data from your registered email. If you have a Google Play subscription, cancel future renewals in Google Play separately.")
            .setPositiveButton("Request deletion", (dialog, which) -> {
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:deletion@music-app.example?subject=Example%20Music%20Account%20Deletion"));
                try { startActivity(email); } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://music-app.example/account-deletion")));
                }
            }).setNegativeButton("Cancel", null).show();
    }
    private TextView priceOffer() {
        SpannableString price = new SpannableString("₹399/month → ₹199/month\n₹3,999/year → ₹1,999/year\n50% off");
        // The two original prices are struck through using offsets computed from the literal
        // texts, so the spans line up with the string.
        price.setSpan(new StrikethroughSpan(), 0, "₹399/month".length(), 0);
        int year = "₹399/month → ₹199/month\n".length();
        price.setSpan(new StrikethroughSpan(), year, year + "₹3,999/year".length(), 0);
        TextView view = text("", 17); view.setText(price); return view;
    }
    private void showMembership() { stop(); LinearLayout root = column();
        root.setPadding(dp(20), dp(8), dp(20), dp(8));
        root.addView(text("Your practice account", 22));
        root.addView(text(account.signedIn() ? account.email() : "Two minutes daily without login. Sign in for subscriptions or granted access.", 14));
        // membershipDialog is assigned below, before the dialog is shown, so this button can
        // dismiss it.
        root.addView(button(account.signedIn() ? "Manage email account" : "Email login / Register", () -> { membershipDialog.dismiss(); showAccount(); }));
        root.addView(text("2 minutes free daily without login. Choose a plan to see your local currency price before payment. Razorpay subscriptions renew automatically until cancelled.", 14));
        root.addView(button("Monthly · View local price", () -> subscribe("monthly")));
        root.addView(button("Yearly · View local price", () -> subscribe("yearly")));
        root.addView(button("Pay / retry renewal", this::payRenewal));
        root.addView(button("Manage / cancel subscription", this::manageSubscription));
        root.addView(text("Practice runs independently on your phone. Enjoy two minutes of practice each day without login. Sign in to subscribe or use complimentary access. Connect once when opening the app to verify membership. Then practice works offline until your verified access expires. Refresh membership online after renewing.", 12));
        root.addView(button("Sound credits", () -> { try (InputStream in = getAssets().open("native/CREDITS.txt")) {
            new AlertDialog.Builder(this).setTitle("Sound credits").setMessage(NativeLibrary.read(in, 10000)).setPositiveButton("Close", null).show(); } catch (Exception ignored) {} }));
        membershipDialog = new AlertDialog.Builder(this).setView(root).setPositiveButton("Close", null).create();
        membershipDialog.show(); }
    /**
     * The access state is fetched on a background thread. Subscriptions already marked for
     * cancellation or not in a renewing status (created, active, authenticated, pending, halted)
     * get no cancel button.
     */
    private void manageSubscription() { if (!account.signedIn()) { showAccount(); return; } toast("Checking this app's subscriptions…"); accountWork(() -> { try { JSONObject state = account.access();
        runOnUiThread(() -> { try { LinearLayout list = column(); list.setPadding(dp(16), dp(10), dp(16), dp(10));
            list.addView(text("Saralai Varisai Studio subscription", 20));
            list.addView(text("Subscriptions apply only to this app. Cancellation keeps any remaining paid access.", 13));
            JSONArray subscriptions = state.optJSONArray("subscriptions"); int active = 0;
            if (subscriptions != null) for (int index = 0; index < subscriptions.length(); index++) {
                JSONObject item = subscriptions.getJSONObject(index); String id = item.getString("id"); String status = item.optString("status");
                if (item.optBoolean("cancelRequested") || !Arrays.asList("created", "active", "authenticated", "pending", "halted").contains(status)) continue;
                active++; list.addView(button("Cancel " + item.optString("billingPeriod", "monthly") + " renewal", () -> new AlertDialog.Builder(this)
                    .setTitle("Cancel future renewals?").setMessage("Any remaining paid access continues until its expiry.")
                    .setNegativeButton("Keep subscription", null)
                    .setPositiveButton("Cancel renewal", (dialog, which) -> accountWork(() -> { try { account.cancelSubscription(id); membershipSession.clear();
                        runOnUiThread(() -> { toast("Future renewals cancelled. Paid access remains until expiry.");
                            checkOpeningMembership(); }); } catch (Exception e) { runOnUiThread(() -> toast(e.getMessage())); } })).show()));
            }
            if (active == 0) list.addView(text("No renewing subscription for this app.", 14));
            new AlertDialog.Builder(this).setView(list).setPositiveButton("Close", null).show(); }
        catch (Exception e) { toast("Could not read subscriptions. Please refresh Account."); } });
    } catch (Exception error) { runOnUiThread(() -> toast(error.getMessage())); } }); }
    private void subscribe(String billingPeriod) { if (!account.signedIn()) { showAccount(); return; }
        // checkoutPending keeps repeated taps from starting several requests while prices load.
        if (checkoutPending) return; checkoutPending = true;
        toast("Preparing secure Razorpay checkout…");
        accountWork(() -> { try { JSONObject prices = account.pricing();
            runOnUiThread(() -> { checkoutPending = false; showLocalPrice(billingPeriod, prices); });
        } catch (Exception error) { runOnUiThread(() -> { checkoutPending = false; toast(error.getMessage()); }); } }); }
    private void showLocalPrice(String billingPeriod, JSONObject prices) {
        // Labels are read from keys built from the period, such as "monthlyLabel" and
        // "monthlyOriginalLabel".
        new AlertDialog.Builder(this).setTitle("Confirm subscription price")
            .setMessage(prices.optString(billingPeriod + "Label") + " / " +
                (billingPeriod.equals("monthly") ? "month" : "year") + "\n50% off " +
                prices.optString(billingPeriod + "OriginalLabel") + "\nBilled in " +
                prices.optString("currency") + ". Renews automatically until cancelled. Existing subscriptions keep their agreed price.")
            .setNegativeButton("Cancel", null)
            .setNeutralButton("Change currency", (dialog, which) -> {
                JSONArray currencies = prices.optJSONArray("currencies"); if (currencies == null) return;
                String[] names = new String[currencies.length()];
                for (int index = 0; index < names.length; index++) names[index] = currencies.optString(index);
                new AlertDialog.Builder(this).setTitle("Billing currency").setItems(names, (picker, chosen) ->
                    accountWork(() -> { try { JSONObject localized = account.pricing(names[chosen]);
                        runOnUiThread(() -> showLocalPrice(billingPeriod, localized)); } catch (Exception error) { runOnUiThread(() -> toast(error.getMessage())); } })).show(); })
            .setPositiveButton("Continue to Razorpay", (dialog, which) -> beginQuotedCheckout(billingPeriod, prices)).show();
    }

    private void beginQuotedCheckout(String plan, JSONObject draft) {
        if (checkoutPending) return;
        checkoutPending = true;
        accountWork(() -> {
            try {
                // The quote the user confirmed is sent with the checkout request.
                JSONObject job = account.checkout(plan, draft);
                runOnUiThread(() -> {
                    checkoutPending = false;
                    Intent intent = new Intent(this, PremiumPaymentActivity.class);
                    intent.putExtra("checkout", job.toString());
                    // The checkout result arrives in onActivityResult, which refreshes membership.
                    startActivityForResult(intent, 43);
                });
            } catch (Exception ex) { runOnUiThread(() -> { checkoutPending = false; toast(ex.getMessage()); }); }
        });
    }

    /**
     * One new thread per call; callers post results back with runOnUiThread.
     */
    private void accountWork(Runnable action) { new Thread(action, "Email account").start(); }

    private void showAccount() {
        // Per-account caches are brought up to date before the dialog reads them.
        correctionAccountChanged();
        stop();
        LinearLayout box = column();
        box.setPadding(dp(16), 0, dp(16), 0);
        TextView status = text(account.signedIn() ? "Registered email: " + account.email()
            : "Use your Lotus Raga email and password on web and Android.", 14);
        box.addView(status);
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle("Your practice account").setView(box)
            .setNegativeButton("Close", null).create();
        if (account.signedIn()) {
            box.addView(button("Refresh membership", () -> refreshAccount(status, false)));
            box.addView(button("Pay / retry renewal", this::payRenewal));
            box.addView(button("Send email verification", () -> accountWork(() -> { try { account.verifyEmail();
                runOnUiThread(() -> status.setText("Verification email sent. Check your inbox, then refresh membership.")); }
                catch (Exception e) { runOnUiThread(() -> status.setText(e.getMessage())); } })));
            Button refreshAllowance = button("Refresh daily allowance", () -> refreshAccount(status, false));
            box.addView(refreshAllowance);
            // The status text shows the result of a membership check started when the dialog
            // opens.
            membershipSession.check(accountIdentity(), account::access, (result, error) -> runOnUiThread(() -> {
                if (isDestroyed()) return;
                if (error != null) status.setText("Connect to verify your account. After verification, practice works offline.");
                else { accountStatus(status, result); refreshAllowance.setEnabled(true); }
            }));
            box.addView(button("Monthly premium · Local price", () -> subscribe("monthly")));
            box.addView(button("Annual premium · Local price", () -> subscribe("yearly")));
            box.addView(button("Sign out", () -> { stop(); account.signout(); correctionAccountChanged();
                // Sign-out also clears the daily allowance and the membership cache before
                // reopening the dialog.
                membershipSession.clear(); allowance().clear(); verifiedUntil = 0; dlg.dismiss(); showAccount(); }));
        } else {
            box.addView(button("Continue with Google / Gmail", () -> googleLogin(dlg, status)));
            box.addView(text("Or use email and password", 12));
            EditText email = new EditText(this), password = new EditText(this);
            email.setHint("Registered email address"); email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            password.setHint("Password"); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            box.addView(email); box.addView(password);
            // The same fields drive two buttons, Sign in and Create account, differing only in the
            // create flag.
            for (boolean create : new boolean[]{false, true}) {
                Button go = button(create ? "Create account" : "Sign in", () -> {});
                go.setOnClickListener(v -> {
                    String e = email.getText().toString().trim(), p = password.getText().toString();
                    // Requires a valid email address and a password of at least six characters
                    // before any request is made.
                    if (!Patterns.EMAIL_ADDRESS.matcher(e).matches() || p.length() < 6) {
                        status.setText("Enter your email and a password of at least six characters."); return;
                    }
                    // The button stays disabled while the request runs and is re-enabled only on
                    // failure.
                    go.setEnabled(false);
                    accountWork(() -> { try { account.login(e, p, create); runOnUiThread(() -> {
                        // On success the password field is cleared, caches are reset and
                        // membership is checked.
                        password.setText(""); dlg.dismiss(); correctionAccountChanged(); membershipSession.clear(); showAccount(); checkOpeningMembership(); });
                    } catch (Exception ex) { runOnUiThread(() -> { status.setText(ex.getMessage()); go.setEnabled(true); }); } });
                });
                box.addView(go);
            }
            box.addView(button("Forgot password?", () -> {
                String e = email.getText().toString().trim();
                // A reset needs a valid email address.
                if (!Patterns.EMAIL_ADDRESS.matcher(e).matches()) { status.setText("Enter your registered email first."); return; }
                accountWork(() -> { try { account.reset(e); runOnUiThread(() -> status.setText("If an account exists, a reset link will arrive in your inbox.")); }
                    catch (Exception ex) { runOnUiThread(() -> status.setText(ex.getMessage())); } });
            }));
        }
        box.addView(text("2 minutes free daily without login. Choose a plan to see your local currency price before payment. Razorpay subscriptions renew automatically until cancelled.", 12));
        dlg.show();
    }

    private GoogleSignIn googleSession() { return ((RiyazApplication) getApplication()).googleSignIn(); }

    private void googleLogin(AlertDialog dlg, TextView status) {
        googleDialog = dlg;
        googleInfo = status;
        // The status message depends on whether start() returns true; success is reported later
        // through googleObserver.
        if (googleSession().start())
            status.setText("Opening secure Google sign-in in your browser…");
        else
            status.setText("Finish Google sign-in in your browser, then return here. It can take a few seconds to connect.");
    }

    private void refreshAccount(TextView status, boolean preview) {
        status.setText("Checking your registered account…");
        accountWork(() -> {
            // preview selects the trial call instead of a membership refresh.
            try { JSONObject access = preview ? account.trial() : account.refreshMembership();
                runOnUiThread(() -> accountStatus(status, access)); }
            catch (Exception e) { runOnUiThread(() -> status.setText(e.getMessage())); }
        });
    }

    private void accountStatus(TextView status, JSONObject access) {
        // The response is recorded for the current identity and the allowance is re-verified
        // before the text is built.
        membershipSession.record(access, accountIdentity());
        allowance().verify(accountIdentity());
        updateSessionStatus();
        if (access.optBoolean("enabled")) {
            // verifiedUntil takes expiresAt only when access is granted, otherwise 0; practice
            // stops if entitlement ended.
            verifiedUntil = access.optBoolean("access") ? access.optLong("expiresAt") : 0L;
            if (!entitled()) stop();
        }
        String state = access.optString("state"), line;
        // Complimentary access is checked first, then whether the service is enabled, then the
        // named state; any other state counts as connected without a subscription.
        if (access.optBoolean("complimentary")) line = "Complimentary access from Lotus Raga · unlimited practice.";
        else if (!access.optBoolean("enabled")) line = "Preview access. Trials and payments are not activated yet.";
        else if (state.equals("owner")) line = "Owner access is active.";
        else if (state.equals("verify-email")) line = "Verify your email, then refresh membership.";
        else if (state.equals("trial")) line = "Daily practice: " + format(dailyRemaining()) + " remaining today";
        else if (state.equals("subscribed")) line = "Subscription active until " + new Date(access.optLong("expiresAt"));
        else if (state.equals("new")) line = "Daily free practice: " + format(dailyRemaining()) + " remaining today.";
        else line = "No active subscription. Your account is connected.";
        // Any state that leaves the user not entitled is replaced by this prompt.
        if (!entitled()) line = "Connect to refresh your daily allowance, or subscribe for unlimited practice.";
        status.setText("Registered email: " + account.email() + "\n" + line
            + (access.optBoolean("complimentary") ? "" : "\n" + access.optString("renewalMessage")));
    }

    private void payRenewal() {
        if (!account.signedIn()) { showAccount(); return; }
        toast("Checking renewal payment…");
        accountWork(() -> {
            try {
                JSONObject link = account.renewPayment();
                // An already paid renewal skips the browser and refreshes membership directly.
                if (link.optBoolean("alreadyPaid")) { runOnUiThread(this::refreshAfterRenewal); return; }
                Uri url = Uri.parse(link.getString("paymentUrl"));
                // The link must use https and one of three payment hosts; any other link throws
                // before a browser opens.
                if (!"https".equals(url.getScheme()) || !Arrays.asList("rzp.io", "razorpay.com", "api.razorpay.com").contains(url.getHost()))
                    throw new IOException("Payment link could not be verified.");
                // The pending flag makes onResume refresh membership after the user returns.
                runOnUiThread(() -> { renewalBrowserPending = true; startActivity(new Intent(Intent.ACTION_VIEW, url)); });
            } catch (Exception e) { runOnUiThread(() -> toast(e.getMessage())); }
        });
    }

    private void refreshAfterRenewal() {
        String identity = accountIdentity();
        accountWork(() -> {
            try { JSONObject access = account.refreshMembership(); runOnUiThread(() -> {
                // The result is dropped if the account changed while the request ran.
                if (!identity.equals(accountIdentity())) return;
                membershipSession.clear(); membershipSession.record(access, identity);
                allowance().verify(identity); updateSessionStatus();
                toast(access.optBoolean("renewalRequired") ? "Renewal is still awaiting payment. Refresh Account shortly after paying." : "Membership updated.");
            }); } catch (Exception e) { runOnUiThread(() -> toast(e.getMessage())); }
        });
    }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    @Override protected void onResume() {
        super.onResume();
        if (studentPracticeSync != null) studentPracticeSync.schedule();
        // On each resume the account caches, Google observer and membership check are refreshed,
        // and Hindustani mode starts a throttled library sync.
        if (account != null) { correctionAccountChanged(); googleSession().observe(googleObserver); googleSession().resume(); checkOpeningMembership(); }
        if (!isCarnatic()) syncCatalog(false);
        if (playBilling != null) playBilling.restore();
        // Playback reports changes through syncPlayback while the activity is visible.
        if (playback != null) playback.observe(this::syncPlayback);
        if (renewalBrowserPending && account != null && account.signedIn()) {
            renewalBrowserPending = false;
            refreshAfterRenewal();
        }
    }

    @Override protected void onPause() { if (practiceTools != null) practiceTools.onPause(); super.onPause(); }

    /**
     * Detaching stops playback and sign-in from calling into a stopped activity.
     */
    @Override protected void onStop() { googleSession().detach(googleObserver); if (playback != null) playback.observe(null); super.onStop(); }

    @Override protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("tradition", tradition);
        if (selected != null) {
            bundle.putString("exercise", selected.id);
            bundle.putInt("index", index);
            bundle.putInt("rounds", rounds);
            // The saved session time includes the part still running.
            bundle.putLong("session", sessionMs + (playing ? SystemClock.elapsedRealtime() - started : 0));
            bundle.putLong("base", totalBase);
        }
    }

    @Override protected void onDestroy() {
        if (studentPracticeSync != null) studentPracticeSync.close();
        // Only API 33 and up registered a back callback.
        if (Build.VERSION.SDK_INT >= 33 && appBackCallback != null)
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(appBackCallback);
        if (playBilling != null) playBilling.close();
        googleSession().detach(googleObserver);
        if (playback != null) playback.observe(null);
        // Unregistering is wrapped because onCreate can return early before the receiver is
        // registered.
        try { unregisterReceiver(noisy); } catch (Exception ignored) {}
        super.onDestroy();
    }

    @Override public void onBackPressed() { navigateBack(); }

    private PlaybackPlan dronePlan() {
        // A single middle-octave Sa at 60 BPM with note sound and metronome off, so only the
        // tanpura is heard.
        return new PlaybackPlan(Collections.singletonList(new Swara(0,0,0)), 60, 1, tonic, 0,
            soundChoice(), false, false, true, Tala.COMMON, fineTune)
            .withTanpura(true, prefs.getString("tanpura-first", "Pa"), prefs.getInt("tanpura-volume", 35));
    }

    private void toggleTanpuraOnly() {
        // A second tap stops drone playback.
        if (tanpuraOnly && playback.active()) { stop(); return; }
        authorizePractice(() -> {
        stop(); tanpuraOnly = true; droneExercise = new NativeLibrary.Exercise();
        // The "tanpura-only" id is what onCreate looks for to return to drone mode after
        // recreation.
        droneExercise.id = "tanpura-only"; droneExercise.title = "Tanpura";
        droneExercise.notes.add(new Swara(0,0,0));
        playback.start(droneExercise, droneExercise, dronePlan(), accountIdentity(), 0, 0,
            false, prefs.getInt("volume", 85) / 100f); syncPlayback();
        }, true);
    }

    private void editPhrase(NativeLibrary.Exercise editing) {
        stop();
        String owner = accountIdentity();
        LinearLayout box = column();
        EditText notes = new EditText(this); notes.setHint("Phrase notes");
        if (editing != null) { StringBuilder old = new StringBuilder();
            for (Swara swara : editing.notes) old.append(swara.encode()).append(' ');
            notes.setText(old.toString()); }
        box.addView(text("Phrase practice", 21));
        box.addView(text("Tap notes to build a phrase. The whole phrase repeats.", 14));
        box.addView(notes); box.addView(new NativeSwaraEntry(this, notes, notes));
        ScrollView scroll = new ScrollView(this); scroll.addView(box);
        AlertDialog editor = new AlertDialog.Builder(this).setView(scroll)
            .setPositiveButton("Save phrase", null).setNegativeButton("Cancel", null).create();
        editor.setOnShowListener(dialog -> editor.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            try {
                // The editor is bound to the account it opened with.
                if (!owner.equals(accountIdentity())) throw new IllegalArgumentException("Account changed. Reopen editor.");
                // Spaces after an opening bracket are removed so a bracket stays attached to the
                // next note, then the text splits on whitespace.
                String raw = notes.getText().toString().replaceAll("\\(\\s+","(").trim();
                // Each token becomes one beat: "S R G" gives 3 beats in one group of 3.
                String[] parts = raw.isEmpty() ? new String[0] : raw.split("\\s+"); int n = parts.length;
                NativeLibrary.Exercise exercise = PersonalTeachingLesson.clean(new JSONObject()
                    .put("title", editing == null ? "My phrase" : editing.title).put("lessonType", "phrase")
                    .put("ragaId", "__phrase__").put("tala", "Custom").put("taalName", "Phrase")
                    .put("beatsPerCycle", n).put("talaGroups", new JSONArray().put(n)).put("subdivision", 1)
                    .put("cycles", new JSONArray().put(new JSONArray(Arrays.asList(parts)))).put("cycleLabels", new JSONArray().put("Phrase"))
                    .put("id", editing == null ? "personal-" + UUID.randomUUID() : editing.id).put("source", "On this device")
                    .put("owner", owner).put("practiceScope", "phrase").put("tradition", tradition));
                library.save(exercise);
                editor.dismiss();
                open(exercise);
            } catch (Exception error) { toast(error.getMessage()); }
        }));
        editor.show();
    }

    private void tanpuraSettings() {
        LinearLayout box = column();
        String[] names = {"Sa", "Komal Re", "Re", "Komal Ga", "Ga", "Ma", "Teevra Ma", "Pa", "Komal Dha", "Dha", "Komal Ni", "Ni"};
        // The text is fixed and not read from the tanpura settings.
        box.addView(text("One pluck every 3.25 seconds", 14));
        // The first-string choice and the volume are saved at once and applied to any running
        // playback.
        box.addView(select("First string", names, Math.max(0, Arrays.asList(names).indexOf(prefs.getString("tanpura-first", "Pa"))), position -> {
            prefs.edit().putString("tanpura-first", names[position]).apply(); applyLiveSettings();
        }));
        SeekBar volume = new SeekBar(this); volume.setMax(100); volume.setProgress(prefs.getInt("tanpura-volume", 35));
        volume.setContentDescription("Tanpura volume");
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar s, int p, boolean user){
            if (user) { prefs.edit().putInt("tanpura-volume", p).apply(); applyLiveSettings(); } }
            public void onStartTrackingTouch(SeekBar s){} public void onStopTrackingTouch(SeekBar s){} });
        box.addView(volume);
        new AlertDialog.Builder(this).setTitle("Tanpura").setView(box).setPositiveButton("Done", null).show();
    }

    private void showPhrases() {
        LinearLayout box = column(); AlertDialog[] holder = new AlertDialog[1];
        box.addView(button("+ Add phrase notes", () -> { holder[0].dismiss(); editPhrase(null); }));
        // Lists this account's phrases for the current tradition, leaving out removed ones.
        for (NativeLibrary.Exercise item : library.exercises) if (item.lessonType.equals("phrase")
            && item.owner.equals(accountIdentity()) && item.tradition.equals(tradition)
            && !prefs.getString("removed-practice:" + accountIdentity(), "|").contains("|" + item.id + "|")) {
            StringBuilder label = new StringBuilder(); for (Swara swara : item.notes) label.append(swara.encode()).append(' ');
            box.addView(button(label.toString(), () -> { holder[0].dismiss(); open(item); }));
        }
        ScrollView scroll = new ScrollView(this); scroll.addView(box);
        holder[0] = new AlertDialog.Builder(this).setTitle("Phrase practice").setView(scroll)
            .setNegativeButton("Close", null).create(); holder[0].show();
    }
}
