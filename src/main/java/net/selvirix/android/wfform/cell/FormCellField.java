/*
 * Describes a single-line text field row with hint, label, text, kind and length limit, and
 * helpers that map the kind to Android input flags and normalise empty text.
 */
package net.selvirix.android.wfform.cell;

import android.text.InputType;

import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.view.FormCellFieldView;

public class FormCellField extends FormCell {

    public enum Type {
        TEXT,
        EMAIL,
        PASSWORD
    }

    public String hintText = null;
    public String labelText = null;
    public String text = null;
    public Type type = Type.TEXT;
    public boolean capSentences = true;
    public Integer maxLength = null;
    public boolean requestFirstFocus = false;
    public boolean requestFirstFocusEnabled = true;

    public FormCellField() {
        layoutId = R.layout.cell_field;
        viewClass = FormCellFieldView.class;
    }

    /**
     * Password and email kinds take precedence and ignore capSentences; only the plain text kind
     * adds sentence capitalisation, e.g. TEXT with capSentences false yields plain
     * TYPE_CLASS_TEXT.
     */
    public int getInputType() {
        if (type == Type.PASSWORD) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        } else if (type == Type.EMAIL) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        } else if (capSentences) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        } else {
            return InputType.TYPE_CLASS_TEXT;
        }
    }

    /**
     * Treats both null and the empty string as no text and returns null.
     */
    public String optionalText() {
        return (this.text == null || this.text.equals("")) ? null : this.text;
    }

    /**
     * The reverse mapping: null becomes the empty string, so the result can be shown directly.
     */
    public String textString() {
        return (this.text == null) ? "" : this.text;
    }
}
