/*
 * Holds shared date formats for the China locale, plus small helpers. They parse text with a given
 * format, test whether a date falls today or in the current year in the device time zone, and name
 * a month in Chinese characters.
 */
package valnedex.com.linklive.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtil {

    public static final SimpleDateFormat YYYY_MM_DD = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    public static final SimpleDateFormat YYYY_MM_DD_HH_MM = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    public static final SimpleDateFormat YYYY_MM_DD_HH_MM_SS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    public static final SimpleDateFormat YYYYMMDDHHMMSS = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
    public static final SimpleDateFormat ONLY_TIME = new SimpleDateFormat("HH:mm", Locale.CHINA);
    public static final SimpleDateFormat ONLY_DATE_TIME = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
    public static final SimpleDateFormat SDF_CHARACTOR = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);

    private static final String[] CHARACTER_MONTHS = {"一月", "二月", "三月", "四月", "五月", "六月",
            "七月", "八月", "九月", "十月", "十一月", "十二月"};

    /**
     * 按格式解析，格式不符时返回null
     */
    public static Date string2Date(String text, SimpleDateFormat format) {
        try {
            // SimpleDateFormat keeps parse state inside the instance, so locking on the format
            // stops two threads from parsing with the same shared format at once.
            synchronized (format) {
                return format.parse(text);
            }
        } catch (ParseException e) {
            return null;
        }
    }

    public static boolean isToday(Date date) {
        Calendar now = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        // Year and day-of-year together identify one calendar day; day-of-year alone would also
        // match the same day in other years.
        return now.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isCurrentYear(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        return Calendar.getInstance().get(Calendar.YEAR) == day.get(Calendar.YEAR);
    }

    /**
     * @param month Calendar.MONTH，0为一月
     */
    public static String getCharacterMonth(int month) {
        // Valid indexes are 0 to 11; any other value throws ArrayIndexOutOfBoundsException.
        return CHARACTER_MONTHS[month];
    }
}
