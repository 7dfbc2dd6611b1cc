/*
 * Binds a labelled decimal-number text field to a FormCellWeight state, and copies the typed text
 * into cellState.text on every change. The view registers itself as the field's TextWatcher once,
 * in the constructor. build then fills the label, text and hint from the state.
 */
package app.studente.android.form.view;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import app.studente.android.R;
import app.studente.android.form.cell.FormCellWeight;

import net.selvirix.android.wfform.FormCellView;
import net.selvirix.android.wfform.components.FormEditText;

public class FormCellWeightView extends FormCellView implements TextWatcher {
	TextView textView;
	FormEditText editText;

	public FormCellWeightView(View contentView) {
		super(contentView);

		textView = contentView.findViewById(R.id.textView);
		editText = contentView.findViewById(R.id.editText);

		// Registered once here rather than in build, so binding the view again does not add
		// further listeners.
		editText.addTextChangedListener(this);
	}

	@Override
	public void build() {
		super.build();

		final FormCellWeight cellState = (FormCellWeight) this.state;

		textView.setText(cellState.labelText);
		// setText fires onTextChanged, which writes the same text back into the state.
		editText.setText(cellState.text);
		editText.setHint(cellState.hintText);

		// Appearance
		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		final FormCellWeight cellState = (FormCellWeight) this.state;
		// The raw string is stored unparsed; an empty field stores an empty string.
		cellState.text = s.toString();
	}

	@Override
	public void afterTextChanged(Editable s) {

	}
}
