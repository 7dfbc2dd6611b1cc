/*
 * Base class for the intro pages: it reads its index and last-page flag from the arguments set by
 * IntroActivity.fragmentForPage, wires the toolbar buttons, and forwards prev and next to the
 * activity with its own index. Subclasses must call setup() before setToolbarView(), because the
 * button labels and visibility depend on those fields. They may override onNextButtonClick to
 * validate or send data before moving on.
 */
package app.studente.android.intro;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.studente.android.R;

public class IntroFragment extends Fragment {
	
	protected int index;
	
	protected boolean lastPage;
	
	protected IntroToolbarView toolbarView;
	
	static public String ARG_INDEX = "index";
	static public String ARG_LAST_PAGE = "lastPage";
	
	protected void setup() {
		
		Bundle arguments = getArguments();
		this.index = arguments.getInt(ARG_INDEX);
		this.lastPage = arguments.getBoolean(ARG_LAST_PAGE);
	}
	
	protected void setToolbarView(IntroToolbarView toolbarView) {
		this.toolbarView = toolbarView;
		
		this.toolbarView.getLeftButton().setText(R.string.button_prev);
		
		// The first page, index 0, hides Prev rather than offering a move to -1.
		int leftButtonVisibility = (index > 0) ? View.VISIBLE : View.GONE;
		this.toolbarView.getLeftButton().setVisibility(leftButtonVisibility);
		
		String forthLabel = getString(R.string.button_next);
		String forthText = (lastPage) ? getString(R.string.button_done) : forthLabel;
		this.toolbarView.getRightButton().setText(forthText);
		
		this.toolbarView.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPrevButtonClick();
			}
		});
		
		this.toolbarView.getRightButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNextButtonClick();
			}
		});
	}
	
	protected void onNextButtonClick() {
		tourNext();
	}
	
	protected void onPrevButtonClick() {
		tourPrev();
	}
	
	IntroActivity getIntroActivity() {
		return ((IntroActivity) getActivity());
	}
	
	protected void tourNext() {
		getIntroActivity().tourNext(index);
	}
	
	protected void tourPrev() {
		getIntroActivity().tourPrev(index);
	}
	
}
