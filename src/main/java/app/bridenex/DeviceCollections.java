/*
 * Keeps the phone's blocklists and schedules as JSON arrays in Store preferences and syncs them
 * with a portal through PortalClient. Local edits go through save or delete, which stamp the entry
 * with a fresh _operationId to mark it pending, write the list back, bump a generation counter and
 * ask for a sync. request builds the outgoing payload from pending entries and known remote
 * revisions. apply merges the portal's reply: it clears confirmed operations, takes remote
 * changes, and keeps clashing phone edits as drafts in syncConflicts until resolve settles them.
 * save and prepare call bind first so the stored lists belong to the current portal and device.
 */
package app.bridenex;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.ZoneId;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DeviceCollections {
    /**
     * Any type other than "blocklists" maps to the schedules key, so a misspelled type reads and
     * writes schedules.
     */
    static String key(String type) {
        return type.equals("blocklists") ? "blocklists" : "schedules";
    }

    /**
     * A missing key parses as "[]", and unparseable stored text also yields an empty array instead
     * of an error.
     */
    static JSONArray raw(Context context, String type) {
        try {
            return new JSONArray(Store.of(context).prefs.getString(key(type), "[]"));
        } catch (Exception error) {
            return new JSONArray();
        }
    }

    /**
     * Drops non-object slots and tombstones marked _deleted, which stay stored only until the
     * portal confirms the deletion.
     */
    static JSONArray visible(JSONArray entries) {
        JSONArray result = new JSONArray();
        for (int index = 0; index < entries.length(); index++) {
            JSONObject item = entries.optJSONObject(index);
            if (item != null && !item.optBoolean("_deleted")) result.put(item);
        }
        return result;
    }

    /** The entry's array under this key, or an empty one when it has none. */
    static JSONArray array(JSONObject entry, String key) {
        JSONArray array = entry.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    /**
     * Only the blocklists that the user can see; deleted ones awaiting sync are filtered out.
     */
    static JSONArray lists(Context context) {
        return visible(raw(context, "blocklists"));
    }

    /**
     * Returns the live object inside entries, so callers that change it change the array in place.
     */
    static JSONObject find(JSONArray entries, String id) {
        for (int index = 0; index < entries.length(); index++) {
            JSONObject item = entries.optJSONObject(index);
            if (item != null && id.equals(item.optString("id"))) return item;
        }
        return null;
    }

    /**
     * Builds a new array rather than editing entries, and non-object slots are dropped along the
     * way. With a null replacement, every entry with this id is removed; otherwise each match is
     * swapped for the replacement, and the replacement is appended when nothing matched. For
     * example, replacing "b" in [a, b, c] gives [a, new, c], while replacing "d" gives [a, b, c,
     * new].
     */
    static JSONArray replace(JSONArray entries, String id, JSONObject replacement) {
        JSONArray result = new JSONArray();
        boolean found = false;
        for (int index = 0; index < entries.length(); index++) {
            JSONObject item = entries.optJSONObject(index);
            if (item == null) continue;
            if (id.equals(item.optString("id"))) {
                found = true;
                if (replacement != null) result.put(replacement);
            } else result.put(item);
        }
        if (!found && replacement != null) result.put(replacement);
        return result;
    }

    /**
     * Empty when not connected. Otherwise it is portal address plus ":" plus deviceId, so
     * switching either the portal or the device id counts as a new owner.
     */
    static String owner(Context context) {
        return PortalClient.connected(context) ? PortalClient.address(context) + ":" + PortalClient.prefs(context).getString("deviceId", "") : "";
    }

    /**
     * Does nothing while disconnected, so offline edits stay attached to whoever was bound last.
     */
    static void bind(Context context) {
        String current = owner(context);
        if (current.isEmpty()) return;
        SharedPreferences preferences = Store.of(context).prefs;
        String previous = preferences.getString("collectionOwner", "");
        // On a first binding there is no previous owner, so existing lists are kept and
        // defaultListImported is set false so prepare imports the legacy list once. On a switch,
        // the old owner's lists are archived under a hash of the old owner string and then
        // cleared, along with the conflicts. defaultListImported is set true so the next owner
        // gets no copy of the legacy list.
        if (!previous.equals(current)) {
            SharedPreferences.Editor editor = preferences.edit();
            if (!previous.isEmpty()) editor
                .putString("collectionArchive_" + previous.hashCode(), raw(context, "blocklists") + "\n" + raw(context, "schedules"))
                .putString("blocklists", "[]")
                .putString("schedules", "[]")
                .putString("syncConflicts", "[]");
            editor.putString("collectionOwner", current)
                .putBoolean("defaultListImported", !previous.isEmpty())
                .commit();
        }
    }

    /**
     * The generation counter is bumped synchronously before ScheduleReceiver.schedule runs, so
     * anything reading it there sees the new value.
     */
    static void changed(Context context) {
        SharedPreferences preferences = Store.of(context).prefs;
        preferences.edit().putLong("collectionGeneration", preferences.getLong("collectionGeneration", 0) + 1).commit();
        ScheduleReceiver.schedule(context);
    }

    /**
     * The caller's object is copied through its JSON text, so later changes to value do not reach
     * the stored entry.
     */
    static void save(Context context, String type, JSONObject value) {
        try {
            bind(context);
            JSONArray entries = raw(context, type);
            JSONObject old = find(entries, value.getString("id"));
            JSONObject item = new JSONObject(value.toString());
            // Base revision order: an explicit _revision on value wins (resolve uses this), then
            // the stored entry's, then 0 for a new item. _remote is carried over from the stored
            // entry so a portal item stays known as remote after a local edit.
            item.put("_revision", value.has("_revision") ? value.optInt("_revision") : old == null ? 0 : old.optInt("_revision"))
                .put("_remote", old != null && old.optBoolean("_remote"))
                .put("_editable", true)
                .put("_operationId", UUID.randomUUID().toString())
                .put("_owner", owner(context));
            // Saving over a tombstone revives the entry instead of leaving it hidden.
            item.remove("_deleted");
            if (type.equals("schedules") && !item.has("zone")) {
                item.put("zone", ZoneId.systemDefault().toString());
            }
            Store.of(context).prefs.edit().putString(key(type), replace(entries, item.getString("id"), item).toString()).commit();
            changed(context);
            PortalClient.syncNow(context);
        } catch (JSONException error) {
            // A value without an id lands here as an unchecked exception.
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Unlike save, this skips bind and writes to whichever owner's lists are currently stored.
     */
    static void delete(Context context, String type, String id) {
        try {
            JSONArray entries = raw(context, type);
            JSONObject item = find(entries, id);
            if (item == null) return;
            // The entry is tombstoned in place rather than removed, so the next request can send
            // the deletion. Because find returns the live object, serializing entries below
            // includes the change.
            item.put("_deleted", true).put("_operationId", UUID.randomUUID().toString());
            Store.of(context).prefs.edit().putString(key(type), entries.toString()).commit();
            changed(context);
            PortalClient.syncNow(context);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Runs before each request. It binds the owner, loads local schedules, imports the legacy list
     * once, and then gives every unsynced local entry an operation.
     */
    static void prepare(Context context) throws JSONException {
        bind(context);
        LocalSchedules.load(context);
        Store store = Store.of(context);
        if (!store.prefs.getBoolean("defaultListImported", false)) {
            // The flag is committed before save runs, so an import is attempted at most once even
            // if save throws.
            store.prefs.edit().putBoolean("defaultListImported", true).commit();
            if (!store.apps().isEmpty() || !store.domains().isEmpty()) {
                save(context, "blocklists", new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("name", "My phone blocklist")
                    .put("apps", new JSONArray(store.apps()))
                    .put("domains", new JSONArray(store.domains())));
            }
        }
        for (String type : new String[]{"blocklists", "schedules"}) {
            JSONArray entries = raw(context, type);
            boolean changed = false;
            for (int index = 0; index < entries.length(); index++) {
                JSONObject item = entries.getJSONObject(index);
                // Entries that are neither remote nor pending have never been sent; they get base
                // revision 0 and an operation so the portal creates them. A non-object slot makes
                // getJSONObject throw out of prepare.
                if (!item.optBoolean("_remote") && !item.has("_operationId")) {
                    item.put("_revision", 0).put("_operationId", UUID.randomUUID().toString());
                    if (type.equals("schedules") && !item.has("zone")) {
                        item.put("zone", ZoneId.systemDefault().toString());
                    }
                    changed = true;
                }
            }
            if (changed) {
                store.prefs.edit().putString(key(type), entries.toString()).commit();
            }
        }
    }

    /**
     * Disables every remote schedule in place without giving it an operation, so the portal is not
     * told and a later apply can overwrite the change. A JSONException skips the write and the
     * changed call entirely.
     */
    static void pauseLinked(Context context) {
        try {
            JSONArray entries = raw(context, "schedules");
            for (int index = 0; index < entries.length(); index++) {
                JSONObject item = entries.getJSONObject(index);
                if (item.optBoolean("_remote")) item.put("enabled", false);
            }
            Store.of(context).prefs.edit().putString("schedules", entries.toString()).commit();
            changed(context);
        } catch (JSONException ignored) {}
    }

    /**
     * Counts pending operations across both types, tombstones included, even though request sends
     * only one of them at a time.
     */
    static int pending(Context context) {
        int count = 0;
        for (String type : new String[]{"blocklists", "schedules"}) {
            JSONArray entries = raw(context, type);
            for (int index = 0; index < entries.length(); index++) {
                if (entries.optJSONObject(index) != null && entries.optJSONObject(index).has("_operationId")) count++;
            }
        }
        return count;
    }

    /**
     * Blocklists are scanned before schedules, so a pending blocklist is sent ahead of any pending
     * schedule. The known map (id to revision) covers every remote entry of both types, whether or
     * not it is pending.
     */
    static JSONObject request(Context context) throws JSONException {
        prepare(context);
        JSONObject known = new JSONObject();
        JSONArray operations = new JSONArray();
        for (String type : new String[]{"blocklists", "schedules"}) {
            JSONObject ids = new JSONObject();
            JSONArray entries = raw(context, type);
            for (int index = 0; index < entries.length(); index++) {
                JSONObject item = entries.getJSONObject(index);
                if (item.optBoolean("_remote")) ids.put(item.getString("id"), item.optInt("_revision"));
                // Only the first pending operation is sent per request.
                if (operations.length() == 0 && item.has("_operationId")) {
                    JSONObject operation = new JSONObject()
                        .put("kind", type)
                        .put("id", item.getString("id"))
                        .put("operationId", item.getString("_operationId"))
                        .put("baseRevision", item.optInt("_revision"))
                        .put("deleted", item.optBoolean("_deleted"));
                    // Deletions carry no value, only the id, base revision and the deleted flag.
                    if (!item.optBoolean("_deleted")) operation.put("value", toRemote(type, item));
                    operations.put(operation);
                }
            }
            known.put(type, ids);
        }
        return new JSONObject().put("known", known).put("operations", operations);
    }

    /**
     * Converts a stored entry to the portal's shape. Stored apps go out as packages, and missing
     * fields get defaults such as hour 9, minute 0, 25 minutes and the device time zone.
     */
    static JSONObject toRemote(String type, JSONObject item) throws JSONException {
        JSONObject value = new JSONObject()
            .put("internetMode", item.optBoolean("internetMode"))
            .put("startDate", item.optString("startDate", ""))
            .put("endDate", item.optString("endDate", ""))
            .put("domains", item.optJSONArray("domains") == null ? new JSONArray() : item.getJSONArray("domains"))
            .put("packages", item.optJSONArray("apps") == null ? new JSONArray() : item.getJSONArray("apps"));
        if (type.equals("blocklists")) return value.put("name", item.optString("name", "Phone blocklist"));
        JSONArray days = new JSONArray();
        // Days pass through a TreeSet, so duplicates collapse and they are sorted before day 7 is
        // folded to 0. For example, stored [7, 1, 1] becomes [1, 0].
        for (int day : new TreeSet<>(LocalSchedules.days(item))) days.put(day % 7);
        value.put("title", item.optString("title", "Focus routine"))
            .put("days", days)
            .put("time", String.format(Locale.US, "%02d:%02d", item.optInt("hour", 9), item.optInt("minute")))
            .put("minutes", item.optInt("minutes", 25))
            .put("zone", item.optString("zone", ZoneId.systemDefault().toString()))
            .put("locked", item.optBoolean("locked"))
            .put("enabled", item.optBoolean("enabled"));
        if (!item.optString("endTime").isEmpty()) value.put("endTime", item.getString("endTime"));
        if (!item.optString("blocklistId").isEmpty()) value.put("blocklistId", item.getString("blocklistId"));
        return value;
    }

    /**
     * Inverse of toRemote: packages become apps, the portal's day 0 becomes 7, and "HH:mm" is
     * split back into hour and minute. Required fields read with getX throw JSONException when
     * absent, and a time without a colon throws an index error.
     */
    static JSONObject fromRemote(Context context, String type, JSONObject item) throws JSONException {
        JSONObject value = new JSONObject()
            .put("internetMode", item.optBoolean("internetMode"))
            .put("startDate", item.isNull("startDate") ? "" : item.optString("startDate", ""))
            .put("endDate", item.isNull("endDate") ? "" : item.optString("endDate", ""))
            .put("id", item.getString("id"))
            .put("_revision", item.getInt("revision"))
            .put("_remote", true)
            .put("_editable", item.optBoolean("editable"))
            .put("_owner", owner(context))
            .put("domains", item.getJSONArray("domains"))
            .put("apps", item.optJSONArray("packages") == null ? new JSONArray(Store.of(context).apps()) : item.getJSONArray("packages"));
        if (type.equals("blocklists")) return value.put("name", item.optString("name"));
        String[] time = item.getString("time").split(":");
        JSONArray days = new JSONArray();
        JSONArray source = item.getJSONArray("days");
        for (int index = 0; index < source.length(); index++) days.put(source.getInt(index) == 0 ? 7 : source.getInt(index));
        value.put("title", item.getString("title"))
            .put("days", days)
            .put("hour", Integer.parseInt(time[0]))
            .put("minute", Integer.parseInt(time[1]))
            .put("minutes", item.getInt("minutes"))
            .put("zone", item.getString("zone"))
            .put("locked", item.getBoolean("locked"))
            .put("enabled", item.getBoolean("enabled"))
            .put("createdAt", item.getLong("createdAt"));
        if (!item.isNull("endTime") && !item.optString("endTime").isEmpty()) value.put("endTime", item.getString("endTime"));
        if (!item.isNull("blocklistId")) value.put("blocklistId", item.optString("blocklistId"));
        return value;
    }

    /**
     * Same empty-array fallback as raw, applied to the stored sync conflicts.
     */
    static JSONArray conflicts(Context context) {
        try {
            return new JSONArray(Store.of(context).prefs.getString("syncConflicts", "[]"));
        } catch (Exception error) {
            return new JSONArray();
        }
    }

    /**
     * Works on in-memory copies of both lists and the conflicts, and writes all three in one
     * commit at the end.
     */
    static void apply(Context context, JSONObject result) throws JSONException {
        JSONArray blocklists = raw(context, "blocklists");
        JSONArray schedules = raw(context, "schedules");
        JSONArray conflicts = conflicts(context);
        JSONArray operations = result.getJSONArray("results");
        for (int index = 0; index < operations.length(); index++) {
            JSONObject operation = operations.getJSONObject(index);
            String type = operation.getString("kind");
            String id = operation.getString("id");
            JSONArray entries = type.equals("blocklists") ? blocklists : schedules;
            JSONObject item = find(entries, id);
            if (item == null) continue;
            if ("applied".equals(operation.optString("status"))) {
                item.put("_revision", operation.getInt("revision")).put("_remote", true);
                // The operation id is cleared only when it still matches the one that was sent. If
                // the user edited the item while the request was in flight, the newer operation
                // stays pending on top of the new revision. A confirmed tombstone is removed at
                // this point.
                if (item.optString("_operationId").equals(operation.getString("operationId"))) {
                    item.remove("_operationId");
                    if (item.optBoolean("_deleted")) entries = replace(entries, id, null);
                }
            } else {
                // A rejected operation moves the local entry into conflicts as a draft keyed
                // "kind:id", replacing any earlier conflict for that item. The entry itself leaves
                // the list and is then refilled from the incoming data below if the portal still
                // has it.
                String conflictId = type + ":" + id;
                conflicts = replace(conflicts, conflictId, new JSONObject()
                    .put("id", conflictId).put("itemId", id).put("kind", type)
                    .put("draft", new JSONObject(item.toString()))
                    .put("message", operation.optString("message", "This item changed in the portal.")));
                entries = replace(entries, id, null);
            }
            if (type.equals("blocklists")) blocklists = entries; else schedules = entries;
        }
        for (String type : new String[]{"blocklists", "schedules"}) {
            JSONArray entries = type.equals("blocklists") ? blocklists : schedules;
            JSONArray incoming = result.getJSONArray(type);
            Set<String> currentIds = WebsitePresets.strings(result.getJSONArray(type.equals("blocklists") ? "blocklistIds" : "scheduleIds"));
            // Remote entries no longer listed by the portal were deleted there.
            for (int current = entries.length() - 1; current >= 0; current--) {
                JSONObject item = entries.getJSONObject(current);
                if (!item.optBoolean("_remote") || currentIds.contains(item.optString("id"))) continue;
                // Pending tombstones for items the portal already deleted are simply dropped; only
                // real edits are kept as drafts.
                if (item.has("_operationId") && !item.optBoolean("_deleted")) {
                    String conflictId = type + ":" + item.optString("id");
                    conflicts = replace(conflicts, conflictId, new JSONObject()
                        .put("id", conflictId).put("itemId", item.optString("id")).put("kind", type)
                        .put("draft", new JSONObject(item.toString()))
                        .put("message", "This item was deleted in the portal. Your phone edit is kept as a draft."));
                }
                entries = replace(entries, item.optString("id"), null);
            }
            for (int index = 0; index < incoming.length(); index++) {
                JSONObject remote = incoming.getJSONObject(index);
                JSONObject local = find(entries, remote.getString("id"));
                // A pending local edit whose base revision is older than the portal's loses: the
                // edit becomes a draft and the portal version replaces it. Example: local
                // _revision 3 against remote revision 4 is a conflict, while remote revision 3
                // leaves the pending edit untouched.
                if (local != null && local.has("_operationId") && remote.getInt("revision") > local.optInt("_revision")) {
                    String conflictId = type + ":" + local.getString("id");
                    conflicts = replace(conflicts, conflictId, new JSONObject()
                        .put("id", conflictId).put("itemId", local.getString("id")).put("kind", type)
                        .put("draft", new JSONObject(local.toString()))
                        .put("message", "This item changed in the portal. Review your phone edit."));
                    entries = replace(entries, remote.getString("id"), fromRemote(context, type, remote));
                } else if (local == null || !local.has("_operationId")) {
                    entries = replace(entries, remote.getString("id"), fromRemote(context, type, remote));
                }
            }
            if (type.equals("blocklists")) blocklists = entries; else schedules = entries;
        }
        SharedPreferences preferences = Store.of(context).prefs;
        // The generation bump and rescheduling happen only when the stored text actually differs,
        // although the write itself is done either way.
        boolean changed = !blocklists.toString().equals(preferences.getString("blocklists", "[]"))
            || !schedules.toString().equals(preferences.getString("schedules", "[]"))
            || !conflicts.toString().equals(preferences.getString("syncConflicts", "[]"));
        preferences.edit()
            .putString("blocklists", blocklists.toString())
            .putString("schedules", schedules.toString())
            .putString("syncConflicts", conflicts.toString())
            .commit();
        if (changed) changed(context);
        // While any conflict remains, the portal status message shows the number of drafts.
        if (conflicts.length() > 0) PortalClient.prefs(context).edit().putString("status", "Sync needs review · " + conflicts.length() + " phone edits saved as drafts").apply();
    }

    /**
     * With keepPhone false, the draft is discarded and only the conflict record is removed.
     */
    static void resolve(Context context, String id, boolean keepPhone) {
        try {
            JSONArray conflicts = conflicts(context);
            JSONObject conflict = find(conflicts, id);
            if (conflict == null) return;
            if (keepPhone) {
                String type = conflict.getString("kind");
                String itemId = conflict.getString("itemId");
                JSONObject draft = conflict.getJSONObject("draft");
                JSONObject current = find(raw(context, type), itemId);
                // A kept deletion is replayed only if the item still exists locally.
                if (draft.optBoolean("_deleted")) {
                    if (current != null) delete(context, type, itemId);
                } else {
                    // The draft's base revision is set to the current local revision so save uses
                    // it. When the item is gone, it gets a new id and is sent as a new item
                    // instead of an edit of one the portal removed.
                    draft.put("_revision", current == null ? 0 : current.optInt("_revision"));
                    if (current == null) draft.put("id", UUID.randomUUID().toString());
                    save(context, type, draft);
                }
            }
            Store.of(context).prefs.edit().putString("syncConflicts", replace(conflicts, id, null).toString()).commit();
            changed(context);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }
}
