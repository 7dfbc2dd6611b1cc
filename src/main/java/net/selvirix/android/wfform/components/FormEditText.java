package net.selvirix.android.wfform.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

/**
 * Custom EditText. Main difference is handling keyboard press and clearing focus as well as hiding keyboard.
 */
public class FormEditText extends androidx.appcompat.widget.AppCompatEditText implements TextView.OnEditorActionListener {

    public FormEditText(Context context) {
        super(context);

        // Every constructor runs commonInit, so the editor action listener is set however the view
        // is created.
        this.commonInit();
    }

    public FormEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.commonInit();
    }

    public FormEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.commonInit();
    }

    /**
     * Shared initialization code
     */
    void commonInit() {
        this.setOnEditorActionListener(this);
    }

    /**
     * Clear focus from field and hide keyboard
     */
    public void clearFocusAndKeyboard() {
        // clear focus
        this.clearFocus();

        // hide keyboard
        InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding uses this view's window token, so the keyboard is dismissed for the window
        // holding the field.
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    /**
     * Handle Back button
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is handled before the keyboard sees it: focus and keyboard are cleared, and
        // returning true marks the event consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            clearFocusAndKeyboard();
            return true;
        } else {
            return super.onKeyPreIme(keyCode, event);
        }
    }

    /**
     * Handle Done button
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            clearFocusAndKeyboard();
            // Returning false after Done lets the default editor action handling still run, as it
            // does for every other action (Next moves focus on).
            return false;
        }
        return false;
    }
}
