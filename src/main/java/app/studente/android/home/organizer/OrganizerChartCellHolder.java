/*
 * A RecyclerView holder for one chart column: a bar view plus a text label. The label's typeface
 * and text size are exposed as static helpers, so they can be read without a holder.
 */
package app.studente.android.home.organizer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.studente.android.R;

public class OrganizerChartCellHolder extends RecyclerView.ViewHolder {
	public OrganizerChartCellHolder(View view) {
		super(view);

		barView = view.findViewById(R.id.barView);
		textView = view.findViewById(R.id.textView);
		textView.setTypeface(textViewTypeFace());
	}


	public OrganizerChartBarView barView;
	public TextView textView;

	public static Typeface textViewTypeFace() { return Typeface.DEFAULT; }
	/**
	 * getDimensionPixelSize rounds the dimension to whole pixels before it is widened to float.
	 */
	public static float textViewTextSizePixel(Context context) {
		return context.getResources().getDimensionPixelSize(R.dimen.organizer_chart_label_size);
	}
}
