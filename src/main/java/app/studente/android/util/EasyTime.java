/*
 * Wraps java.util.Calendar and SimpleDateFormat in one shared instance that names week days, gives
 * day-of-week positions, compares and shifts dates, turns time-of-day values into dates and
 * serializes days. Each helper starts from a new calendar from defaultCalendar(), so no calendar
 * state carries over between calls. The only shared state is the preferred first day of the week,
 * which the preferred* methods use in place of the locale's own first day. Seconds-from-midnight
 * intervals become dates through dateFromInterval, and formattedHourMinuteInterval then formats
 * them.
 */
package app.studente.android.util;

import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.text.WordUtils;

public class EasyTime {

    // Singleton

    private static EasyTime instance = null;
    public enum WeekDayFormat { DEFAULT, SHORT, VERY_SHORT }
    /**
     * The week start used by preferredCalendar, preferredWeekDays and preferredAdjustedDayOfWeek;
     * it starts at Monday whatever the locale says.
     */
    private int preferredFirstDayOfWeek = Calendar.MONDAY;

    /**
     * Created lazily on the first call; every static helper goes through this one instance, so the
     * preferred first day is shared across the app.
     */
    public static EasyTime getInstance(){
        if (instance == null) {
            instance = new EasyTime();
        }
        return instance;
    }

    public static Calendar preferredCalendar() {
        return getInstance().preferredCalendarMember();
    }

    private Calendar preferredCalendarMember() {
        // Calendar.getInstance returns a new calendar on each call, so callers may change it
        // without affecting anyone else.
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(preferredFirstDayOfWeek);
        return calendar;
    }

    private Calendar defaultCalendarMember() {
        return Calendar.getInstance();
    }

    public static Calendar defaultCalendar() {
        return getInstance().defaultCalendarMember();
    }

    // Week Days

    public List<String> weekDays() {
        return weekDays(WeekDayFormat.DEFAULT);
    }

    public List<String> weekDays(WeekDayFormat weekDayFormat) {
        Calendar calendar = EasyTime.defaultCalendar();
        // Only the locale's first day is taken from this calendar; the private overload builds the
        // list.
        int defaultFirstDayOfWeek = calendar.getFirstDayOfWeek();
        return weekDays(weekDayFormat, defaultFirstDayOfWeek);
    }

    public List<String> preferredWeekDays(WeekDayFormat weekDayFormat) {
        return weekDays(weekDayFormat, preferredFirstDayOfWeek);
    }

    private List<String> weekDays(WeekDayFormat weekDayFormat, int firstDayOfWeekToConsider) {
        // One calendar is reused: setting DAY_OF_WEEK moves it within its current week, and only
        // the weekday name of that time is printed.
        Calendar calendar = defaultCalendar();
        List<String> weekDays = new ArrayList<>();
        int weekDaysCount = numberOfWeekDays();
        for (int i = 0; i < weekDaysCount; i++) {
            int dayOfWeekIndex = (firstDayOfWeekToConsider + i) % 7;
            calendar.set(Calendar.DAY_OF_WEEK, dayOfWeekIndex);
            String pattern;
            // The pattern length picks the name form: four letters give the full name, three the
            // abbreviation and five the narrow form.
            if (weekDayFormat == WeekDayFormat.SHORT) {
                pattern = "EEE";
            }
            else if (weekDayFormat == WeekDayFormat.VERY_SHORT) {
                pattern = "EEEEE";
            }
            else {
                pattern = "EEEE";
            }
            SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
            String weekDay = formatter.format(calendar.getTime());
            // Some locales give day names in lower case, so the first letter of each word is
            // raised.
            weekDays.add(WordUtils.capitalize(weekDay));
        }
        return weekDays;
    }

    /**
     * Maps a Calendar day constant to a position counted from the locale's first day. With Monday
     * first, Monday gives 0 and Sunday (1) gives 7 - 2 + 1 = 6.
     */
    public int adjustedDayOfWeek(int dayOfWeek) {
        Calendar calendar = defaultCalendar();
        int firstDayOfWeek = calendar.getFirstDayOfWeek(); // refer to the calendar firstDayOfWeek
        if (dayOfWeek < firstDayOfWeek) {
            return numberOfWeekDays() - firstDayOfWeek + dayOfWeek;
        }
        return dayOfWeek - firstDayOfWeek;
    }

    /**
     * Same mapping as adjustedDayOfWeek, but counted from the preferred first day; with Monday
     * preferred, Saturday (7) gives 7 - 2 = 5.
     */
    public int preferredAdjustedDayOfWeek(int dayOfWeek) {
        int firstDayOfWeek = preferredFirstDayOfWeek;
        if (dayOfWeek < firstDayOfWeek) {
            return numberOfWeekDays() - firstDayOfWeek + dayOfWeek;
        }
        return dayOfWeek - firstDayOfWeek;
    }

    public int numberOfWeekDays() {
        Calendar calendar = EasyTime.defaultCalendar();
        // For the Gregorian calendar the largest DAY_OF_WEEK value is 7, and the position and
        // naming methods use this as the week length.
        int maximumDayOfWeek = calendar.getMaximum(Calendar.DAY_OF_WEEK);
        return maximumDayOfWeek;
    }

    // Preferred First Day of Week

    public int getPreferredFirstDayOfWeek() {
        return preferredFirstDayOfWeek;
    }

    // Date Comparison

    public int compareDate(Date date, Date otherDate, int toField) {
        Calendar calendar = EasyTime.defaultCalendar();
        Calendar otherCalendar = EasyTime.defaultCalendar();
        calendar.setTime(date);
        otherCalendar.setTime(otherDate);
        // For DAY_OF_MONTH and MONTH, each date is rebuilt at midnight of its day, or of the first
        // of its month, in the default time zone, so finer fields are dropped; any other toField
        // compares the full instants to the millisecond. For example, two times on the same day
        // compare as 0 for DAY_OF_MONTH but not for other fields. The result follows
        // Date.compareTo: negative, zero or positive.
        if (toField == Calendar.DAY_OF_MONTH) {
            Calendar referenceCalendar = EasyTime.defaultCalendar();
            referenceCalendar.clear();
            referenceCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            Calendar otherReferenceCalendar = EasyTime.defaultCalendar();
            otherReferenceCalendar.clear();
            otherReferenceCalendar.set(otherCalendar.get(Calendar.YEAR), otherCalendar.get(Calendar.MONTH), otherCalendar.get(Calendar.DAY_OF_MONTH));
            date = referenceCalendar.getTime();
            otherDate = otherReferenceCalendar.getTime();
        }
        else if (toField == Calendar.MONTH) {
            Calendar referenceCalendar = EasyTime.defaultCalendar();
            referenceCalendar.clear();
            referenceCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 1);
            Calendar otherReferenceCalendar = EasyTime.defaultCalendar();
            otherReferenceCalendar.clear();
            otherReferenceCalendar.set(otherCalendar.get(Calendar.YEAR), otherCalendar.get(Calendar.MONTH), 1);
            date = referenceCalendar.getTime();
            otherDate = otherReferenceCalendar.getTime();
        }
        return date.compareTo(otherDate);
    }

    // Date Addition

    public Date addDay(Date date, int days) {
        Calendar datePlusDaysCalendar = EasyTime.defaultCalendar();
        datePlusDaysCalendar.setTime(date);
        // Calendar.add carries over into months and years, and a negative count moves backwards.
        datePlusDaysCalendar.add(Calendar.DATE, days);
        return datePlusDaysCalendar.getTime();
    }

    // Interval <-> Date Conversion

    public Date dateFromInterval(double interval, Date midDate) {
        // interval is the time, in seconds, from the start of day (00:00-23:59).
        // The cast applies before the division, so this is integer division.
        int hourOfDay = (int)interval / 3600;
        // Example: 45900 seconds gives 45900 / 3600 = 12 hours and 765 % 60 = 45 minutes, so
        // 12:45; leftover seconds are dropped.
        int minuteOfHour = (int)interval / 60 % 60;
        Calendar midDateCalendar = EasyTime.defaultCalendar();
        midDateCalendar.setTime(midDate);
        Calendar calendar = EasyTime.defaultCalendar();
        // Clearing zeroes every field first, so the result keeps no seconds or milliseconds from
        // the current time.
        calendar.clear();
        calendar.set(midDateCalendar.get(Calendar.YEAR), midDateCalendar.get(Calendar.MONTH), midDateCalendar.get(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minuteOfHour);
        return calendar.getTime();
    }

    public Date dateFromInterval(double interval) {
        // The time of day is placed on today's date in the default time zone.
        Date today = new Date();
        return dateFromInterval(interval, today);
    }

    // Interval Formatting

    public String formattedHourMinuteInterval(double interval) {
        Date date = dateFromInterval(interval);
        Locale locale = Locale.getDefault();
        // The skeleton "jmm" lets the platform choose the locale's hour style (12-hour with a day
        // period, or 24-hour) and the order of hours and minutes.
        String bestPattern = DateFormat.getBestDateTimePattern(locale, "jmm");
        SimpleDateFormat formatter = new SimpleDateFormat(bestPattern, Locale.getDefault());
        String hourMinuteInterval = formatter.format(date);
        return hourMinuteInterval;
    }

    // Date <-> Day Conversion

    public Date dateAtStartOfDay(Date date) {
        Calendar calendar = defaultCalendar();
        calendar.setTime(date);
        Calendar referenceCalendar = EasyTime.defaultCalendar();
        // Clearing before set leaves the time fields at zero, so the result is midnight of the
        // date's day in the default time zone.
        referenceCalendar.clear();
        referenceCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        date = referenceCalendar.getTime();
        return date;
    }

    // Serialization

    public String serializeDay(Date date) {
        // A fixed English pattern keeps the text as month/day/four-digit year on every device,
        // whatever the user's locale.
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        String string = formatter.format(date);
        return string;
    }

}
