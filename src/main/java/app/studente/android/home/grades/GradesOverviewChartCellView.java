/*
 * Table cell that shows the grades radar chart: the cell disables selection and removes its
 * content margins, and its nested content view inflates the chart layout and exposes the chart
 * view so the activity can fill it; every constructor goes through commonInit, so chartRadarView
 * is set however the view is built.
 */
package app.studente.android.home.grades;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.studente.android.R;

import net.selvirix.android.simplechart.ChartRadarView;
import net.selvirix.android.tableview.view.TableCellView;

public class GradesOverviewChartCellView extends TableCellView {
    public GradesOverviewChartCellView(View view) {
        super(view);
    }

    @Override public void init() {
        super.init();
        setAllowSelection(false);
        // An empty Rect gives zero content margins on all four sides, letting the chart span the
        // full cell.
        setCustomContentMargins(new Rect());
    }

    public static class ContentView extends FrameLayout {

        public ChartRadarView chartRadarView;

        public ContentView(@NonNull Context context) {
            super(context);
            commonInit();
        }

        public ContentView(@NonNull Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            commonInit();
        }

        public ContentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            commonInit();
        }

        public ContentView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            commonInit();
        }

        void commonInit() {
            // Inflates into this frame itself, so the chart layout becomes this view's child and
            // can be found right after.
            LayoutInflater.from(getContext()).inflate(R.layout.grades_overview_chart_content, this);
            chartRadarView = findViewById(R.id.chartView);
        }

    }
}
