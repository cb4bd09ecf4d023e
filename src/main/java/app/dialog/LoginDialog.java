/*
 * Builds a dialog asking for a user name and a password, with a checkbox, prefilled with the user
 * name set beforehand. OK hands the three entries to the callback, and Cancel only closes the
 * dialog. Header, user name and callback are read when onCreateDialog runs, so the setters have to
 * be called before the dialog is shown.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import de.tvoppum.app.R;

/**
 * Asks for the user name and password of the result service, and whether to store the password.
 */
public class LoginDialog extends DialogFragment {

    /** Receives the credentials when the user confirms. */
    public interface Callback {
        void onCredentialsEntered(DialogFragment dialog, String username, String password, boolean storePassword);
    }

    private Callback callback;
    private String header;
    private String username;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_login, null);
        final EditText usernameField = view.findViewById(R.id.dialog_login_username);
        final EditText passwordField = view.findViewById(R.id.dialog_login_password);
        final CheckBox storePassword = view.findViewById(R.id.dialog_login_store_password);
        // A null user name leaves the field empty, since TextView treats null text as empty.
        usernameField.setText(username);

        return new AlertDialog.Builder(getActivity())
                .setTitle(header)
                .setView(view)
                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
                    // Without a callback the OK button only closes the dialog. The texts are
                    // passed exactly as typed, untrimmed, even when empty.
                    if (callback != null) {
                        // The fragment itself is passed as the dialog argument, not the
                        // DialogInterface of the click.
                        callback.onCredentialsEntered(this, usernameField.getText().toString(),
                                passwordField.getText().toString(), storePassword.isChecked());
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
    }
}
