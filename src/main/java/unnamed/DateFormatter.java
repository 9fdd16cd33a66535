/*
 * Formats the current time or a given time by repeatedly replacing pattern tokens in the whole
 * string. The constructor loads localized month and day names into static arrays that every
 * instance shares, so name tokens need at least one instance to have been constructed.
 * formatFunction is the script-facing entry. It takes a pattern and an optional time in seconds,
 * and any failure yields an empty string.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public final class DateFormatter {
  private static String[] monthNames = null;
  private static String[] dayNames = null;

  /**
   * Each construction reloads the shared static arrays from Strings.
   */
  public DateFormatter() {
    monthNames = new String[12];
    dayNames = new String[7];
    int index;
    for (index = 0; index < 12; index++) {
      monthNames[index] = Strings.get("month" + index);
    }
    for (index = 0; index < 7; index++) {
      dayNames[index] = Strings.get("day" + index);
    }
  }

  private static String twoDigits(int value) {
    if (value < 10) {
      return "0" + value;
    }
    else {
      return "" + value;
    }
  }

  /**
   * Replaces non-overlapping matches from left to right: replaceAll("a-b-", "-", "+") appends
   * "a+", then "b+", stops at start 4, and returns "a+b+".
   */
  private static String replaceAll(String text, String search,
                                   String replacement) {
    StringBuffer buffer = new StringBuffer();
    int length = text.length();
    int start = 0;
    int pos = text.indexOf(search);
    while (pos != -1) {
      buffer.append(text.substring(start, pos));
      buffer.append(replacement);
      start = pos + search.length();
      if (start < length) {
        pos = text.indexOf(search, start);
      }
      else {
        break;
      }
    }
    if (start < length) {
      buffer.append(text.substring(start));
    }
    return buffer.toString();
  }

  private String formatNow(String format) {
    return this.format( -1, format);
  }

  private String format(long timestamp, String pattern) {
    Calendar date = Calendar.getInstance();
    // -1, or any negative value, keeps the Calendar at the current time.
    if (timestamp > -1) {
      date.setTime(new Date(timestamp));
    }
    // month and weekday names are masked first so their letters are not replaced below
    pattern = replaceAll(pattern, "MMMM", "ZZZZ");
    pattern = replaceAll(pattern, "EEEE", "XXXX");
    pattern = replaceAll(pattern, "MMM", "ZZZ");
    pattern = replaceAll(pattern, "EEE", "XXX");
    String result = pattern;
    // Longer tokens are replaced before their shorter forms ("yyyy" before "yy", "MM" before "M",
    // "dd" before "d"), so a long token is never eaten by the short one.
    if (pattern.indexOf("yyyy") > -1) {
      result = replaceAll(pattern, "yyyy",
                          "" + date.get(Calendar.YEAR));
    }
    if (result.indexOf("yy") > -1) {
      // Takes the last two digits of a four-digit year string.
      result = replaceAll(result, "yy",
                          ("" + date.get(Calendar.YEAR))
                          .substring(2, 4));
    }
    if (result.indexOf("MM") > -1) {
      result = replaceAll(result, "MM",
                          twoDigits(date.get(Calendar.MONTH) + 1));
    }
    if (result.indexOf("HH") > -1) {
      // For example, "HH:mm" at 9:05 becomes "09:05".
      result = replaceAll(result, "HH",
                          twoDigits(date.get(Calendar.HOUR_OF_DAY)));
    }
    if (result.indexOf("dd") > -1) {
      result = replaceAll(result, "dd",
                          twoDigits(date.get(Calendar.DATE)));
    }
    if (result.indexOf("mm") > -1) {
      result = replaceAll(result, "mm",
                          twoDigits(date.get(Calendar.MINUTE)));
    }
    if (result.indexOf("ss") > -1) {
      result = replaceAll(result, "ss",
                          twoDigits(date.get(Calendar.SECOND)));
    }
    // "am"/"pm" is inserted after "mm" has been handled, so its lowercase m is not replaced. The
    // later single-letter passes look only for "M", "d" and "h".
    if (result.indexOf("aa") > -1) {
      result = replaceAll(result, "aa",
                          date.get(Calendar.AM_PM) == Calendar.PM ?
                          "pm" : "am");
    }
    if (result.indexOf("M") > -1) {
      result = replaceAll(result, "M",
                          "" + (date.get(Calendar.MONTH) + 1));
    }
    if (result.indexOf("d") > -1) {
      result = replaceAll(result, "d",
                          "" + date.get(Calendar.DATE));
    }
    if (result.indexOf("h") > -1) {
      String hour = "" + date.get(Calendar.HOUR);
      // Calendar.HOUR is 0 at noon and midnight, and a 12-hour display shows these as 12.
      if (hour.equals("0")) {
        hour = "12";
      }
      result = replaceAll(result, "h", hour);
    }
    // Names are inserted only after every letter token is done, so letters inside a month or day
    // name are left alone.
    if (result.indexOf("ZZZZ") > -1) {
      result = replaceAll(result, "ZZZZ",
                          monthNames[date.get(Calendar.MONTH)]);
    }
    if (result.indexOf("XXXX") > -1) {
      // DAY_OF_WEEK starts at 1 for Sunday, so Sunday uses the name loaded from key "day0".
      result = replaceAll(result, "XXXX",
                          dayNames[date.get(Calendar.DAY_OF_WEEK) - 1]);
    }
    if (result.indexOf("ZZZ") > -1) {
      // Names longer than three characters are cut to their first three characters. Shorter names
      // are used whole.
      result = replaceAll(result, "ZZZ",
                          monthNames[date.get(Calendar.MONTH)].length() >
                          3 ?
                          monthNames[date.get(Calendar.MONTH)]
                          .substring(0, 3) :
                          monthNames[date.get(Calendar.MONTH)]);
    }
    if (result.indexOf("XXX") > -1) {
      result = replaceAll(result, "XXX",
                          dayNames[date.get(Calendar.DAY_OF_WEEK) - 1]
                          .length() >
                          3 ?
                          dayNames[date.get(Calendar.DAY_OF_WEEK) - 1]
                          .substring(0, 3) :
                          dayNames[date.get(Calendar.DAY_OF_WEEK) - 1]);
    }
    return result;
  }

  /**
   * Two arguments are pattern and seconds, one argument means the current time, and any other
   * count returns an empty string.
   */
  public final Value formatFunction(Value[] args) {
    String pattern = args[0].toString();
    long timestamp;
    if (args.length == 2) {
      try {
        // Multiplying in a long keeps large second counts from overflowing int: 1,700,000,000
        // seconds times 1000 fits only in a long. A negative product falls back to the current
        // time in format.
        timestamp = 1000;
        timestamp *= args[1].toInt();
      }
      catch (NumberFormatException e) {
        return new Value("");
      }
    }
    else {
      if (args.length == 1) {
        return new Value(this.formatNow(pattern));
      }
      return new Value("");
    }
    try {
      return new Value(this.format(timestamp, pattern));
    }
    catch (NumberFormatException e) {
      return new Value("");
    }
  }

}
