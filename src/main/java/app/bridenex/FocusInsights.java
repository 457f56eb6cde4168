/*
 * Records focus events on the phone, namely blocked attempts and completed focus time, and can
 * share them with the connected portal. configure and clear change the settings and bump a
 * revision. attempt and completed append events through add. rows prunes the stored list by age,
 * by a deletion cutoff and to 5000 entries. report assembles unsent events for the portal, and
 * acknowledge marks them sent only when the reply echoes the current revision. All of them share
 * the "focus-insights" preferences.
 */
package app.bridenex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FocusInsights {
    /**
     * Ninety days in milliseconds: 90 × 24 × 60 × 60 × 1000 = 7,776,000,000.
     */
    static final long RETENTION = 90L * 24 * 60 * 60 * 1000;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("focus-insights", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context context) {
        return prefs(context).getBoolean("collect", false);
    }

    /**
     * Sharing also requires the binding saved by configure to match the current portal address and
     * deviceId, so moving to another portal or device stops sharing until configure runs again.
     */
    static boolean sharing(Context context) {
        return enabled(context) && PortalClient.connected(context)
            && binding(context).equals(prefs(context).getString("binding", ""))
            && prefs(context).getBoolean("share", false);
    }

    private static String binding(Context context) {
        return PortalClient.address(context) + "/" + PortalClient.prefs(context).getString("deviceId", "");
    }

    /**
     * enabledSince keeps its old value while collection stays on, restarts at now when it is
     * switched on, and is 0 when off. share is stored as false unless collecting and connected.
     */
    static synchronized void configure(Context context, boolean collect, boolean share) {
        SharedPreferences preferences = prefs(context);
        preferences.edit()
            .putLong("enabledSince", collect ? (enabled(context) ? preferences.getLong("enabledSince", System.currentTimeMillis()) : System.currentTimeMillis()) : 0)
            .putBoolean("collect", collect)
            .putBoolean("share", collect && share && PortalClient.connected(context))
            .putString("binding", binding(context))
            .putLong("revision", preferences.getLong("revision", 0) + 1)
            .commit();
        // When sharing is off, sent flags are cleared so that turning sharing back on offers the
        // whole history again.
        if (!collect || !share) {
            JSONArray events = rows(context);
            for (int index = 0; index < events.length(); index++) {
                try { events.getJSONObject(index).remove("sent"); } catch (JSONException ignored) {}
            }
            save(context, events);
        }
    }

    /**
     * Besides emptying the list, deleteBefore is set to now so the portal is asked to drop older
     * events. The 30-second repeat memory is removed as well.
     */
    static synchronized void clear(Context context) {
        SharedPreferences preferences = prefs(context);
        preferences.edit().putString("events", "[]").putLong("deleteBefore", System.currentTimeMillis())
            .putLong("revision", preferences.getLong("revision", 0) + 1)
            .remove("recent").commit();
    }

    static synchronized JSONArray rows(Context context) {
        JSONArray result = new JSONArray();
        try {
            JSONArray source = new JSONArray(prefs(context).getString("events", "[]"));
            // Keeps only events strictly newer than the later of the 90-day cutoff and
            // deleteBefore, capped at the first 5000. The pruned list is written back, and on a
            // parse failure whatever was gathered so far replaces the stored list.
            long minimum = Math.max(System.currentTimeMillis() - RETENTION, prefs(context).getLong("deleteBefore", 0));
            for (int index = 0; index < source.length() && result.length() < 5000; index++) {
                JSONObject event = source.getJSONObject(index);
                if (event.optLong("at") > minimum) result.put(event);
            }
        } catch (JSONException ignored) {}
        save(context, result);
        return result;
    }

    private static void save(Context context, JSONArray events) {
        prefs(context).edit().putString("events", events.toString()).commit();
    }

    static synchronized void attempt(Context context, String type, String id, String name) {
        if (!enabled(context) || !Store.of(context).active() || id == null || id.isEmpty()) return;
        long time = System.currentTimeMillis();
        // The key includes Store's "start" value, so the same target in a new session is not
        // suppressed by the last session's attempts.
        String key = type + ":" + id + ":" + Store.of(context).prefs.getLong("start", 0);
        SharedPreferences preferences = prefs(context);
        try {
            JSONObject recent = new JSONObject(preferences.getString("recent", "{}"));
            // Skip repeats of the same attempt within 30 seconds.
            if (time - recent.optLong(key, 0) >= 0 && time - recent.optLong(key, 0) < 30000) return;
            // The map is rebuilt with only keys younger than 30 seconds so it does not grow
            // without bound.
            JSONObject cleaned = new JSONObject();
            for (Iterator<String> keys = recent.keys(); keys.hasNext();) {
                String recentKey = keys.next();
                if (time - recent.optLong(recentKey) > 0 && time - recent.optLong(recentKey) < 30000) cleaned.put(recentKey, recent.getLong(recentKey));
            }
            cleaned.put(key, time);
            preferences.edit().putString("recent", cleaned.toString()).commit();
        } catch (JSONException ignored) {}
        // Attempts have duration 0; if the repeat map cannot be parsed, the event is still added.
        add(context, type, id, name, time, 0);
    }

    static synchronized void completed(Context context, long now, long durationMilliseconds) {
        // Counts only the part of the session after collection was enabled. Example: enabled 10
        // minutes ago with a 25-minute session records 10 minutes. A missing enabledSince defaults
        // to now, giving 0 and no event. The result is capped at 25 hours.
        long elapsed = Math.min(durationMilliseconds, now - prefs(context).getLong("enabledSince", now));
        if (enabled(context) && elapsed > 0) add(context, "focus", "", "", now, Math.min(elapsed, 25L * 60 * 60 * 1000));
    }

    private static void add(Context context, String type, String id, String name, long time, long durationMilliseconds) {
        try {
            JSONObject event = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("kind", type)
                .put("target", id)
                .put("label", name.length() > 100 ? name.substring(0, 100) : name)
                .put("at", time)
                .put("duration", durationMilliseconds);
            // The new event goes first, so the list runs newest to oldest, and the oldest events
            // fall off beyond 5000.
            JSONArray result = new JSONArray(); result.put(event);
            JSONArray existing = rows(context);
            for (int index = 0; index < existing.length() && result.length() < 5000; index++) result.put(existing.get(index));
            save(context, result);
        } catch (JSONException ignored) {}
    }

    static synchronized JSONObject report(Context context) throws JSONException {
        SharedPreferences preferences = prefs(context);
        // If the portal or device changed since configure, sharing is switched off, which also
        // bumps the revision.
        if (!binding(context).equals(preferences.getString("binding", ""))) configure(context, enabled(context), false);
        JSONArray pending = new JSONArray();
        if (sharing(context)) {
            JSONArray all = rows(context);
            // The loop walks from the end of the newest-first list, so up to 20 of the oldest
            // unsent events are chosen.
            for (int index = all.length() - 1; index >= 0 && pending.length() < 20; index--) {
                JSONObject event = all.getJSONObject(index);
                if (!event.optBoolean("sent")) pending.put(event);
            }
        }
        // Only the six portal fields are copied, leaving out the local sent flag; an event missing
        // any of them throws.
        JSONArray clean = new JSONArray();
        for (int index = 0; index < pending.length(); index++) {
            JSONObject source = pending.getJSONObject(index);
            JSONObject event = new JSONObject();
            for (String key : new String[]{"id", "kind", "target", "label", "at", "duration"}) {
                event.put(key, source.get(key));
            }
            clean.put(event);
        }
        return new JSONObject()
            .put("sharing", sharing(context))
            .put("revision", preferences.getLong("revision", 0))
            .put("deleteBefore", preferences.getLong("deleteBefore", 0))
            .put("events", clean);
    }

    static synchronized void acknowledge(Context context, JSONObject response) {
        // A reply to a report built before a later configure or clear carries an old revision and
        // is ignored.
        if (response == null || response.optLong("revision", -1) != prefs(context).getLong("revision", 0)) return;
        try {
            Set<String> acknowledged = new HashSet<>();
            JSONArray ids = response.optJSONArray("ack");
            if (ids != null) for (int index = 0; index < ids.length(); index++) acknowledged.add(ids.getString(index));
            // deleteBefore only moves forward, and the rows call below prunes with the new cutoff
            // right away.
            long deletion = Math.max(prefs(context).getLong("deleteBefore", 0), response.optLong("deleteBefore", 0));
            prefs(context).edit().putLong("deleteBefore", deletion).commit();
            JSONArray events = rows(context);
            for (int index = 0; index < events.length(); index++) {
                JSONObject event = events.getJSONObject(index);
                if (acknowledged.contains(event.getString("id"))) event.put("sent", true);
            }
            save(context, events);
        } catch (JSONException ignored) {}
    }
}
