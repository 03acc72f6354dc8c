/*
 * Checks phone numbers, passwords and alphanumeric text with regular expressions, and turns URLs
 * inside text into a short clickable label marked with a link icon. linkifyText first records
 * every URL match with its offsets, then rewrites the SpannableStringBuilder from the last match
 * to the first. Each replaced label gets a UrlClickableSpan, a color span and a CenteredImageSpan.
 */
package com.android.soulsense.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.android.soulsense.R;
import com.android.soulsense.custom.CenteredImageSpan;
import com.android.soulsense.custom.UrlClickableSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextHelper {
  /**
   * Accepts http, https, ftp or file schemes; the final character may not be '.', ',', ';', ':',
   * '!' or '?', so a full stop right after a link stays outside the match.
   */
  private static Pattern URL_PATTERN = Pattern.compile("(https?|ftp|file)://[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]");

  public static boolean isPhoneNumber(String text) {
    // Country code 86 selects the stricter eleven-digit pattern in matchesPhonePattern.
    return matchesPhonePattern(86, text);
  }

  // Replaces each URL with the link label, made clickable and marked with a link icon
  public static SpannableStringBuilder linkifyText(Context context, String text) {
    Matcher matcher = URL_PATTERN.matcher(text);
    SpannableStringBuilder builder = new SpannableStringBuilder(text);
    List<Integer> starts = new ArrayList<>();
    List<Integer> ends = new ArrayList<>();
    List<String> urls = new ArrayList<>();
    String linkLabel = context.getString(R.string.url_link);

    while(matcher.find()) {
      String url = matcher.group(0);
      urls.add(url);
      int start = matcher.start();
      starts.add(start);
      // Equal to matcher.end(), since group 0 is exactly the matched text.
      int end = start + url.length();
      ends.add(end);
    }

    if(ListUtil.isListNotEmpty(starts)) {
      // Backwards, so earlier offsets stay valid after each replacement
      for(int index = starts.size() - 1; index >= 0; --index) {
        String url = urls.get(index);
        int start = starts.get(index);
        int end = ends.get(index);
        // After this, the label occupies start to start plus its length, and the spans below index
        // from start.
        builder.replace(start, end, linkLabel);
        UrlClickableSpan clickableSpan = new UrlClickableSpan(context, url);
        // These spans cover the label except its last character.
        builder.setSpan(clickableSpan, start, start + linkLabel.length() - 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.color_5a5a5a));
        builder.setSpan(colorSpan, start, start + linkLabel.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        CenteredImageSpan iconSpan = new CenteredImageSpan(context, R.mipmap.ic_link);
        // The icon span covers only the label's first character.
        builder.setSpan(iconSpan, start, start + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }

    return builder;
  }

  public static boolean matchesPhonePattern(int countryCode, String text) {
    boolean matches = false;

    // A null text makes the matcher throw, and the catch turns that into false.
    try {
      // Used for any other code: six to eleven digits; matches() requires the whole text to fit,
      // so the missing "^" changes nothing.
      String regex = "\\d{6,11}$";
      if(countryCode == 86) {
        // Eleven digits that start with one of the listed prefixes, for example a "13" prefix, one
        // more digit and eight digits; a "12" start fails.
        regex = "^(100|13[0-9]|14[579]|15[0-35-9]|17[0135678]|18[0-9])\\d{8}$";
      }

      Pattern pattern = Pattern.compile(regex);
      Matcher matcher = pattern.matcher(text);
      matches = matcher.matches();
    } catch (Exception e) {
    }

    return matches;
  }

  public static boolean isValidPassword(String text) {
    // Six to eighteen characters, each within \x00–\xff, so any character above U+00FF, such as a
    // CJK character, fails; null text throws.
    String regex = "^[\\x00-\\xff]{6,18}$";
    return text.matches(regex);
  }

  public static boolean isAlphanumeric(String text) {
    // Null or empty gives false before any matching; otherwise only ASCII letters and digits pass.
    if(TextUtils.isEmpty(text)) {
      return false;
    } else {
      Pattern pattern = Pattern.compile("[0-9a-zA-Z]+");
      Matcher matcher = pattern.matcher(text);
      return matcher.matches();
    }
  }
}
