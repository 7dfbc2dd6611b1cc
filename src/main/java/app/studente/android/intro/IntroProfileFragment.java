/*
 * Collects the user's full name as the first intro page. The form has one field, prefilled from
 * the activity's ViewModel so the name survives a trip to the subjects page and back. Next submits
 * the form, and onSubmit runs the name validation, stores the field text in the ViewModel and
 * advances only when it passes.
 */
package app.studente.android.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.studente.android.R;
import app.studente.android.form.MyForm;
import app.studente.android.util.Utility;

import net.selvirix.android.wfform.Form;
import net.selvirix.android.wfform.FormBuilder;
import net.selvirix.android.wfform.FormSection;
import net.selvirix.android.wfform.cell.FormCellField;

public class IntroProfileFragment extends IntroFragment implements Form.OnSubmitListener {
	
	MyForm form;
	
	IntroTitleView titleView;
	
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		
		setup();
		
		View root = inflater.inflate(R.layout.intro_fragment_profile, container, false);
		
		setToolbarView(root.findViewById(R.id.intro_toolbar));
		
		titleView = root.findViewById(R.id.titleView);
		
		titleView.getTextView().setText(R.string.intro_profile_title);
		titleView.getIcon().setImageResource(R.drawable.ic_person_black_24dp);
		
		form = root.findViewById(R.id.form);
		form.setViewModel(this);
		form.setOnSubmitListener(this);
		
		createForm();
		
		return root;
	}
	
	
	void createForm() {
		
		FormBuilder builder = form.createBuilder();
		
		FormSection section = new FormSection();
		
		FormCellField cellNome = new FormCellField();
		// The same id is used by onSubmit and formValidation to find this cell again.
		cellNome.identifier = "name";
		cellNome.reusable = false;
		cellNome.name = getString(R.string.full_name);
		cellNome.iconDrawableId = R.drawable.ic_person_black_24dp;
		cellNome.hintText = getString(R.string.full_name);
		cellNome.labelText = getString(R.string.full_name);
		cellNome.requestFirstFocus = true;
		
		// A new fragment is built on every page change, so the name is restored from the shared
		// model.
		String fromOtherFragment = getIntroActivity().model.profileName;
		if (fromOtherFragment != null) {
			cellNome.text = fromOtherFragment;
		}
		
		section.addCell(cellNome);
		
		builder.addSection(section);
		
		//Costruisco il form:
		form.reload();
	}
	
	@Override
	protected void onNextButtonClick() {
		// Next goes through submit instead of straight to tourNext, so this page advances only
		// from onSubmit once validation passes.
		form.submit();
	}
	
	@Override
	public void onSubmit(Form f) {
		
		Form.ValidationResult validationResult = formValidation();
		if (validationResult.success()) {
			
			// Form valido:
			
			FormCellField name_cell = (FormCellField) f.builder.findCellById("name");
			
			getIntroActivity().model.profileName = name_cell.textString();
			tourNext();
		} else {
			// On failure the page stays put and the validation result is shown in a dialog.
			Utility.presentValidationDialog(getActivity(), validationResult);
		}
	}
	
	Form.ValidationResult formValidation() {
		Form.ValidationResult validationResult = form.createValidationResult();
		
		FormCellField name_cell = (FormCellField) form.builder.findCellById("name");
		
		// The rule itself lives in MyForm; it is given validationResult, which onSubmit then
		// checks with success().
		form.profileNameValidation(name_cell, validationResult);
		
		return validationResult;
	}
}
