/*
 * Models a school year as a start date plus an ordered list of periods, each covering a half-open
 * date range. createPeriod seeds a new period's date one day after the last one, the lookup
 * methods find the period that contains a given date, and copy duplicates the period list so it
 * can be edited apart from the source.
 */
package app.studente.android.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AbstractYear {

    public String name;
    public Date start;
    public List<Period> periods = new ArrayList<>();

    /**
     * The new period is returned but not added to periods. Its date is the last period's date plus
     * one day, or start plus one day when the list is empty, so day N gives day N+1.
     */
    public Period createPeriod() {
        Period period = new Period();
        Date lastDate = start;
        if (periods.size() > 0) { lastDate = periods.get(periods.size()-1).date; }
        Calendar calendar = EasyTime.defaultCalendar();
        calendar.setTime(lastDate);
        calendar.add(Calendar.DATE, 1);
        period.date = calendar.getTime();
        return period;
    }

    /**
     * Falls back to the first period when no period contains the date, and returns null only when
     * the list is empty.
     */
    public Period safePeriodIncludedInDate(Date date) {
        Period periodIncluded = periodIncludedInDate(date);
        if (periodIncluded != null) {
            return periodIncluded;
        } else if (periods.size() > 0) {
            return periods.get(0);
        } else {
            return null;
        }
    }

    public Period periodIncludedInDate(Date date) {
        for (Period period : periods) {
            if (period.dateIsIncluded(date) == true) {
                return period;
            }
        }
        return null;
    }

    /**
     * Each Period is copied, so the new list and its Period objects are separate; the Date objects
     * themselves are shared with the source.
     */
    public AbstractYear copy() {
        AbstractYear year = new AbstractYear();
        year.name = name;
        year.start = start;
        List<Period> newPeriods = new ArrayList<>();
        for (Period period : periods) {
            newPeriods.add(period.copy());
        }
        year.periods = newPeriods;
        return year;
    }

    public static class Period {

        public Date date;
        public String label;
        public Date startDate;
        public Date endDate;

        /**
         * The range includes startDate and excludes endDate, so a date equal to endDate does not
         * belong to this period.
         */
        public boolean dateIsIncluded(Date date) {
            return (date.compareTo(startDate) >= 0) && (date.compareTo(endDate) < 0);
        }

        public Period copy() {
            Period period = new Period();
            period.date = date;
            period.label = label;
            period.startDate = startDate;
            period.endDate = endDate;
            return period;
        }
    }
}
