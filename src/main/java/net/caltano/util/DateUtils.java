/*
 * Static time helpers: current epoch seconds, fixed-pattern formatting, an expiry test and a
 * same-calendar-day test.
 */
package net.caltano.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
	/**
	 * SimpleDateFormat is not thread-safe, so these shared instances must be used from one thread
	 * at a time.
	 */
	public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    static{
        // Using GMT makes formatTime show a duration rather than a local clock time; 3,725,000 ms
        // gives 01:01:05.
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT0:00"));
    }
    public static int currentSeconds(){
        return (int)(System.currentTimeMillis()/1000);
    }
    public static String formatMinutes(int milliSeconds){
        // Truncates to whole minutes: 119,999 gives "1分钟".
        return milliSeconds / 60000 + "分钟";
    }
    public static String formatDateTime(long milliseconds){
        Date date = new Date(milliseconds);
        return dateTimeFormat.format(date);
    }
    public static boolean isExpired(long startTime,long duration){
        // A start of zero or less never expires. Otherwise it expires strictly after start plus
        // duration, both in epoch milliseconds.
        return startTime>0 && startTime + duration < System.currentTimeMillis();
    }
    public static boolean isToday(Date date){
        Date today = new Date();
        // Day, month and year are compared in the default time zone.
        return date.getDate() == today.getDate() && date.getMonth() == today.getMonth() && date.getYear()==today.getYear();
    }

    public static String formatTime(int milliSeconds){
        Date date = new Date(milliSeconds);
        return timeFormat.format(date);
    }
}
