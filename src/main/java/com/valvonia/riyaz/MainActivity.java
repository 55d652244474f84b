package com.valvonia.riyaz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends Activity {
    private LinearLayout root, header, body, settingsPanel;
    private Button settingsSummary;
    private String exportText;
    private NativeLibrary library;
    private NativeLibrary.Exercise selected;
    private NativeLibrary.Exercise correctionCopy, correctionSource, customCopy, customSource, droneExercise, practiceCopy, practiceSource;
    private CarnaticMusic carnaticMusic;
    private CustomRaga customRaga;
    private String customCopyId = "";
    private AudioEngine audio;
    private PracticePlayback playback;
    private SessionMembership membershipSession;
    private MembershipAccess access;
    private NativePracticeTools practiceTools;
    private PremiumHeroView hero;
    private AlertDialog googleDialog, membershipDialog;
    private TextView googleInfo, position;
    private boolean checkoutPending;
    private long runId, sessionMs, verifiedUntil;
    /**
     * CREAM and INK hold the same value. The names do not describe the colours they hold.
     */
    private final int GREEN = 0xFFE5C485, CREAM = 0xFF0C1425, MUTED = 0xFFA3B0C7, PANEL = 0xFF17243B, INK = 0xFF0C1425;
    private final Map<String, NativeLibrary.Exercise> assignedExercises = new LinkedHashMap<>();
    private final List<CustomRaga> assignedRagas = new ArrayList<>();
    private final Set<String> assignedHidden = new HashSet<>();
    private String assignmentIdentity = "";
    private long assignmentChecked = 0;
    private int assignmentRun = 0;
    private boolean renewalBrowserPending = false;
    private String ragaPracticeSection = "";
    private String catalogQuery = "", correctionState = "";
    private String correctionIdentity = "";
    private long lastLibraryCheck = 0;
    private boolean catalogLoading = false, ragaAll = false;
    private StudentPracticeSync studentPracticeSync;
    private SharedPreferences prefs; private UserCorrections userCorrections;
    private String tradition = "hindustani"; private int melakarta = 15;
    private int lessonFilter = 0, practiceRaga = -1;
    private boolean favouritesOnly = false, homeVisible;
    private AccountClient account; private PlayStoreBilling playBilling;
    private OnBackInvokedCallback appBackCallback;
    private final Handler handler = new Handler(Looper.getMainLooper()); private final List<TextView> tiles=new ArrayList<>();
    /**
     * These defaults are overwritten from preferences in onCreate. The tonic default there is 48,
     * not 60.
     */
    private int notesPerBeat=1, notationSize=0, bpm=60, tonic=60, fineTune=0, index=0, rounds=0, instrumentChoice=0, lessonPractice=-1, thaat=1, raga=0, language=0;
    private int[] selectedLessonLines = null; private int[] mainPitchValues; private Spinner mainPitchSpinner;
    private long totalBase=0, started=0; private boolean playing=false, loop=true, metro=true, sound=true, countin=true, scroll=true, loading=false;
    private boolean harmonium = false, updating = false, tanpuraOnly = false;
    private TextView status, roundText, time, renewalNotice; private Button play, droneButton; private SeekBar tempo; private EditText bpmField; private ScrollView scoreScroll; private HorizontalScrollView carnaticViewport;
    /**
     * Stops playback when audio output is about to become noisy, such as when headphones are
     * unplugged.
     */
    private final BroadcastReceiver noisy = new BroadcastReceiver() { @Override public void onReceive(Context context, Intent intent) { stop(); } };
    private final GoogleSignIn.Observer googleObserver = new GoogleSignIn.Observer() {
        // Sign-in callbacks can arrive after the activity is gone, so each one returns early once
        // it is destroyed. On connect the AccountClient is rebuilt before corrections and
        // membership are re-read for the new identity.
        @Override public void connected() { if(isDestroyed()) return; account=new AccountClient(MainActivity.this); correctionAccountChanged(); if(googleDialog!=null&&googleDialog.isShowing()) googleDialog.dismiss(); updateSessionStatus(); checkOpeningMembership(); toast("Google account connected. Checking premium access\u2026"); }
        @Override public void failed(String message) { if(isDestroyed()) return; if(googleInfo!=null) googleInfo.setText(message); toast(message); }
        @Override public void openBrowser(String url) { if(!isDestroyed()) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
    };

    /**
     * Membership is cleared only on a fresh launch with nothing playing, so a running playback
     * keeps its verified session. Stored values are clamped: notesPerBeat 1..4, notationSize 0..2,
     * fineTune -50..50, thaat 0..10, melakarta 1..72 and language within Swara.LABELS. bpm and
     * tonic are read unclamped. The tradition is always "carnatic" here, and Carnatic turns a
     * division of 3 into 4.
     */
    @Override public void onCreate(Bundle state) { super.onCreate(state); playback=((RiyazApplication) getApplication()).playback(); membershipSession=((RiyazApplication) getApplication()).membership; if(state==null && !playback.active()) membershipSession.clear(); access=membershipSession.access; prefs = getSharedPreferences("riyaz-native", MODE_PRIVATE); userCorrections=new UserCorrections(this); notesPerBeat=Math.max(1,Math.min(4,prefs.getInt("notesPerBeat",1))); notationSize=Math.max(0,Math.min(2,prefs.getInt("notationSize",0))); bpm = prefs.getInt("bpm",60); tonic = prefs.getInt("tonic",48); fineTune = Math.max(-50, Math.min(50, prefs.getInt("fineTune",0))); thaat=Math.max(0,Math.min(10,prefs.getInt("thaat",1))); restoreCustomRaga(); raga=0;
        // A fixed tradition; when it is empty the saved preference decides.
        tradition = "carnatic".isEmpty() ? prefs.getString("tradition","hindustani") : "carnatic"; notesPerBeat = Math.max(1,Math.min(4,prefs.getInt("division-"+tradition, notesPerBeat))); if(isCarnatic() && notesPerBeat==3) notesPerBeat=4; melakarta=Math.max(1,Math.min(72,prefs.getInt("melakarta",15))); lessonFilter=prefs.getInt("filter-"+tradition,0); language=Math.max(0,Math.min(Swara.LABELS.length-1,prefs.getInt("language", 0))); harmonium=prefs.getBoolean("harmonium",true); instrumentChoice=Math.max(0,Math.min(2,prefs.getInt("instrumentChoice",harmonium?0:1))); loop = true; metro=prefs.getBoolean("metro",true); sound=prefs.getBoolean("sound",true); countin=prefs.getBoolean("countin",true); scroll=prefs.getBoolean("scroll",true);
        // Keeping focus on root with the keyboard hidden stops an EditText from raising it at
        // launch. Padding is the 14/8 dp base plus system-bar and cutout insets. API 30+ uses
        // WindowInsets.Type and older versions use the system-window getters. The insets are
        // returned unconsumed.
        root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setFocusableInTouchMode(true); getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); root.requestFocus(); root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{INK,0xFF162341})); getWindow().setStatusBarColor(INK); getWindow().setNavigationBarColor(INK); root.setPadding(dp(14),dp(8),dp(14),dp(8)); root.setOnApplyWindowInsetsListener((view,insets)->{if(Build.VERSION.SDK_INT >= 30){Insets sys=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());view.setPadding(dp(14)+sys.left,dp(8)+sys.top,dp(14)+sys.right,dp(8)+sys.bottom);}else{view.setPadding(dp(14)+insets.getSystemWindowInsetLeft(),dp(8)+insets.getSystemWindowInsetTop(),dp(14)+insets.getSystemWindowInsetRight(),dp(8)+insets.getSystemWindowInsetBottom());}return insets;}); setContentView(root);
        // On failure this shows the message and returns. The receiver, the back callback, the
        // account and the membership check below are then never set up.
        try { library=new NativeLibrary(this); carnaticMusic=new CarnaticMusic(this); audio=playback.audio; } catch(Exception failure) { root.addView(text("Could not load the native library: " + failure.getMessage(),17)); return; }
        // The flagged registerReceiver form exists from API 33, and so does the back-invoked
        // dispatcher. Both are used only there.
        account=new AccountClient(this); studentPracticeSync=new StudentPracticeSync(this,library); correctionIdentity=accountIdentity(); IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY); if (Build.VERSION.SDK_INT >= 33) { registerReceiver(noisy, noisyFilter, Context.RECEIVER_NOT_EXPORTED); appBackCallback=this::navigateBack; getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, appBackCallback); } else registerReceiver(noisy, noisyFilter);
        // Restore order is a tanpura-only playback, then an exercise playback, then saved state,
        // then the tradition chooser. The drone is recognised only by the source id
        // "tanpura-only". ragaAll is set when the playing source is not the custom raga's own
        // path.
        if(playback.active()&&playback.source.id.equals("tanpura-only")){tanpuraOnly=true;droneExercise=playback.source;selected=null;homeVisible=false;shell(false);body.addView(button("All practice",()->showCatalog("")));}
        else if(playback.active()){selected=playback.source; if(customRaga!=null&&!selected.id.equals(customRaga.path.id))ragaAll=true;readPlaybackState();showPractice();}
        else if(state!=null){homeVisible=false;showCatalog("");}else showTraditionChooser();
        // Restores the saved exercise only when no playback is running, because a running playback
        // has already picked the screen above. A missing "exercise" key gives null, which no id
        // equals, so nothing opens. The index is capped at the last note: with 8 notes and a saved
        // index of 12 it becomes 7.
        if(state!=null&&!playback.active()){for(NativeLibrary.Exercise candidate:availableExercises()) if(candidate.id.equals(state.getString("exercise"))){open(candidate);index=Math.min(candidate.notes.size()-1,state.getInt("index"));rounds=state.getInt("rounds");sessionMs=state.getLong("session");totalBase=state.getLong("base");highlight();updateTime();break;}}
        // The check skips signed-out users. It shows "checking" only when nothing is cached for
        // this identity. A result is dropped if the activity is destroyed or the account changed
        // while the request was pending.
        checkOpeningMembership();
    } private void checkOpeningMembership(){if(!account.signedIn())return;String identity=accountIdentity();if(membershipSession.cached(identity)==null)status.setText("\u25cf CHECKING MEMBERSHIP\u2026");membershipSession.check(identity,account::access,(result,failure)->runOnUiThread(()->{if(isDestroyed()||!identity.equals(accountIdentity()))return;allowance().verify(identity);updateSessionStatus();if(failure!=null)status.setText("ACCOUNT CONNECTED \u00b7 RECONNECT TO VERIFY PREMIUM");}));} private void updateSessionStatus(){if(status==null||account==null)return;if(renewalNotice!=null){String notice=RenewalNotice.text(membershipSession.cached(accountIdentity()),access.remaining(SystemClock.elapsedRealtime()));renewalNotice.setText(notice);renewalNotice.setVisibility(notice.isEmpty()?View.GONE:View.VISIBLE);}if(hero!=null)hero.invalidate();if(paid())status.setText("PREMIUM MEMBER \u00b7 UNLIMITED RIYAZ");else if(entitled())status.setText("DAILY PRACTICE \u00b7 "+format(dailyRemaining())+" REMAINING");else status.setText(account.signedIn()?"DAILY ACCESS \u00b7 OPEN ACCOUNT TO VERIFY OR SUBSCRIBE":"2 FREE MINUTES USED \u00b7 SIGN IN TO SUBSCRIBE");}
    /**
     * Rounds to the nearest pixel. 14 dp at density 2.625 is 36.75 + 0.5, which becomes 37.
     */
    private int dp(float value){return(int)(value*getResources().getDisplayMetrics().density+.5f);}
    private TextView text(String value,int size){TextView view=new TextView(this);view.setText(value);view.setTextSize(size);view.setTextColor(GREEN);view.setPadding(dp(4),dp(4),dp(4),dp(4));return view;}
    private Button button(String label,Runnable action){Button button=new Button(this);button.setText(label);button.setTextSize(14);button.setAllCaps(false);button.setMinHeight(dp(48));button.setMinimumHeight(dp(48));button.setTextColor(GREEN);button.setBackground(background(PANEL));button.setOnClickListener(view->action.run());return button;}
    private GradientDrawable background(int fill){GradientDrawable drawable=new GradientDrawable();drawable.setColor(fill);drawable.setCornerRadius(dp(20));drawable.setStroke(dp(1),0xFF30415C);return drawable;}
    private LinearLayout column(){LinearLayout value=new LinearLayout(this);value.setOrientation(LinearLayout.VERTICAL);return value;}
    private LinearLayout row(){LinearLayout value=new LinearLayout(this);value.setOrientation(LinearLayout.HORIZONTAL);value.setGravity(Gravity.CENTER_VERTICAL);return value;}
    /**
     * Closes practice tools and rebuilds every view, so status and renewalNotice must exist before
     * updateSessionStatus runs. The title is always "Saralai Varisai Studio" because "carnatic" is
     * never empty. The nav bar is added only outside the gate and when home is hidden. Songs
     * appears only for Hindustani.
     */
    private void shell(boolean gate){if(practiceTools!=null)practiceTools.close();root.removeAllViews();header=row();TextView title=text("carnatic".isEmpty()&&gate?isCarnatic()?"Sarali Varisai":"Valvonia":"Saralai Varisai Studio",isCarnatic()?16:19);title.setLetterSpacing(.1f);title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));title.setTextColor(GREEN);header.setPadding(dp(12),dp(9),dp(9),dp(9));GradientDrawable headerDrawable=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xFF1B2C49,0xFF263451});headerDrawable.setCornerRadius(dp(18));header.setBackground(headerDrawable);header.addView(title,new LinearLayout.LayoutParams(0,-2,1));Button accountButton=button("Account",this::showMembership);accountButton.setBackground(background(PANEL));header.addView(accountButton,new LinearLayout.LayoutParams(dp(96),dp(38)));root.addView(header);status=text("SACRED BANSI \u00b7 Valvonia practice",11);status.setTextColor(MUTED);root.addView(status);renewalNotice=text("",13);renewalNotice.setBackground(background(PANEL));renewalNotice.setContentDescription("Renewal reminder");renewalNotice.setOnClickListener(view->showAccount());root.addView(renewalNotice);updateSessionStatus();body=column();droneButton=button(tanpuraOnly&&playback.active()?"\u25a0 Stop tanpura":"\u25b6 Tanpura only",this::toggleTanpuraOnly);LinearLayout droneControls=row();droneControls.addView(droneButton,new LinearLayout.LayoutParams(0,-2,1));droneControls.addView(practiceIcon("\u2699","Tanpura settings",this::tanpuraSettings),new LinearLayout.LayoutParams(dp(44),dp(44)));body.addView(droneControls);root.addView(body,new LinearLayout.LayoutParams(-1,0,1));LinearLayout nav=row();nav.setPadding(0,dp(8),0,0);nav.addView(button("Home",this::showTraditionChooser),new LinearLayout.LayoutParams(0,dp(46),1));nav.addView(button(isCarnatic()?"Melakarta":"Thaats",this::showScales),new LinearLayout.LayoutParams(0,dp(46),1));if(!isCarnatic())nav.addView(button("Songs",this::showSongs),new LinearLayout.LayoutParams(0,dp(46),1));nav.addView(button("\u2605 Saved",()->{favouritesOnly=true;showCatalog("");}),new LinearLayout.LayoutParams(0,dp(46),1));nav.addView(button("Premium",this::showMembership),new LinearLayout.LayoutParams(0,dp(46),1));if(!gate&&!homeVisible)root.addView(nav);}
    /**
     * Favourites are stored per account identity. The set is copied because a set from
     * getStringSet must not be modified in place. A failed add means the path was already saved,
     * so it is removed. chooseTradition always switches to "carnatic" whatever value is passed.
     * The old tradition's division is saved before switching, and a Carnatic default is 1 with 3
     * raised to 4.
     */
    private Set<String> favourites(){return new HashSet<>(prefs.getStringSet("favourites-"+accountIdentity(), Collections.emptySet()));}private void toggleFavourite(String path){Set<String> values=favourites();if(!values.add(path))values.remove(path);prefs.edit().putStringSet("favourites-"+accountIdentity(),values).apply();}private boolean isCarnatic(){return tradition.equals("carnatic");}private Tala currentTala(){if(selected!=null&&!practiceExercise().lessonType.isEmpty()){NativeLibrary.Exercise lesson=practiceExercise();return new Tala(lesson.taalName,"",lesson.talaGroups);}return isCarnatic()&&selected!=null?Tala.named(selected.tala):Tala.COMMON;}private String scaleLabel(){return isCarnatic()?melakarta+". "+CarnaticMusic.NAMES[melakarta-1]:customRaga!=null?customRaga.name+(customRaga.predefined?" \u00b7 raga":" \u00b7 custom raga"):thaat==0?"As written":Swara.THAATS[thaat]+" thaat";}private void chooseTradition(String value){String timeTradition=!"carnatic".isEmpty()?"carnatic":value;stop();prefs.edit().putInt("division-"+tradition, notesPerBeat).apply();tradition=timeTradition;notesPerBeat=Math.max(1,Math.min(4,prefs.getInt("division-"+tradition, isCarnatic()?1:prefs.getInt("notesPerBeat",1))));if(isCarnatic()&&notesPerBeat==3)notesPerBeat=4;raga=0;lessonFilter=prefs.getInt("filter-"+tradition,0);prefs.edit().putInt("instrumentChoice",instrumentChoice).putString("tradition",tradition).putInt("raga",0).apply();favouritesOnly=false;homeVisible=false;showCatalog("");}
}
