/*
 * Static helpers convert between the app's packed values and user text: yyyymmdd dates, times
 * packed as hour*1000000 + minute*10000, minute counts and fixed-point decimals. Output follows
 * the locale or Main's settings. The formats are cached by init, while other settings are read on
 * each call. Many methods share the static calendar objects, and parse and get methods leave the
 * parts they read in public static fields for the caller.
 */
package com.zalsara.hours;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Format {

    private static Locale     locale;
    private static DateFormat timeFormat;
    private static DateFormat dateFormatShort;
    private static DateFormat dateFormatLong;
    private static SimpleDateFormat timeFormat24 = new SimpleDateFormat("HH:mm");

    /**
     * Some methods reuse this and keep fields left by earlier calls, while formatDateLong,
     * getWeek(int, int) and getTimeMillis first replace it with a fresh instance.
     */
    public static Calendar calendar;
    private static Calendar calendarTime;
    /**
     * Side outputs filled by parseTime, parseDate and the get...Now methods.
     */
    public static int hour, minute;
    public static int year, month, day;
    public static int weekYear;
    public static String decimalPoint = ".";

    static {
        Format.init();
    }

    /**
     * Rebuilds the cached formats and calendars, so it has to run again after the locale or
     * Main.smallDateFormat changes.
     */
    public static void init() {
        locale = Locale.getDefault();
        calendar = Calendar.getInstance();
        calendarTime = Calendar.getInstance();

        dateFormatLong = DateFormat.getDateInstance(DateFormat.FULL, locale);
        timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, locale);
        if (dateFormatLong.format(new Date()).charAt(0) < 'A') { //If starts with a number
            dateFormatLong = DateFormat.getDateInstance(DateFormat.FULL, Locale.UK); //Fall back to the UK long format
        }
        // Values 0 and 1 use the locale short format, and setDateFormat may later replace the
        // format for 0; higher values index the pattern table Main.tabDateFormatSmall.
        if (Main.smallDateFormat < 2) {
            dateFormatShort = DateFormat.getDateInstance(DateFormat.SHORT, locale);
        } else {
            dateFormatShort = new SimpleDateFormat(Main.tabDateFormatSmall[Main.smallDateFormat]);
        }
    }

    /**
     * Runs only for setting 0. It swaps in the device's system date pattern if one is set; a
     * pattern SimpleDateFormat rejects is logged and the earlier format kept.
     */
    public static void setDateFormat(Activity activity) {
        if (Main.smallDateFormat != 0) {
            return;
        }
        String format = Settings.System.getString(activity.getContentResolver(), Settings.System.DATE_FORMAT);
        if (format != null && format.length() > 0) {
            String date = DateFormat.getDateInstance(DateFormat.SHORT, locale).format(new Date());
            // Dashes in the system pattern become '.' when the locale's own short date uses dots,
            // otherwise '/'.
            String dot = (date.contains(".")) ? "." : "/";
            try {
                dateFormatShort = new SimpleDateFormat(format.replaceAll("-", dot));
            } catch (Throwable e) {
                Log.e("gbaHours", "setDateFormat: " + format);
                Log.e("gbaHours", e.getMessage());
            }
        }
    }

    /**
     * Left-pads with zeros to at least decimals characters; 5 with 2 gives "05", and longer values
     * are not cut.
     */
    public static String formatNumber(long number, int decimals) {
        String s = String.valueOf(number);
        int len = s.length();
        StringBuffer sb = new StringBuffer();
        while (len < decimals) {
            len++;
            sb.append('0');
        }
        sb.append(s);
        return sb.toString();
    }

    /**
     * Treats number as fixed-point with decimals digits after Main.decimalPoint: 1234,2 gives
     * "12.34"; 5,2 gives "0.05"; -5,2 gives "-0.05" because len excludes the sign.
     */
    public static String formatDecimal(long number, int decimals) {
        //Create decimal fraction number (increase number before formatting)
        String s = String.valueOf(number);
        int len = s.length();
        StringBuffer sb = new StringBuffer();
        if (number < 0) {
            len--;
            sb.append('-');
        }
        if (len <= decimals) {
            sb.append('0');
        } else {
            sb.append(s.substring(s.length() - len, s.length() - decimals));
        }
        if (decimals > 0) {
            sb.append(Main.decimalPoint);
        }
        // Each padding zero shrinks decimals so the final substring takes only the digits actually
        // present.
        while (len < decimals) {
            decimals--;
            sb.append('0');
        }
        sb.append(s.substring(s.length() - decimals));
        return sb.toString();
    }

    public static String formatDate(int date) {
        return formatDate(date / 10000, date / 100 % 100, date % 100);
    }

    public static String formatDate(int year, int month, int day) {
        Calendar c = calendar;
        c.set(year, month - 1, day);
        return dateFormatShort.format(c.getTime());
    }

    /**
     * A fresh calendar keeps the result free of fields left by earlier calls.
     */
    public static String formatDateLong(int year, int month, int day) {
        calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day);
        return dateFormatLong.format(calendar.getTime());
    }

    public static String formatDateLong(int date) {
        calendar = Calendar.getInstance();
        int year = date / 10000;
        int month = date / 100 % 100;
        int day = date % 100;
        calendar.set(year, month - 1, day);
        return dateFormatLong.format(calendar.getTime());
    }

    /**
     * Hours and minutes sit in the top digits: 13450000 gives 1345, so minute 45 and hour 13; the
     * low four digits are ignored.
     */
    public static String formatTime(int time) {
        int hour = time / 10000;
        int minute = hour % 100;
        hour = hour / 100;
        return formatTime(hour, minute);
    }

    public static String formatTime(int hour, int minute) {
        Calendar timeObj = calendarTime;
        timeObj.set(0, 0, 0, hour, minute, 0);
        // A time24h value of 0 means the 24-hour HH:mm pattern; any other value uses the locale's
        // short time style.
        if (Main.time24h == 0) {
            return timeFormat24.format(timeObj.getTime());
        } else {
            return timeFormat.format(timeObj.getTime());
        }
    }

    /**
     * Main.formatMinutes 1 gives hours:minutes, anything else decimal hours; 90 shows "1:30" or
     * "1.50".
     */
    public static String formatMinutes(long minutes) {
        if (Main.formatMinutes == 1) {
            return formatMinutes(minutes, 1);
        } else {
            return formatDecimal(100 * minutes / 60, 2);
        }
    }

    /**
     * Format 1 keeps the sign outside, so -90 is "-1:30". Format 2 truncates 100*minutes/60, so 50
     * minutes becomes 83 and shows "0.83". Other values give raw minutes.
     */
    public static String formatMinutes(long minutes, int format) {
        switch (format) {
            case 1: //Hours : Minutes format
                return (minutes < 0 ? "-" : "") + String.valueOf(Math.abs(minutes) / 60) + ":" + formatNumber(Math.abs(minutes) % 60, 2);
            case 2: //Decimal format
                return formatDecimal(100 * minutes / 60, 2);
            default: //Minutes format
                return String.valueOf(minutes);
        }
    }

    /**
     * Gives a fixed-point long with decimals implied digits: "12.5" with 2 gives 1250 and "-1.5"
     * gives -150. Empty text gives 0. Fraction digits beyond decimals are dropped, and missing
     * ones count as zero.
     */
    public static long parseDecimal(String txt, int decimals) {
        int p, len = txt.length();
        if (len == 0) {
            return 0;
        }
        p = txt.indexOf(Main.decimalPoint);
        int op = 0;
        int sign;
        char c = txt.charAt(op);
        switch (c) {
            case '-':
                sign = -1;
                op++;
                break;
            case '+':
                sign = 1;
                op++;
                break;
            default:
                sign = 1;
                break;
        }
        // Also accepts '.' when the configured decimal point is absent from the text.
        if (p < 0) {
            p = txt.indexOf('.');
        }
        if (p >= 0) {
            long hi;
            if (p > op) {
                hi = Long.parseLong(txt.substring(op, p)) * sign;
            } else {
                hi = 0;
            }
            // The sign is applied to each fraction digit too, so both parts move the same way.
            while (decimals-- > 0) {
                hi *= 10;
                p++;
                if (p < txt.length()) {
                    hi += (txt.charAt(p) - '0') * sign; //Supports also negative numbers
                }
            }
            return hi;
        } else {
            long value = Long.parseLong(txt);
            while (decimals-- > 0) {
                value *= 10;
            }
            return value;
        }
    }

    /**
     * Returns the packed time, or 0 when the text does not parse, which is also what midnight
     * encodes.
     */
    public static int parseTime(String s) {
        try {
            calendarTime.setTime(Main.time24h == 0 ? timeFormat24.parse(s) : timeFormat.parse(s));
            hour = calendarTime.get(Calendar.HOUR_OF_DAY);
            minute = calendarTime.get(Calendar.MINUTE);
            return hour * 1000000 + minute * 10000;
        } catch (Throwable e) {
        }
        return 0;
    }

    public static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Throwable e) {
        }
        return 0;
    }

    /**
     * Returns yyyymmdd from the current short format, or 0 on failure. On success it also moves
     * the shared calendar and sets year, month and day.
     */
    public static int parseDate(String s) {
        try {
            calendar.setTime(dateFormatShort.parse(s));
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH) + 1;
            day = calendar.get(Calendar.DAY_OF_MONTH);
            return year * 10000 + month * 100 + day;
        } catch (Throwable e) {
        }
        return 0;
    }

    public static int parseHours(String s) {
        return parseMinutes(s, 60);
    }

    public static int parseMinutes(String s) {
        return parseMinutes(s, 1);
    }
    /**
     * Returns minutes from decimal hours, h:mm, or a plain number times multiplyWithoutSeparator,
     * so parseHours reads "2" as 120. Only Main.decimalPoint marks the decimal form here.
     * Non-numeric whole parts throw NumberFormatException to the caller.
     */
    private static int parseMinutes(String s, int multiplyWithoutSeparator) {
        int len = s.length();
        if (len == 0) {
            return 0;
        }
        int i = s.indexOf(Main.decimalPoint);
        // Decimal hours: "1.5" parses to 150 hundredths, then 150*60/100 gives 90 minutes.
        if (i >= 0) {
            //Decimal format
            return ((int) parseDecimal(s, 2)) * 60 / 100;
        }
        //Check for "Hours : Minutes" format
        int pos = s.indexOf(':');
        // pos > 0 requires an hour part; a trailing colon as in "2:" gives 120 minutes.
        if (pos > 0) {
            int minutes = Integer.parseInt(s.substring(0, pos)) * 60;
            if (pos < s.length() - 1) {
                pos++;
                // the minutes take the sign of the hours, so "-1:30" gives -90
                minutes += (s.charAt(0) == '-' ? -1 : 1) * Integer.parseInt(s.substring(pos));
            }
            return minutes;
        }
        return Integer.parseInt(s) * multiplyWithoutSeparator;
    }

    /**
     * Packs now as yyyymmdd*100000000 plus the packed time, so one long sorts by date then time;
     * the long cast keeps the product from overflowing int.
     */
    public static long getDateTimeNow() {
        Calendar c = calendar;
        c.setTime(new Date());
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);

        return (long)((year * 10000 + month * 100 + day)) * 100000000 +
        hour * 1000000 + minute * 10000;
    }

    public static long getMillisNow() {
        Calendar c = calendar;
        c.setTime(new Date());
        return c.getTimeInMillis();
    }

    public static int getDate(long timeMillis) {
        Calendar c = calendar;
        c.setTimeInMillis(timeMillis);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        return year * 10000 + month * 100 + day;
    }

    public static int getDateNow() {
        Calendar c = calendar;
        c.setTime(new Date());
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        return year * 10000 + month * 100 + day;
    }

    /**
     * Moves the shared calendar to Main.firstDayOfWeek within whatever week it holds. Returns
     * firstDay*100000000 + lastDay, both yyyymmdd and six days apart, and leaves the calendar on
     * the last day.
     */
    public static long getWeekDates() {
        Calendar c = calendar;
        c.set(Calendar.DAY_OF_WEEK, Main.firstDayOfWeek);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        int firstDay = year * 10000 + month * 100 + day;
        c.add(Calendar.DAY_OF_YEAR, +6);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        int lastDay = year * 10000 + month * 100 + day;
        return (long)firstDay * 100000000 + lastDay;
    }

    public static int getWeek(int year, int month) {
        calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return getWeek();
    }

    public static int getWeekNow() {
        Calendar c = calendar;
        c.setTime(new Date());
        year = c.get(Calendar.YEAR);
        return getWeek();
    }

    /**
     * Reads the week of whatever date the shared calendar holds; Monday weeks need four days in
     * the first week, other start days only one.
     */
    public static int getWeek() {
        calendar.setFirstDayOfWeek(Main.firstDayOfWeek);
        calendar.setMinimalDaysInFirstWeek((Main.firstDayOfWeek == Calendar.MONDAY) ? 4 : 1);
        return calendar.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Combines a yyyymmdd date and a packed time into epoch milliseconds in the default time zone.
     * Seconds and milliseconds are zeroed, so equal inputs give equal results.
     */
    public static long getTimeMillis(int date, int time) {
        int hour = time / 10000;
        int minute = hour % 100;
        hour = hour / 100;

        int year = date / 10000;
        int month = date / 100 % 100;
        int day = date % 100;

        calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day, hour, minute, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
