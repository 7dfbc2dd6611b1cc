/*
 * Describes a multi-line text area row with hint, text and style, mapping capSentences to Android
 * input flags and normalising empty text.
 */
package net.selvirix.android.wfform.cell;

import android.text.InputType;

import net.selvirix.android.wfform.FormCell;
import net.selvirix.android.wfform.R;
import net.selvirix.android.wfform.view.FormCellTextView;

public class FormCellText extends FormCell {

    public enum Style {
        DEFAULT,
        COMPACT,
    }

    public String hintText = null;
    public String text = null;
    public boolean capSentences = true;
    public Style style = Style.DEFAULT;

    public FormCellText() {
        layoutId = R.layout.cell_text;
        viewClass = FormCellTextView.class;
    }

    public int getInputType() {
        // The multi-line flag is always set; capSentences only adds sentence capitalisation.
        return capSentences ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
    }

    /**
     * Null and the empty string both yield null.
     */
    public String optionalText() {
        return (this.text == null || this.text.equals("")) ? null : this.text;
    }

    /**
     * Null becomes the empty string.
     */
    public String textString() {
        return (this.text == null) ? "" : this.text;
    }

}
