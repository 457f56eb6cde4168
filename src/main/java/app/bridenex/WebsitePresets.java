/*
 * Parses a bundled JSON asset into a list of category names and services, each with its own
 * categories and domains, and caches the result for the whole process after the first successful
 * load. categoryDomains gathers the domains of every service tagged with a category. toggle adds a
 * domain set to, or removes it from, a caller's selection. LinkedHashSet keeps the asset's order
 * throughout.
 */
package app.bridenex;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Website presets loaded from the bundled asset, grouped into categories and services. */
final class WebsitePresets {
    /**
     * Guarded by the synchronized load() and set only after a successful parse, so a failed load
     * is retried on the next call.
     */
    private static WebsitePresets cached;

    final List<String> categories;
    final List<Service> services;

    /**
     * getJSONArray and getString throw on missing keys, so one malformed service fails the whole
     * load.
     */
    private WebsitePresets(JSONObject root) throws JSONException {
        this.categories = new ArrayList<>(strings(root.getJSONArray("categories")));
        this.services = new ArrayList<>();
        JSONArray rows = root.getJSONArray("services");
        for (int i = 0; i < rows.length(); i++) services.add(new Service(rows.getJSONObject(i)));
    }

    /**
     * Reads the whole asset into memory in 4096-byte chunks and decodes it as UTF-8 before
     * parsing.
     */
    static synchronized WebsitePresets load(Context context) throws Exception {
        if (cached != null) return cached;
        try (InputStream in = context.getAssets().open("website-presets.json");
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) bytes.write(chunk, 0, n);
            cached = new WebsitePresets(new JSONObject(bytes.toString("UTF-8")));
            return cached;
        }
    }

    /**
     * Example: service A in "social" and "video" with a.com, and service B in "video" with b.com,
     * give [a.com, b.com] for "video". Shared domains are deduplicated, and an unknown category
     * yields an empty set.
     */
    Set<String> categoryDomains(String category) {
        Set<String> values = new LinkedHashSet<>();
        for (Service service : services) if (service.categories.contains(category)) values.addAll(service.domains);
        return values;
    }

    /**
     * Duplicate strings collapse while first-seen order is kept.
     */
    static Set<String> strings(JSONArray values) throws JSONException {
        Set<String> result = new LinkedHashSet<>();
        for (int i = 0; i < values.length(); i++) result.add(values.getString(i));
        return result;
    }

    /**
     * Removal also drops domains that another still-selected category contains.
     */
    static void toggle(Set<String> selection, Set<String> domains, boolean on) {
        if (on) selection.addAll(domains); else selection.removeAll(domains);
    }

    static final class Service {
        final String id;
        final String name;
        final Set<String> categories;
        final Set<String> domains;

        Service(JSONObject row) throws JSONException {
            id = row.getString("id");
            name = row.getString("name");
            categories = strings(row.getJSONArray("categories"));
            domains = strings(row.getJSONArray("domains"));
        }
    }
}
