/*
 * Table cell that hosts the grade chart. The cell is built around a content view passed in by the
 * caller, rejects selection and uses zero content margins. Its nested ContentView inflates the
 * chart layout into itself and exposes the line chart for the activity to configure and fill.
 */
package app.studente.android.home.grades;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import app.studente.android.R;

import net.selvirix.android.simplechart.ChartLineView;
import net.selvirix.android.tableview.view.TableCellView;

/**
 * Gestisce la cella (sulla tabella) con il grafico dell'andamento.
 */
public class GradesListChartCellView extends TableCellView {
    public GradesListChartCellView(View contentView) {
        super(contentView);
    }

    @Override
    public void init() {
        super.init();
        // An empty Rect gives zero margins, so the chart spans the full cell width and horizontal
        // spacing comes only from the chart's own insets.
        setAllowSelection(false);
        setCustomContentMargins(new Rect());
    }

    /** Il contenuto della cella. */
    public static class ContentView extends FrameLayout {
        /** Il grafico a linee. */
        public ChartLineView chartLineView;

        public ContentView(Context context) {
            super(context);
            commonInit();
        }

        public ContentView(Context context, AttributeSet attrs) {
            super(context, attrs);
            commonInit();
        }

        public ContentView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            commonInit();
        }

        public ContentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            commonInit();
        }

        /**
         * Every constructor calls this, so chartLineView is set however the view is created.
         */
        void commonInit() {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            int resource = R.layout.grades_list_chart_content;
            inflater.inflate(resource, this);

            // The chart layout must contain a view with the chartView id, or chartLineView stays
            // null.
            chartLineView = findViewById(R.id.chartView);
        }
    }
}
