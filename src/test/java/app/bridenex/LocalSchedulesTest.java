/*
 * Unit tests for `LocalSchedules.next` and `LocalSchedules.endAt`, using fixed UTC instants. Day
 * numbers run from 1 for Monday to 7 for Sunday. `Long.MAX_VALUE` means the schedule never runs.
 */
package app.bridenex;

import static org.junit.Assert.assertEquals;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LocalSchedulesTest {
    private static final ZoneId UTC = ZoneId.of("UTC");
    // Wednesday 2 January 2030, 10:00.
    private static final long NOW = at(2030, 1, 2, 10, 0);

    private static long at(int year, int month, int day, int hour, int minute) {
        return ZonedDateTime.of(year, month, day, hour, minute, 0, 0, UTC).toInstant().toEpochMilli();
    }

    /**
     * Builds an enabled 09:00 schedule on the given weekdays. Each test adds or overrides keys on
     * the returned object.
     */
    private static JSONObject schedule(int... days) throws Exception {
        JSONArray list = new JSONArray();
        for (int day : days) list.put(day);
        return new JSONObject().put("enabled", true).put("days", list).put("hour", 9).put("minute", 0);
    }

    @Test public void nextTakesTheFirstStartOnOneOfItsDays() throws Exception {
        assertEquals(at(2030, 1, 7, 9, 0), LocalSchedules.next(schedule(1), NOW, UTC));
        // Wednesday's 09:00 has passed at 10:00, so Thursday 3 January is the first match.
        assertEquals(at(2030, 1, 3, 9, 0), LocalSchedules.next(schedule(3, 4), NOW, UTC));
        assertEquals(at(2030, 1, 6, 9, 0), LocalSchedules.next(schedule(7), NOW, UTC));
    }

    @Test public void nextKeepsInsideStartAndEndDates() throws Exception {
        assertEquals(at(2030, 1, 20, 9, 0),
                LocalSchedules.next(schedule(1, 2, 3, 4, 5, 6, 7).put("startDate", "2030-01-20"), NOW, UTC));
        // The next Monday is 7 January, which falls after the 6 January end date, so the schedule
        // has no next run.
        assertEquals(Long.MAX_VALUE, LocalSchedules.next(schedule(1).put("endDate", "2030-01-06"), NOW, UTC));
        // The end date counts as part of the range: a run on 7 January itself is still allowed.
        assertEquals(at(2030, 1, 7, 9, 0), LocalSchedules.next(schedule(1).put("endDate", "2030-01-07"), NOW, UTC));
    }

    @Test public void disabledOrDaylessSchedulesNeverRun() throws Exception {
        assertEquals(Long.MAX_VALUE, LocalSchedules.next(schedule(1, 2, 3).put("enabled", false), NOW, UTC));
        assertEquals(Long.MAX_VALUE, LocalSchedules.next(schedule(), NOW, UTC));
    }

    @Test public void endAtUsesEndTimePastMidnightOrMinutes() throws Exception {
        long start = at(2030, 1, 2, 23, 0);
        // An end time earlier than the 23:00 start rolls over to the next day, giving 01:30 on 3
        // January.
        assertEquals(at(2030, 1, 3, 1, 30), LocalSchedules.endAt(schedule(3).put("endTime", "01:30"), start, UTC));
        // With neither "endTime" nor "minutes" set, the session lasts 25 minutes.
        assertEquals(start + 25 * 60_000L, LocalSchedules.endAt(schedule(3), start, UTC));
        assertEquals(start + 90 * 60_000L, LocalSchedules.endAt(schedule(3).put("minutes", 90), start, UTC));
    }
}
