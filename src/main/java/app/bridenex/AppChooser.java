/*
 * Builds and shows a dialog for picking installed apps from the package-to-label map, with a
 * search field, a "selected only" filter, a select-all switch, a count line and a multi-choice
 * list. All controls edit one working copy of the selection. The shared refresh runnable rebuilds
 * the filtered, sorted list from that copy and re-checks its rows. Save passes a copy of the
 * working set to the callback, and Cancel drops it.
 */
package app.bridenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class AppChooser {
    /**
     * Called only from the Save button, with a new set that later dialog edits cannot reach.
     */
    interface Saved { void save(Set<String> selected); }

    static AlertDialog show(Activity activity, Map<String, String> labels,
            Set<String> current, Saved saved) {
        // Working copy, so edits made before Cancel never reach the caller's set.
        Set<String> selected = new HashSet<>(current);
        // Package names in the same order as the adapter rows: row i shows visible.get(i), and the
        // click listener maps positions back through this list.
        List<String> visible = new ArrayList<>();
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        // Converts 20dp to pixels; at density 2.0 this is 40px of side padding.
        int p = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        box.setPadding(p, 0, p, 0);
        EditText search = new EditText(activity);
        search.setHint("Search installed apps");
        search.setSingleLine(true);
        search.setTextColor(MainActivity.INK);
        box.addView(search);
        Switch onlySelected = new Switch(activity);
        onlySelected.setText("Show selected only");
        onlySelected.setTextColor(MainActivity.INK);
        box.addView(onlySelected);
        // A one-element array, because lambdas can only capture effectively final locals. While it
        // is true, the select-all listener ignores changes, so refresh can set the switch off when
        // not every app is selected without the listener clearing the whole selection.
        boolean[] updating = {false};
        Switch selectAll = new Switch(activity);
        selectAll.setText("Select all apps");
        selectAll.setTextColor(MainActivity.INK);
        box.addView(selectAll);
        TextView count = new TextView(activity);
        count.setTextColor(MainActivity.INK);
        box.addView(count);
        ListView list = new ListView(activity);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        box.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                Math.round(330 * activity.getResources().getDisplayMetrics().density)));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_multiple_choice, new ArrayList<>());
        list.setAdapter(adapter);
        // Rebuilds the list from scratch on every change to the search text, the filter switch,
        // the select-all switch or a row.
        Runnable refresh = () -> {
            String query = search.getText().toString().trim()
                    .toLowerCase(Locale.ROOT);
            visible.clear();
            // A row matches when its lowercased "label package" string contains the query, so
            // either the label or the package name can match; an empty query matches every app.
            for (String app : labels.keySet()) if ((!onlySelected.isChecked()
                    || selected.contains(app))
                    && (labels.get(app) + " " + app).toLowerCase(Locale.ROOT)
                            .contains(query)) visible.add(app);
            // Sorts by label, ignoring case; every key in labels must have a non-null label, or
            // this lookup fails.
            visible.sort(Comparator.comparing(app -> labels.get(app)
                    .toLowerCase(Locale.ROOT)));
            adapter.clear();
            for (String app : visible) adapter.add(labels.get(app));
            // Row positions change with each filter, so all checks are cleared and then set again
            // from the working set.
            list.clearChoices();
            for (int i = 0; i < visible.size(); i++) list.setItemChecked(i,
                    selected.contains(visible.get(i)));
            count.setText(selected.size() + " apps selected · "
                    + visible.size() + " shown");
            adapter.notifyDataSetChanged();
            updating[0] = true;
            // An empty app map leaves the switch off, since containsAll of an empty set would
            // otherwise turn it on.
            selectAll.setChecked(!labels.isEmpty()
                    && selected.containsAll(labels.keySet()));
            updating[0] = false;
        };
        // Adds or removes every installed app, including apps hidden by the current search or
        // filter.
        selectAll.setOnCheckedChangeListener((button, checked) -> {
            if (updating[0]) return;
            Set<String> allApps = labels.keySet();
            if (checked) selected.addAll(allApps);
            else selected.removeAll(allApps);
            refresh.run();
        });
        // The list has already toggled the row's check state when this runs, so that state decides
        // whether the app is added or removed.
        list.setOnItemClickListener((parent, view, position, id) -> {
            String app = visible.get(position);
            if (list.isItemChecked(position)) selected.add(app);
            else selected.remove(app);
            refresh.run();
        });
        onlySelected.setOnCheckedChangeListener((button, checked) -> refresh.run());
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) { refresh.run(); }
            public void afterTextChanged(Editable s) {}
        });
        // Fills the list once before the dialog appears.
        refresh.run();
        return new AlertDialog.Builder(activity)
                .setTitle("Choose installed apps")
                .setView(box)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", (d, w) ->
                        saved.save(new HashSet<>(selected)))
                .show();
    }
}
