/*
 * Lets the user pick school subjects as chips and, on Next, sends the profile name and the picked
 * subjects to a server function before finishing the intro. The subject list is built once and
 * kept in the activity's ViewModel, so selections made here are still there when the page is
 * rebuilt after going back to the profile page. Chips are created in the same order as that list,
 * and a chip's position in chips is the only link back to its subject when its checked state
 * changes.
 */
package app.studente.android.intro;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import app.studente.android.R;
import app.studente.android.firebase.FirebaseServerRequest;
import app.studente.android.util.AppConfig;
import app.studente.android.util.Colors;
import app.studente.android.util.Utility;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntroSubjectsFragment extends IntroFragment implements CompoundButton.OnCheckedChangeListener {
	
	/**
	 * selected is the only field changed after createSubjects; onCheckedChanged writes it, and
	 * setupChips and onNextButtonClick read it.
	 */
	class IntroSubject {
		
		IntroSubject(String id, String label) {
			this.id = id;
			this.label = label;
		}
		
		String id;
		String label;
		
		/**
		 * Assigned in createSubjects; its inverse dynamic colour fills the checked chip, and its
		 * identifier is sent to the server.
		 */
		Colors.PaletteColor color;
		
		boolean selected = false;
		
	}
	
	IntroTitleView titleView;
	
	ChipGroup chipGroup;
	List<Chip> chips;
	
	/// Il flag indica che lo stato del chip è stato modificato da codice e non dalla UI:
	/// se è TRUE la callback onCheckedChanged viene ignorata, se è FALSE la selezione viene registrata.
	boolean checkedFromCode = false;
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		setup();
		
		View root = inflater.inflate(R.layout.intro_fragment_subjects, container, false);
		
		setToolbarView(root.findViewById(R.id.intro_toolbar));
		
		titleView = root.findViewById(R.id.titleView);
		
		titleView.getTextView().setText(R.string.intro_subjects_title);
		titleView.getIcon().setImageResource(R.drawable.ic_school_black_24dp);
		
		chipGroup = root.findViewById(R.id.chipGroup);
		
		createSubjects();
		
		setupChips();
		
		return root;
	}
	
	@SuppressWarnings("UnnecessaryLocalVariable")
	void createSubjects() {
		
		List<IntroSubject> allSubjects = getSubjects();
		
		// Null only on the first visit; later visits reuse the stored list together with its
		// selections.
		if (allSubjects == null) {
			
			IntroActivity.IntroViewModel model = getIntroActivity().model;

			allSubjects = new ArrayList<>();
			
			IntroSubject subject;
			subject = new IntroSubject("italian", getString(R.string.subject_pl_italian)); allSubjects.add(subject);
			subject = new IntroSubject("history", getString(R.string.subject_pl_history)); allSubjects.add(subject);
			subject = new IntroSubject("latin", getString(R.string.subject_pl_latin)); allSubjects.add(subject);
			subject = new IntroSubject("greek", getString(R.string.subject_pl_greek)); allSubjects.add(subject);
			subject = new IntroSubject("math", getString(R.string.subject_pl_math)); allSubjects.add(subject);
			subject = new IntroSubject("english", getString(R.string.subject_pl_english)); allSubjects.add(subject);
			subject = new IntroSubject("german", getString(R.string.subject_pl_german)); allSubjects.add(subject);
			subject = new IntroSubject("french", getString(R.string.subject_pl_french)); allSubjects.add(subject);
			subject = new IntroSubject("chemistry", getString(R.string.subject_pl_chemistry)); allSubjects.add(subject);
			subject = new IntroSubject("philosophy", getString(R.string.subject_pl_philosophy)); allSubjects.add(subject);
			subject = new IntroSubject("physics", getString(R.string.subject_pl_physics)); allSubjects.add(subject);
			subject = new IntroSubject("art", getString(R.string.subject_pl_art)); allSubjects.add(subject);
			subject = new IntroSubject("pe", getString(R.string.subject_pl_pe)); allSubjects.add(subject);
			subject = new IntroSubject("ct", getString(R.string.subject_pl_ct)); allSubjects.add(subject);
			subject = new IntroSubject("economics", getString(R.string.subject_pl_economics)); allSubjects.add(subject);
			subject = new IntroSubject("law", getString(R.string.subject_pl_law)); allSubjects.add(subject);
			subject = new IntroSubject("biology", getString(R.string.subject_pl_biology)); allSubjects.add(subject);
			subject = new IntroSubject("spanish", getString(R.string.subject_pl_spanish)); allSubjects.add(subject);

			// Sorted by the localized label with String.compareTo, which orders by character code,
			// so capitals sort before lowercase letters and accented letters sort after plain
			// ones.
			Collections.sort(allSubjects, new Comparator<IntroSubject>() {
				@Override
				public int compare(IntroSubject left, IntroSubject right) {
					return left.label.compareTo(right.label);
				}
			});

			// Assegno ciclicamente i colori del palette ai subjects
			List<Colors.PaletteColor> availableColors = Colors.manager().paletteColors;
			// The colour index wraps to 0 at the end of the palette: with 5 colours, the sixth
			// subject in sorted order gets the first colour again.
			int ci = 0;
			for (IntroSubject subject1 : allSubjects) {
				subject1.color = availableColors.get(ci);
				ci += 1;
				if (ci >= availableColors.size()) {
					ci = 0;
				}
			}

			// Stored only after colours are set, so every subject in the model has one.
			model.subjects = allSubjects;
		}
	}
	
	List<IntroSubject> getSubjects() {
		return getIntroActivity().model.subjects;
	}
	
	void setupChips() {
		
		// Rebuilt each time the view is created, so chips always follows the order of
		// getSubjects().
		chips = new ArrayList<>();
		
		IntroActivity.IntroViewModel model = getIntroActivity().model;
		
		LayoutInflater inflater = LayoutInflater.from(getContext());

		TypedValue typedValue = new TypedValue();
		// Resolves the theme's primary text colour so that unchecked chips use normal text.
		getActivity().getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
		int defaultTextColor = getContext().getColor(typedValue.resourceId);

		for (IntroSubject subject : getSubjects()) {
			
			Chip chip = (Chip) inflater.inflate(R.layout.intro_subject_chip, chipGroup, false);
			chip.setText(subject.label);

			// A ColorStateList picks the first state set that matches; the empty set matches any
			// state, so it must stay last as the unchecked fallback.
			final int[][] states = new int[][] {
					new int[] { android.R.attr.state_checked}, // checked
					new int[] { },
			};

			final int[] selectedBackgroundColors = new int[] {
					subject.color.dynamicColorInverse(),
					Color.TRANSPARENT
			};

			final int[] selectedTextColors = new int[] {
					Color.WHITE,
					defaultTextColor
			};

			final int[] selectedBorderColors = new int[] {
					subject.color.dynamicColorInverse(),
					getContext().getColor(R.color.secondarySeparatorColor)
			};

			ColorStateList backgroundColorStateList = new ColorStateList(states, selectedBackgroundColors);
			chip.setChipBackgroundColor(backgroundColorStateList);

			ColorStateList textColorStateList = new ColorStateList(states, selectedTextColors);
			chip.setTextColor(textColorStateList);

			ColorStateList strokeColorStateList = new ColorStateList(states, selectedBorderColors);
			chip.setChipStrokeColor(strokeColorStateList);


			// The listener is attached before the saved checked state is restored, which is why
			// the restore goes through setCheckedSilently.
			chip.setOnCheckedChangeListener(this);
			
			if (subject.selected) {
				setCheckedSilently(chip, true);
			}
			
			chips.add(chip);
			
			chipGroup.addView(chip);
		}
	}
	
	// Modifica da codice lo stato del chip senza che la callback registri la selezione:
	private void setCheckedSilently(Chip chip, boolean newState) {
		
		// Il flag fa ignorare la callback onCheckedChanged
		checkedFromCode = true;
		chip.setChecked(newState);
		
		// Riporto il valore del flag a default
		checkedFromCode = false;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!checkedFromCode) {
			
			// Ottengo l'indice del chip:
			Integer index = null;
			// Linear search by reference; the position found equals the subject's position because
			// setupChips adds chips in list order.
			for (int i = 0; i < chips.size(); i += 1) {
				Chip chip = chips.get(i);
				if (chip == buttonView) {
					index = i;
					break;
				}
			}
			
			if (index != null) {
				// Sanity check
				
				List<IntroSubject> allSubjects = getSubjects();
				// Keeps a mismatch between the chip and subject list lengths from indexing past
				// the end.
				if (index < allSubjects.size()) {
					IntroSubject subject = allSubjects.get(index);
					subject.selected = isChecked;
				}
			}
		}
	}
	
	@Override
	protected void onNextButtonClick() {

		IntroActivity.IntroViewModel model = getIntroActivity().model;
		
		Map<String, Object> requestData = new HashMap<>();
		
		// The name is left out of the request when the profile page never stored one.
		if (model.profileName != null) {
			requestData.put("name", model.profileName);
		}
		
		List<Map<String, Object>> selectedSubjects = new ArrayList<>();
		
		for (IntroSubject subject : getSubjects()) {
			if (subject.selected) {
				
				Map<String, Object> subjectDict = new HashMap<>();
				// The label shown on the chip, not the id, is sent as the subject name.
				subjectDict.put("name", subject.label);
				subjectDict.put("color", subject.color.identifier);
				selectedSubjects.add(subjectDict);
			}
		}
		
		requestData.put("subjects", selectedSubjects);
		
		requestData.put("language", AppConfig.languageIdentifer());
		
		requestData.put("year", Utility.genericPeriodsData());
		
		// Mostra l'indicatore di caricamento :
		final AlertDialog loadingDialog = new AlertDialog.Builder(getActivity())
				.setView(R.layout.dialog_loading)
				.show();
		
		// Calls the finalizeUser function with the map; the page does not advance until onComplete
		// reports success.
		FirebaseServerRequest request = new FirebaseServerRequest();
		request.setFunctionName("finalizeUser");
		request.setData(requestData);
		request.request(new FirebaseServerRequest.Result() {
			@Override
			public void onComplete(boolean success, HttpsCallableResult result, FirebaseServerRequest.Error error) {
				// Dismissed first, on both outcomes, so a failed call does not leave the loading
				// indicator showing.
				loadingDialog.dismiss();
				
				if (success) {
					// This is the last page, so tourNext proposes an index past the end, and the
					// activity opens the home screen and finishes the intro.
					tourNext();
				} else {
					// The user stays on this page with the selections intact and can press Next
					// again.
					FirebaseServerRequest.errorDialog(getActivity(), error.message);
				}
			}
		});
	}
	
}
