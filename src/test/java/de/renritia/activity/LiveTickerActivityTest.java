/*
 * Tests LiveTickerActivity against a ClubServer on localhost port 8385 that serves the harness
 * data. Before each test, MainActivity loads the teams and the app's client name is granted ticker
 * rights over HTTP. Tests switch the static AppSession.clientName before each action, because the
 * app sends that name, so one JVM plays several devices with separate copies of the game. The
 * app's tasks run on AsyncTask's serial executor, and drain and sponsorTime wait for them and the
 * loading overlay before asserting. A test that stops the server sets a flag, so the @After method
 * starts a new one.
 */
package de.renritia.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.Harness;
import app.display.AppState;
import app.display.AppSession;
import app.display.ScoreSubmitController;
import app.league.loader.LiveTickerControlTask;
import app.model.Game;
import app.ui.LiveTickerAdapter;
import de.tvoppum.app.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import server.ClubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live ticker against the stand-in server: the app reports a game, a second client (another
 * client id, as a second device would) follows or takes it over.
 */
public class LiveTickerActivityTest extends Harness {
    /**
     * The client name the app held after loading. Tests set AppSession.clientName back to it
     * before acting as the reporter.
     */
    private String reporter;
    private boolean serverDown;

    @Before
    public void loadTeams() throws Exception {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        settle(3000);
        reporter = AppSession.clientName;
        // The second-client request for rights returns "200 OK" when they are granted.
        assertEquals("200 OK", rights(reporter, "Anna", "reporter@example.org"));
    }

    @After
    public void serverUp() throws Exception {
        if (serverDown) {
            restartServer();
        }
    }

    @Test
    public void reportersEventsReachTheFollowerAndADeletedGoalDropsTheScoreBack() throws Exception {
        LiveTickerActivity live = open("1006", reporter);
        // The reporter has rights, so the ticker opens in live mode with its input buttons.
        assertTrue(live.isLive());
        assertEquals(View.GONE, live.findViewById(R.id.marker_progress).getVisibility());
        // each input button stands over its word; a soccer button of this handball game is hidden with its word
        assertEquals("Goal", ((TextView) ((ViewGroup) live.findViewById(R.id.button_home_plus).getParent()).getChildAt(1)).getText().toString());
        // The 11 m button belongs to soccer, so for this handball game its label is hidden too.
        assertEquals(View.GONE, ((ViewGroup) live.findViewById(R.id.button_home_11m).getParent()).getChildAt(1).getVisibility());
        LiveTickerActivity follower = open("1006", "follower-1");
        assertFalse(follower.isLive());
        assertEquals(View.GONE, follower.findViewById(R.id.liveticker_actions).getVisibility());
        assertEquals(View.VISIBLE, follower.findViewById(R.id.info_noticker).getVisibility());

        // Opening the follower changed the static client name, so it is set back before the
        // reporter acts.
        AppSession.clientName = reporter;
        // Three sends produce three events: a goal, then a card after a swap, then the typed
        // message.
        live.findViewById(R.id.button_home_plus).performClick();
        live.findViewById(R.id.button_send).performClick();
        live.findViewById(R.id.button_swap).performClick();
        live.findViewById(R.id.button_guest_yellow).performClick();
        live.findViewById(R.id.button_send).performClick();
        EditText message = live.findViewById(R.id.message);
        message.requestFocus();
        message.setText("Volle Halle & gute Stimmung");
        live.findViewById(R.id.button_send).performClick();
        drain();
        // The server holds all three events for league ol-herren, game 1005.
        assertEquals(3, server.tickerEvents("ol-herren", "1006").size());

        refresh(follower, "follower-1");
        // The follower's list is newest first, and each entry ends with the minute in parentheses.
        assertEquals(List.of("Volle Halle & gute Stimmung (1')", "Yellow card for TV Oppum (1')",
                "1:0 goal for HSG Krefeld Nord (1')"), entries(follower));
        assertEquals("1", text(follower, R.id.homeTeamScore));
        assertEquals("0", text(follower, R.id.guestTeamScore));
        assertEquals("Anna", text(follower, R.id.tickerer));
        assertEquals(View.GONE, follower.findViewById(R.id.tickerer_takeover).getVisibility());
        // The viewer count of 2 covers the reporter and the follower.
        assertEquals("2", text(follower, R.id.viewers));

        // the reporter deletes the goal (the oldest entry), confirming the question
        AppSession.clientName = reporter;
        // Row 2 is the oldest entry because the list is newest first.
        row(live, 2).findViewById(R.id.liveticker_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drain();
        refresh(live, reporter);
        assertEquals("0", text(live, R.id.homeTeamScore));
        refresh(follower, "follower-1");
        // After the deletion the follower also sees two entries and a home score of 0.
        assertEquals(2, entries(follower).size());
        assertEquals("0", text(follower, R.id.homeTeamScore));
        assertEquals(2, server.tickerEvents("ol-herren", "1006").size());
    }

    @Test
    public void takingOverTheClubTickerEndsWhenASecondReporterTakesControl() throws Exception {
        // Game 1005 is already reported by the club ticker and has six entries, so this client
        // only follows at first.
        LiveTickerActivity live = open("1005", reporter);
        assertFalse(live.isLive());
        assertEquals(6, entries(live).size());
        assertEquals("Half-time", entries(live).get(0));
        assertEquals("2", text(live, R.id.homeTeamScore));
        assertEquals("Club ticker", text(live, R.id.tickerer));

        live.findViewById(R.id.tickerer_takeover).performClick();
        // Confirming the takeover dialog makes this client the server's reporter for the game.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drain();
        assertTrue(live.isLive());
        assertEquals(reporter, server.tickerReporter("ol-herren", "1005"));

        // a card offers the staff as well, left unsent; then a 7 m by #7, scored: first the player
        // (no staff offered), then the outcome
        live.findViewById(R.id.button_swap).performClick();
        live.findViewById(R.id.button_home_yellow).performClick();
        live.findViewById(R.id.button_send).performClick();
        AlertDialog card = ShadowAlertDialog.getLatestAlertDialog();
        // The card dialog lists six rows and the 7 m dialog five, because the card also offers
        // staff.
        assertEquals(6, card.getListView().getCount());
        card.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        live.findViewById(R.id.button_home_7m).performClick();
        live.findViewById(R.id.button_send).performClick();
        AlertDialog players = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5, players.getListView().getCount());
        assertEquals("7 (Lukas Schneider)", players.getListView().getItemAtPosition(2));
        // Row 2 is player 7, and after confirming, a second dialog asks for the outcome; its
        // positive button records a goal.
        players.getListView().setItemChecked(2, true);
        players.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drain();
        assertEquals("3:1 penalty goal for TV Oppum by #7 Lukas Schneider (30')", entries(live).get(0));
        // Index 6 is the event added after the club ticker's six, and its p value is the player
        // number.
        assertEquals("7", server.tickerEvents("ol-herren", "1005").get(6).get("p"));
        // deleting it sets the score back to the penalty goal before it, 2:1
        row(live, 0).findViewById(R.id.liveticker_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        drain();
        assertEquals("2", text(live, R.id.homeTeamScore));

        assertEquals("200 OK", rights("second-1", "Bernd", "presse@example.org"));
        // The second client takes control directly over HTTP, as another device would. The
        // reporter learns of it only on its next refresh.
        assertEquals("200 OK", call("action=control&client=second-1&league=ol-herren&game=1005"));
        refresh(live, reporter);
        assertFalse(live.isLive());
        assertEquals(View.GONE, live.findViewById(R.id.liveticker_actions).getVisibility());
        assertEquals("Bernd reports this game now.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void withoutServerTheWarningShowsAndAFailedUploadIsSentOnTheNextRefresh() throws Exception {
        takeServerDown();
        LiveTickerActivity live = open("1007", reporter);
        // Even without an answer the loading overlay goes away, and a connection warning is shown
        // instead.
        assertEquals(View.GONE, live.findViewById(R.id.marker_progress).getVisibility());
        assertEquals(View.VISIBLE, live.findViewById(R.id.connection_warning).getVisibility());

        restartServer();
        // Clicking the warning retries once the server is back, which restores live mode.
        live.findViewById(R.id.connection_warning).performClick();
        drain();
        assertTrue(live.isLive());
        assertEquals(View.GONE, live.findViewById(R.id.connection_warning).getVisibility());

        takeServerDown();
        live.findViewById(R.id.button_guest_plus).performClick();
        live.findViewById(R.id.button_send).performClick();
        drain();
        // A send that fails keeps its row marked as still uploading.
        assertEquals(View.VISIBLE, row(live, 0).findViewById(R.id.liveticker_uploading).getVisibility());

        restartServer();
        // The refresh also sends the pending event, so the server then holds it and the row shows
        // it as uploaded.
        refresh(live, reporter);
        assertEquals(1, server.tickerEvents("ol-herren", "1007").size());
        assertEquals(View.GONE, row(live, 0).findViewById(R.id.liveticker_uploading).getVisibility());
        assertEquals(View.VISIBLE, row(live, 0).findViewById(R.id.liveticker_uploaded).getVisibility());
    }

    @Test
    public void theFinalResultIsSubmittedOnceWithTheRightLogin() throws Exception {
        LiveTickerActivity live = open("1008", reporter);
        live.findViewById(R.id.button_guest_plus).performClick();
        live.findViewById(R.id.button_send).performClick();
        // Each pass swaps twice, checks that the halfTime control is showing, then sends the
        // half-time marker and then the end marker.
        for (int button : new int[]{R.id.button_halftime, R.id.button_end}) {
            live.findViewById(R.id.button_swap).performClick();
            live.findViewById(R.id.button_swap).performClick();
            assertEquals(View.VISIBLE, live.findViewById(R.id.halfTime).getVisibility());
            live.findViewById(button).performClick();
            live.findViewById(R.id.button_send).performClick();
        }
        drain();
        refresh(live, reporter);
        Toolbar toolbar = live.findViewById(R.id.toolbar);
        // Once the end has been sent, the menu offers uploading the result.
        assertTrue(toolbar.getMenu().findItem(R.id.action_upload_result).isVisible());

        shadowOf(live).clickMenuItem(R.id.action_upload_result);
        Dialog score = dialog(live, "ScoreDialog");
        // The score dialog is prefilled from the ticker: 0:1 at half-time and 1 for the guests at
        // the end.
        assertEquals("0", ((TextView) score.findViewById(R.id.dialog_score_home_half)).getText().toString());
        assertEquals("1", ((TextView) score.findViewById(R.id.dialog_score_guest_half)).getText().toString());
        assertEquals("1", ((TextView) score.findViewById(R.id.dialog_score_guest)).getText().toString());
        ok(score);
        login(live, "kampfgericht", "falsch");
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        // A wrong password keeps the login dialog open, and the server records no result.
        assertTrue(dialog(live, "LoginDialog").isShowing());
        assertTrue(server.results().isEmpty());
        login(live, "kampfgericht", "oppum-2025");
        assertEquals("The result was submitted.", ShadowToast.getTextOfLatestToast());
        assertEquals("1", server.results().get(0).get("guest"));
        assertEquals("1", server.results().get(0).get("guestHalf"));

        // the reporter's screen leaves live mode; a second submission (e.g. from the game screen)
        shadowOf(getMainLooper()).idle();
        assertFalse(toolbar.getMenu().findItem(R.id.action_upload_result).isVisible());
        // Building the controller opens the score dialog straight away, as the next line relies
        // on.
        new ScoreSubmitController(live, live.getSupportFragmentManager(),
                (Game) live.getIntent().getSerializableExtra("de.tvoppum.app.game"));
        ok(dialog(live, "ScoreDialog"));
        // The login dialog remembers the last user name.
        assertEquals("kampfgericht", ((TextView) dialog(live, "LoginDialog").findViewById(R.id.dialog_login_username)).getText().toString());
        login(live, "kampfgericht", "oppum-2025");
        assertEquals("A result for this game has already been submitted.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The second submission is refused with a message, and the server still holds only one
        // result.
        assertEquals(1, server.results().size());
    }

    @Test
    public void aFinishedGameShowsItsReportWithoutPolling() throws Exception {
        AppSession.clientName = reporter;
        // getResultAt(0) is a played game, so the screen shows its report instead of a ticker.
        LiveTickerActivity report = Robolectric.buildActivity(LiveTickerActivity.class,
                new Intent().putExtra("de.tvoppum.app.game", AppState.getInstance().getResultAt(0))).setup().get();
        drain();
        assertEquals("Game report", report.getTitle().toString());
        assertFalse(report.isLive());
        assertEquals(View.VISIBLE, report.findViewById(R.id.info_noticker).getVisibility());
        // A finished game cannot change, so refreshing is not offered.
        assertFalse(((Toolbar) report.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_refresh).isVisible());
    }

    @Test
    public void withoutAGameTheScreenSaysSoAndCloses() {
        // create() alone is enough, because the screen finishes inside onCreate when the game
        // extra is missing.
        LiveTickerActivity empty = Robolectric.buildActivity(LiveTickerActivity.class, new Intent()).create().get();
        assertEquals("This game could not be opened.", ShadowToast.getTextOfLatestToast());
        assertTrue(empty.isFinishing());
    }

    @Test
    public void aServerThatNeverAnswersTheControlNoticeDoesNotHoldUpTheTickersTasks() throws Exception {
        LiveTickerActivity live = open("1006", reporter);
        takeServerDown();
        // The socket takes the port but never answers. drain succeeds only if the control task
        // frees the serial executor within its 30-second wait. The socket is closed before the
        // @After method binds the port again.
        try (ServerSocket silent = new ServerSocket(8385)) {
            new LiveTickerControlTask(live, game("1006")).execute();
            drain();
        }
    }

    /** Starts the ticker of an upcoming team game as the given client and waits for its first answer. */
    private static LiveTickerActivity open(String gameId, String client) throws Exception {
        // The app reads the static client name while starting, so it is set before the build.
        AppSession.clientName = client;
        LiveTickerActivity activity = Robolectric.buildActivity(LiveTickerActivity.class,
                new Intent().putExtra("de.tvoppum.app.game", copy(game(gameId)))).setup().get();
        drain();
        sponsorTime(activity);
        return activity;
    }

    private static void refresh(LiveTickerActivity activity, String client) throws Exception {
        AppSession.clientName = client;
        // The menu's refresh reloads the ticker as the given client, and drain waits for the
        // answer.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        drain();
    }

    private static Game game(String id) {
        // Walks the games until getGame returns null, which marks the end of the list.
        for (int i = 0; AppState.getInstance().getGame(i) != null; i++) {
            if (id.equals(AppState.getInstance().getGame(i).gameID)) {
                return AppState.getInstance().getGame(i);
            }
        }
        throw new AssertionError("no game " + id);
    }

    /** Each device has a game object of its own. */
    private static Game copy(Game game) throws Exception {
        // A serialization round trip gives a deep copy, which needs Game and everything it holds
        // to be Serializable.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(game);
        return (Game) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    }

    /** Lets the app's tasks (one after another on AsyncTask's serial executor) finish and deliver. */
    private static void drain() throws Exception {
        // Three rounds, because a result delivered on the main thread can queue a further task.
        // Each round waits for everything queued so far and then runs the main looper.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            // The executor runs tasks one after another, so the countdown runs only after every
            // task queued before it.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            assertTrue(done.await(30, TimeUnit.SECONDS));
            shadowOf(getMainLooper()).idle();
        }
    }

    private static View row(LiveTickerActivity activity, int position) {
        StickyListHeadersListView list = activity.findViewById(R.id.liveticker_list);
        // The row is built fresh from the adapter, so rows that are not laid out on screen can
        // still be read.
        return ((LiveTickerAdapter) list.getAdapter()).getView(position, null, list.getWrappedList());
    }

    private static List<String> entries(LiveTickerActivity activity) {
        StickyListHeadersListView list = activity.findViewById(R.id.liveticker_list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) row(activity, i).findViewById(R.id.content)).getText().toString());
        }
        return texts;
    }

    private static String text(LiveTickerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Dialog dialog(LiveTickerActivity activity, String tag) {
        // Idling first commits pending fragment transactions, so the tag lookup finds the dialog.
        shadowOf(getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted, such as the next dialog or the task it starts.
        shadowOf(getMainLooper()).idle();
    }

    /** Answers the login dialog and waits for the submission's answer behind the loading sponsor. */
    private static void login(LiveTickerActivity activity, String user, String password) throws Exception {
        Dialog login = dialog(activity, "LoginDialog");
        ((TextView) login.findViewById(R.id.dialog_login_username)).setText(user);
        ((TextView) login.findViewById(R.id.dialog_login_password)).setText(password);
        ok(login);
        drain();
        sponsorTime(activity);
    }

    /** The loading sponsor stays up for its minimum time, counted by the wall clock. */
    private static void sponsorTime(LiveTickerActivity activity) throws Exception {
        // At most 40 rounds of 100 ms real sleep plus 100 ms of looper time, about four seconds,
        // ending early once the overlay is hidden.
        for (int i = 0; i < 40 && activity.findViewById(R.id.marker_progress).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void takeServerDown() {
        // Stops the harness's server and notes it for the @After method.
        server.stop();
        serverDown = true;
    }

    /** A server with the same data but nothing in memory: the reporter asks for rights again. */
    private void restartServer() throws Exception {
        // A new server on the same port with the same data but no granted rights, so rights are
        // requested again below.
        server = new ClubServer(8385, data);
        server.start();
        serverDown = false;
        assertEquals("200 OK", rights(reporter, "Anna", "reporter@example.org"));
    }

    private static String rights(String client, String name, String email) throws Exception {
        return call("action=request&client=" + client + "&name=" + name + "&email=" + email);
    }

    /** A request of the second client to the ticker endpoint: status and body. */
    private static String call(String query) throws Exception {
        // Every request goes to the ticker endpoint on the port the server uses.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:8385/tvoppum/ticker?" + query).openConnection();
        int code = c.getResponseCode();
        // Responses of 400 and above have their body in the error stream, which may be null, so
        // the result is for example "200 OK" or only the status code and a space.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        return code + " " + (in == null ? "" : new String(in.readAllBytes(), "UTF-8"));
    }
}
