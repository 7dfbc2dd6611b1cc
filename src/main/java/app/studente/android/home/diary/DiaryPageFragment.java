/*
 * Shows a single day of the pager: its index, read from the arguments, is a day offset that the
 * parent DiaryFragment turns into a date, and a DiaryEventsView in day mode lists that day. A done
 * button stays hidden until the events view reports the start of reordering; pressing it hides the
 * button again and ends reordering.
 */
package app.studente.android.home.diary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.studente.android.R;
import app.studente.android.util.Utility;

import com.google.android.material.button.MaterialButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class DiaryPageFragment extends Fragment {
  /**
   * Argument key under which newInstance stores the day index.
   */
  private static String INDEX_KEY = "index";
  int index;
  Date targetDate;
  DiaryFragment diaryFragment;
  TextView monthLabel;
  ViewGroup doneButtonContainer;
  MaterialButton doneButton;
  DiaryEventsView eventsView;

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_diary_page, container, false);
    index = getIndex();
    diaryFragment = DiaryFragment.findFrom(DiaryPageFragment.this);
    // Index 0 is the day of the diary's baseDate, 1 the next day and -1 the previous one.
    targetDate = diaryFragment.dayDateWithIndex(index);
    monthLabel = view.findViewById(R.id.monthLabel);
    // editing
    doneButtonContainer = view.findViewById(R.id.doneButtonContainer);
    doneButton = view.findViewById(R.id.doneButton);
    doneButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        doneButtonClick();
      }
    });
    doneButtonContainer.setVisibility(View.INVISIBLE);
    // daily events view
    eventsView = view.findViewById(R.id.eventsView);
    eventsView.setEditingCallback(new DiaryEventsView.EditingCallback() {
      @Override
      public void onBeginReordering(DiaryEventsView view) {
        doneButtonContainer.setVisibility(View.VISIBLE);
      }
    });
    eventsView.setDisplayMode(DiaryEventsView.DisplayMode.DAY);
    eventsView.setDate(targetDate);
    // Bottom padding equal to the floating button inset lets the last rows scroll above it, and
    // with clipToPadding off rows still draw in that padding while scrolling.
    eventsView.tableView.setClipToPadding(false);
    eventsView.tableView.setPadding(0, 0, 0, Utility.fabInset().bottom);
    // labels
    String dateStr = StringUtils.capitalize(new SimpleDateFormat("EEEE d", Locale.getDefault()).format(targetDate));
    monthLabel.setText(dateStr);
    eventsView.reload();
    return view;
  }

  void doneButtonClick () {
    doneButtonContainer.setVisibility(View.INVISIBLE);
    eventsView.endReordering();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    eventsView.onDestroy();
  }

  // class methods

  public static DiaryPageFragment newInstance(int index) {
    DiaryPageFragment fragment = new DiaryPageFragment();
    Bundle args = new Bundle();
    args.putInt(INDEX_KEY, index);
    fragment.setArguments(args);
    return fragment;
  }

  public int getIndex () {
    // Returns 0 if the key was never stored.
    return getArguments().getInt(INDEX_KEY);
  }

}
