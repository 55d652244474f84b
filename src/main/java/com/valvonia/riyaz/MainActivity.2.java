package com.valvonia.riyaz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MainActivity extends Activity {
  private SharedPreferences prefs;
  private String tradition;
  private int melakarta;
  private NativeLibrary library;
  private CarnaticMusic carnaticMusic;
  private LinearLayout body;
  private PremiumHeroView hero;
  private boolean homeVisible;
  private AccountClient account;
  private CustomRaga customRaga;
  private String ragaPracticeSection;
  private int thaat,raga;
  private boolean favouritesOnly;
  private String catalogQuery;
  private NativeLibrary.Exercise selected,correctionSource;
  private int index, rounds, lessonFilter;
  private long sessionMs;
  private final Map<String, NativeLibrary.Exercise> assignedExercises;
  private final Set<String> assignedHidden;

  private void showTraditionChooser() {
    if (!"carnatic".isEmpty()) { chooseTradition("carnatic"); return; }
    stop(); selected=null; homeVisible=true; shell(false);
    ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.ic_riyaz);
    LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(dp(88),dp(88)); lp.gravity=Gravity.CENTER; lp.setMargins(0,dp(25),0,dp(10)); body.addView(logo,lp);
    TextView title=text("Choose your practice",27); title.setTypeface(null,Typeface.BOLD); body.addView(title);
    body.addView(text("Two traditions. One daily practice.",14));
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
    if (!homeVisible && "carnatic".isEmpty()) { showTraditionChooser(); return; }
  }

  /** Whether an exercise made on this device belongs to the current thaat or raga scope. */
  private boolean eScopeMatches(NativeLibrary.Exercise e) {
    // Phrase exercises match every scope. An empty scope counts as "thaats", and with no raga
    // selected an empty or "thaats" scope matches whichever thaat is current.
    return e.practiceScope.equals("phrase")||(e.practiceScope.isEmpty()?"thaats":e.practiceScope).equals(additionScope())||(!ragaSelected()&&(e.practiceScope.isEmpty()||e.practiceScope.equals("thaats")));
  }
  private boolean ragaSelected() { return customRaga!=null&&!customRaga.thaatMode; }
  /**
   * For example, a selected raga gives "raga:" plus its id, a thaat-mode custom raga gives
   * "thaat:" plus its id, and no custom raga gives "thaat:" plus the thaat's name from
   * Swara.THAATS.
   */
  private String additionScope() { return ragaSelected()?"raga:"+customRaga.id:"thaat:"+(customRaga==null?Swara.THAATS[thaat]:customRaga.id); }
  private List<NativeLibrary.Exercise> availableExercises() {
    loadAssignedCache();
    List<NativeLibrary.Exercise> exercises=new ArrayList<>();
    // A selected raga's own path comes first.
    if (!isCarnatic() && ragaSelected()) exercises.add(customRaga.path);
    if (isCarnatic()) exercises.addAll(carnaticMusic.lessons);
    for(NativeLibrary.Exercise e: library.exercises)
      if(isCarnatic()==("carnatic".equals(e.tradition))
          && (!isCarnatic()||!"On this device".equals(e.source)||(e.owner.equals(accountIdentity())&&(e.practiceScope.isEmpty()||e.practiceScope.equals("melakarta:"+melakarta)||e.practiceScope.equals("phrase")))) // Exercises made for another Melakarta never join this Melakarta.
          && (isCarnatic()||("On this device".equals(e.source)?(e.owner.equals(accountIdentity())&&eScopeMatches(e)):ragaSelected()?e.ragaId.equals(customRaga.id):e.ragaId.isEmpty()))) exercises.add(e);
    // Filters 4 to 8 map onto the category array at lessonFilter-4, matching the labels in
    // showCatalog; for example, filter 7 reads index 3, "Songs". Assigned exercises whose id is
    // already listed are not added twice.
    if (!isCarnatic()) { for(NativeLibrary.Exercise a:assignedExercises.values())if(ragaSelected()?a.ragaId.equals(customRaga.id):a.ragaId.isEmpty())if(exercises.stream().noneMatch(e->e.id.equals(a.id))&&(lessonFilter<4||new String[]{"Composition","Taan","Vistaar","Songs","Phrase practice"}[lessonFilter-4].equals(a.category)))exercises.add(a);
      // This must run after the additions so an assigned copy replaces any listed exercise with
      // the same id.
      exercises.replaceAll(e->assignedExercises.getOrDefault(e.id,e));
      exercises.removeIf(e->assignedHidden.contains(e.id));
    }
    // With a raga selected, keep only the chosen practice section, in section order.
    if (!isCarnatic()&&ragaSelected()) { exercises.removeIf(e->!RagaPracticeSections.matches(ragaPracticeSection,e.lessonType)); exercises.sort(Comparator.comparingInt(e->RagaPracticeSections.order(e.lessonType))); }
    // Removed ids are stored pipe-delimited, and the default "|" means nothing is removed.
    // Wrapping the id in pipes keeps "a1" from matching "a12".
    exercises.removeIf(e->prefs.getString("removed-practice:"+accountIdentity(),"|").contains("|"+e.id+"|"));
    return exercises;
  }

  private void showScales() {
    // The dialog is created after the custom-raga button, so its lambda reaches the dialog through
    // this array. The array is filled just before show().
    final AlertDialog[] holder = new AlertDialog[1];
    LinearLayout box = column();
    if (!isCarnatic()) { Button custom = button("＋ Custom / User-created ragas", () -> {
      if (holder[0] != null) holder[0].dismiss();
      showCustomRagas();
    }); box.addView(custom); }
    EditText search = new EditText(this); search.setHint(isCarnatic() ? "Number or Melakarta name" : "Find a thaat or raga"); search.setSingleLine(); box.addView(search);
    CheckBox onlyFavourites = new CheckBox(this); onlyFavourites.setText("Favourites only"); box.addView(onlyFavourites);
    LinearLayout list = column(); ScrollView scroll = new ScrollView(this); scroll.addView(list); box.addView(scroll, new LinearLayout.LayoutParams(-1, dp(340)));
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle(isCarnatic() ? "72 Melakarta ragas" : "Thaats & predefined ragas").setView(box).setNegativeButton("Close", null).create();
    Runnable render=()->{list.removeAllViews();Set<String> fav=favourites();
      if(!isCarnatic())for(CustomRaga found:predefinedRagas()){String id="raga:"+found.id;
        // Search and name are both lower-cased with Locale.ROOT, so matching does not depend on
        // the device language.
        if(!found.name.toLowerCase(Locale.ROOT).contains(search.getText().toString().toLowerCase(Locale.ROOT))||(onlyFavourites.isChecked()&&!fav.contains(id)))continue;
        LinearLayout row=row(); row.addView(button(found.name,()->{dialog.dismiss();useCustomRaga(found);}),new LinearLayout.LayoutParams(0,-2,1));
        row.addView(button(fav.contains(id)?"★":"☆",()->{toggleFavourite(id);dialog.dismiss();showScales();}));list.addView(row);}
      int count=isCarnatic()?72:10;
      // Numbering is 1-based: THAATS is read at 1 to 10 and NAMES at 0 to 71. Favourite ids use
      // the same number, such as "mela:5".
      for(int i=1;i<=count;i++){String label=isCarnatic()?i+". "+CarnaticMusic.NAMES[i-1]:Swara.THAATS[i], id=(isCarnatic()?"mela:":"thaat:")+i;
        if(!label.toLowerCase(Locale.ROOT).contains(search.getText().toString().toLowerCase(Locale.ROOT)) || (onlyFavourites.isChecked() && !fav.contains(id))) continue;
        // Choosing a thaat drops any custom raga and its stored id. An open custom-raga path, or a
        // device exercise outside the new scope, falls back to the first library exercise.
        LinearLayout row=row(); int choice=i; row.addView(button(label,()->{if(isCarnatic())melakarta=choice; else{thaat=choice;customRaga=null;prefs.edit().remove("custom-raga-id").apply();}saveSettings();dialog.dismiss();if(selected!=null){if(selected.id.startsWith("custom-raga:")||(!isCarnatic()&&"On this device".equals(selected.source)&&!eScopeMatches(selected)))selected=library.exercises.get(0);correctionSource=null;showPractice();}else showCatalog("");}),new LinearLayout.LayoutParams(0,-2,1));
        // The star gets its real listener after creation because the lambda needs the star itself.
        // The list is rebuilt only when "Favourites only" could now hide the row.
        Button star=button(fav.contains(id)?"★":"☆",()->{});star.setContentDescription("Favourite "+label);star.setOnClickListener(v->{toggleFavourite(id);star.setText(favourites().contains(id)?"★":"☆");if(onlyFavourites.isChecked())renderScaleListLater(dialog);});row.addView(star,new LinearLayout.LayoutParams(dp(48),-2));list.addView(row);}};
    search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){render.run();}public void afterTextChanged(Editable e){}});onlyFavourites.setOnCheckedChangeListener((b,c)->render.run());render.run();holder[0]=dialog;dialog.show();
  }
  private void renderScaleListLater(AlertDialog d){d.dismiss();showScales();}
  /** Opens the catalogue on the Songs section. */
  private void showSongs(){ragaPracticeSection="Songs";lessonFilter=ragaSelected()?0:7;favouritesOnly=false;showCatalog("");}
  private void showCatalog(String search) {
    // Section chips do the filtering once a raga is selected, so the valvonia filter is reset.
    if (!isCarnatic() && ragaSelected()) lessonFilter=0;
    // Leaving a lesson resets session time, position and round count.
    stop(); homeVisible=false; selected=null; sessionMs=0; index=0; rounds=0; shell(false);
    hero=new PremiumHeroView(this,this::dailyRemaining,this::paid,()->account.signedIn());
    body.addView(hero,new LinearLayout.LayoutParams(-1,dp(115)));
    FlowLayout libraryActions=new FlowLayout(this,5);
    libraryActions.addView(button("Phrase practice",this::showPhrases));
    libraryActions.addView(button("＋ Add",()->edit(null)));
    libraryActions.addView(button("Import file",this::importFile));
    libraryActions.addView(button("Undo removal",this::restoreRemovedPractice));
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
      // The phrase chip is offered only when some available exercise has lessonType "phrase".
      if(availableExercises().stream().anyMatch(e->e.lessonType.equals("phrase")))sectionChips.addView(button("Phrase practice",()->{ragaPracticeSection="Phrase practice";lessonFilter=0;showCatalog("");}));
      body.addView(sectionChips);
      body.addView(text((ragaPracticeSection.isEmpty()?"Choose a practice category for ":ragaPracticeSection+" · ")+customRaga.name,17));
    } else {
      String[] labels=isCarnatic()?CarnaticMusic.CATEGORIES:new String[]{"All alankars","Simple alankars","Medium alankars","My alankars","Composition","Taan","Vistaar","Songs","Phrase practice"};
      // Clamp the saved filter into this label list, since the Hindustani and Carnatic lists can
      // differ in length. The choice is saved per tradition.
      lessonFilter=Math.max(0,Math.min(labels.length-1,lessonFilter)); LinearLayout c=select("Practice section",labels,lessonFilter,value->{lessonFilter=value;prefs.edit().putInt("filter-"+tradition,value).apply();showCatalog("");}); c.getChildAt(1).setLayoutParams(new LinearLayout.LayoutParams(-1,dp(40))); body.addView(c);
    }
    EditText find=new EditText(this); find.setSingleLine(); find.setHint(isCarnatic()?"Find a varisai or tala":"Find an valvonia"); find.setText(search); find.setTextSize(14); body.addView(find);
    ScrollView scroll=new ScrollView(this); LinearLayout list=column(); scroll.addView(list); body.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
    fillCatalog(list,search);
    find.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){fillCatalog(list,s.toString());}public void afterTextChanged(Editable s){}});
  }
  private String preview(NativeLibrary.Section section){ return preview(section,practiceThaat()); }
  /**
   * Short notation preview of the first phrases of a section.
   */
  private String preview(NativeLibrary.Section section,int selectedThaat) {
    StringBuilder text=new StringBuilder(section.name).append(": ");
    // The preview shows at most 3 phrases of at most 12 notes each, with an ellipsis when more
    // exist.
    int max=Math.min(3,section.phrases.size());
    for(int i=0;i<max;i++) {
      if(i>0) text.append("  ,  ");
      List<Swara> phrase=section.phrases.get(i);
      for(int j=0;j<Math.min(12,phrase.size());j++) {
        Swara note=phrase.get(j);
        if(note.hold) text.append(',');
        else if(note.rest) text.append('—');
        else {
          // Degree indexes "SRGMPDN", so it must be 0 to 6.
          text.append("SRGMPDN".charAt(note.degree));
          int adjustment=note.variant(selectedThaat);
          if(adjustment<0) text.append('\u0332'); // combining low line
          if(adjustment>0) text.append('\u030D'); // combining vertical line above
          // One dot per octave step; for example, octave -2 appends two dots below. Combining
          // marks attach to the letter just written.
          for(int octave=0;octave<Math.abs(note.octave);octave++) text.append(note.octave>0?'\u0307':'\u0323'); // combining dot above/below
        }
        text.append(' ');
      }
      if(phrase.size()>12) text.append('…');
    }
    if(section.phrases.size()>max) text.append("  ,  …");
    // Trim drops the space left after the last note.
    return text.toString().trim();
  }
  private void fillCatalog(LinearLayout list, String search) {
    catalogQuery=search; list.removeAllViews(); String current="";
    int shown=0;
    for(NativeLibrary.Exercise e:catalogExercises(search)){
      String caption = !isCarnatic()&&ragaSelected()?RagaPracticeSections.of(e.lessonType):(!isCarnatic()?(e.lessonType.isEmpty()?e.difficulty+" alankars":e.category):e.category);
      // A heading is added each time the caption changes, so exercises sharing a caption should be
      // adjacent; a caption that recurs later gets a second heading.
      if(!current.equals(caption)){TextView t=text(caption,19);t.setTypeface(null,Typeface.BOLD);list.addView(t);current=caption;}
      NativeLibrary.Exercise lesson=isCarnatic()?effectiveCarnatic(e):effectiveHindustani(e);
      // Because && binds tighter than ||, thaat 0 is passed when the lesson has a correction not
      // sourced from "All thaat correction", or whenever a custom raga is set. The first section
      // must exist; the second is previewed only if present.
      String preview=isCarnatic()?e.title+"\n"+carnaticPreview(lesson):preview(lesson.sections.get(0),UserCorrections.corrected(lesson)&&!"All thaat correction".equals(lesson.source)||customRaga!=null?0:thaat)+(lesson.sections.size()>1?"\n"+preview(lesson.sections.get(1),UserCorrections.corrected(lesson)&&!"All thaat correction".equals(lesson.source)||customRaga!=null?0:thaat):"");
      if(!e.lessonType.isEmpty())preview=e.title+" · "+e.taalName+" · "+e.beatsPerCycle+" beats\n"+preview;
      String taalamMeta=isCarnatic()?"Taalam: "+e.tala+" · ":(UserCorrections.corrected(lesson)?"Your correction · ":"");String meta=taalamMeta+(isCarnatic()?"":patternInfo(lesson));
      // Total practice time is kept per exercise under "total-" plus its id, starting from 0.
      Button b=button(preview+"\n"+meta+format(prefs.getLong("total-"+e.id,0))+" practised",()->open(e));
      // For example, "medium-3" is announced as "Valvonia 13" and "sangrah-5" as "Valvonia 5".
      b.setContentDescription((isCarnatic()?e.title:"Valvonia "+(e.id.startsWith("sangrah-")?e.id.substring(8):(e.id.startsWith("medium-")?(Integer.parseInt(e.id.substring(7))+10)+"":e.id)))+"; "+preview);
      // The preview is the start of the button text, so its length marks where the bold, enlarged
      // part ends and the coloured metadata begins.
      SpannableString styled=new SpannableString(b.getText()); styled.setSpan(new StyleSpan(Typeface.BOLD),0,preview.length(),0); styled.setSpan(new RelativeSizeSpan(1.20f),0,preview.length(),0); styled.setSpan(new ForegroundColorSpan(0xFFA3B0C7),preview.length(),styled.length(),0); b.setText(styled); b.setTextSize(14); b.setGravity(Gravity.CENTER_VERTICAL|Gravity.START); b.setPadding(dp(14),dp(14),dp(14),dp(14)); b.setMinHeight(dp(78)); b.setBackground(background(0xFF17243B)); LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2); p.setMargins(0,dp(5),0,dp(5)); list.addView(b,p);shown++;
    }
    if(shown==0)list.addView(text("No practice here yet. Add your own in this raga, or choose another section.",14));
  }
}
