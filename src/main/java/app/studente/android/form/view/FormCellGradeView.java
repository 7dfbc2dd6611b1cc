/*
 * Row view that edits a FormCellGrade through a text field. build shows the cell's text, uses the
 * scale's pass mark as the hint and picks a keyboard from the scale's value type. The view is its
 * own TextWatcher and copies every edit straight back into cell.text.
 */
package app.studente.android.form.view;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import app.studente.android.R;
import app.studente.android.form.cell.FormCellGrade;
import app.studente.android.util.GradesManager;

import net.selvirix.android.wfform.FormCellView;
import net.selvirix.android.wfform.components.FormEditText;

public class FormCellGradeView extends FormCellView implements TextWatcher {
    FormEditText editText;

    public FormCellGradeView(View view) {
        super(view);
        editText = contentView.findViewById(R.id.editText);

        // Registered once here, so every later build's setText also passes through onTextChanged.
        editText.addTextChangedListener(this);
    }

    public void build() {
        super.build();

        FormCellGrade cell = (FormCellGrade)state;

        GradesManager.Scale gradingScale = cell.gradingScale;

        editText.setText(cell.text);

        String hintString = gradingScale.formattedGrade(gradingScale.passMark, GradesManager.Format.GRADE);
        editText.setHint(hintString);

        // A value type that is neither NUMBER nor LITERAL leaves the current input type unchanged.
        if (gradingScale.valueType == GradesManager.Scale.ValueType.NUMBER) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if (gradingScale.valueType == GradesManager.Scale.ValueType.LITERAL) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    // MARK: - TextWatcher

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        FormCellGrade cell = (FormCellGrade)state;
        // Stores the raw text, dots included; FormCellGrade normalizes it only when the value is
        // read.
        cell.text = s.toString();
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void afterTextChanged(Editable s) {

    }
}
