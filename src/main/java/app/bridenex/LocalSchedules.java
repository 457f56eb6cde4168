package app.bridenex;

import android.content.Context;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Weekly focus routines kept in DeviceCollections, and the sessions they start. */
final class LocalSchedules {
    static JSONArray load(Context context) {
        return DeviceCollections.visible(DeviceCollections.raw(context, "schedules"));
    }

    /** Days run from 1 = Monday to 7 = Sunday. */
    static List<Integer> days(JSONObject schedule) {
        List<Integer> days = new ArrayList<>();
        JSONArray values = schedule.optJSONArray("days");
        if (values != null) for (int i = 0; i < values.length(); i++) days.add(values.optInt(i));
        return days;
    }

    static ZoneId zone(JSONObject schedule, ZoneId fallback) {
        try {
            return ZoneId.of(schedule.optString("zone"));
        } catch (Exception invalid) {
            return fallback;
        }
    }

    /**
     * The first start after now on one of the schedule's days, inside its start and end dates;
     * Long.MAX_VALUE when it is disabled or no start is left.
     */
    static long next(JSONObject schedule, long now, ZoneId zone) {
        List<Integer> days = days(schedule);
        if (!schedule.optBoolean("enabled") || days.isEmpty()) return Long.MAX_VALUE;
        String startDate = schedule.optString("startDate", "");
        String endDate = schedule.optString("endDate", "");
        long from = now;
        // Searching starts just before the first day, so a start at midnight on it is found.
        if (!startDate.isEmpty()) {
            from = Math.max(now, LocalDate.parse(startDate).atStartOfDay(zone).toInstant().toEpochMilli() - 1);
        }
        for (int i = 0; i < 8; i++) {
            long start = Policy.nextDaily(from, schedule.optInt("hour", 9), schedule.optInt("minute"), zone);
            LocalDate date = Instant.ofEpochMilli(start).atZone(zone).toLocalDate();
            if (!endDate.isEmpty() && date.isAfter(LocalDate.parse(endDate))) return Long.MAX_VALUE;
            if (days.contains(date.getDayOfWeek().getValue())) return start;
            from = start;
        }
        return Long.MAX_VALUE;
    }

    /** The next "endTime" after start when one is set, else start plus "minutes" (25 by default). */
    static long endAt(JSONObject schedule, long start, ZoneId zone) {
        String endTime = schedule.optString("endTime", "");
        if (endTime.isEmpty()) return start + schedule.optInt("minutes", 25) * 60_000L;
        LocalTime end = LocalTime.parse(endTime);
        return Policy.nextDaily(start, end.getHour(), end.getMinute(), zone);
    }

    /** Starts each enabled schedule whose current occurrence is running, once per occurrence. */
    static void runDue(Context context) {
        Store store = Store.of(context);
        long now = System.currentTimeMillis();
        JSONArray schedules = load(context);
        for (int i = 0; i < schedules.length(); i++) {
            JSONObject schedule = schedules.optJSONObject(i);
            if (schedule == null || !schedule.optBoolean("enabled")) continue;
            ZoneId zone = zone(schedule, ZoneId.systemDefault());
            String ran = "scheduleRan_" + schedule.optString("id");
            // Occurrences that began in the last 25 hours, the longest a scheduled session runs.
            for (long start = next(schedule, now - 25 * 60 * 60_000L, zone); start <= now;
                    start = next(schedule, start, zone)) {
                long end = endAt(schedule, start, zone);
                if (!Policy.active(end, now) || store.prefs.getLong(ran, 0) == start) continue;
                JSONObject source = schedule;
                String blocklistId = schedule.optString("blocklistId", "");
                JSONObject blocklist = blocklistId.isEmpty() ? null
                        : DeviceCollections.find(DeviceCollections.lists(context), blocklistId);
                if (blocklist != null) source = blocklist;
                try {
                    Set<String> apps = WebsitePresets.strings(DeviceCollections.array(source, "apps"));
                    Set<String> domains = WebsitePresets.strings(DeviceCollections.array(source, "domains"));
                    if (store.startScheduled(end - now, schedule.optBoolean("locked"), apps, domains,
                            source.optBoolean("internetMode"))) {
                        store.prefs.edit().putLong(ran, start).commit();
                        store.context(schedule.optString("title", "Focus routine"),
                                schedule.optString("title", "Focus routine"), blocklistId);
                    }
                } catch (Exception ignored) {}
            }
        }
    }
}
