/*
 * Converts between epoch milliseconds, date strings and readable durations. parseTimeMillis parses
 * strings and returns -1 on empty or unparseable input. getTimeDifference uses it to measure how
 * far a UTC time string lies after a given now, and the two elapsed-time formatters render that
 * difference either as one largest unit or as several units taken from string resources. The
 * current-time and millis formatters share a default 12-hour pattern and bring the am/pm marker to
 * one case. The only shared state is the cached units array, which formatDurationLocalized reads
 * in step with its timeGain array.
 */
package com.meltario.freeway.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.core.lib.util.Logger;
import com.meltario.freeway.android.Utils;
import com.meltario.freeway.android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class TimeConverter {

    /**
     * Holds the constants in declaration order, so timeGain indexes 0 to 3 in
     * formatDurationLocalized map to DAYS, HOURS, MINUTES and SECONDS; reordering the constants
     * would mislabel durations.
     */
    private static TimeUnitLevel[] units = TimeUnitLevel.values();

    public enum TimeUnitLevel {
        DAYS, HOURS, MINUTES, SECONDS, MILLISECONDS
    }

    /**
     * Immutable pair of a truncated count and its unit. formatElapsedTime reads the private fields
     * directly, which the enclosing class is allowed to do.
     */
    public static final class TimeDuration {

        private final long value;
        private final TimeUnitLevel unit;

        public TimeDuration(long value, TimeUnitLevel unit) {
            this.value = value;

            this.unit = unit;
        }
    }

    /**
     * Returns the count in the largest unit that is at least one and truncates the rest.
     * 90,061,000 ms (1 d 1 h 1 min 1 s) gives (1, DAYS), 7,200,000 gives (2, HOURS) and 45,000
     * gives (45, SECONDS). For negative input, -7,200,000 gives (-2, HOURS), but -5,000 gives
     * (-5000, MILLISECONDS) because the seconds test needs a positive count.
     */
    public static TimeDuration toLargestTimeUnit(long timeMillis) {
        TimeUnitLevel unit = TimeUnitLevel.MILLISECONDS;
        // Each condition assigns value before testing it, so the branch taken keeps the count it
        // tested.
        long value = 0;

        // Below one second the unit stays MILLISECONDS and the value is the millisecond count
        if ((value = TimeUnit.MILLISECONDS.toDays(timeMillis)) != 0) {
            unit = TimeUnitLevel.DAYS;

        } else if ((value = TimeUnit.MILLISECONDS.toHours(timeMillis)) != 0) {
            unit = TimeUnitLevel.HOURS;

        } else if ((value = TimeUnit.MILLISECONDS.toMinutes(timeMillis)) != 0) {
            unit = TimeUnitLevel.MINUTES;

        } else if ((value = TimeUnit.MILLISECONDS.toSeconds(timeMillis)) > 0) {
            unit = TimeUnitLevel.SECONDS;

        } else {
            value = timeMillis;

        }

        return new TimeDuration(value, unit);
    }

    /**
     * Get the time from n days ago
     *
     * @param n number of days (dd) ago
     * @return The time in n days ago
     */
    public static long getNDaysBeforeMillis(int n) {
        long timeNow = System.currentTimeMillis();
        // The 24L literal makes the product long; in int arithmetic 30 days (2,592,000,000 ms)
        // would overflow. A negative n yields a time in the future.
        long timeInNDays = timeNow - (n * 24L * 3600 * 1000);

        Logger.log("TimeConverter", "getNDaysBeforeTimeInMillis: " + n + " days older time in milliseconds = " + timeInNDays);

        return timeInNDays;
    }

    /**
     * With a null or empty pattern it uses yyyy-MM-dd hh:mm:ss a, a 12-hour clock with a marker.
     * The marker's text follows the default locale and can be dotted or undotted in either case,
     * so the replacements turn every form into am/pm or AM/PM as requested.
     */
    public static String getCurrentTimeUtc(String pattern, boolean isLowerCase) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(TextUtils.isEmpty(pattern) ? "yyyy-MM-dd hh:mm:ss a" : pattern);

        // Without this, SimpleDateFormat uses the device zone; setting UTC gives the same output
        // on every device.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String currentTime = dateFormat.format(new Date());

        if (isLowerCase) {
            currentTime = currentTime.replace("A.M.", "am").replace("P.M.", "pm")
                    .replace("AM", "am").replace("PM", "pm")
                    .replace("a.m.", "am").replace("p.m.", "pm");

        } else {
            currentTime = currentTime.replace("a.m.", "AM").replace("p.m.", "PM")
                    .replace("am", "AM").replace("pm", "PM")
                    .replace("A.M.", "AM").replace("P.M.", "PM");

        }

        Logger.log("TimeConverter", "getCurrentTimeInUTCTimeZone: Current time in UTC timezone = " + currentTime);

        return currentTime;
    }

    /**
     * Formats and handles the marker as getCurrentTimeUtc does, but isForUTCTimeZone chooses the
     * zone; the non-UTC branch sets the default zone that Calendar reports.
     */
    public static String getCurrentTime(String pattern, boolean isLowerCase, boolean isForUTCTimeZone) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(TextUtils.isEmpty(pattern) ? "yyyy-MM-dd hh:mm:ss a" : pattern);

        if (isForUTCTimeZone) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Logger.log("TimeConverter", "getCurrentTime: Current time zone = UTC");

        } else {
            TimeZone timeZone = Calendar.getInstance().getTimeZone();

            dateFormat.setTimeZone(timeZone);

            Logger.log("TimeConverter", "getCurrentTime: Current time zone = " + timeZone.getDisplayName());

        }

        String currentTime = dateFormat.format(new Date());

        if (isLowerCase) {
            currentTime = currentTime.replace("A.M.", "am").replace("P.M.", "pm")
                    .replace("AM", "am").replace("PM", "pm")
                    .replace("a.m.", "am").replace("p.m.", "pm");

        } else {
            currentTime = currentTime.replace("a.m.", "AM").replace("p.m.", "PM")
                    .replace("am", "AM").replace("pm", "PM")
                    .replace("A.M.", "AM").replace("P.M.", "PM");

        }

        Logger.log("TimeConverter", "getCurrentTime: Current time = " + currentTime);

        return currentTime;
    }

    /**
     * Formats a given epoch time the same way. Passed -1, the failure value of parseTimeMillis, it
     * prints one millisecond before the epoch, e.g. 11:59:59 PM with the default pattern in UTC.
     */
    public static String getTimeFromMillis(long time, String dateTimeFormat, boolean isLowerCase, boolean isForUtcTimeZone) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(TextUtils.isEmpty(dateTimeFormat) ? "yyyy-MM-dd hh:mm:ss a" : dateTimeFormat);

        if (isForUtcTimeZone) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Logger.log("TimeConverter", "getTimeFromMillis: current time zone = UTC");

        } else {
            TimeZone timeZone = Calendar.getInstance().getTimeZone();

            dateFormat.setTimeZone(timeZone);

            Logger.log("TimeConverter", "getTimeFromMillis: current time zone = " + timeZone.getDisplayName());

        }

        String currentTime = dateFormat.format(new Date(time));

        if (isLowerCase) {
            currentTime = currentTime.replace("A.M.", "am").replace("P.M.", "pm")
                    .replace("AM", "am").replace("PM", "pm")
                    .replace("a.m.", "am").replace("p.m.", "pm");

        } else {
            currentTime = currentTime.replace("a.m.", "AM").replace("p.m.", "PM")
                    .replace("am", "AM").replace("pm", "PM")
                    .replace("A.M.", "AM").replace("P.M.", "PM");

        }

        Logger.log("TimeConverter", "getTimeFromMillis: time from milliseconds = " + currentTime);

        return currentTime;
    }

    /**
     * @param time              the time string to parse
     * @param dateTimeFormat    the SimpleDateFormat pattern of the time string (e.g. yyyy-MM-dd'T'HH:mm:ss.SSS'Z')
     * @param isForUTCTimeZone  whether the time string is parsed in UTC instead of the device time zone
     * @return                  the parsed time in milliseconds, or -1 if it is empty or can't be parsed
     */
    public static long parseTimeMillis(String time, String dateTimeFormat, boolean isForUTCTimeZone) {
        // Stays -1 when time is null or empty, or when parse throws ParseException.
        long timeInMillis = -1;

        if (! TextUtils.isEmpty(time)) {
            try {
                // The default pattern quotes T and Z, so the trailing Z is matched as a literal
                // letter and not read as an offset; the zone set below therefore decides how the
                // fields are read.
                SimpleDateFormat dateFormat = new SimpleDateFormat(TextUtils.isEmpty(dateTimeFormat) ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : dateTimeFormat);

                if (isForUTCTimeZone) {
                    TimeZone tz = TimeZone.getTimeZone("UTC");

                    dateFormat.setTimeZone(tz);

                } else {
                    TimeZone timeZone = Calendar.getInstance().getTimeZone();

                    dateFormat.setTimeZone(timeZone);

                }

                Date date = dateFormat.parse(time);

                timeInMillis = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return timeInMillis;
    }

    /**
     *
     * @param time              the time string to parse, read as UTC
     * @param parseDateFormat   the format of the time string (e.g. yyyy-MM-dd'T'HH:mm:ss.SSS'Z')
     * @param displayDateFormat the format to display/format (e.g. yyyy-MM-dd hh:mm:ss a)
     * @param isLowerCase       whether to display the am/pm marker in lowercase characters
     * @param isForUTCTimeZone  whether to display the time in UTC instead of the device time zone
     * @return                  the formatted time
     */
    public static String getParsedTimeFormatted(String time, String parseDateFormat, String displayDateFormat, boolean isLowerCase, boolean isForUTCTimeZone) {
        // Always parses as UTC; isForUTCTimeZone only chooses the display zone. A failed parse
        // yields -1, which is then formatted like any other time.
        long timeInMillis = parseTimeMillis(time, parseDateFormat, true);

        String parsedTime = getTimeFromMillis(timeInMillis, displayDateFormat, isLowerCase, isForUTCTimeZone);

        return parsedTime;
    }

    /**
     * @param nowTimeInMillis       the current time in milliseconds
     * @param timeString            the time string to convert to milliseconds, read as UTC
     * @param timeFormat            the format of the time string
     * @param absoluteDifference    if true, the value will be the absolute value of the difference,
     *                              otherwise negative differences become 0
     * @return                      the time string's time minus the current time, in milliseconds
     */
    public static long getTimeDifference(long nowTimeInMillis, String timeString, String timeFormat, boolean absoluteDifference) {
        // Parses as UTC. For example, a time 90 s ahead of now gives 90,000; a time 90 s behind
        // gives 90,000 when absoluteDifference is true and 0 otherwise. A failed parse yields -1,
        // so the clamped result is 0 for any positive now.
        long timeInMillis = TimeConverter.parseTimeMillis(timeString, timeFormat, true);

        long difference = 0;

        if (absoluteDifference) {
            difference = Math.abs(timeInMillis - nowTimeInMillis);

        } else {
            difference = timeInMillis - nowTimeInMillis;

            difference = difference <= 0 ? 0 : difference;
        }

        return difference;
    }

    /**
     * Renders the clamped difference in its single largest unit, e.g. 7,200,000 ms gives "2" +
     * separator + the plural hours string. Only values above 1 take the plural. A time at or
     * before now gives a difference of 0, which becomes 0 with the singular millisecond string.
     */
    public static String formatElapsedTime(long nowTimeInMillis, String timeString, String timeFormat, String unitsSeparatorString) {
        String formattedTime = "";

        long difference = getTimeDifference(nowTimeInMillis, timeString, timeFormat, false);

        TimeDuration timeDuration = toLargestTimeUnit(difference);

        long value = timeDuration.value;
        String unit = "";

        switch (timeDuration.unit) {
            case DAYS :
                unit = value > 1 ? Utils.getStringResource(R.string.days) : Utils.getStringResource(R.string.day);
                break;

            case HOURS :
                unit = value > 1 ? Utils.getStringResource(R.string.hours) : Utils.getStringResource(R.string.hour);
                break;

            case MINUTES :
                unit = value > 1 ? Utils.getStringResource(R.string.minutes) : Utils.getStringResource(R.string.minute);
                break;

            case SECONDS:
                unit = value > 1 ? Utils.getStringResource(R.string.seconds) : Utils.getStringResource(R.string.second);
                break;

            case MILLISECONDS :

                unit = value > 1 ? Utils.getStringResource(R.string.milliseconds) : Utils.getStringResource(R.string.millisecond);
                break;
        }

        formattedTime += value + unitsSeparatorString + unit;

        return formattedTime;
    }

    public static String formatElapsedTimeLocalized(long nowTimeInMillis, String timeString, String timeFormat, String unitsSeparatorString, String unitsJoiner, Context context) {
        long difference = getTimeDifference(nowTimeInMillis, timeString, timeFormat, false);

        String formatted = formatDurationLocalized(difference, unitsSeparatorString, unitsJoiner, context);

        return formatted;
    }

    /**
     * Splits the duration into days, hours, minutes and whole seconds; toSeconds truncates away
     * the sub-second remainder.
     */
    public static String formatDurationLocalized(long durationInMillis, String unitsSeparatorString, String unitsJoiner, Context context) {
        long[] timeGain = {0, 0, 0, 0};

        long seconds = TimeUnit.MILLISECONDS.toSeconds(durationInMillis);

        // For non-negative input each ternary equals a plain modulo. 90,061,000 ms gives 90,061 s,
        // so seconds is 1, minutes 1,501 reduces to 1, hours 25 reduces to 1, and days is 1.
        timeGain[3] = seconds >= 60 ? seconds % 60 : seconds;

        long minutes = (seconds / 60);

        timeGain[2] = minutes >= 60 ? minutes % 60 : minutes;

        long hours = (minutes / 60);

        timeGain[1] = hours >= 24 ? (hours % 24) : hours;

        timeGain[0] = (hours / 24);

        Resources res = context.getResources();

        StringBuilder sb = new StringBuilder();
        // Starts true and is cleared when a day, hour or minute count is shown, which suppresses
        // the seconds entry.
        boolean isOnlySec = true;

        // Units with a zero count are skipped. For 3,661,000 ms it appends hours and minutes and
        // drops the 1 second. 45,000 ms gives only the seconds, and under 1,000 ms gives an empty
        // string.
        for (int i = 0; i < timeGain.length; i++) {
            long n = timeGain[i];

            String timeUnit = "";

            if (n > 0) {
                switch (units[i]) {
                    case DAYS:
                        isOnlySec = false;
                        timeUnit = n > 1 ? res.getString(R.string.days) : res.getString(R.string.day);
                        break;

                    case HOURS:
                        isOnlySec = false;
                        timeUnit = n > 1 ? res.getString(R.string.hours) : res.getString(R.string.hour);
                        break;

                    case MINUTES:
                        isOnlySec = false;
                        timeUnit = n > 1 ? res.getString(R.string.minutes) : res.getString(R.string.minute);
                        break;

                    case SECONDS:
                        timeUnit = n > 1 ? res.getString(R.string.seconds) : res.getString(R.string.second);
                        break;

                    case MILLISECONDS:
                        isOnlySec = false;
                        timeUnit = n > 1 ? res.getString(R.string.milliseconds) : res.getString(R.string.millisecond);
                        break;
                }

                // Seconds are shown only when no larger unit was shown
                boolean isOnlySecOrIsSecsUnit = units[i] == TimeUnitLevel.SECONDS && !isOnlySec;

                if (! isOnlySecOrIsSecsUnit) {
                    sb.append(n + unitsSeparatorString + timeUnit + unitsJoiner);

                }

                // A nonzero day count ends the loop, so 90,061,000 ms renders as 1 day alone.
                if (units[i] == TimeUnitLevel.DAYS) break;
            }
        }

        // Drops the last character, which is the whole trailing joiner when unitsJoiner is one
        // character long.
        if (sb.length() > 0 && ! TextUtils.isEmpty(unitsJoiner)) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }
}
