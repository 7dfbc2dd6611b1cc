/*
 * Shows a form cell with the selected subject's name and a coloured circle, and opens a
 * SubjectsDialogFragment to change the subject. The dialog shares the cell's FormCellSubject state
 * object. It reports a new choice through onChangedSubject, which stores the subject and redraws
 * the cell. build looks for a dialog already in the fragment manager under this cell's tag and
 * reattaches itself as that dialog's listener.
 */
package app.studente.android.form.view;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.studente.android.R;
import app.studente.android.firebase.model.Subject;
import app.studente.android.form.cell.FormCellSubject;
import app.studente.android.form.fragment.SubjectsDialogFragment;
import app.studente.android.util.Colors;

import net.selvirix.android.tableview.TableView;
import net.selvirix.android.wfform.FormCellView;

public class FormCellSubjectView extends FormCellView implements SubjectsDialogFragment.OnChangedSubjectListener {
	/**
	 * Base name passed to the form's generateFragmentTag; the same tag is used both to show the
	 * dialog and to find it again.
	 */
	String DIALOG_ID = "subjects_dialog";

	TextView titleLabel;
	View circle1;
	GradientDrawable circleDrawable;

	public FormCellSubjectView(View contentView) {
		super(contentView);
		titleLabel = contentView.findViewById(R.id.titleLabel);
		circle1 = contentView.findViewById(R.id.circle1);
	}


	@Override
	public void init() {
		super.init();

		// One oval drawable is created here, and refreshSubject only changes its colour.
		circleDrawable = new GradientDrawable();
		circleDrawable.setShape(GradientDrawable.OVAL);
		circle1.setBackground(circleDrawable);
	}

	@Override
	public void build() {
		super.build();

		refreshSubject();

		// Reconnects a dialog that outlived an earlier binding of this view, so its choice still
		// reaches this cell.
		SubjectsDialogFragment subjectsDialogFragment = getActiveDialog();
		if (subjectsDialogFragment != null) {
			subjectsDialogFragment.setOnChangedSubjectListener(this);
		}
	}

	/**
	 * Falls back to subjectNoneString and the default palette colour when no subject is chosen.
	 */
	private void refreshSubject() {
		final FormCellSubject cellState = (FormCellSubject) this.state;

		Subject subject = cellState.subject;
		String subjectText = cellState.subjectNoneString;
		int color = Colors.manager().defaultPaletteColor.dynamicColor();
		if (subject != null) {
			subjectText = subject.getName();
			color = subject.safeColor().dynamicColor();
		}

		titleLabel.setText(subjectText);
		circleDrawable.setColor(color);
	}

	@Override
	protected void didSelect(TableView.Path path) {
		super.didSelect(path);

		final FormCellSubject cellState = (FormCellSubject) this.state;

		// Present
		String tag = form.generateFragmentTag(DIALOG_ID);
		FragmentTransaction ft = form.getActivity().getSupportFragmentManager().beginTransaction();

		SubjectsDialogFragment subjectsDialogFragment = new SubjectsDialogFragment();
		subjectsDialogFragment.state = cellState;
		subjectsDialogFragment.setAllowNone(cellState.allowNone);
		subjectsDialogFragment.setOnChangedSubjectListener(this);
		subjectsDialogFragment.show(ft, tag);
	}

	@Override
	public void onChangedSubject(Subject subject) {
		final FormCellSubject cellState = (FormCellSubject) this.state;
		cellState.subject = subject;
		refreshSubject();
	}

	SubjectsDialogFragment getActiveDialog() {
		AppCompatActivity activity = form.getActivity();
		String tag = form.generateFragmentTag(DIALOG_ID);
		Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
		if (fragment != null) {
			SubjectsDialogFragment subjectsDialogFragment = (SubjectsDialogFragment) fragment;
			// A dialog under the same tag counts only if it edits this very state object, compared
			// by identity.
			if (subjectsDialogFragment.state == this.state) {
				return subjectsDialogFragment;
			}
		}
		return null;
	}
}
