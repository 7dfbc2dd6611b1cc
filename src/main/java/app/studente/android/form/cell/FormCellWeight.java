/*
 * Cell model for an optional weight kept as raw text. The GradesManager singleton formats numbers
 * into that text, parses it back and supplies the allowed range.
 */
package app.studente.android.form.cell;

import app.studente.android.R;
import app.studente.android.form.view.FormCellWeightView;
import app.studente.android.util.GradesManager;

import net.selvirix.android.wfform.FormCell;

public class FormCellWeight extends FormCell {
    public String labelText = null;
    public String text = null;
    public String hintText = null;

    public FormCellWeight() {
        super();
        layoutId = R.layout.form_cell_weight;
        viewClass = FormCellWeightView.class;

        allowSelection = false;
    }

    public void updateTextWithValue(double value) {
        text = GradesManager.getInstance().formattedWeight(value);
    }

    public Double weightValue() {
        return GradesManager.getInstance().weightFromString(text);
    }

    public boolean weightIsEmpty() {
        if (this.text == null || this.text.equals("")) {
            return true;
        }
        return false;
    }

    public boolean weightIsValid() {
        // Null or empty text counts as valid, so leaving the weight blank passes.
        if (weightIsEmpty()) {
            return true;
        }
        Double currentWeight = weightValue();
        if (currentWeight != null) {
            GradesManager gm = GradesManager.getInstance();
            // Both limits are inclusive. Text that fails to parse gives null and is invalid.
            return (currentWeight >= gm.weightMinimum && currentWeight <= gm.weightMaximum);
        }
        return false;
    }
}
