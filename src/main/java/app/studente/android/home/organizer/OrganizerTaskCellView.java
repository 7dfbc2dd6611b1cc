/*
 * A task row in a table with a title, subtitle, priority, time, a tick icon and a row of detail
 * items. init creates two DetailViews, a date one and an interval one, each with its icon. It adds
 * them to the detail row in that order, with the spacing dimension as an end margin between them.
 * The detail texts are not set here, and each DetailView inflates its own icon-plus-text layout.
 */
package app.studente.android.home.organizer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.studente.android.R;
import app.studente.android.ui.PriorityView;

import java.util.Arrays;
import java.util.List;

import net.selvirix.android.tableview.view.TableCellView;

public class OrganizerTaskCellView extends TableCellView {
	public OrganizerTaskCellView(View contentView) {
		super(contentView);
	}

	/**
	 * These lookups run when the instance is created, after the superclass constructor.
	 */
	TextView titleLabel = contentView.findViewById(R.id.titleLabel);
	TextView subtitleLabel = contentView.findViewById(R.id.subtitleLabel);
	PriorityView priorityView = contentView.findViewById(R.id.priorityView);
	TextView timeLabel = contentView.findViewById(R.id.timeLabel);
	LinearLayout detailRow = contentView.findViewById(R.id.detailRow);
	ViewGroup infoContainer = contentView.findViewById(R.id.infoContainer);
	ImageView tickIcon = contentView.findViewById(R.id.tickIcon);


	@Override
	public void init() {
		super.init();

		detailDate = new DetailView(getContext());
		detailDate.imageView.setImageDrawable(getContext().getDrawable(R.drawable.ic_calendar_mini));

		detailInterval = new DetailView(getContext());
		detailInterval.imageView.setImageDrawable(getContext().getDrawable(R.drawable.ic_timeclock));


		List<DetailView> details = Arrays.asList(
				detailDate,
				detailInterval);

		// With two details, i = 0 gets the spacing as its end margin. i = 1 meets i >= count - 1
		// and gets 0, so there is no trailing gap after the last item.
		for (int i = 0, count = details.size(); i < count; ++i) {
			DetailView view = details.get(i);
			int margin = getContext().getResources().getDimensionPixelSize(R.dimen.organizer_list_detail_spacing);
			if (i >= count - 1) {
				margin = 0;
			}

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// An end margin (not a right margin) keeps the spacing correct in right-to-left
			// layouts.
			layoutParams.setMarginEnd(margin);
			view.setLayoutParams(layoutParams);

			detailRow.addView(view);
		}
	}

	/**
	 * Created in init, so they are null until it runs.
	 */
	DetailView detailDate;
	DetailView detailInterval;


	public static class DetailView extends FrameLayout {
		ImageView imageView;
		TextView textView;

		public DetailView(Context context) {
			super(context);
			commonInit();
		}

		public DetailView(Context context, AttributeSet attrs) {
			super(context, attrs);
			commonInit();
		}

		public DetailView(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			commonInit();
		}

		public DetailView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
			super(context, attrs, defStyleAttr, defStyleRes);
			commonInit();
		}


		/**
		 * Inflates into this FrameLayout itself, so the image and text views are its children
		 * whichever constructor was used.
		 */
		void commonInit() {
			LayoutInflater.from(getContext()).inflate(R.layout.organizer_list_detail, this);
			imageView = findViewById(R.id.imageView);
			textView = findViewById(R.id.textView);
		}


	}
}
