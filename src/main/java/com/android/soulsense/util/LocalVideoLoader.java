/*
 * Reads video rows from the external MediaStore into VideoInfo objects, and converts durations
 * between milliseconds, seconds and clock-style text. loadLocalVideos keeps only rows whose file
 * exists on disk and returns them in reverse cursor order. It returns null when the context is
 * null or the query gives no cursor, and an empty list when no row survives. The three format
 * methods share one step: milliseconds split into whole minutes and rounded seconds, and a rounded
 * 60 carries into the next unit.
 */
package com.android.soulsense.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.android.soulsense.modle.VideoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocalVideoLoader {
  private static File currentFile;

  public static List<VideoInfo> loadLocalVideos(Context context) {
    List<VideoInfo> videos = null;
    if(context != null)
    {
      // With no projection, selection or sort order, every column of every video row comes back in
      // the provider's default order, which the reversal at the end inverts.
      Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
      if(cursor != null) {
        videos = new ArrayList<>();

        while(cursor.moveToNext()) {
          // These values are discarded, but getColumnIndexOrThrow still throws
          // IllegalArgumentException if any of these columns is absent from the cursor.
          cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
          String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
          cursor.getString(cursor.getColumnIndexOrThrow("album"));
          cursor.getString(cursor.getColumnIndexOrThrow("artist"));
          cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
          cursor.getString(cursor.getColumnIndexOrThrow("mime_type"));
          String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
          long duration = (long) cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
          long size = cursor.getLong(cursor.getColumnIndexOrThrow("_size"));
          // Width and height stay as the strings stored in the row; VideoInfo receives them
          // unparsed.
          String width = cursor.getString(cursor.getColumnIndexOrThrow("width"));
          String height = cursor.getString(cursor.getColumnIndexOrThrow("height"));
          File currentFile = new File(path);
          // A row whose file is gone from disk, although still indexed, is skipped rather than
          // returned.
          if(currentFile.exists()) {
            VideoInfo info = new VideoInfo();
            info.setName(title);
            info.setSize(size);
            info.setPath(path);
            info.setDuration(duration);
            info.setHeight(height);
            info.setWidth(width);
            videos.add(info);
          }

          currentFile = null;
        }

        cursor.close();
      }
    }


    if(videos != null) {
      // Reversing after filtering puts the last cursor row first.
      Collections.reverse(videos);
    }
    return videos;
  }

  /**
   * Zero-padded "MM:SS" whose minutes never wrap into hours: 3725000 ms gives 62 minutes and 5
   * seconds, "62:05".
   */
  public static String formatDurationMs(long millis) {
    long minutes = millis / 60000L;
    long seconds = Math.round((float)(millis % 60000L) / 1000.0F);
    // Rounding can reach 60: 119500 ms gives 1 minute and round(59.5) = 60 seconds, which carries
    // to "02:00".
    if(seconds == 60L) {
      ++minutes;
      seconds = 0L;
    }

    String result = "";
    if(minutes < 10L) {
      result = result + "0";
    }

    result = result + minutes + ":";
    if(seconds < 10L) {
      result = result + "0";
    }

    result = result + seconds;
    return result;
  }

  /**
   * Same split and carry as formatDurationMs, but the minutes are not padded: 65000 ms gives
   * "1:05".
   */
  public static String formatMinuteSecond(long millis) {
    long minutes = millis / 60000L;
    long seconds = ((long)Math.round((float)(millis % 60000L) / 1000.0F));
    if(seconds == 60L) {
      ++minutes;
      seconds = 0L;
    }

    String result = "";
    result = result + minutes + ":";
    if(seconds < 10L) {
      result = result + "0";
    }

    result = result + seconds;
    return result;
  }

  /**
   * Seconds round and carry into minutes and hours, so 3725000 ms gives "01:02:05".
   */
  public static String formatHourMinuteSecond(long millis) {
    long hours = millis / 3600000L;
    long minutes = millis / 60000L % 60L;
    long seconds = Math.round((float) (millis % 60000L) / 1000.0F);
    if(seconds == 60L) {
      ++minutes;
      seconds = 0L;
      // A carry that fills the hour rolls over too: 3599600 ms gives 0 h, 59 min and round(59.6) =
      // 60 s, ending as "01:00:00".
      if(minutes == 60L) {
        ++hours;
        minutes = 0L;
      }
    }
    String result = "";
    if(hours < 10L) {
      result = result + "0";
    }

    result = result + hours + ":";
    if(minutes < 10L) {
      result = result + "0";
    }

    result = result + minutes + ":";
    if(seconds < 10L) {
      result = result + "0";
    }

    result = result + seconds;
    return result;
  }

  // Parses "H:M:S" into a number of seconds
  public static long parseDurationMs(String text) {
    // The text needs exactly two colons with integers between them, otherwise substring or
    // parseInt throws; "1:02:05" gives 3600 + 120 + 5 = 3725.
    long total = 0L;
    int firstColon = text.indexOf(":");
    int secondColon = text.indexOf(":", firstColon + 1);
    int hours = Integer.parseInt(text.substring(0, firstColon));
    int minutes = Integer.parseInt(text.substring(firstColon + 1, secondColon));
    int seconds = Integer.parseInt(text.substring(secondColon + 1));
    total = (long)(hours * 60 * 60 + minutes * 60 + seconds);
    return total;
  }
}
