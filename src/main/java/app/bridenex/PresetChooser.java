/*
 * Shows a dialog that edits a private copy of the selected domains, grouped by category, with
 * search, a selected-only filter and collapsible sections. render discards and rebuilds every row
 * after each search keystroke, filter flip, expand tap or checkbox change, reading the shared
 * selection and expanded sets. show must build the views before render runs, because render reads
 * them. Apply passes a copy of the selection to the callback, and Cancel drops it.
 */
package app.bridenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Dialog for picking website preset domains by category or service. */
final class PresetChooser {
    interface Saved { void save(Set<String> domains); }

    final Activity activity;
    final WebsitePresets catalog;
    final Set<String> selection;
    final Set<String> expanded = new HashSet<>();
    final Saved saved;
    EditText search;
    Switch selectedOnly;
    LinearLayout results;
    TextView summary;
    AlertDialog dialog;

    /**
     * If the catalog fails to load, the constructor throws, and the user gets a message instead of
     * a dialog.
     */
    static void show(Activity activity, Set<String> existing, Saved saved) {
        try {
            new PresetChooser(activity, existing, saved).show();
        } catch (Exception e) {
            Toast.makeText(activity, "Website presets could not load. You can still add custom domains.",
                    Toast.LENGTH_LONG).show();
        }
    }

    PresetChooser(Activity activity, Set<String> existing, Saved saved) throws Exception {
        this.activity = activity;
        catalog = WebsitePresets.load(activity);
        this.saved = saved;
        // Copying the existing set means edits stay private until Apply. Domains missing from the
        // catalog are kept, because only toggled domains change.
        selection = new HashSet<>(existing);
    }

    /**
     * For example, at a density of 2.75, dp(20) rounds 55.0 to 55 pixels.
     */
    int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    TextView text(String value, int sp) {
        TextView text = new TextView(activity);
        text.setText(value);
        text.setTextSize(sp);
        text.setTextColor(MainActivity.INK);
        text.setPadding(0, dp(6), 0, dp(6));
        return text;
    }

    void show() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), 0, dp(20), 0);

        root.addView(text(catalog.services.size() + " services · " + catalog.categories.size()
                + " categories. Choose a group or individual websites.", 13));
        search = new EditText(activity);
        search.setHint("Search websites or categories");
        search.setSingleLine(true);
        search.setTextSize(14);
        search.setPadding(dp(12), dp(10), dp(12), dp(10));
        GradientDrawable input = new GradientDrawable();
        input.setColor(0xFFF8FAFD);
        input.setCornerRadius(dp(9));
        input.setStroke(dp(1), 0xFFD6DFEB);
        search.setBackground(input);
        search.setTextColor(MainActivity.INK);
        root.addView(search);
        selectedOnly = new Switch(activity);
        selectedOnly.setText("Show selected only");
        selectedOnly.setTextColor(MainActivity.INK);
        root.addView(selectedOnly);

        summary = text("", 12);
        summary.setTextColor(MainActivity.GREEN);
        root.addView(summary);
        ScrollView scroll = new ScrollView(activity);
        results = new LinearLayout(activity);
        results.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(results);
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(320)));
        root.addView(text("Website selections do not select Android apps. A parent domain includes its subdomains and may affect other services.", 12));

        dialog = new AlertDialog.Builder(activity)
                .setTitle("Website presets")
                .setView(root)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Apply choices", (dialog, which) ->
                        saved.save(new HashSet<>(selection)))
                .create();

        selectedOnly.setOnCheckedChangeListener((button, checked) -> render());
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) { render(); }
            @Override public void afterTextChanged(Editable editable) {}
        });
        render();
        dialog.show();
    }

    /**
     * A service listed in several categories appears under each one, and each appearance adds to
     * visible. An empty query matches everything, because contains("") is true.
     */
    void render() {
        results.removeAllViews();
        summary.setText(selection.size() + " domains selected · custom choices are preserved");
        String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        int visible = 0;
        for (String category : catalog.categories) {
            List<WebsitePresets.Service> services = new ArrayList<>();
            for (WebsitePresets.Service service : catalog.services) {
                if (!service.categories.contains(category)) continue;
                // This uses any-overlap, so in selected-only mode a partly selected service stays
                // listed, even though its checkbox shows unchecked.
                boolean checked = !Collections.disjoint(selection, service.domains);
                String searchable = (service.name + " "
                        + String.join(" ", service.domains) + " "
                        + String.join(" ", service.categories)).toLowerCase(Locale.ROOT);
                if ((selectedOnly.isChecked() && !checked)
                        || !searchable.contains(query)) continue;
                services.add(service);
            }
            if (services.isEmpty()) continue;
            visible += services.size();

            LinearLayout section = new LinearLayout(activity);
            section.setOrientation(LinearLayout.VERTICAL);
            section.setPadding(0, dp(6), 0, dp(8));
            results.addView(section);
            // Searching or selected-only mode forces every matching section open. Header taps
            // still flip the expanded set, but this shows only after both filters are cleared.
            boolean open = expanded.contains(category) || !query.isEmpty()
                    || selectedOnly.isChecked();
            Button disclosure = new Button(activity);
            disclosure.setTextSize(13);
            disclosure.setTextColor(MainActivity.INK);
            GradientDrawable headerStyle = new GradientDrawable();
            headerStyle.setColor(open ? 0xFFE9EEF8 : 0xFFF8FAFD);
            headerStyle.setCornerRadius(dp(9));
            headerStyle.setStroke(dp(1), 0xFFDCE3ED);
            disclosure.setBackground(headerStyle);
            disclosure.setPadding(dp(12), 0, dp(8), 0);
            disclosure.setText((open ? "▾ " : "▸ ") + category + " · " + services.size() + " services");
            disclosure.setAllCaps(false);
            disclosure.setGravity(android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.LEFT);
            section.addView(disclosure, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
            disclosure.setOnClickListener(button -> {
                if (expanded.contains(category)) expanded.remove(category);
                else expanded.add(category);
                render();
            });

            // The "All" box counts the domains from catalog.categoryDomains, not only the filtered
            // services.
            Set<String> domains = catalog.categoryDomains(category);
            int selectedCount = 0;
            for (String domain : domains) if (selection.contains(domain)) selectedCount++;
            CheckBox all = new CheckBox(activity);
            all.setText("All " + category + " (" + selectedCount + "/" + domains.size() + " domains)");
            all.setTextColor(MainActivity.INK);
            // The checked state is set before the listener is attached, so building the row does
            // not trigger a toggle and a second render.
            all.setChecked(selection.containsAll(domains));
            section.addView(all);
            all.setOnCheckedChangeListener((button, checked) -> {
                WebsitePresets.toggle(selection, domains, checked);
                render();
            });

            if (open) for (WebsitePresets.Service service : services) {
                int selected = 0;
                for (String domain : service.domains) if (selection.contains(domain)) selected++;
                CheckBox row = new CheckBox(activity);
                row.setText(service.name + " (" + selected + "/" + service.domains.size() + ")\n"
                        + String.join(", ", service.domains));
                row.setTextSize(14);
                row.setTextColor(MainActivity.INK);
                row.setPadding(dp(10), dp(8), 0, dp(8));
                // A row is checked only when every one of its domains is selected. For example, a
                // service shown as (1/3) has an unchecked box.
                row.setChecked(selection.containsAll(service.domains));
                section.addView(row);
                row.setOnCheckedChangeListener((button, checked) -> {
                    WebsitePresets.toggle(selection, service.domains, checked);
                    render();
                });
            }
        }
        // The empty notice appears only when no category kept any service.
        if (visible == 0) results.addView(text("No matching presets. You can still add your own domains.", 14));
    }
}
