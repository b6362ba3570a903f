/*
 * Converts between epoch times and text. It reads the current time truncated to whole seconds,
 * parses UTC timestamps into epoch seconds, compares an epoch-seconds deadline with a millisecond
 * clock, and renders epoch values in the device's default time zone with several patterns. Most
 * formatters take seconds and multiply by 1000, while formatHourMinute takes milliseconds, so
 * callers must pass the unit each method expects. Each call builds its own SimpleDateFormat, so no
 * formatter instance is shared between calls.
 */
package com.siemens.notifier.connectivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtils {
    private static String tag="TimeZone";
    private static String timezoneLabel=" Timezone id :: ";
    private static String secondsLabel="Seconds ? ";
    private static String dateLabel=" dateInLocalTimeZone ? ";

    /**
     * The current instant is formatted with a pattern that has no milliseconds and then parsed
     * back in the same zone, which drops the sub-second part: an instant ending in 12:00:05.987
     * yields the millis of 12:00:05.000. A parse failure leaves the result at 0.
     */
    public static long currentGmtMillis() {
        Date dateObj = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        long epochInMilis = 0;
        try {
            epochInMilis = sdf.parse(sdf.format(dateObj)).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return epochInMilis;
    }
    /**
     * Returns 0 when the text fails to parse. The pattern demands a fractional part after the
     * seconds, so text without it is rejected.
     */
    public static long parseUtcToEpochSeconds(String dateTimeDataReceived){
        //default return value
        long seconds = 0;

        //set the timezone to UTC
        TimeZone utcZone = TimeZone.getTimeZone("UTC");

        //the pattern of the time in UTC
        String pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS";

        //set the simple date format
        DateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        // The text carries no zone, so setting UTC makes the parser read it as UTC rather than
        // device local time.
        simpleDateFormat.setTimeZone(utcZone);

        Date utc = null;
        try {
            //parse the date string in UTC to date object
            utc = simpleDateFormat.parse(dateTimeDataReceived);
            if(utc!=null){
                // Integer division drops the milliseconds, so 10500 ms becomes 10 seconds.
                seconds = utc.getTime() / 1000L;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return seconds;
    }
    /**
     * Takes epoch seconds and returns only hours and minutes in the device's default zone, logging
     * the zone and the input along the way.
     */
    public static String formatHourMinuteFromSeconds(long dateTime){
        TimeZone tz = TimeZone.getDefault();
        Logger.log(tag," "+tag+"   "+tz.getDisplayName(false, TimeZone.SHORT) + timezoneLabel + tz.getID());
        Logger.log(tag,dateTime+" "+dateTime);

        SimpleDateFormat simple = new SimpleDateFormat("HH:mm");
        simple.setTimeZone(TimeZone.getDefault());
        String dateInLocalTimeZone=simple.format(new Date(dateTime*1000L));

        Logger.log(tag, dateInLocalTimeZone+dateInLocalTimeZone);

        return dateInLocalTimeZone;
    }
    /**
     * True only when the seconds value, scaled to milliseconds, lies strictly after the given
     * clock. For example, 100 s against 99500 ms gives a difference of 500 and returns true, while
     * 100 s against 100000 ms returns false.
     */
    public static boolean isAfterSeconds(long epochSeconds, long currentGmtMillis) throws ParseException {
        /* cast sec to millisec */
        long timeDiff = epochSeconds*1000L - currentGmtMillis;
        return timeDiff > 0L;
    }
    /**
     * format long to string common method short format dd-MMM-yyyy, HH:mm
     * @param dateTime
     * @return  String
     */
    public static String formatDateTimeShort(long dateTime) {
        // Input is in seconds; the result uses a 24-hour clock and the default locale's month
        // abbreviation.
        SimpleDateFormat simple = new SimpleDateFormat("dd-MMM-yyyy, HH:mm");
        simple.setTimeZone(TimeZone.getDefault());
        String dateInLocalTimeZone=simple.format(new Date(dateTime * 1000L));
        return dateInLocalTimeZone;
    }

    /**
     * format long to string common method format yyyy-MM-dd HH:mm:ss
     * @param dateTime
     * @return  String
     */
    public static String formatDateTimeFull(long dateTime) {
        TimeZone tz = TimeZone.getDefault();
        Logger.log(tag," "+tag+"   "+tz.getDisplayName(false, TimeZone.SHORT) + timezoneLabel + tz.getID());
        Logger.log(tag,dateTime+" "+dateTime);

        SimpleDateFormat simple = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simple.setTimeZone(TimeZone.getDefault());
        String dateInLocalTimeZone=simple.format(new Date(dateTime*1000L));

        Logger.log(tag, dateInLocalTimeZone+dateInLocalTimeZone);

        return dateInLocalTimeZone;
    }
    /**
     * Unlike the other formatters this one takes milliseconds, so passing epoch seconds here would
     * render a time near the start of the epoch.
     */
    public static String formatHourMinute(long timeInMillis){
        SimpleDateFormat simple = new SimpleDateFormat("HH:mm");
        simple.setTimeZone(TimeZone.getDefault());
        String timeInLocalTimeZone=simple.format(new Date(timeInMillis));
        return timeInLocalTimeZone;
    }
    /**
     * format long to string common method format hh:mm:ss aa
     *
     * @param dateTime
     * @return  String
     */
    public static String formatTime12Hour(long dateTime) {
        TimeZone tz = TimeZone.getDefault();
        Logger.log(tag," "+tag+"   "+tz.getDisplayName(false, TimeZone.SHORT) + timezoneLabel + tz.getID());
        Logger.log(tag,dateTime+" "+dateTime);

        // hh gives a 12-hour clock from 01 to 12 and aa adds the AM/PM marker, so midnight prints
        // as 12.
        SimpleDateFormat simple = new SimpleDateFormat("hh:mm:ss aa");
        simple.setTimeZone(TimeZone.getDefault());
        String dateInLocalTimeZone=simple.format(new Date(dateTime*1000L));

        Logger.log(tag, dateInLocalTimeZone+dateInLocalTimeZone);

        return dateInLocalTimeZone;
    }

    /**
     * format long to string common method date only dd-MMM-yyyy
     * @param dateTime
     * @return  String
     */
    public static String formatDate(long dateTime) {
        TimeZone tz = TimeZone.getDefault();
        Logger.log(tag," "+tag+"   "+tz.getDisplayName(false, TimeZone.SHORT) + timezoneLabel + tz.getID());
        Logger.log(tag,dateTime+" "+dateTime);

        // Only the calendar date is kept, and which day that is depends on the device's default
        // zone, so the same seconds value can print as different days on devices in different
        // zones.
        SimpleDateFormat simple = new SimpleDateFormat("dd-MMM-yyyy");
        simple.setTimeZone(TimeZone.getDefault());
        String dateInLocalTimeZone=simple.format(new Date(dateTime*1000L));
        Logger.log(tag, dateInLocalTimeZone+dateInLocalTimeZone);

        return dateInLocalTimeZone;
    }

}
