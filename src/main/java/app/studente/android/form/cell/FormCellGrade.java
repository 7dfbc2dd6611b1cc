/*
 * Cell model for a grade kept as raw text and read through gradingScale. A number becomes text
 * through the scale's GRADE format. Text is read back by turning dots into the locale's decimal
 * separator and letting the scale parse it. A grade is valid only when it parses and lies within
 * the scale's bounds.
 */
package app.studente.android.form.cell;

import app.studente.android.R;
import app.studente.android.form.view.FormCellGradeView;
import app.studente.android.util.GradesManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import net.selvirix.android.wfform.FormCell;

public class FormCellGrade extends FormCell {
    public String text = null;
    /**
     * Must be set before any method below runs, since each one dereferences it.
     */
    public GradesManager.Scale gradingScale;

    public FormCellGrade() {
        super();
        layoutId = R.layout.form_cell_grade;
        viewClass = FormCellGradeView.class;

        allowSelection = false;
    }

    public void updateTextWithValue(double value) {
        text = gradingScale.formattedGrade(value, GradesManager.Format.GRADE);
    }

    public Double gradeValue() {
        String s = normalizeGradeString(text);
        return gradingScale.gradeValue(s);
    }

    public String normalizeGradeString(String inString) {
        if (inString == null) {
            return null;
        }

        DecimalFormatSymbols symbols = ((DecimalFormat)DecimalFormat.getInstance()).getDecimalFormatSymbols();
        char dec = symbols.getDecimalSeparator();
        // Every dot becomes the default locale's decimal separator. With a comma locale, "7.5"
        // reaches the scale as "7,5"; in a dot locale the text is unchanged.
        return inString.replace(".", String.valueOf(dec));
    }

    public boolean gradeIsValid() {
        Double currentGrade = gradeValue();
        // A null result from the scale makes the grade invalid. Both bounds are inclusive.
        return (currentGrade != null && currentGrade >= gradingScale.minimumValue && currentGrade <= gradingScale.maximumValue);
    }
}
