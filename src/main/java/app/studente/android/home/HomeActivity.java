/*
 * Hosts the app's main screens behind a bottom navigation bar, one fragment per section, each
 * found again in the fragment manager by its tag. Selecting an item runs loadByItemId, which hides
 * or removes the visible section fragments and shows or creates the chosen one in a single
 * transaction. The chosen item id lives in a ViewModel, so it survives configuration changes.
 * User-made switches to any section except settings count toward interstitial ads. Each onCreate
 * also preloads an interstitial and may ask for a Play Store review.
 */
package app.studente.android.home;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.studente.android.R;
import app.studente.android.adv.AdvManager;
import app.studente.android.adv.MyAdvManager;
import app.studente.android.home.diary.DiaryFragment;
import app.studente.android.home.grades.GradesFragment;
import app.studente.android.home.organizer.OrganizerFragment;
import app.studente.android.home.settings.SettingsFragment;
import app.studente.android.home.timetable.TimetableFragment;
import app.studente.android.util.UsageHelper;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HomeActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

	BottomNavigationView navView;
	List<Section> sections;
	/**
	 * Keeps currentItemId across configuration changes, so a recreated activity does not reload
	 * the section already shown.
	 */
	MyModel model;
	UUID pendingInterstitialUid;
	int firstItemId;

	public static class MyModel extends ViewModel {
		Integer currentItemId;
	}

	/**
	 * Links a navigation menu item id to a fragment tag; remove decides whether the fragment is
	 * removed or hidden when another section is shown.
	 */
	static class Section {
		int itemId;
		String tag;
		boolean remove = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		// Model
		model = new ViewModelProvider(this).get(MyModel.class);

		// configuration
		sections = new ArrayList<>();
		firstItemId = R.id.navigation_diary;
		navView = findViewById(R.id.nav_view);
		navView.setOnNavigationItemSelectedListener(this);

		// Create sections
		createSections();

		// Load first item id
		if (null == savedInstanceState) {
			// Only a fresh start loads the first section; after recreation the fragment manager
			// restores the fragments itself.
			Section section = findSectionByItemId(firstItemId);
			if (section != null) {
				navView.getMenu().findItem(section.itemId).setChecked(true);
				loadByItemId(section.itemId, false);
			}
		}

		// Runs on every onCreate, including recreations.
		initialActions();
	}

	void createSections() {
		Section section;

		section = new Section();
		section.itemId = R.id.navigation_diary;
		section.tag = "diary";
		sections.add(section);

		section = new Section();
		section.itemId = R.id.navigation_organizer;
		section.tag = "organizer";
		sections.add(section);

		section = new Section();
		section.itemId = R.id.navigation_timetable;
		section.tag = "timetable";
		sections.add(section);

		section = new Section();
		section.itemId = R.id.navigation_grades;
		section.tag = "grades";
		sections.add(section);

		section = new Section();
		section.itemId = R.id.navigation_settings;
		section.tag = "settings";
		sections.add(section);
	}

	@Override
	public void onBackPressed() {
		// Back to first section
		if (navView.getSelectedItemId() != firstItemId) {
			// setSelectedItemId triggers onNavigationItemSelected as a tap would, so going back
			// from another section also counts as a user switch.
			navView.setSelectedItemId(firstItemId);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		loadByItemId(item.getItemId(), true);
		return true;
	}

	void loadByItemId(int itemId, boolean userPerformed) {
		FragmentManager fragmentManager = getSupportFragmentManager();

		// Section
		Section section = findSectionByItemId(itemId);

		// Check change
		boolean changed = model.currentItemId == null || model.currentItemId != itemId;
		// currentItemId is unboxed for the comparison. Tapping the section already shown leaves
		// changed false, so nothing reloads and no ad action is counted. An item id with no
		// matching section is ignored too.
		if (changed && section != null) {
			model.currentItemId = itemId;

			// Prepare transaction
			FragmentTransaction transaction = fragmentManager.beginTransaction();

			// Animations
			transaction.setCustomAnimations(R.anim.nav_enter_anim,
					R.anim.nav_exit_anim);

			String tag = section.tag;

			// Hide previous fragments
			for (Section sec : sections) {
				Fragment fragment = fragmentManager.findFragmentByTag(sec.tag);
				// Only visible fragments other than the target are touched; fragments that are
				// already hidden stay as they are.
				if (fragment != null && fragment.isVisible() && fragment.getTag() != null && !fragment.getTag().equals(tag)) {
					if (sec.remove) {
						transaction.remove(fragment);
					} else {
						transaction.hide(fragment);
					}
				}
			}

			// Show current fragment
			Fragment fragment = fragmentManager.findFragmentByTag(section.tag);
			// A fragment is built on the first visit only; later visits show the hidden instance
			// and keep its state.
			if (null == fragment) {
				fragment = fragmentForTag(tag);
				if (fragment != null) {
					transaction.add(R.id.fragment_container, fragment, tag);
				}
			} else {
				transaction.show(fragment);
			}

			// Commit transaction
			transaction.commit();

			// Other actions
			if (userPerformed) {
				// Only user navigation counts for ads; the initial load from onCreate passes
				// false.
				didSelectSection(section);
			}
		}
	}

	void didSelectSection(Section section) {
		// Switching to settings never triggers an ad.
		if (!section.tag.equals("settings")) {
			manageAd();
		}
	}

	Section findSectionByItemId(int itemId) {
		for (Section section : sections) {
			if (section.itemId == itemId) {
				return section;
			}
		}
		return null;
	}

	Fragment fragmentForTag(String tag) {
		if (tag.equals("diary")) {
			return new DiaryFragment();
		} else if (tag.equals("organizer")) {
			return new OrganizerFragment();
		} else if (tag.equals("timetable")) {
			return new TimetableFragment();
		} else if (tag.equals("grades")) {
			return new GradesFragment();
		} else if (tag.equals("settings")) {
			return new SettingsFragment();
		}
		return null;
	}

	void initialActions() {
		// Start prepare interstitial
		MyAdvManager.getInstance().prepareInterstitial();

		// Ask review
		if (UsageHelper.getInstance().shouldAskReview()) {
			// The ask-review record is updated before the request, so this happens whether or not
			// the review flow succeeds.
			UsageHelper.getInstance().updateAskReview();
			requestReview();
		}
	}

	void manageAd() {
		// Each counted switch adds 1.0 to the ad manager's actions before it is asked whether to
		// present an interstitial; the ad appears only when the callback reports it ready.
		if (MyAdvManager.getInstance().canPresentAd()) {
			// Increment counter
			MyAdvManager.getInstance().addAction(1.0F);

			// Check interstitial
			if (MyAdvManager.getInstance().shouldPresentInterstitial()) {
				MyAdvManager.getInstance().showInterstitial(new AdvManager.ShowInterstitialListener() {
					@Override
					public void showInterstitial(boolean ready, InterstitialAd interstitialAd, UUID uid) {
						if (ready) {
							// The uid identifying the shown ad is stored in the activity.
							pendingInterstitialUid = uid;
							interstitialAd.show();
						}
					}
				});
			}
		}
	}

	void requestReview() {
		// Request instance
		final ReviewManager manager = ReviewManagerFactory.create(this);

		// Request review flow
        final Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                // A failed request ends the flow silently, and no review is shown.
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();

                    // Launch review flow.
                    Task<Void> flow = manager.launchReviewFlow(HomeActivity.this, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            // Finished flow
                        }
                    });
                }
            }
        });
	}
}
