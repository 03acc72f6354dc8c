/*
 * Checks how TimeFormat renders epoch seconds. 0 gives an empty string, and a time today gives
 * HH:mm. Yesterday gets the 昨天 prefix, an earlier day of this year gets month and day, and other
 * years or any future time get the full date. It also checks durations in milliseconds and a fixed
 * date-time form.
 */
package com.android.soulsense.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatTest {
    private static long seconds(Calendar c) {
        return c.getTimeInMillis() / 1000L;
    }

    @Test
    public void relativeTimeBucketsTodayYesterdayThisYearAndOlder() {
        assertEquals("", TimeFormat.formatRelativeTime(0));
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 1);
        // A time just after midnight is in the past for almost all of the day, so it falls in the
        // today bucket.
        assertEquals("00:01", TimeFormat.formatRelativeTime(seconds(c)));
        c.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals("昨天 00:01", TimeFormat.formatRelativeTime(seconds(c)));
        c.add(Calendar.DAY_OF_MONTH, -1);
        // Two days back can fall in the previous year during the first days of January, so the
        // expected format is picked by comparing years.
        String expected = c.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
                ? new SimpleDateFormat("M月d日 HH:mm").format(c.getTime())
                : new SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(c.getTime());
        assertEquals(expected, TimeFormat.formatRelativeTime(seconds(c)));
        c.add(Calendar.YEAR, -2);
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(c.getTime()), TimeFormat.formatRelativeTime(seconds(c)));
        c = Calendar.getInstance();
        // An hour ahead is in the future and gets the full form with the year, even on the same
        // day.
        c.add(Calendar.HOUR, 1);
        assertEquals(new SimpleDateFormat("yyyy年MM月dd日 HH:mm").format(c.getTime()), TimeFormat.formatRelativeTime(seconds(c)));
    }

    @Test
    public void durationsShowMinutesAndSeconds() {
        // 5900 ms shows as 5秒, so the fraction is dropped, not rounded. 120000 omits zero seconds,
        // and 125500 gives 2分5秒.
        assertEquals("5秒", TimeFormat.formatDuration(RuntimeEnvironment.getApplication(), 5900));
        assertEquals("2分钟", TimeFormat.formatDuration(RuntimeEnvironment.getApplication(), 120000));
        assertEquals("2分5秒", TimeFormat.formatDuration(RuntimeEnvironment.getApplication(), 125500));
        Calendar c = Calendar.getInstance();
        // Hours and minutes are padded to two digits, month and day are not.
        c.set(2020, Calendar.MARCH, 4, 5, 6);
        assertEquals("2020-3-4 05:06", TimeFormat.formatDateTime(seconds(c)));
    }
}
