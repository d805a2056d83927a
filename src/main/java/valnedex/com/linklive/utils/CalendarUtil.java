/*
 * Returns the number of days in a month, either the current one or a given year and month.
 */
package valnedex.com.linklive.utils;

import java.util.Calendar;

public class CalendarUtil {

    /**
     * 当前月份的天数
     */
    public static int getMaxDayOfCurrentMonth() {
        return Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * 指定年月的天数
     * @param month 1到12
     */
    public static int getMaxDayOfSpecialMonthYear(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // Clearing first keeps the current time's fields from affecting the result.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
