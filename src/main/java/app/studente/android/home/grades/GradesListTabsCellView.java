/*
 * A table cell that cannot be selected and holds a rounded tab bar. Its ContentView inflates
 * grades_list_tabs_content into itself and exposes the RoundedTabLayout as a public field after
 * construction.
 */
package app.studente.android.home.grades;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.studente.android.R;
import app.studente.android.ui.RoundedTabLayout;

import net.selvirix.android.tableview.view.TableCellView;

public class GradesListTabsCellView extends TableCellView {
    public GradesListTabsCellView(View itemView) {
        super(itemView);
    }

    @Override
    public void init() {
        super.init();
        // Selection is disabled so that taps are left to the tabs rather than the cell.
        setAllowSelection(false);
    }

    public static class ContentView extends FrameLayout {
        /**
         * Bound in commonInit from the tabLayout id; it stays null if the inflated layout lacks
         * that id.
         */
        public RoundedTabLayout tabLayout;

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

        public ContentView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            commonInit();
        }

        /**
         * Every constructor calls this, so the tab bar is bound however the view is created, from
         * code or from XML attributes.
         */
        void commonInit() {
            LayoutInflater.from(getContext()).inflate(R.layout.grades_list_tabs_content, this);
            tabLayout = findViewById(R.id.tabLayout);
        }
    }
}
