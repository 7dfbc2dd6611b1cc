/*
 * Form subclass that keeps the three base constructors. It applies colorSecondary as the secondary
 * color after the base class's own customInit. It also adds a validation method that fails a field
 * cell whose optional text is null.
 */
package app.studente.android.form;

import android.content.Context;
import android.util.AttributeSet;

import app.studente.android.R;

import net.selvirix.android.wfform.Form;
import net.selvirix.android.wfform.cell.FormCellField;

public class MyForm extends Form {
    public MyForm(Context context) {
        super(context);
    }

    public MyForm(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyForm(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void customInit() {
        super.customInit();

        setSecondaryColorResource(R.color.colorSecondary);
    }

    @SuppressWarnings("unused")
    public void profileNameValidation(FormCellField cell, ValidationResult result) {
        // Only null counts as missing. The error text is field_required formatted with the cell's
        // name.
        if (cell.optionalText() == null) {
            result.createError().description = getContext().getString(R.string.field_required, cell.name);
        }
    }
}
