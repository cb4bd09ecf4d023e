/*
 * Builds a dialog with four number fields for the home and guest goals at half time and at the
 * end, prefilled from setScores. OK parses the fields and passes the four numbers to the callback,
 * and Cancel closes the dialog without a call. Title, scores and callback are read only when the
 * dialog is created, so they have to be set before it is shown.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import de.tvoppum.app.R;

/**
 * Asks for the half-time and final score of a game, prefilled with the known scores.
 */
public class ScoreDialog extends DialogFragment {

    /** Receives the scores when the user confirms. */
    public interface Callback {
        void onScoreEntered(DialogFragment dialog, int homeHalfGoals, int guestHalfGoals, int homeGoals, int guestGoals);
    }

    private Callback callback;
    private String title;
    private int homeHalfGoals;
    private int guestHalfGoals;
    private int homeGoals;
    private int guestGoals;

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setScores(int homeHalfGoals, int guestHalfGoals, int homeGoals, int guestGoals) {
        this.homeHalfGoals = homeHalfGoals;
        this.guestHalfGoals = guestHalfGoals;
        this.homeGoals = homeGoals;
        this.guestGoals = guestGoals;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_score, null);
        // The fields are kept so that the OK handler reads their text at the moment of the click,
        // not the prefilled values.
        final EditText homeHalf = setNumber(view, R.id.dialog_score_home_half, homeHalfGoals);
        final EditText guestHalf = setNumber(view, R.id.dialog_score_guest_half, guestHalfGoals);
        final EditText home = setNumber(view, R.id.dialog_score_home, homeGoals);
        final EditText guest = setNumber(view, R.id.dialog_score_guest, guestGoals);

        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setView(view)
                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
                    if (callback != null) {
                        // Arguments follow the Callback's order: half-time goals first, then final
                        // goals, home before guest in each pair.
                        callback.onScoreEntered(this, number(homeHalf), number(guestHalf), number(home), number(guest));
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
    }

    private static EditText setNumber(View view, int id, int value) {
        EditText field = view.findViewById(id);
        // Scores that were never set keep the int default, so those fields show 0 instead of
        // staying empty.
        field.setText(String.valueOf(value));
        return field;
    }

    /** An empty field counts as 0 goals. */
    private static int number(EditText field) {
        String text = field.getText().toString().trim();
        // Surrounding spaces are trimmed first, so " 3 " gives 3 and "  " gives 0. Text that is
        // not a whole number makes Integer.parseInt throw NumberFormatException.
        return TextUtils.isEmpty(text) ? 0 : Integer.parseInt(text);
    }
}
