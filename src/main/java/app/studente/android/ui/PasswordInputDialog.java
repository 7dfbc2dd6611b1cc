package app.studente.android.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.studente.android.R;

/**
 * Asks for the current password in a single masked field. Confirming passes the text, which may
 * be empty, to the confirm listener; cancelling only closes the dialog.
 */
public class PasswordInputDialog extends DialogFragment {

    private OnConfirmListener confirmListener;
    EditText editText;

    public PasswordInputDialog() {
    }

    /**
     * The listener lives only in a field. A dialog that the system restores after a
     * configuration change has none, so it closes itself before a dialog is built instead of
     * showing a prompt that could not act.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null && this.confirmListener == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_password, null);
        this.editText = contentView.findViewById(R.id.editText);

        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.password_dialog_title)
                .setView(contentView)
                .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    void confirm() {
        if (this.confirmListener != null) {
            this.confirmListener.onConfirm(this, this.editText.getText().toString());
        }
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.confirmListener = listener;
    }

    public interface OnConfirmListener {
        void onConfirm(PasswordInputDialog dialog, String password);
    }
}
