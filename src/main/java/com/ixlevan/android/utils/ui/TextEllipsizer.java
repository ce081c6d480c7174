/*
 * Lays out a list of words, split on a separator, into at most a given number of lines of a given
 * pixel width, measured with a Paint. The result uses newlines between lines, and a word that is
 * cut ends with "...". Words are added greedily. A word that does not fit wraps to a new line,
 * unless the last allowed line has been reached, in which case it is cut to fit.
 */
package com.ixlevan.android.utils.ui;

import android.graphics.Paint;
import android.text.TextUtils;

public class TextEllipsizer {
  private String[] lines;
  private Paint paint;

  public TextEllipsizer(Paint paint, String text, String space) {
    this.paint = paint;
    setText(text, space);
  }

  public TextEllipsizer(Paint paint) {
    this.paint = paint;
  }

  public void setText(CharSequence text, String separator) {
    if (!TextUtils.isEmpty(text)) {
      // String.split treats the separator as a regular expression. Text made only of separators
      // splits to no words, and the previous words are kept.
      String[] lines = text.toString().split(separator);
      if (lines.length > 0) {
        this.lines = lines;
      }
    }
  }

  /**
   * Returns an empty string until words have been set. Example, width 100 and one line: a word 120
   * wide exceeds the room, so the room shrinks by the dots width. The word is cut by fitPrefix and
   * ... is appended, and lineWidth jumps to width so isFull stops the loop.
   */
  public String ellipsize(float width, int lines) {
    if (this.lines != null) {
      Paint paint = this.paint;
      StringBuilder sb = new StringBuilder();
      float spaceWidth = paint.measureText(" ");
      float ellipsizeDots = paint.measureText("...");
      float lineWidth = 0;
      int currentLineNum = 1;
      for (int i = 0; i < this.lines.length; i++) {
        String line = this.lines[i];
        float currentLength = paint.measureText(line);
        float currentMaxWidth = width - lineWidth;
        float currentWidth;
        // The first word on a line gets no leading space; later words either wrap or take a space
        // whose width is charged against the remaining room.
        if (!isZero(lineWidth)) {
          if (shouldWrap(currentLineNum, lines, currentLength, currentMaxWidth)) {
            currentLineNum++;
            sb.append("\n");
            lineWidth = 0;
            currentMaxWidth = width;
            currentWidth = currentLength;
          } else {
            sb.append(" ");
            currentMaxWidth -= spaceWidth;
            currentWidth = currentLength + spaceWidth;
          }
        } else {
          currentWidth = currentLength;
        }

        // On the last line, room for the dots is held back for every word except the final one, so
        // a later cut still fits.
        if ((isLastLine(currentLineNum, lines) && !isBeforeLast(i, this.lines.length))
            || isGreater(currentLength, currentMaxWidth)) {
          currentMaxWidth -= ellipsizeDots;
        }

        if (isGreater(currentLength, currentMaxWidth)) {
          sb.append(fitPrefix(paint, line, currentMaxWidth));
          sb.append("...");
          // Marks the line as full so that the isFull check ends the layout.
          lineWidth = width;
        } else {
          sb.append(line);
          lineWidth += currentWidth;
        }

        if (isFull(currentLineNum, lines, lineWidth, width)) {
          break;
        }

      }
      return sb.toString();
    } else {
      return "";
    }
  }

  private boolean isZero(float value) {
    return value == 0;
  }

  private boolean isGreater(float number, float maxWidth) {
    return number > maxWidth;
  }

  private boolean shouldWrap(int currentLineNum, int maxLineNum, float lineWidth, float maxWidth) {
    return isGreater(lineWidth, maxWidth) && !isLastLine(currentLineNum, maxLineNum);
  }

  private boolean isFull(int currentLineNum, int maxLineNum, float lineWidth, float maxWidth) {
    return (currentLineNum >= maxLineNum) && (lineWidth >= maxWidth);
  }

  private boolean isLastLine(int currentLineNum, int maxLineNum) {
    return currentLineNum >= maxLineNum;
  }

  private boolean isBeforeLast(int i, int len) {
    // True only for the final word index.
    return i >= (len - 1);
  }

  /**
   * Returns the longest prefix narrower than maxWidth, stopping at the first prefix that reaches
   * it. If none reaches it, all but the last character is returned, and a one-character word
   * yields an empty string.
   */
  private String fitPrefix(Paint paint, String toFit, float maxWidth) {
    String subStr = "";
    for (int j = 1; j < toFit.length(); j++) {
      subStr = toFit.substring(0, j);
      float length = paint.measureText(subStr);
      if (length >= maxWidth) {
        subStr = toFit.substring(0, j - 1);
        break;
      }
    }
    return subStr;
  }
}
