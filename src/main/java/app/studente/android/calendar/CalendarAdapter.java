package app.studente.android.calendar;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Month pages for CalendarView's pager. Page indexes count months from the base date and can be
 * negative, while pager positions start at 0, so index 0 sits in the middle of a long list of
 * positions. With 2400 positions, index 0 is position 1200 and the pager reaches 100 years back
 * and forward.
 */
public class CalendarAdapter extends FragmentStateAdapter {

    static final int NUMBER_OF_PAGES = 2400;
    static final int CENTER_POSITION = NUMBER_OF_PAGES / 2;

    private CalendarView calendarView;

    public CalendarAdapter(@NonNull AppCompatActivity parent, CalendarView calendarView) {
        super(parent);
        this.calendarView = calendarView;
    }

    public CalendarAdapter(@NonNull Fragment parent, CalendarView calendarView) {
        super(parent);
        this.calendarView = calendarView;
    }

    /**
     * Example: index -3 (three months before the base date) is position 1197.
     */
    public int positionFromIndex(int pageIndex) {
        return pageIndex + CENTER_POSITION;
    }

    public int indexFromPosition(int position) {
        return position - CENTER_POSITION;
    }

    /**
     * The index goes into the arguments; the view reference is only a field, so a page the
     * system restores on its own has none (see CalendarPage.onCreate).
     */
    @NonNull
    @Override
    public Fragment createFragment(int position) {
        CalendarPage page = new CalendarPage();
        Bundle arguments = new Bundle();
        arguments.putInt(CalendarPage.ARG_INDEX, this.indexFromPosition(position));
        page.setArguments(arguments);
        page.calendarView = this.calendarView;
        return page;
    }

    @Override
    public int getItemCount() {
        return NUMBER_OF_PAGES;
    }
}
