/*
 * Drives the app through Robolectric to check four flows end to end: blocklists, timed schedules
 * with their alarm, calendar conflict checks with export, and focus insights. Each test launches
 * `MainActivity`, clicks through it with the `Ui` and `Phone` helpers, and then checks both the
 * screen text and the values read back from `Store`, `DeviceCollections`, `LocalSchedules` or
 * `FocusInsights`. The nested `Calendar` provider serves a fixed busy event, so the calendar test
 * can count on a conflict. `newSchedule` holds the shared steps for filling in the schedule
 * dialog.
 */
package app.bridenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.widget.CheckBox;

import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Store store = Store.of(context);

    /** A calendar with one busy event over the next two days. */
    public static final class Calendar extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns come from the caller's projection and the row values are matched by
            // position. The query must therefore ask for exactly four columns, in the order begin,
            // end, title and availability, or `addRow` throws.
            MatrixCursor cursor = new MatrixCursor(projection);
            long now = System.currentTimeMillis();
            cursor.addRow(new Object[]{now, now + 2 * 86_400_000L, "Dentist", CalendarContract.Instances.AVAILABILITY_BUSY});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Opens the new-schedule dialog on the Schedules tab and saves it. Index 0 of `days` is Monday
     * and index 6 is Sunday, matching the order of the checkbox labels.
     */
    private void newSchedule(MainActivity activity, String start, boolean[] days, boolean enabled) {
        Ui.click(activity, "Schedules");
        Ui.click(activity, "New schedule");
        for (int day = 0; day < 7; day++) {
            ((CheckBox) Phone.find(Ui.dialog(), new String[]{"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"}[day])).setChecked(days[day]);
        }
        Ui.type(Ui.dialog(), "Start (HH:mm)", start);
        // The dialog starts out enabled, so one click turns it off. The calendar test later clicks
        // Enabled again to turn the schedule back on.
        if (!enabled) Phone.click(Ui.dialog(), "Enabled");
        Phone.click(Ui.dialog(), "Save");
    }

    @Test public void blocklistIsCreatedUsedAndDeleted() throws Exception {
        MainActivity activity = Ui.launch();
        // The nanoTime suffix gives each run a fresh account, so lists left by earlier runs do not
        // change the counts checked below.
        Ui.signIn(activity, "lists-" + System.nanoTime() + "@bridenex.test");
        Ui.newBlocklist(activity, "Study", "video.example.com");
        Ui.click(activity, "Use");
        assertEquals(Set.of("video.example.com"), store.domains());
        Ui.click(activity, "Overview");
        Ui.click(activity, "Start");
        assertEquals("Study", store.activity().getString("blocklist"));
        assertTrue(Phone.texts(Ui.screen(activity)).contains("Blocklist: Study"));

        Ui.click(activity, "Blocklists");
        Ui.click(activity, "Edit");
        Phone.click(Ui.dialog(), "Delete");
        // Deleting the only list should leave the stored collection empty and bring back the
        // empty-state text.
        assertEquals(0, DeviceCollections.lists(context).length());
        assertTrue(Phone.texts(Ui.screen(activity)).contains("No blocklists yet."));
    }

    @Test public void dueScheduleStartsOncePerOccurrenceAndArmsTheAlarm() throws Exception {
        MainActivity activity = Ui.launch();
        Ui.signIn(activity, "schedule-" + System.nanoTime() + "@bridenex.test");
        store.apps(Set.of("com.example.social"));
        // One minute before now, cut to whole minutes, so the schedule is already due when the
        // receiver runs straight after saving.
        String start = LocalTime.now().minusMinutes(1).withSecond(0).withNano(0).toString();
        boolean[] everyDay = {true, true, true, true, true, true, true};
        newSchedule(activity, start, everyDay, true);
        new ScheduleReceiver().onReceive(context, new Intent());
        assertTrue(store.active());
        assertEquals("Focus routine", store.activity().getString("title"));
        assertEquals(Set.of("com.example.social"), store.sessionApps());

        Ui.click(activity, "Overview");
        Ui.click(activity, "Stop");
        // A second run inside the same occurrence must not restart the session the user just
        // stopped.
        new ScheduleReceiver().onReceive(context, new Intent());
        assertFalse(store.active());

        // The stored next run and the armed alarm must both equal the first start computed from
        // the saved schedule.
        long next = LocalSchedules.next(LocalSchedules.load(context).getJSONObject(0), System.currentTimeMillis(), ZoneId.systemDefault());
        assertEquals(next, store.prefs.getLong("nextSchedule", 0));
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(android.app.AlarmManager.class));
        assertEquals(next, alarms.getNextScheduledAlarm().getTriggerAtMs());

        // A deleted last schedule leaves no next run; a schedule kept in another zone runs by its own clock.
        Ui.click(activity, "Schedules");
        Ui.click(activity, "Edit");
        Phone.click(Ui.dialog(), "Delete");
        assertFalse(Phone.texts(Ui.screen(activity)).contains("Next run"));
        // Has no "minute" key, so it starts at 09:00 in its own zone. Values 1 to 7 in "days"
        // cover the whole week.
        JSONObject kiritimati = new JSONObject().put("id", "far").put("enabled", true).put("hour", 9)
                .put("days", new JSONArray(new int[]{1, 2, 3, 4, 5, 6, 7})).put("zone", "Pacific/Kiritimati");
        DeviceCollections.save(context, "schedules", kiritimati);
        // The stored next run must follow the schedule's saved zone, not the device's default
        // zone.
        assertEquals(LocalSchedules.next(kiritimati, System.currentTimeMillis(), ZoneId.of("Pacific/Kiritimati")),
                store.prefs.getLong("nextSchedule", 0));
    }

    @Test public void calendarWarnsOfConflictsAndExportsTheWeeklyRule() throws Exception {
        MainActivity activity = Ui.launch();
        // Monday and Wednesday at 09:00, saved disabled, so the first export attempt is refused
        // with a toast.
        newSchedule(activity, "09:00", new boolean[]{true, false, true, false, false, false, false}, false);
        Ui.click(activity, "Add to calendar");
        assertEquals("Enable a future schedule before adding it to your calendar.", ShadowToast.getTextOfLatestToast());

        // The provider and the permission are set up only after the refusal, so the conflict check
        // can read the fake busy event.
        Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        Ui.click(activity, "Edit");
        Phone.click(Ui.dialog(), "Enabled");
        Phone.click(Ui.dialog(), "Save");
        // Enabling the schedule triggers the overlap check against the provider's "Dentist" row.
        Ui.awaitDialog("The next run overlaps “Dentist” in your calendar.");

        Ui.click(activity, "Add to calendar");
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // The Monday and Wednesday checkboxes turn into a weekly RRULE with BYDAY=MO,WE.
        assertEquals("FREQ=WEEKLY;BYDAY=MO,WE", insert.getStringExtra(CalendarContract.Events.RRULE));
    }

    @Test public void insightsShowCoveredAppsAndSessionsUntilDeleted() throws Exception {
        // A boot count puts the session on the elapsed clock, which the looper can move forward.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        Phone.install("com.example.social", "Social Feed");
        MainActivity activity = Ui.launch();
        Ui.signIn(activity, "insights-" + System.nanoTime() + "@bridenex.test");
        Ui.click(activity, "Insights");
        Ui.click(activity, "Collect focus insights on this phone");
        store.apps(Set.of("com.example.social"));
        Ui.click(activity, "Overview");
        // A one-minute session keeps the wait short. Idling 61 seconds later on goes just past its
        // end.
        Ui.type(Ui.screen(activity), "Minutes", "1");
        Ui.click(activity, "Start");
        BlockingService service = OverviewTest.connect();
        try {
            // Bringing the selected app to the front while the session runs should count as one
            // blocked attempt.
            OverviewTest.foreground(service, "com.example.social");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertFalse(store.active());
        } finally {
            service.onDestroy();
        }
        Ui.click(activity, "Insights");
        String shown = Phone.texts(Ui.screen(activity));
        // The summary, the blocked-app row and the session row must all show up before deletion
        // clears them.
        assertTrue(shown, shown.contains("1 focus minutes · 1 blocked attempts"));
        assertTrue(shown, shown.contains("Blocked app · Social Feed"));
        assertTrue(shown, shown.contains("Focus session · 1 min"));
        Ui.click(activity, "Delete insights");
        assertEquals(0, FocusInsights.rows(context).length());
        assertTrue(Phone.texts(Ui.screen(activity)).contains("No insights yet."));
    }
}
