/*
 * Base for diary sections; loadCalendarDate is a no-op hook that sections override.
 */
package app.studente.android.home.diary;

import androidx.fragment.app.Fragment;

import java.util.Date;

public class DiarySectionFragment extends Fragment {
  public void loadCalendarDate (Date date, boolean animated) {}
}
