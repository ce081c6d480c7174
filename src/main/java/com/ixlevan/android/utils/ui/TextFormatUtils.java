/*
 * Builds a formatted string in which the substituted argument is coloured. Also masks numbers or
 * strings for display with asterisks, unless SharedState.debugEnabled is set.
 */
package com.ixlevan.android.utils.ui;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.CharacterStyle;

import com.lorsatec.android.config.SharedState;

public class TextFormatUtils {

  /**
   * The span starts where the first placeholder sits before formatting and runs for the length of
   * the argument's string form. Example: "Due %s now" with 42 gives start 4 and end 6, covering 42
   * in "Due 42 now". Throws when no placeholder is found. The span lines up only if nothing before
   * the placeholder changes length during formatting.
   */
  public static CharSequence formatWithColor(String text, final int color, Object arg) {
    int start = findFormatIndex(text);
    if (start == -1) {
      throw new RuntimeException("input string should contain format characters");
    }
    int end = start + arg.toString().length();

    String formatted = String.format(text, arg);
    SpannableStringBuilder spannableString = new SpannableStringBuilder(formatted);
    spannableString.setSpan(new CharacterStyle() {
      @Override
      public void updateDrawState(TextPaint tp) {
        tp.setColor(color);
      }
    }, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

    return spannableString;
  }

  /**
   * Tries %1$s first, then %d, then %s, and returns the position of the first kind found, or -1.
   */
  private static int findFormatIndex(String text) {
    int p = text.indexOf("%1$s");
    if (p == -1) {
      p = text.indexOf("%d");
    }
    if (p == -1) {
      p = text.indexOf("%s");
    }
    return p;
  }

  public static String maskLong(long number) {
    return maskDigits(String.valueOf(number));
  }

  public static String maskLongLetters(long number) {
    return maskLetters(String.valueOf(number));
  }

  /**
   * For strings of five or more characters, every letter or digit before the last four positions
   * becomes *, and other characters are kept. Example: 12-3456 masks indices 0 to 2, giving
   * **-3456.
   */
  public static String maskDigits(String s) {
    if (!TextUtils.isEmpty(s) && (s.length() > 4) && !SharedState.debugEnabled) {
      StringBuilder sb = new StringBuilder();
      int lengthMask = s.length() - 4;
      for (int i = 0; i < s.length(); i++) {
        char ch = s.charAt(i);
        if (Character.isLetterOrDigit(ch) && (i < lengthMask)) {
          sb.append("*");
        } else {
          sb.append(ch);
        }
      }
      s = sb.toString();
    }
    return s;
  }

  /**
   * Unlike maskDigits, every letter or digit is masked whatever the length.
   */
  public static String maskLetters(String text) {
    if (!TextUtils.isEmpty(text) && !SharedState.debugEnabled) {
      StringBuilder result = new StringBuilder();
      int lengthMask = text.length();
      for (int i = 0; i < text.length(); i++) {
        char ch = text.charAt(i);
        if (Character.isLetterOrDigit(ch) && (i < lengthMask)) {
          result.append("*");
        } else {
          result.append(ch);
        }
      }
      text = result.toString();
    }
    return text;
  }
}
