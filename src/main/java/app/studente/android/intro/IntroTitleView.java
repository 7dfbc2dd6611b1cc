/*
 * Compound header view for the intro pages: every constructor inflates the intro_title layout into
 * this FrameLayout and caches its icon and text views, which the fragments then fill through the
 * getters.
 */
package app.studente.android.intro;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import app.studente.android.R;

public class IntroTitleView extends FrameLayout {
	
	public IntroTitleView(Context context) {
		super(context);
		commonInit();
	}
	
	public IntroTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		commonInit();
	}
	
	public IntroTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		commonInit();
	}
	
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public IntroTitleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		commonInit();
	}
	
	/**
	 * Called from every constructor so the getters are set however the view is created, whether
	 * from code or from XML.
	 */
	void commonInit() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		
		inflater.inflate(R.layout.intro_title, this);
		
		icon = findViewById(R.id.icon);
		textView = findViewById(R.id.textView);
	}
	
	private ImageView icon;
	private TextView textView;
	
	public ImageView getIcon() {
		return this.icon;
	}
	
	public TextView getTextView() {
		return this.textView;
	}
}
