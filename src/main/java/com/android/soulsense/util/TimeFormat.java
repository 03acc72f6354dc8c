/*
 * Turns Unix timestamps in seconds into display strings whose unit words come from string
 * resources, and millisecond durations into localized minute and second text. formatRelativeTime
 * picks a shorter form for recent times. Today shows only the time, yesterday a label plus the
 * time, and earlier this year month and day. Older times, and any time not before now, get the
 * full date. Both timestamp methods return "" for zero. Resources come from
 * SSApplication.getAppContext(), and calendars and formatters use the device's default time zone
 * and locale.
 */
package com.android.soulsense.util;

import android.content.Context;

import com.android.soulsense.R;
import com.android.soulsense.SSApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeFormat {
  public static String formatRelativeTime(long seconds) {
    String result = "";
    if(seconds == 0L) {
      result = "";
    } else {
      Calendar target = Calendar.getInstance();
      // The input is seconds since the epoch, scaled here to milliseconds.
      target.setTimeInMillis(1000L * seconds);
      Date date = target.getTime();
      Calendar reference = Calendar.getInstance();
      // A target that isn't earlier than now takes the full year-month-day format.
      if(!reference.after(target)) {
        String pattern = "yyyy";
        pattern = pattern + SSApplication.getAppContext().getResources().getString(R.string.time_year);
        pattern = pattern + "MM";
        pattern = pattern + SSApplication.getAppContext().getResources().getString(R.string.time_month);
        pattern = pattern + "dd";
        pattern = pattern + SSApplication.getAppContext().getResources().getString(R.string.time_day);
        pattern = pattern + " HH:mm";
        // The unit strings go into the pattern unquoted, so they must contain no ASCII letters,
        // which SimpleDateFormat would read as fields.
        result = (new SimpleDateFormat(pattern)).format(date);
      } else {
        // Start of today
        reference.set(Calendar.HOUR_OF_DAY, 0);
        reference.set(Calendar.MINUTE, 0);
        reference.set(Calendar.SECOND, 0);
        reference.set(Calendar.MILLISECOND, 0);
        // Only times strictly after today's midnight count as today; a time exactly at midnight
        // falls through and shows as yesterday at 00:00.
        if(reference.before(target)) {
          result = (new SimpleDateFormat("HH:mm")).format(date);
        } else {
          // Back to yesterday's midnight, with the time still zeroed.
          reference.add(Calendar.DAY_OF_MONTH, -1);
          if(reference.before(target)) {
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            result = SSApplication.getAppContext().getResources().getString(R.string.time_yesterday) + " " + timeFormat.format(date);
          } else {
            // Start of this year
            reference.add(Calendar.DAY_OF_MONTH, 1);
            reference.set(Calendar.DAY_OF_MONTH, 1);
            // The year comes from today's date.
            reference.set(Calendar.MONTH, Calendar.JANUARY);
            // Any earlier time this year shows month and day without the year; anything older
            // falls to the full date.
            if(reference.before(target)) {
              String monthPattern = "M";
              monthPattern = monthPattern + SSApplication.getAppContext().getResources().getString(R.string.time_month);
              monthPattern = monthPattern + "d";
              monthPattern = monthPattern + SSApplication.getAppContext().getResources().getString(R.string.time_day);
              monthPattern = monthPattern + " HH:mm";
              result = (new SimpleDateFormat(monthPattern)).format(date);
            } else {
              String yearPattern = "yyyy";
              yearPattern = yearPattern + SSApplication.getAppContext().getResources().getString(R.string.time_year);
              yearPattern = yearPattern + "MM";
              yearPattern = yearPattern + SSApplication.getAppContext().getResources().getString(R.string.time_month);
              yearPattern = yearPattern + "dd";
              yearPattern = yearPattern + SSApplication.getAppContext().getResources().getString(R.string.time_day);
              yearPattern = yearPattern + " HH:mm";
              result = (new SimpleDateFormat(yearPattern)).format(date);
            }
          }
        }
      }
    }

    return result;
  }

  public static String formatDateTime(long seconds) {
    String result = "";
    if(seconds == 0L) {
      result = "";
    } else {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(1000L * seconds);
      Date date = calendar.getTime();
      String pattern = "yyyy";
      pattern = pattern + SSApplication.getAppContext().getResources().getString(R.string.separator);
      pattern = pattern + "M";
      pattern = pattern + SSApplication.getAppContext().getResources().getString(R.string.separator);
      // Month and day are unpadded, joined by the separator resource, then a 24-hour "HH:mm" time.
      pattern = pattern + "d" + " HH:mm";
      result = (new SimpleDateFormat(pattern)).format(date);
    }

    return result;
  }

  public static String formatDuration(Context context, long millis) {
    String result = "";
    // Truncates instead of rounding: 90500 ms gives 1 minute and 30 seconds and uses
    // limit_minute_second; 120000 ms uses limit_minute with 2; 500 ms uses limit_second with 0.
    int minutes = (int)(millis / 1000L / 60L);
    int secondsPart = (int)(millis / 1000L - (long)(minutes * 60));
    if(minutes == 0) {
      result = String.format(context.getResources().getString(R.string.limit_second), new Object[]{Integer.valueOf(secondsPart)});
    } else if(secondsPart == 0) {
      result = String.format(context.getResources().getString(R.string.limit_minute), new Object[]{Integer.valueOf(minutes)});
    } else {
      result = String.format(context.getResources().getString(R.string.limit_minute_second), new Object[]{Integer.valueOf(minutes), Integer.valueOf(secondsPart)});
    }

    return result;
  }
}
