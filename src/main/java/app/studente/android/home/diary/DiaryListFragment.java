/*
 * Shows the list section: a DiaryEventsView in list mode for one target date, first taken from the
 * diary's calendar selection and replaced whenever the diary pushes a date through
 * loadCalendarDate, which resets the view's date and reloads it.
 */
package app.studente.android.home.diary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.studente.android.R;

import java.util.Date;

public class DiaryListFragment extends DiarySectionFragment {
  Date targetDate;
  DiaryFragment diaryFragment;
  DiaryEventsView eventsView;
  
  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_diary_list, container, false);
    diaryFragment = DiaryFragment.findFrom(this);
    targetDate = diaryFragment.calendarView.getSelection().getDate();
    eventsView = view.findViewById(R.id.eventsView);
    eventsView.setDisplayMode(DiaryEventsView.DisplayMode.LIST);
    refresh();
    return view;
  }

  private void refresh () {
    eventsView.setDate(targetDate);
    eventsView.reload();
  }

  @Override
  public void loadCalendarDate (Date date, boolean animated) {
    super.loadCalendarDate(date, animated);
    this.targetDate = date;
    refresh();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Releases the events view together with the fragment.
    eventsView.onDestroy();
  }

}
