/*
 * Runs on a broadcast alarm: it executes due schedules, then re-arms a single alarm at the
 * earliest upcoming start across all stored schedules, each computed in its own zone. The same
 * request code, component and action are used each time, so cancel and set act on one alarm. The
 * chosen time is also stored as "nextSchedule" in preferences.
 */
package app.bridenex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.time.ZoneId;

import org.json.JSONArray;

public final class ScheduleReceiver extends BroadcastReceiver {
    private static final String RUN = "app.bridenex.RUN_SCHEDULE";

    /**
     * Due schedules run first, so the next alarm is computed from their outcome and the current
     * time.
     */
    @Override public void onReceive(Context context, Intent intent) {
        LocalSchedules.runDue(context);
        schedule(context);
    }

    static void schedule(Context context) {
        Store store = Store.of(context);
        AlarmManager manager = context.getSystemService(AlarmManager.class);
        PendingIntent operation = PendingIntent.getBroadcast(context, 1,
                new Intent(context, ScheduleReceiver.class).setAction(RUN),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The alarm is cancelled first, so no stale alarm is left behind when the early return
        // below finds nothing to schedule.
        manager.cancel(operation);
        long next = Long.MAX_VALUE;
        JSONArray schedules = LocalSchedules.load(context);
        for (int i = 0; i < schedules.length(); i++) {
            // Null entries are skipped. A schedule without its own zone falls back to the device
            // zone.
            if (schedules.optJSONObject(i) != null)
                next = Math.min(next, LocalSchedules.next(schedules.optJSONObject(i),
                        System.currentTimeMillis(), LocalSchedules.zone(schedules.optJSONObject(i), ZoneId.systemDefault())));
        }
        // With no upcoming schedule the alarm stays cancelled and "nextSchedule" is removed.
        if (next == Long.MAX_VALUE) { store.prefs.edit().remove("nextSchedule").apply(); return; }
        store.prefs.edit().putLong("nextSchedule", next).apply();
        // setAndAllowWhileIdle can fire during idle, but its timing is not exact.
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, operation);
    }
}
