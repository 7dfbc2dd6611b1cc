/*
 * Shows the pages section: a ViewPager2 with one DiaryPageFragment per day over a fixed range of
 * positions, each mapped to a day offset from the diary's baseDate. Dates pushed in by the diary
 * move the pager without animation, while a page reached by a user drag becomes the calendar
 * selection and is loaded into the other sections. The add button opens TaskActivity with the
 * current page's date.
 */
package app.studente.android.home.diary;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.studente.android.R;
import app.studente.android.calendar.CalendarView;
import app.studente.android.task.TaskActivity;
import app.studente.android.util.EasyTime;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Calendar;
import java.util.Date;

public class DiaryPagesFragment extends DiarySectionFragment {
  ViewPager2 viewPager;
  Adapter adapter;
  FloatingActionButton addButton;
  DiaryFragment diaryFragment;
  /**
   * True from the start of a user drag until the next page selection or idle state; setCurrentItem
   * calls leave it false, so they never echo back to the calendar.
   */
  private boolean isDragged = false;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_diary_pages, container, false);
    diaryFragment = DiaryFragment.findFrom(this);
    addButton = view.findViewById(R.id.addButton);
    addButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        handleAdd();
      }
    });
    adapter = new Adapter(this);
    CalendarView.Selection selection = diaryFragment.calendarView.getSelection();
    int dayIndex = diaryFragment.dayIndexFromDate(selection.getDate());
    int initPosition = adapter.positionFromIndex(dayIndex);
    viewPager = view.findViewById(R.id.viewPager);
    // With view state saving off, the pager's position comes from initPosition, computed from the
    // current calendar selection.
    viewPager.setSaveEnabled(false);
    viewPager.registerOnPageChangeCallback(new ViewPagerPageCallback());
    // Keeps one page on each side of the current one.
    viewPager.setOffscreenPageLimit(1);
    viewPager.setAdapter(adapter);
    viewPager.setCurrentItem(initPosition, false);
    return view;
  }

  @Override
  public void loadCalendarDate (Date date, boolean animated) {
    super.loadCalendarDate(date, animated);
    int dayIndex = diaryFragment.dayIndexFromDate(date);
    int position = adapter.positionFromIndex(dayIndex);
    // animated is not used here; the jump is always immediate.
    viewPager.setCurrentItem(position, false);
  }

  void handleAdd () {
    int position = viewPager.getCurrentItem();
    int index = adapter.indexFromPosition(position);
    Date date = diaryFragment.dayDateWithIndex(index);
    Intent intent = new Intent(getActivity(), TaskActivity.class);
    intent.putExtra(TaskActivity.PROPOSED_DATE_ARG, date);
    startActivity(intent);
  }

  /**
   * Maps positions to day indices by the fixed offset relativePosition, set to the middle of the
   * range so the user can swipe both back and forward from the base day.
   */
  public class Adapter extends FragmentStateAdapter {
    public int relativePosition;
    private int maxPosition;

    public Adapter(Fragment fragment) {
      super(fragment);
      commonInit();
    }

    void commonInit () {
      // For a Gregorian calendar the month maximum is 11, so maxPosition is 1100 and
      // relativePosition is round(550.0) = 550: position 550 is index 0, the base day, and
      // position 553 is three days later.
      this.maxPosition = EasyTime.defaultCalendar().getActualMaximum(Calendar.MONTH) * 100;
      this.relativePosition = Math.round(maxPosition / 2f);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
      int index = indexFromPosition(position);
      return DiaryPageFragment.newInstance(index);
    }

    public int indexFromPosition (int position) {
      return position - relativePosition;
    }

    public int positionFromIndex (int index) {
      return relativePosition + index;
    }

    @Override
    public int getItemCount() {
      return maxPosition;
    }
  }

  public class ViewPagerPageCallback extends ViewPager2.OnPageChangeCallback {
    @Override
    public void onPageSelected(int position) {
      super.onPageSelected(position);
      int index = adapter.indexFromPosition(position);
      // Only a user drag updates the calendar; passing this pager as omitFragment keeps its own
      // loadCalendarDate from moving it again.
      if (isDragged) {
        Date date = diaryFragment.dayDateWithIndex(index);
        CalendarView.Selection selection = CalendarView.Selection.singleSelection();
        selection.setDate(date);
        diaryFragment.calendarView.setSelection(selection);
        diaryFragment.calendarView.moveToDate(date, true);
        diaryFragment.loadCalendarDate(date, true, DiaryPagesFragment.this);
      }
      isDragged = false;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
      super.onPageScrollStateChanged(state);
      if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
        isDragged = true;
      } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
        // A swipe that settles back on the same page selects nothing.
        isDragged = false;
      }
    }
  }

}
