/*
 * Reads the phone's calendar instances for the next fourteen days as busy blocks, when calendar
 * permission is granted. report shares those blocks, without titles, only when the "shareCalendar"
 * preference is on. conflict uses the same blocks, with titles, to name the first event
 * overlapping a time range. export builds a weekly recurrence from a schedule and hands it to a
 * calendar app through an insert intent.
 */
package app.bridenex;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.Toast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads phone calendar events for consented availability sharing and conflict checks, and exports schedules. */
final class PhoneCalendar {
    static boolean permitted(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns an empty array when permission is missing. Otherwise it returns at most 300 blocks,
     * ordered by start, with times in epoch milliseconds. Rows that are hidden, have status 2 or
     * are marked free are skipped. If the query throws, the blocks gathered so far are returned.
     */
    static JSONArray events(Context context, boolean titles) {
        JSONArray out = new JSONArray();
        if (!permitted(context)) return out;
        long now = System.currentTimeMillis();
        Uri.Builder uri = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(uri, now);
        ContentUris.appendId(uri, now + 14L * 24 * 60 * 60_000);
        try (Cursor cursor = context.getContentResolver().query(uri.build(),
                new String[]{CalendarContract.Instances.BEGIN, CalendarContract.Instances.END,
                        CalendarContract.Instances.TITLE, CalendarContract.Instances.AVAILABILITY},
                CalendarContract.Instances.VISIBLE + "=1 AND " + CalendarContract.Instances.STATUS
                        + "!=2", null, CalendarContract.Instances.BEGIN + " ASC")) {
            while (cursor != null && cursor.moveToNext() && out.length() < 300) {
                if (cursor.getInt(3) == CalendarContract.Instances.AVAILABILITY_FREE) continue;
                JSONObject event = new JSONObject().put("start", cursor.getLong(0))
                        .put("end", cursor.getLong(1));
                if (titles) event.put("title", cursor.getString(2));
                out.put(event);
            }
        } catch (Exception ignored) { /* calendar unavailable */ }
        return out;
    }

    /**
     * Both permission and the preference are needed before "shared" is true; otherwise "busy" is
     * an empty array.
     */
    static JSONObject report(Context context) throws JSONException {
        boolean shared = permitted(context) && PortalClient.prefs(context).getBoolean("shareCalendar", false);
        return new JSONObject().put("shared", shared).put("busy", shared ? events(context, false) : new JSONArray());
    }

    /**
     * The overlap test is strict on both ends, so touching ranges do not conflict. For example, an
     * event from 10:00 to 11:00 against a request from 11:00 to 12:00 gives 11:00 < 11:00, which
     * is false. An empty string means no conflict. An event without a title key is reported as
     * "Calendar event".
     */
    static String conflict(Context context, long start, long end) {
        JSONArray rows = events(context, true);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject event = rows.optJSONObject(i);
            if (event != null && event.optLong("start") < end && event.optLong("end") > start) {
                return event.optString("title", "Calendar event");
            }
        }
        return "";
    }

    static void export(Activity activity, JSONObject schedule) {
        try {
            ZoneId zone = LocalSchedules.zone(schedule, ZoneId.systemDefault());
            // A result of Long.MAX_VALUE means the schedule has no upcoming start.
            long start = LocalSchedules.next(schedule, System.currentTimeMillis(), zone);
            if (start == Long.MAX_VALUE) {
                Toast.makeText(activity, "Enable a future schedule before adding it to your calendar.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Day numbers 1 to 7 index this array. The TreeSet below sorts and de-duplicates them,
            // so BYDAY lists each weekday once, Monday first.
            String[] names = {"", "MO", "TU", "WE", "TH", "FR", "SA", "SU"};
            List<String> recurrence = new ArrayList<>();
            for (int day : new TreeSet<>(LocalSchedules.days(schedule))) recurrence.add(names[day]);
            String rule = "FREQ=WEEKLY;BYDAY=" + String.join(",", recurrence);
            String end = schedule.optString("endDate", "");
            if (!end.isEmpty()) {
                // UNTIL is the last second of the end date in the schedule's zone, converted to a
                // UTC instant. Stripping hyphens and colons turns the ISO text into the compact
                // form, for example yyyyMMddTHHmmssZ.
                rule += ";UNTIL=" + LocalDate.parse(end).plusDays(1).atStartOfDay(zone).minusSeconds(1)
                        .toInstant().toString().replace("-", "").replace(":", "");
            }
            Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, schedule.optString("title"))
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start)
                    .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, LocalSchedules.endAt(schedule, start, zone))
                    .putExtra(CalendarContract.Events.EVENT_TIMEZONE, zone.toString())
                    .putExtra(CalendarContract.Events.RRULE, rule)
                    .putExtra(CalendarContract.Events.DESCRIPTION, "Focus Harbor routine. Calendar changes do not change your blocking schedule; edit it in Focus Harbor.");
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, "No calendar app is available to add this event.", Toast.LENGTH_LONG).show();
        }
    }
}
