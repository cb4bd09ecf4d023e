/*
 * Runs the flow for submitting a game score. Constructing the controller opens a score dialog
 * prefilled with the game's half-time and final scores. The entered scores are kept in fields,
 * then stored credentials are used or a login dialog asks for them, and sendScore starts a
 * ScoreSubmitTask behind the sponsor loading screen. Each ScoreListener callback hides that
 * screen, then shows success, an already-sent alert, a retry prompt or the login again, which
 * resends with the same fields. The hosting activity must implement ScoreSubmitCallback to receive
 * the saved scores.
 */
package app.display;

import app.dialog.LoginDialog;
import app.dialog.ScoreDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;
import app.league.loader.ScoreListener;
import app.league.loader.ScoreSubmitTask;
import app.model.Game;

import de.renritia.activity.Application;
import de.tvoppum.app.R;

public class ScoreSubmitController implements ScoreDialog.Callback, LoginDialog.Callback, ScoreListener {
    private Activity activity;
    private FragmentManager fragmentManager;
    private Game game;
    /**
     * The last entered scores, reused unchanged by retry and by the re-login after wrong
     * credentials.
     */
    private int homeHalfGoals;
    private int guestHalfGoals;
    private int homeGoals;
    private int guestGoals;
    /**
     * Credentials for the next send, taken from preferences or from the login dialog.
     */
    private String username;
    private String password;

    private void showAlreadySentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.dialog_score_already_sent)
                .setTitle(R.string.dialog_send_error)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Resends with the same scores and credentials.
     */
    private void onRetryClicked(DialogInterface dialog, int id) {
        sendScore();
    }

    private void showNetworkError(String exceptionMessage, int responseCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // For example, message "timeout" with code 500 appends " timeout (500)" to the no-internet
        // text.
        builder.setMessage(Application.getInstance().getString(R.string.dialog_nointernet) + " " + exceptionMessage + " (" + responseCode + ")")
                .setTitle(R.string.dialog_send_error)
                .setCancelable(true)
                .setNegativeButton(R.string.dialog_cancel, null)
                .setPositiveButton(R.string.dialog_retry, this::onRetryClicked);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showSuccess() {
        // The cast holds because the constructor rejects other activities. Note the callback
        // order: final goals come before half-time goals.
        Toast.makeText(activity, Application.getInstance().getString(R.string.dialog_add_score_success), Toast.LENGTH_LONG).show();
        ((ScoreSubmitCallback) activity).onScoreAdded(homeGoals, guestGoals, homeHalfGoals, guestHalfGoals);
    }

    private void showWrongCredentials() {
        Toast toast = Toast.makeText(activity, Application.getInstance().getString(R.string.dialog_wrong_credentials), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        // Wrong credentials lead back to the login dialog with the last username filled in, with
        // no limit on attempts.
        requestLogin();
    }

    private void sendScore() {
        CalendarUtils.showSponsorScreenWithType(activity, game.group.teamLoadingSponsors, false, game.group.sport);

        ScoreSubmitTask task = new ScoreSubmitTask(this);
        // The task gets, in order: the URL, the post string, league and game IDs, the credentials,
        // then final goals before half-time goals, all as strings.
        task.execute(String.format(Application.getInstance().getString(R.string.addscore_url), "tvoppum"), Application.getInstance().getString(R.string.addscore_url_post), game.league.leagueID, game.gameID, username, password, "" + homeGoals, "" + guestGoals, "" + homeHalfGoals, "" + guestHalfGoals
        );

    }

    public ScoreSubmitController(Activity activity, FragmentManager fragmentManager, Game game) {
        // The check comes first so the cast in showSuccess cannot fail later.
        if (!(activity instanceof ScoreSubmitCallback)) {
            throw new IllegalStateException("Activity must implement ScoreSubmitCallback");
        }
        this.activity = activity;
        this.fragmentManager = fragmentManager;
        this.game = game;
        // Constructing the controller already shows the score dialog.
        loadScores();
    }

    private void requestLogin() {
        LoginDialog loginDialog = new LoginDialog();
        loginDialog.setCallback(this);
        loginDialog.setHeader(Application.getInstance().getString(R.string.pref_dialog_resultservice_login_header));
        loginDialog.setUsername(PreferenceHelper.getString(Application.getInstance().getString(R.string.pref_key_resultservice_login_username), ""));
        CalendarUtils.showFragmentIfActive(activity, fragmentManager, loginDialog);
    }

    private void loadScores() {
        // A null game shows a problem toast and no dialog, and nothing else happens.
        if (game == null) {
            Toast.makeText(activity, R.string.info_app_problem, Toast.LENGTH_LONG).show();
            return;
        }

        ScoreDialog resultDialog = new ScoreDialog();
        resultDialog.setCallback(this);
        resultDialog.setTitle(game.homeTeam.name + " vs " + game.guestTeam.name);
        resultDialog.setScores(game.halfTimeScore.homeGoals, game.halfTimeScore.awayGoals, game.score.homeGoals, game.score.awayGoals);
        CalendarUtils.showFragmentIfActive(activity, fragmentManager, resultDialog);
    }

    @Override
    public void onCredentialsEntered(DialogFragment dialog, String username, String password, boolean storePassword) {
        this.username = username;
        this.password = password;
        // The username is always saved. The password is saved only when storePassword is set;
        // otherwise any stored password is removed, so the next submission asks again.
        PreferenceHelper.putString(Application.getInstance().getString(R.string.pref_key_resultservice_login_username), username);
        if (storePassword) {
            PreferenceHelper.putString(Application.getInstance().getString(R.string.pref_key_resultservice_login_password), password);
        } else {
            PreferenceHelper.removePreference(Application.getInstance().getString(R.string.pref_key_resultservice_login_password));
        }
        sendScore();
    }

    @Override
    public void onError(int code, String message) {
        DebugLog.log(this, "onScoreRequestFailed", "Request error (code " + code + ", message: " + message + ")");
        // The error dialog is shown only after the loading screen is hidden, and its retry button
        // calls sendScore.
        CalendarUtils.hideLoadingScreen(activity, () -> showNetworkError(message, code));
    }

    @Override
    public void onScoreEntered(DialogFragment dialog, int homeHalfGoals, int guestHalfGoals, int homeGoals, int guestGoals) {
        this.homeHalfGoals = homeHalfGoals;
        this.guestHalfGoals = guestHalfGoals;
        this.homeGoals = homeGoals;
        this.guestGoals = guestGoals;

        // If either stored value is missing or empty, the user is asked to log in before anything
        // is sent.
        username = PreferenceHelper.getString(Application.getInstance().getString(R.string.pref_key_resultservice_login_username), "");
        password = PreferenceHelper.getString(Application.getInstance().getString(R.string.pref_key_resultservice_login_password), "");
        if (username.equals("") || password.equals("")) {
            requestLogin();
            return;
        }

        sendScore();

    }

    @Override
    public void onUnprocessable() {
        DebugLog.log(this, "onScoreAlreadySent", "Score already sent");
        CalendarUtils.hideLoadingScreen(activity, this::showAlreadySentDialog);
    }

    @Override
    public void onSuccess() {
        DebugLog.log(this, "onScoreSuccessfullySent", "Successfully saved");
        CalendarUtils.hideLoadingScreen(activity, this::showSuccess);
    }

    @Override
    public void onUnauthorized() {
        DebugLog.log(this, "onScoreWrongCredentials", "Wrong username or password");
        CalendarUtils.hideLoadingScreen(activity, this::showWrongCredentials);
    }


    public interface ScoreSubmitCallback {
        void onScoreAdded(int homeGoals, int guestGoals, int homeHalfGoals, int guestHalfGoals);
    }
}
