/*
 * Formats a millisecond timestamp, fixed at construction, as local calendar text. xmlForm gives
 * compact yyyyMMddHHmmss digits, and viewForm gives the readable yyyy.MM.dd HH:mm:ss form. Both
 * use the default time zone through Calendar.getInstance.
 */
package zaldania.app.terminal.Utils;

import java.util.Calendar;

public class TimeConverter {
    private long time;

    public TimeConverter(long timeMils) {
        this.time = timeMils;
    }

    public String xmlForm() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // Calendar.MONTH counts from 0, so month < 9 means month + 1 is a single digit. A month
        // field of 2 prints "03", and 9 prints "10".
        return "" +
                calendar.get(Calendar.YEAR) +
                (month < 9 ? "0" + (month + 1) : (month + 1)) +
                (day < 10 ? "0" + day : day) +
                (hour < 10 ? "0" + hour : hour) +
                (minute < 10 ? "0" + minute : minute) +
                (second < 10 ? "0" + second : second);
    }

    public String viewForm() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // Uses the same fields and zero padding as xmlForm, with separators added. Every part
        // except the year is two digits.
        return "" +
                calendar.get(Calendar.YEAR) +
                "." +
                (month < 9 ? "0" + (month + 1) : (month + 1)) +
                "." +
                (day < 10 ? "0" + day : day) +
                " " +
                (hour < 10 ? "0" + hour : hour) +
                ":" +
                (minute < 10 ? "0" + minute : minute) +
                ":" +
                (second < 10 ? "0" + second : second);
    }
}
