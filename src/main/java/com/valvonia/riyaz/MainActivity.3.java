package com.valvonia.riyaz;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

public class MainActivity extends Activity {
    private SharedPreferences prefs;
    private LinearLayout body;
    private NativeLibrary.Exercise selected;
    private final Map<String, NativeLibrary.Exercise> assignedExercises;
    private final Set<String> assignedHidden;
    private int index, rounds;
    private long sessionMs, totalBase;
    private CustomRaga customRaga;
    private int lessonFilter, lessonPractice;
    private boolean favouritesOnly;
    private int[] selectedLessonLines;
    private String ragaPracticeSection;
    private String catalogQuery;

    private List<NativeLibrary.Exercise> catalogExercises(String query) {
        List<NativeLibrary.Exercise> visible = availableExercises();
        // List.sort is stable, so "Medium" items move to the end and the order within each group
        // stays as it was.
        if (!isCarnatic()) visible.sort(Comparator.comparingInt(item -> "Medium".equals(item.difficulty) ? 1 : 0));
        List<NativeLibrary.Exercise> filtered = new ArrayList<>();
        for (NativeLibrary.Exercise item : visible) {
            if (favouritesOnly && !favourites().contains(item.id)) continue;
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
            // Filters 4 to 8 index this array, so 4 means "Composition" and 8 means "Phrase
            // practice". Any value above 8 would index past its end.
            if (!isCarnatic() && lessonFilter >= 4
                    && !new String[] {"Composition", "Taan", "Vistaar", "Songs", "Phrase practice"}[lessonFilter - 4]
                    .equals(item.category)) {
                continue;
            }
            String searchable = (item.title + " " + item.difficulty + " " + item.category).toLowerCase(Locale.ROOT);
            if (searchable.contains(query.toLowerCase(Locale.ROOT))) filtered.add(item);
        }
        if (!isCarnatic()) {
            for (NativeLibrary.Exercise item : assignedExercises.values()) {
                // With a raga selected, only assigned items for that raga are added. Otherwise
                // only items with an empty ragaId are added.
                if (ragaSelected() ? !item.ragaId.equals(customRaga.id) : !item.ragaId.isEmpty()) continue;
                if (lessonFilter >= 4 && !new String[] {"Composition", "Taan", "Vistaar", "Songs", "Phrase practice"}[lessonFilter - 4]
                        .equals(item.category)) continue;
                // Ids already listed are skipped, so each id appears once and keeps its first
                // position.
                if (filtered.stream().noneMatch(existing -> existing.id.equals(item.id))) filtered.add(item);
            }
            // An exercise whose id has an assigned version is replaced by that version, so the
            // assigned copy wins over the catalog one. Hidden ids are removed after that swap.
            filtered.replaceAll((UnaryOperator<NativeLibrary.Exercise>) item -> assignedExercises.getOrDefault(item.id, item));
            filtered.removeIf((Predicate<NativeLibrary.Exercise>) item -> assignedHidden.contains(item.id));
        }
        // With a raga selected, keep only the chosen practice section, in section order.
        if (!isCarnatic() && ragaSelected()) {
            filtered.removeIf((Predicate<NativeLibrary.Exercise>) item -> !RagaPracticeSections.matches(ragaPracticeSection, item.lessonType));
            filtered.sort(Comparator.comparingInt(item -> RagaPracticeSections.order(item.lessonType)));
        }
        // Drop exercises the user removed for this account.
        filtered.removeIf((Predicate<NativeLibrary.Exercise>) item -> prefs.getString("removed-practice:" + accountIdentity(), "|")
                .contains("|" + item.id + "|"));
        return filtered;
    }

    private void addValvoniaNavigation() {
        List<NativeLibrary.Exercise> alankars = catalogExercises(catalogQuery);
        int current = -1;
        // If the selected exercise is not in the list, current stays -1. Both buttons are then
        // disabled and the counter is left blank.
        for (int i = 0; i < alankars.size(); i++) if (alankars.get(i).id.equals(selected.id)) current = i;
        final int position = current;
        LinearLayout navigation = row();
        Button previous = button(isCarnatic() ? "← Previous" : "← Previous valvonia", () -> open(alankars.get(position - 1)));
        previous.setContentDescription(isCarnatic() ? "Previous exercise" : "Previous valvonia");
        previous.setEnabled(position > 0); previous.setAlpha(position > 0 ? 1f : 0.4f);
        Button next = button(isCarnatic() ? "Next →" : "Next valvonia →", () -> open(alankars.get(position + 1)));
        next.setContentDescription(isCarnatic() ? "Next exercise" : "Next valvonia");
        next.setEnabled(position >= 0 && position < alankars.size() - 1); next.setAlpha(position >= 0 && position < alankars.size() - 1 ? 1f : 0.4f);
        navigation.addView(previous, new LinearLayout.LayoutParams(0, dp(48), 1));
        // The int addition runs before the concatenation, so position 2 in 10 items shows "3 /
        // 10".
        TextView count = text(position < 0 ? "" : position + 1 + " / " + alankars.size(), 10);
        count.setGravity(Gravity.CENTER);
        navigation.addView(count, new LinearLayout.LayoutParams(dp(50), dp(48)));
        navigation.addView(next, new LinearLayout.LayoutParams(0, dp(48), 1));
        body.addView(navigation);
    }

    /** Summarises the phrase lengths and phrase count of the first section. */
    private String patternInfo(NativeLibrary.Exercise e) {
        // This assumes the first section has at least one phrase. For phrases of 4 and 6 notes it
        // returns "4–6 notes / phrase · 2 phrases · ".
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
        for (Swara swara : e.sections.get(0).phrases.get(0)) {
            // The check runs before the increment, so at most 8 swaras are shown and "…" is added
            // only when a ninth exists.
            if (shown++ == 8) { preview.append("…"); break; }
            String value;
            if (swara.hold) value = ",";
            else if (swara.rest) value = "—";
            else value = "SRGMPDN".charAt(swara.degree)
                + (swara.octave > 0 ? "'" : swara.octave < 0 ? "," : "");
            preview.append(value).append(' ');
        }
        return preview.toString().trim();
    }

    private void open(NativeLibrary.Exercise item) {
        authorizePractice(() -> openAllowed(item), true);
    }

    private void openAllowed(NativeLibrary.Exercise item) {
        // The running session is stopped before its counters are reset for the new exercise.
        stop();
        selectedLessonLines = null;
        lessonPractice = -1;
        selected = item;
        index = 0;
        rounds = 0;
        sessionMs = 0;
        // The stored total is per exercise id and is 0 if that exercise was never practised.
        totalBase = prefs.getLong("total-" + item.id, 0);
        showPractice();
    }

    private Button practiceIcon(String icon, String label, Runnable action) {
        Button button = button(icon, action);
        button.setTextSize(20);
        button.setContentDescription(label);
        button.setPadding(0, 0, 0, 0);
        // Both the TextView and the View minimums are cleared, so neither one keeps the button
        // from shrinking to its icon.
        button.setMinWidth(0); button.setMinimumWidth(0);
        button.setMinHeight(0); button.setMinimumHeight(0);
        return button;
    }

}
