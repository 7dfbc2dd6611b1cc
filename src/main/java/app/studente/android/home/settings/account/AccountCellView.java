/*
 * Supplies the header row of the account table. AccountCellView hosts a ContentView, turns off
 * indentation and selection, aligns its content's left edge with indented rows, and sizes the left
 * container to the indent width. ContentView inflates the header layout and clips the avatar to an
 * oval. It shows the default picture until another is set and dims the avatar while loading is
 * enabled.
 */
package app.studente.android.home.settings.account;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import app.studente.android.R;
import app.studente.android.util.ProfileHelper;

import net.selvirix.android.tableview.view.TableCellView;

public class AccountCellView extends TableCellView {

    public AccountCellView(View itemView) {
        super(itemView);
    }

    /**
     * Keeps the table's normal content margins but takes the left one from the indented margins.
     * The header then lines up with indented rows even with its own indentation off.
     */
    @Override
    public void init() {
        super.init();
        setIndentationEnabled(false);
        setAllowSelection(false);

        Rect indentContentMargins = tableView.getIndentContentMargins();
        Rect customMargins = new Rect(tableView.getContentMargins());
        customMargins.left = indentContentMargins.left;
        setCustomContentMargins(customMargins);
    }

    /**
     * staticView is cast to ContentView, so this cell requires that content type; the left
     * container is set to the table's indent width on every layout.
     */
    @Override
    public void layout() {
        super.layout();

        AccountCellView.ContentView scv = (AccountCellView.ContentView)staticView;

        ViewGroup.LayoutParams layoutParams = scv.leftContainer.getLayoutParams();
        layoutParams.width = tableView.getIndentInnerWidth();
        scv.leftContainer.setLayoutParams(layoutParams);
    }

    public static class ContentView extends FrameLayout {

        public ContentView(Context context) {
            super(context);
            commonInit();
        }

        public ContentView(Context context, @Nullable AttributeSet attrs) {
            super(context, attrs);
            commonInit();
        }

        public ContentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            commonInit();
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public ContentView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            commonInit();
        }

        public TextView titleLabel;
        public TextView subtitleLabel;
        public ViewGroup leftContainer;
        public ImageView avatarView;
        public ProgressBar progressBar;

        /**
         * Shared by all constructors, so every view field is set from the inflated layout as soon
         * as construction returns.
         */
        void commonInit() {
            LayoutInflater.from(getContext()).inflate(R.layout.cell_account_main_content, this);

            titleLabel = findViewById(R.id.titleLabel);
            subtitleLabel = findViewById(R.id.subtitleLabel);
            leftContainer = findViewById(R.id.leftContainer);
            avatarView = findViewById(R.id.avatar);
            progressBar = findViewById(R.id.progressBar);

            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            // The oval background gives the outline that setClipToOutline uses to clip the picture
            // into a circle.
            avatarView.setBackground(shape);
            avatarView.setClipToOutline(true);

            int defaultPictureResId = ProfileHelper.getInstance().defaultPictureResId();
            avatarView.setImageDrawable(getResources().getDrawable(defaultPictureResId, getContext().getTheme()));
        }

        /**
         * Alpha 0.2 marks the avatar as busy until disableAvatarLoading restores full opacity.
         */
        public void enableAvatarLoading() {
            avatarView.setAlpha(0.2f);
        }

        public void disableAvatarLoading() {
            avatarView.setAlpha(1.0f);
        }
    }
}
