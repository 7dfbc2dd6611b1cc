/*
 * Compound bottom bar for the intro pages: every constructor inflates the intro_toolbar layout
 * into this FrameLayout and caches its two buttons. It has no behaviour of its own;
 * IntroFragment.setToolbarView sets the labels, visibility and click handlers through the getters.
 */
package app.studente.android.intro;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.RequiresApi;

import app.studente.android.R;

import com.google.android.material.button.MaterialButton;

public class IntroToolbarView extends FrameLayout {
	
	public IntroToolbarView(Context context) {
		super(context);
		commonInit();
	}
	
	public IntroToolbarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}
	
	public IntroToolbarView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		commonInit();
	}
	
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public IntroToolbarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		commonInit();
	}
	
	/**
	 * Shared by all four constructors so the buttons are looked up once, right after inflation;
	 * the getters return whatever these lookups found.
	 */
	void commonInit() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		
		inflater.inflate(R.layout.intro_toolbar, this);
		
		leftButton = findViewById(R.id.leftButton);
		rightButton = findViewById(R.id.rightButton);
	}
	
	private MaterialButton leftButton;
	private MaterialButton rightButton;
	
	public MaterialButton getLeftButton() {
		return this.leftButton;
	}
	
	public MaterialButton getRightButton() {
		return this.rightButton;
	}
}
