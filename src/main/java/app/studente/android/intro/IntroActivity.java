/*
 * Runs a two-step intro, a profile page and then a subjects page, by swapping one fragment at a
 * time into a single container. The page list, the current index, the entered name and the subject
 * list live in a ViewModel. They survive the activity being recreated, and the fragments read and
 * write them through getIntroActivity(). Fragments ask to move with tourNext or tourPrev, and
 * moving past the last page opens the home screen and finishes the activity.
 */
package app.studente.android.intro;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.studente.android.R;
import app.studente.android.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class IntroActivity extends AppCompatActivity {
	
	/**
	 * Only the id matters: fragmentForPage maps "profile" and "subjects" to fragments, and any
	 * other id yields no fragment, so loadPage does nothing for it.
	 */
	static public class Page {
		
		String id;
	}
	
	static public class IntroViewModel extends ViewModel {
		
		List<Page> pages = null;
		
		List<IntroSubjectsFragment.IntroSubject> subjects = null;
		
		public String profileName = null;
		
		/**
		 * Null until the first loadPage; after recreation it holds the page to restore.
		 */
		public Integer currentPage = null;
	}
	
	IntroViewModel model;
	
	ViewGroup fragmentContainer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_intro);
		
		model = new ViewModelProvider(this).get(IntroViewModel.class);
		
		fragmentContainer = findViewById(R.id.fragment_container);
		
		createPages();
		
		// After recreation the ViewModel still holds the index, so the same page comes back,
		// without animation.
		if (model.currentPage != null) {
			loadPage(model.currentPage, false);
		} else {
			loadPage(0, false);
		}
	}
	
	void createPages() {
		// Guarded so a recreated activity keeps the existing list instead of rebuilding it.
		if (model.pages == null) {
			
			model.pages = new ArrayList<>();
			
			Page page1 = new Page();
			page1.id = "profile";
			model.pages.add(page1);
			
			Page page2 = new Page();
			page2.id = "subjects";
			model.pages.add(page2);
		}
	}
	
	private void loadPage(int pageIndex, boolean withTransition) {
		if (pageIndex < model.pages.size()) {
			Page page = model.pages.get(pageIndex);
			
			FragmentManager fragmentManager = getSupportFragmentManager();
			
			IntroFragment instance = fragmentForPage(page, pageIndex);
			if (instance != null) {
				
				// Read before being overwritten, because it chooses the slide direction.
				Integer previousPageIndex = model.currentPage;
				model.currentPage = pageIndex;
				
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				
				// Animazioni:
				if (withTransition && previousPageIndex != null) {
					int enter = R.anim.intro_enter_right;
					int exit  = R.anim.intro_exit_left;
					
					// Going back, or reloading the same page, slides the other way; for example,
					// moving from page 1 to page 0 enters from the left.
					if (pageIndex <= previousPageIndex) {
						enter = R.anim.intro_enter_left;
						exit  = R.anim.intro_exit_right;
					}
					
					transaction.setCustomAnimations(enter, exit);
				}
				
				transaction.replace(fragmentContainer.getId(), instance); // In modo tale da passare alla nuova fragment e non sovrapporla a quella precedente
				
				transaction.commit();
			}
		}
	}
	
	IntroFragment fragmentForPage(Page page, int index) {
		
		IntroFragment instance = null;
		
		if (page.id.equals("profile")) {
			instance = new IntroProfileFragment();
		} else if (page.id.equals("subjects")) {
			instance = new IntroSubjectsFragment();
		}
		
		if (instance != null) {
			
			// With two pages, index 0 gives false and index 1 gives true, which turns the right
			// button into Done.
			boolean last = index >= (model.pages.size() - 1);
			
			Bundle bundle = new Bundle();
			bundle.putInt(IntroFragment.ARG_INDEX, index);
			bundle.putBoolean(IntroFragment.ARG_LAST_PAGE, last);
			
			instance.setArguments(bundle);
		}
		
		return instance;
	}
	
	// region MANAGE TRANSITIONS:
	public void tourNext(int index) {
		loadProposedIndex(index,1);
	}
	
	public void tourPrev(int index) {
		loadProposedIndex(index,-1);
	}
	
	void loadProposedIndex(int index, int direction) {
		int proposedIndex = index + direction;
		// Unboxes currentPage; a request that lands on the page already shown is ignored.
		if (proposedIndex != model.currentPage) {
			
			if (proposedIndex >= 0) {
				
				// From the last page, index 1, next proposes 2, which is not below the size 2, so
				// the home screen opens instead.
				if (proposedIndex < model.pages.size()) {
					loadPage(proposedIndex, true);
				} else {
					// Sono nell'ultima pagina:
					// Apro la home:
					Utility.openHomeActivity(this, false);
					finish();
				}
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back steps one page down; on the first page it falls through to the default behaviour
		// and leaves the activity.
		int prev = model.currentPage - 1;
		if (prev >= 0) {
			loadPage(prev, true);
		} else {
			super.onBackPressed();
		}
	}
	
}
