/*
 * Binds a multi-line text cell to its FormCellText state: build applies input type, hint, text and
 * line settings, and each edit is copied back into state.text.
 */
package net.selvirix.android.wfform.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import net.selvirix.android.wfform.FormCellView;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.cell.FormCellText;
import net.selvirix.android.wfform.components.FormEditText;

public class FormCellTextView extends FormCellView implements TextWatcher {

    FormEditText editText = contentView.findViewById(R.id.editText);

    public FormCellTextView(View view) {
        super(view);

        editText.addTextChangedListener(this);
    }

    @Override
    public void build(){
        super.build();

        final FormCellText state = (FormCellText) this.state;

        editText.setInputType(state.getInputType());
        editText.setHint(state.hintText);
        // Setting the text fires onTextChanged, which writes the same text back into state.text; a
        // null text is stored as empty.
        editText.setText(state.text);
        // No IME action is requested and single-line mode is turned off, so the field accepts
        // several lines.
        editText.setImeOptions(EditorInfo.IME_NULL);
        editText.setSingleLine(false);
        // Compact style lowers the minimum height from four lines to three.
        editText.setMinLines(4);
        if (state.style == FormCellText.Style.COMPACT){
            editText.setMinLines(3);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        FormCellText state = (FormCellText) this.state;
        state.text = s.toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
