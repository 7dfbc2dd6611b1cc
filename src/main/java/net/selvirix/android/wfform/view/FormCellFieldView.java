/*
 * Binds a single-line text field cell to its FormCellField state and writes every edit back into
 * that state. The views are looked up from contentView once, when the instance is created. The
 * view registers itself as the field's TextWatcher, so build can run again for another state on
 * the same views. build sizes the container and field by whether a label is present, then applies
 * hint, text, input type, masking, length limit and a one-time focus request.
 */
package net.selvirix.android.wfform.view;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.selvirix.android.wfform.FormCellView;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.cell.FormCellField;
import net.selvirix.android.wfform.components.FormEditText;

public class FormCellFieldView extends FormCellView implements TextWatcher {

    FormEditText editText = contentView.findViewById(R.id.editText);
    TextView subtitleLabel = contentView.findViewById(R.id.subtitleLabel);
    ViewGroup fieldContainer = contentView.findViewById(R.id.fieldContainer);

    public FormCellFieldView(View view) {
        super(view);

        editText.addTextChangedListener(this);
    }

    @Override
    public void build(){
        super.build();

        FormCellField state = (FormCellField) this.state;

        // Without a label, the container keeps the small cell height and the field fills it. A
        // non-null label, even an empty one, switches to a wrapping container with a
        // compact-height field under a visible subtitle.
        int fieldContainerHeight = getContext().getResources().getDimensionPixelSize(R.dimen.cell_small_height);

        int fieldHeight = ViewGroup.LayoutParams.MATCH_PARENT;

        String subtitleTitle = "";
        int subtitleVisibility = View.GONE;

        if (state.labelText != null) {
            fieldContainerHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

            fieldHeight = getContext().getResources().getDimensionPixelSize(R.dimen.form_field_compact_height);

            subtitleTitle = state.labelText;
            subtitleVisibility = View.VISIBLE;
        }

        ViewGroup.LayoutParams fieldContainerParams = this.fieldContainer.getLayoutParams();
        fieldContainerParams.height = fieldContainerHeight;
        this.fieldContainer.setLayoutParams(fieldContainerParams);

        ViewGroup.LayoutParams fieldEditTextParams = this.editText.getLayoutParams();
        fieldEditTextParams.height = fieldHeight;
        this.editText.setLayoutParams(fieldEditTextParams);

        this.subtitleLabel.setText(subtitleTitle);
        this.subtitleLabel.setVisibility(subtitleVisibility);

        editText.setHint(state.hintText);
        // A recycled view may still hold another field's length filter, which would cut the text
        // below; the filters of this state are set further down.
        editText.setFilters(new InputFilter[0]);
        // Setting the text fires onTextChanged, so state.text is written back with what the field
        // now shows; a null text ends up stored as an empty string.
        editText.setText(state.text);
        // setInputType may change the typeface, so the current one is restored afterwards
        Typeface typeface = editText.getTypeface();
        editText.setInputType(state.getInputType());
        editText.setTypeface(typeface);

        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setSingleLine(true);

        TransformationMethod transformationMethod = null;
        if (state.type == FormCellField.Type.PASSWORD){
            transformationMethod = PasswordTransformationMethod.getInstance();
        }
        // A null method is passed for every non-password type, so masking left by a recycled
        // password cell is removed.
        editText.setTransformationMethod(transformationMethod);

        List<InputFilter> inputFilters = new ArrayList<>();
        if (state.maxLength != null) {
            inputFilters.add(new InputFilter.LengthFilter(state.maxLength));
        }
        // The length filter limits later edits only; text already set above is not shortened.
        editText.setFilters(inputFilters.toArray(new InputFilter[0]));

        if (state.requestFirstFocus && state.requestFirstFocusEnabled){
            // Clearing the flag makes the focus request happen once per state, not on every later
            // rebuild.
            state.requestFirstFocusEnabled = false;

            editText.requestFocus();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        FormCellField state = (FormCellField) this.state;
        state.text = s.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
