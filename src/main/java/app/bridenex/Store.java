/*
 * Stores focus-blocking sessions and their timing in a private SharedPreferences file. It keeps
 * the user's chosen apps and domains, the running session window, a lock flag, a history list and
 * an emergency-stop cooldown. A session starts through start, startRemote or startScheduled; each
 * refuses while another session is active, copies its block targets into session keys and commits
 * synchronously. Sessions end through stop, emergencyStop, stopFromPortal or expiry, and every one
 * of these routes calls finish, which writes a history row and clears start and end.
 */
package app.bridenex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store {
    private Context appContext;
    final SharedPreferences prefs;
    /**
     * Cooldown applied after an emergency stop: 604,800,000 ms is 7 × 24 × 3,600,000, one week,
     * kept in both wall-clock and elapsed-realtime form.
     */
    static final long EMERGENCY_WEEK = 604800000L;
    private Store(Context c) { appContext = c.getApplicationContext(); prefs = c.getSharedPreferences("harbor", Context.MODE_PRIVATE); }
    /**
     * Copies the set because the instance SharedPreferences returns must not be modified, so
     * callers may edit the result freely.
     */
    Set<String> apps() { return new HashSet<>(prefs.getStringSet("apps", Collections.emptySet())); }
    Set<String> domains() { return new HashSet<>(prefs.getStringSet("domains", Collections.emptySet())); }
    /**
     * Saving an app selection drops the chosen blocklist id and switches internet mode off, so the
     * next start() blocks these apps rather than the whole network.
     */
    void apps(Set<String> value) { prefs.edit().remove("selectedBlocklistId").putBoolean("internetMode", false).putStringSet("apps", new HashSet<>(value)).apply(); }
    void domains(Set<String> value) { prefs.edit().remove("selectedBlocklistId").putStringSet("domains", new HashSet<>(value)).apply(); }
    /**
     * Uses elapsedRealtime only when the boot count matches the one saved at start, because that
     * clock resets on reboot; otherwise it falls back to the wall clock. The stored default of -2
     * and an unavailable count of -1 never match. Example: a 30-minute session started at elapsed
     * 1,000,000 stores 2,800,000, so at 2,000,000 it returns 800,000.
     */
    long remaining() { long end = prefs.getLong("end", 0); if (end == 0) return 0; int boot = Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.BOOT_COUNT, -1); if (boot >= 0 && boot == prefs.getInt("boot", -2)) return Math.max(0, prefs.getLong("elapsedEnd", 0) - SystemClock.elapsedRealtime()); return Math.max(0, end - System.currentTimeMillis()); }
    /**
     * Each call builds a fresh wrapper over the same preferences file, so instances share all
     * state.
     */
    static Store of(Context c) { return new Store(c); }
    /**
     * Has a side effect: it finishes an overdue session as complete before answering.
     */
    boolean active() { expire(); return remaining() > 0; }
    boolean locked() { return active() && prefs.getBoolean("sessionLocked", false); }
    /**
     * Allows 1 to 1440 minutes. Because && binds tighter than ||, the target check reads as:
     * nothing selected without internet mode, or internet mode whose service is not prepared.
     * Clearing remoteId stops a stale portal id from ending this local session. Using 60000L keeps
     * the multiplication in long, so 90 minutes gives 5,400,000 ms.
     */
    boolean start(int minutes, boolean enforcementLock) { if (!PortalClient.nativeSignedIn(appContext)) return false; if (active() || minutes < 1 || minutes > 1440 || (!prefs.getBoolean("internetMode", false) && apps().isEmpty() && domains().isEmpty() || prefs.getBoolean("internetMode", false) && !InternetBlockService.prepared(appContext))) return false; context("Focus session", "", prefs.getString("selectedBlocklistId", "")); long now = System.currentTimeMillis(); return prefs.edit().remove("remoteId").putBoolean("sessionInternetMode", prefs.getBoolean("internetMode", false)).putLong("start", now).putLong("end", now + minutes * 60000L).putLong("elapsedEnd", SystemClock.elapsedRealtime() + minutes * 60000L).putInt("boot", Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.BOOT_COUNT, -1)).putBoolean("sessionLocked", enforcementLock).putStringSet("sessionApps", apps()).putStringSet("sessionDomains", domains()).commit(); }
    /**
     * Uses the currently saved app selection as the session's apps.
     */
    boolean startRemote(String id, long ms, boolean locked, Set<String> domains) { return startRemote(id, ms, locked, domains, apps()); }
    boolean startRemote(String id, long ms, boolean locked, Set<String> domains, Set<String> appSet) {
        if (!PortalClient.nativeSignedIn(appContext)) return false;
        // The upper bound of 25 × 60 × 60,000 is 90,000,000 ms.
        if (active() || ms <= 0 || ms > 25 * 60 * 60_000L) return false;
        // Remembers ids already used so the same remote request cannot start a second session.
        Set<String> consumed = new HashSet<>(prefs.getStringSet("remoteConsumed", Collections.emptySet()));
        if (consumed.contains(id)) return false;
        // When 200 ids are stored the whole set is cleared before the new id is added, so older
        // ids become usable again.
        if (consumed.size() >= 200) consumed.clear();
        consumed.add(id);
        // Passing an empty blocklist id makes the activity show "Custom selection".
        context("Focus session", "", "");
        long now = System.currentTimeMillis();
        // Remote sessions never use internet mode and record an "enforcing" acknowledgement for
        // the portal.
        return prefs.edit().putBoolean("sessionInternetMode", false).putString("remoteId", id).putStringSet("remoteConsumed", consumed).putLong("start", now).putLong("end", now + ms).putLong("elapsedEnd", SystemClock.elapsedRealtime() + ms).putInt("boot", Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.BOOT_COUNT, -1)).putBoolean("sessionLocked", locked).putStringSet("sessionApps", new HashSet<>(appSet)).putStringSet("sessionDomains", new HashSet<>(domains)).putString("portalAckId", id).putString("portalAckState", "enforcing").commit();
    }
    /**
     * A nonzero end with nothing remaining means the session ran out, so it is recorded as
     * complete.
     */
    void expire() { if (prefs.getLong("end", 0) != 0 && remaining() == 0) finish(true); }
    /**
     * A locked session cannot be stopped here, and stop() returns false.
     */
    boolean stop() { if (locked()) return false; finish(false); return true; }

    /** Starts a scheduled session unless a session is already active. */
    boolean startScheduled(long remainingMs, boolean enforcementLock, Set<String> appSet, Set<String> domains) {
        return startScheduled(remainingMs, enforcementLock, appSet, domains, false);
    }

    /**
     * Applies the same guards as start(), but the targets come from the arguments instead of the
     * saved selection.
     */
    boolean startScheduled(long remainingMs, boolean enforcementLock, Set<String> appSet, Set<String> domains, boolean internet) {
        if (!PortalClient.nativeSignedIn(appContext) || active() || remainingMs <= 0 || remainingMs > 25 * 60 * 60_000L || (!internet && appSet.isEmpty() && domains.isEmpty()) || (internet && !InternetBlockService.prepared(appContext))) return false;
        context("Focus session", "", "");
        long now = System.currentTimeMillis();
        return prefs.edit().remove("remoteId").putBoolean("sessionInternetMode", internet).putLong("start", now).putLong("end", now + remainingMs).putLong("elapsedEnd", SystemClock.elapsedRealtime() + remainingMs).putInt("boot", Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.BOOT_COUNT, -1)).putBoolean("sessionLocked", enforcementLock).putStringSet("sessionApps", new HashSet<>(appSet)).putStringSet("sessionDomains", new HashSet<>(domains)).commit();
    }
    /**
     * Reads the flag captured for the running session, not the "internetMode" selection key.
     */
    boolean internetMode() { return prefs.getBoolean("sessionInternetMode", false); }
    /**
     * Only switching the flag on triggers a refresh of the blocking service.
     */
    void internetMode(boolean value) { prefs.edit().putBoolean("sessionInternetMode", value).commit(); if (value) InternetBlockService.refresh(appContext); }
    /**
     * Falls back to "Custom selection" when the id is empty or no row matches; if several rows
     * share the id, the last one wins.
     */
    void context(String activityName, String scheduleName, String blocklistId) { String blocklist = "Custom selection"; JSONArray rows = DeviceCollections.lists(appContext); for (int i = 0; i < rows.length(); i++) { JSONObject r = rows.optJSONObject(i); if (r != null && !blocklistId.isEmpty() && blocklistId.equals(r.optString("id"))) blocklist = r.optString("name", blocklist); } prefs.edit().putString("activityTitle", activityName).putString("activitySchedule", scheduleName).putString("activityBlocklist", blocklist).commit(); }
    JSONObject activity() throws JSONException { return new JSONObject().put("title", prefs.getString("activityTitle", "Focus session")).put("schedule", prefs.getString("activitySchedule", "")).put("blocklist", prefs.getString("activityBlocklist", "Custom selection")).put("remainingMs", remaining()); }
    /**
     * Uses the later of the local cooldown and the time the portal supplied.
     */
    long emergencyAvailableAt() { return Math.max(prefs.getLong("emergencyAvailableAt", 0), prefs.getLong("portalEmergencyAt", 0)); }
    /**
     * The wall clock must pass the cooldown. Within the same boot, elapsed realtime must also pass
     * it, so moving the clock forward does not shorten the wait. After a reboot only the
     * wall-clock check applies.
     */
    boolean emergencyAvailable() { int boot = Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.BOOT_COUNT, -1); return System.currentTimeMillis() >= emergencyAvailableAt() && (boot != prefs.getInt("emergencyBoot", -2) || SystemClock.elapsedRealtime() >= prefs.getLong("emergencyElapsed", 0)); }
    boolean emergencyStop(long portalUntilMs) {
        if (!active()) return false;
        // The next allowed time is at least a week away, or the portal's time if that is later.
        long next = Math.max(portalUntilMs, System.currentTimeMillis() + EMERGENCY_WEEK);
        // If the commit fails, the session keeps running and the call reports failure.
        if (!prefs.edit().putLong("emergencyAvailableAt", next).putLong("emergencyElapsed", SystemClock.elapsedRealtime() + EMERGENCY_WEEK).putInt("emergencyBoot", Settings.Global.getInt(appContext.getContentResolver(), Settings.Global.BOOT_COUNT, -1)).commit()) return false;
        finish(false);
        return true;
    }
    /** Ends the active session if it was started remotely with this id. */
    void stopFromPortal(String id) {
        // active() runs after the id match, so an overdue matching session is recorded as complete
        // through expire rather than ended here.
        if (id.equals(prefs.getString("remoteId", "")) && active()) finish(false);
    }
    private void finish(boolean complete) {
        // A zero start means no session is running, which makes a repeated finish a no-op.
        long start = prefs.getLong("start", 0); if (start == 0) return;
        String remote = prefs.getString("remoteId", "");
        if (!remote.isEmpty()) prefs.edit().putString("portalAckId", remote).putString("portalAckState", complete ? "completed" : "ended").commit();
        // If building the history row fails, start and end are still removed, so the session ends
        // without a record.
        try {
            JSONArray old = history(); JSONArray next = new JSONArray();
            JSONObject row = new JSONObject();
            row.put("start", start);
            long planned = prefs.getLong("end", start) - start;
            if (complete) FocusInsights.completed(appContext, prefs.getLong("end", System.currentTimeMillis()), planned);
            // remaining() is read before start and end are cleared. Example: a 3,600,000 ms plan
            // stopped with 1,500,000 ms left records 35 minutes, and an expired session records
            // its full length.
            row.put("minutes", Math.max(0, (planned - remaining()) / 60000));
            row.put("complete", complete);
            next.put(row);
            // The new row goes first and at most 99 older rows follow, so history keeps the newest
            // 100.
            for (int i = 0; i < Math.min(old.length(), 99); i++) next.put(old.get(i));
            prefs.edit().putString("history", next.toString()).remove("start").remove("end").commit();
        } catch (JSONException ignored) { prefs.edit().remove("start").remove("end").commit(); }
    }
    /**
     * Missing or malformed history is returned as an empty array.
     */
    JSONArray history() { try { return new JSONArray(prefs.getString("history", "[]")); } catch (JSONException e) { return new JSONArray(); } }
    Set<String> sessionApps() { return new HashSet<>(prefs.getStringSet("sessionApps", Collections.emptySet())); }
    Set<String> sessionDomains() { return new HashSet<>(prefs.getStringSet("sessionDomains", Collections.emptySet())); }
}
