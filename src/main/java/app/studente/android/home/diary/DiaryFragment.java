/*
 * Hosts the diary screen: a collapsible calendar toolbar above a container that shows one of two
 * section fragments, a swipeable day pager or a list. onCreateView builds the section list and
 * configures the calendar before showing the first section. Day positions are whole-day offsets
 * from baseDate, converted by dayDateWithIndex and dayIndexFromDate. Date changes from the today
 * button, calendar paging and selection all go through loadCalendarDate, which forwards the date
 * to the child sections, while the calendar's data source listens to Firestore for a month's tasks
 * and marks each day with them.
 */
package app.studente.android.home.diary;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.studente.android.R;
import app.studente.android.calendar.CalendarView;
import app.studente.android.firebase.model.MonthTask;
import app.studente.android.ui.CollapseLayout;
import app.studente.android.util.EasyTime;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class DiaryFragment extends Fragment {
  private ViewGroup containerView;
  private ViewGroup toolbar;
  private ViewGroup toolbarTitleView;
  private CollapseLayout toolbarContainer;
  private ImageButton todayButton;
  private ImageButton listButton;
  private TextView monthLabel;
  /**
   * Package-visible so child sections, reached through findFrom, can read and set the selection.
   */
  CalendarView calendarView;
  /**
   * Identifier of the section last shown; handleListClick does nothing while it matches no
   * section.
   */
  String currentSectionId = null;
  /**
   * Day zero for page indices, set when the view is created; only its calendar day is used.
   */
  Date baseDate;
  /**
   * The order fixes which section shows first and the cycle order of the list button.
   */
  List<DiarySection> sections;

  /**
   * Pairs a section identifier with the tag used to find its fragment in the child
   * FragmentManager; both hold the same string here.
   */
  public static class DiarySection {
    public String identifier;
    public String tag;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_diary, container, false);
    containerView = view.findViewById(R.id.containerView);
    toolbarContainer = view.findViewById(R.id.toolbarContainer);
    todayButton = view.findViewById(R.id.todayButton);
    listButton = view.findViewById(R.id.listButton);
    calendarView = view.findViewById(R.id.calendarView);
    toolbar = view.findViewById(R.id.toolbar);
    toolbarTitleView = view.findViewById(R.id.toolbarTitleView);
    monthLabel = view.findViewById(R.id.monthLabel);
    // fragment initialization
    baseDate = new Date();
    // Must run before showSection below, which reads sections.get(0).
    setupSections();
    // calendar
    calendarView.setParentFragment(this);
    calendarView.setCallback(new CalendarCallback());
    calendarView.commit();
    // toolbar
    setupToolbar();
    // first section
    showSection(sections.get(0).identifier);
    return view;
  }

  private void setupToolbar () {
    int calendarCompactHeight = getContext().getResources().getDimensionPixelSize(R.dimen.diary_toolbar_height);
    toolbarContainer.setCompactHeight(calendarCompactHeight);
    TypedValue outValue = new TypedValue();
    // Resolves the theme's selectableItemBackground to a drawable resource so the title gets the
    // standard touch feedback.
    getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
    int bgDrawableId = outValue.resourceId;
    toolbarTitleView.setBackgroundResource(bgDrawableId);
    toolbarTitleView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toolbarContainer.toggle(true);
      }
    });
    todayButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Selects today as a single day, scrolls the calendar to it, then loads it into the
        // sections.
        Date today = new Date();
        // calendar view selection
        CalendarView.Selection selection = CalendarView.Selection.singleSelection();
        selection.setDate(today);
        calendarView.setSelection(selection);
        // jump to today
        calendarView.moveToDate(today, true);
        loadCalendarDate(today, true);
      }
    });
    listButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        handleListClick(v);
      }
    });
  }

  private void setupSections () {
    this.sections = new ArrayList<>();
    DiarySection pagesSection = new DiarySection();
    pagesSection.identifier = "pages";
    pagesSection.tag = "pages";
    sections.add(pagesSection);
    DiarySection listSection = new DiarySection();
    listSection.identifier = "list";
    listSection.tag = "list";
    sections.add(listSection);
  }

  /**
   * Hides every other visible section fragment and shows the target in one transaction, creating
   * and adding it under its tag if it does not exist yet, so hidden sections keep their state. An
   * unknown identifier changes nothing.
   */
  private void showSection (String identifier) {
    DiarySection section = findSection(identifier);
    if (section != null) {
      String tag = section.tag;
      FragmentManager manager = getChildFragmentManager();
      FragmentTransaction transaction = manager.beginTransaction();
      // hide other fragments
      for (DiarySection otherSection: sections) {
        Fragment fragment = manager.findFragmentByTag(otherSection.tag);
        // The tag check keeps the target from being hidden when it is already visible.
        if (fragment != null && fragment.isVisible() && fragment.getTag() != null && !fragment.getTag().equals(tag)) {
          transaction.hide(fragment);
        }
      }
      // show selected fragment
      Fragment fragment = manager.findFragmentByTag(tag);
      if (fragment == null) {
        DiarySectionFragment newFragment = fragmentForTag(tag);
        if (newFragment != null) {
          transaction.add(R.id.diary_fragment_container, newFragment, tag);
        }
      } else {
        transaction.show(fragment);
      }
      // Commit is asynchronous, so a newly added fragment is not in getFragments right after this
      // returns.
      transaction.commit();
      currentSectionId = identifier;
    }
  }

  /**
   * Returns null for any tag other than the two known ones, and showSection then adds nothing.
   */
  private DiarySectionFragment fragmentForTag (String tag) {
    if (tag.equals("pages")) {
      return new DiaryPagesFragment();
    } else if (tag.equals("list")) {
      return new DiaryListFragment();
    }
    return null;
  }

  /**
   * Returns midnight of the day dayIndex days after baseDate's day, going back for negative
   * values. clear() drops the time fields, and add on DAY_OF_YEAR carries across month and year
   * ends: with baseDate on 30 December, index 3 gives 2 January of the next year.
   */
  public Date dayDateWithIndex (int dayIndex) {
    Calendar calendar = EasyTime.defaultCalendar();
    calendar.setTime(baseDate);
    Calendar result = EasyTime.defaultCalendar();
    result.clear();
    result.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
    result.add(Calendar.DAY_OF_YEAR, dayIndex);
    return result.getTime();
  }

  /**
   * Inverse of dayDateWithIndex: whole days between the two start-of-day times, so the time of day
   * is ignored; with baseDate on 10 March, any time on 12 March gives 2 and 8 March gives -2.
   */
  public int dayIndexFromDate (Date date) {
    DateTime dateTime = new DateTime(date).withTimeAtStartOfDay();
    DateTime baseDateTime = new DateTime(baseDate).withTimeAtStartOfDay();
    Days daysDiff = Days.daysBetween(baseDateTime, dateTime);
    int dayIndex = daysDiff.getDays();
    return dayIndex;
  }

  public void loadCalendarDate (Date date, boolean animated) {
    loadCalendarDate(date, animated, null);
  }

  /**
   * Forwards the date to every DiarySectionFragment attached to the child manager, hidden ones
   * included, so a section shown later already has it. omitFragment, compared by identity, is
   * skipped; the pager passes itself so it is not moved back to the page it was just swiped to.
   */
  public void loadCalendarDate (Date date, boolean animated, DiarySectionFragment omitFragment) {
    FragmentManager manager = getChildFragmentManager();
    List<Fragment> fragments = manager.getFragments();
    for (Fragment fragment: fragments) {
      if (fragment instanceof DiarySectionFragment) {
        DiarySectionFragment sectionFragment = (DiarySectionFragment) fragment;
        boolean shouldLoad = true;
        if (omitFragment != null && omitFragment == sectionFragment) {
          shouldLoad = false;
        }
        if (shouldLoad) {
          sectionFragment.loadCalendarDate(date, animated);
        }
      }
    }
  }

  /**
   * Moves to the next section in list order, wrapping from the last to the first; with pages at 0
   * and list at 1 each click alternates them.
   */
  private void handleListClick (View v) {
    Integer currentIndex = indexForSection(currentSectionId);
    if (currentIndex != null) {
      int nextIndex = currentIndex + 1;
      if (nextIndex >= sections.size()) {
        nextIndex = 0;
      }
      showSection(sections.get(nextIndex).identifier);
    }
  }

  // class functions

  DiarySection findSection (String identifier) {
    for (DiarySection section: sections) {
      if (section.identifier.equals(identifier)) {
        return section;
      }
    }
    return null;
  }

  Integer indexForSection (String identifier) {
    for (int i = 0; i < sections.size(); i++) {
      DiarySection section = sections.get(i);
      if (section.identifier.equals(identifier)) {
        return i;
      }
    }
    return null;
  }

  /**
   * Starts at the given fragment's parent, not the fragment itself, and returns the nearest
   * DiaryFragment up the chain, or null if there is none.
   */
  public static DiaryFragment findFrom (Fragment fragment) {
    Fragment parent = fragment.getParentFragment();
    while (parent != null) {
      if (parent instanceof DiaryFragment) {
        return (DiaryFragment) parent;
      } else {
        parent = parent.getParentFragment();
      }
    }
    return null;
  }

  // calendar methods

  class CalendarCallback extends CalendarView.Callback {
    @Override
    public CalendarView.DataSource dataSource () {
      return new CalendarDataSource(getContext());
    }

    @Override
    public void onPageDidChange(int page) {
      super.onPageDidChange(page);
      // Shows the page's full month name in the default locale, lowercased, e.g. "march".
      CalendarView.Range range = calendarView.monthRange(page);
      String monthName = new SimpleDateFormat("MMMM", Locale.getDefault()).format(range.startDate).toLowerCase();
      monthLabel.setText(monthName);
    }

    @Override
    public void onPageDidTurn(int page) {
      super.onPageDidTurn(page);
      // After a page turn, the first day of that month's range becomes the single selection and is
      // loaded into the sections.
      Date date = calendarView.monthRange(page).startDate;
      CalendarView.Selection selection = CalendarView.Selection.singleSelection();
      selection.setDate(date);
      calendarView.setSelection(selection);
      loadCalendarDate(date, true);
    }

    @Override
    public void onSelectionDidChange() {
      super.onSelectionDidChange();
      loadCalendarDate(calendarView.getSelection().getDate(), true);
    }
  }

  /**
   * pageLoad starts a live Firestore query for the month of range.startDate, each snapshot
   * rebuilds calendarTasks, dayConfiguration reads that map as days are drawn, and pageUnload
   * removes the listener.
   */
  class CalendarDataSource extends CalendarView.DataSource {
    ListenerRegistration firListener;
    /**
     * Tasks grouped by EasyTime's serialized day string, the same key dayConfiguration builds for
     * each day item.
     */
    Map<String, ArrayList<MonthTask.Task>> calendarTasks = new HashMap<>();

    public CalendarDataSource(Context context) {
      super(context);
    }

    @Override
    public void pageLoad() {
      super.pageLoad();
      // range comes from the base class; only month documents whose dateID equals the month id of
      // the range start match.
      String dateId = MonthTask.scheme().documentIDWithMonth(range.startDate);
      this.firListener = MonthTask.scheme().query.whereEqualTo("dateID", dateId)
        .addSnapshotListener(new EventListener<QuerySnapshot>() {
          @Override
          public void onEvent(@Nullable QuerySnapshot value, @Nullable FirebaseFirestoreException e) {
            refreshSnapshot(value, e);
          }
        });
    }

    /**
     * A null snapshot, as on an error, leaves the previous tasks and display as they were.
     */
    void refreshSnapshot (@Nullable QuerySnapshot snapshot, @Nullable FirebaseFirestoreException e) {
      if (snapshot != null) {
        // A fresh map is built and swapped in whole, so tasks removed in Firestore disappear
        // rather than linger.
        Map<String, ArrayList<MonthTask.Task>> newTasks = new HashMap<>();
        for (DocumentSnapshot doc: snapshot.getDocuments()) {
          MonthTask model = MonthTask.createWithDocument(doc);
          Map<String, MonthTask.Task> tasks = model.getTasks();
          for (Map.Entry<String, MonthTask.Task> entry: tasks.entrySet()) {
            MonthTask.Task task = entry.getValue();
            // Tasks are bucketed by their own day, so one month document spreads over many days
            // and tasks on the same day share a list.
            String dateId = EasyTime.getInstance().serializeDay(task.date.toDate());
            if (!newTasks.containsKey(dateId)) {
              newTasks.put(dateId, new ArrayList<>());
            }
            ArrayList<MonthTask.Task> dayTasks = newTasks.get(dateId);
            if (dayTasks != null) {
              dayTasks.add(task);
            }
          }
        }
        calendarTasks = newTasks;
        calendarView.reload();
      }
    }

    @Override
    public CalendarView.DayConfiguration dayConfiguration(CalendarView.DayItem dayItem, CalendarView.DayState dayState) {
      CalendarView.DayConfiguration dayConfiguration = new CalendarView.DayConfiguration(context);
      dayConfiguration.setTextColor(R.color.labelColor);
      // Today is checked first, so a day that is both today and selected keeps the today style.
      if (dayState.isToday) {
        dayConfiguration.setCircleEnabled(true);
        dayConfiguration.setTextColor(R.color.labelColorInverse);
        dayConfiguration.setCircleBackgroundColor(R.color.colorPrimary);
      } else if (dayState.isSelected) {
        dayConfiguration.setCircleEnabled(true);
        dayConfiguration.setTextColor(R.color.labelColor);
        dayConfiguration.setCircleBackgroundColor(R.color.fill2);
      }
      String dateId = EasyTime.getInstance().serializeDay(dayItem.date);
      ArrayList<MonthTask.Task> dayTasks = calendarTasks.get(dateId);
      // Days with no entry get no events; otherwise one marker per task tinted by its calendar
      // type, so three tasks give three markers.
      if (dayTasks != null) {
        List<CalendarView.Event> events = new ArrayList<>();
        for (MonthTask.Task task: dayTasks) {
          CalendarView.Event event = new CalendarView.Event(context);
          event.setTintColor(task.calendarType.getColor());
          events.add(event);
        }
        dayConfiguration.events = events;
      }
      return dayConfiguration;
    }

    @Override
    public void pageUnload() {
      super.pageUnload();
      // Null if pageUnload comes before any pageLoad.
      if (firListener != null) {
        firListener.remove();
      }
    }
  }

}
