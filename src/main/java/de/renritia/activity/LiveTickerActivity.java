/*
 * Runs a live ticker screen for one game: it polls a server for ticker events, shows them in a
 * list grouped under period headers, and, while the user holds control, lets them compose new
 * events with buttons and a minute picker and upload them. startDownload launches a
 * LiveTickerActionsTask whose answer arrives in onActionsLoaded. That method merges new and
 * deleted events into actions, applies the server score, decides through updateAfterSync and
 * updateLiveState whether to enter live mode, and re-arms a ten-second poll timer. Input flows
 * through currentAction: a button creates it, OnClickSendMessage may route it through player and
 * outcome dialogs, and sendCurrentAction puts it at the head of actions and starts a
 * LiveTickerUploadTask. actions is kept newest first, and listEntries is rebuilt from it in the
 * same order to feed the adapter. For soccer, a repeating one-minute timer advances the picker,
 * and onStop and onResume carry time spent in the background over to it.
 */
package de.renritia.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import android.widget.NumberPicker;
import de.tvoppum.app.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;
import app.display.AppSettings;
import app.display.AppSession;
import app.display.BackgroundImages;
import app.display.ScoreSubmitController;
import app.league.loader.LiveTickerActionsListener;
import app.league.loader.LiveTickerActionsTask;
import app.league.loader.LiveTickerControlTask;
import loader.LiveTickerUploadTask;
import app.model.Game;
import app.model.PlayerIndex;
import app.model.RosterPlayer;
import app.model.SportType;
import app.model.TickerEvent;
import app.squad.StyledActionBarActivity;
import app.ui.LiveTickerAdapter;
import app.ui.StickyHeaderSimpleAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Serves as the listener for the action download task through onActionsLoaded and onLoadCancelled,
 * and as the score submit callback through onScoreAdded. Together with the public OnClick
 * handlers, these callbacks drive every change to the fields below.
 */
public class LiveTickerActivity extends StyledActionBarActivity implements LiveTickerActionsListener, ScoreSubmitController.ScoreSubmitCallback {

    /**
     * Image inflated in onCreateOptionsMenu and set as the refresh item's action view while a
     * download runs. It stays null if no LayoutInflater could be obtained.
     */
    private ImageView refreshIcon;
    /**
     * Loaded with an infinite repeat count, so it spins until clearRefreshAnimation removes the
     * action view.
     */
    private Animation refreshAnimation;
    /**
     * Stays null until the options menu has been created; startRefreshAnimation and
     * clearRefreshAnimation both check it.
     */
    private MenuItem refreshMenuItem;

    //Time management
    private CountDownTimer gameTimer;
    /**
     * Ten-second poll timer. scheduleRefresh creates it once and then restarts it, and onDestroy
     * cancels it.
     */
    private CountDownTimer refreshTimer;
    /**
     * Uptime in milliseconds at which onStop found the soccer clock running. Zero means onResume
     * has no background minutes to add.
     */
    private long pausedAt;

    //Views
    private EditText messageField;
    /**
     * Besides sending, this button takes focus in hideKeyboard, which pulls focus away from the
     * message field.
     */
    private FloatingActionButton sendButton;
    /**
     * Cycles the input rows through OnClickSwapScreen. Its icon is set to the symbol of the screen
     * the next press leads to.
     */
    private FloatingActionButton swapButton;
    /**
     * For soccer, exactly one of play and pause is shown. onStop and onResume treat a visible
     * pause button as meaning the clock is running.
     */
    private FloatingActionButton playTimerButton;
    private FloatingActionButton pauseTimerButton;
    /**
     * The large score views show the working scores homeScore and guestScore while they are being
     * edited, and are reset to the committed score after a send.
     */
    private TextView homeScoreView;
    private TextView guestScoreView;
    /**
     * The small score views show game.score, the committed score, and are refreshed on every
     * updateScoreViews call.
     */
    private TextView homeTeamScoreView;
    private TextView guestTeamScoreView;
    /**
     * Read for null in updateViewers; without this view, the viewer count is written into the
     * activity title instead.
     */
    private TextView viewersView;
    /**
     * Its text is the displayed tickerer name; OnClickTakeOver ignores taps while it is empty and
     * quotes it in the confirmation dialog.
     */
    private TextView tickererView;
    /**
     * These six rows make up the three input screens. OnClickSwapScreen hides all of them and then
     * shows the pair that belongs to the current status.
     */
    private View goalsHomeRow;
    private View goalsGuestRow;
    private View penaltiesHomeRow;
    private View penaltiesGuestRow;
    private View ttoRow;
    private View halfTimeRow;
    /**
     * Supplies the minute stamped on each new event. The range is 1 to 120 for soccer and 1 to 70
     * for other sports.
     */
    private NumberPicker timePicker;
    private StickyHeaderSimpleAdapter actionAdapter;
    private StickyListHeadersListView actionList;

    //Data
    private PlayerIndex playerLists;
    /**
     * Holds one map per event with the keys content, category, categoryText, type, status and
     * sport. It is kept newest first, so index i matches actions index i, which removeEntry relies
     * on.
     */
    private ArrayList<HashMap<String, Object>> listEntries;
    /**
     * Newest first: index 0 is the latest event, which getCurrentPeriod and enterLiveMode read.
     */
    private ArrayList<TickerEvent> actions;
    /**
     * Period counter stamped on new events. It starts at 1, goes up for each halftime event that
     * is added or sent, and goes down when a halftime event is removed.
     */
    private int half = 1;
    /**
     * The event being composed. It is null when nothing is pending, and while it is set,
     * updateScores leaves the working scores alone.
     */
    private TickerEvent currentAction;
    /**
     * Server timestamp of the last sync, passed to each download. Zero makes the next answer
     * replace the list rather than extend it.
     */
    private long timestamp;
    /**
     * Taken from the launching intent. Its score fields are overwritten both by server answers and
     * by locally sent goals.
     */
    private Game game;
    /**
     * STATUS_NONE means read-only; any other value means live input, and the value selects which
     * input row is shown.
     */
    private GameStatus status = GameStatus.STATUS_NONE;
    /**
     * True when the server names the tickerer "SYSTEM". This switches the takeover dialog to its
     * system wording.
     */
    private boolean systemTicker;

    //Other variables
    private boolean ignoreWarning;
    /**
     * Set when sending starts and cleared after an upload finishes or when control is lost. While
     * it is set, onActionsLoaded skips the server scores.
     */
    private boolean messagePending;
    /**
     * Set by a sent end event or by a server answer that reports the game as ended, and cleared
     * when an end event is removed. Together with isLive, it decides whether the result upload
     * menu item is shown.
     */
    private boolean gameOver;
    /**
     * Set by the first enterLiveMode call, whether or not it goes live. After that, no sponsor
     * loading screen or first-load connection warning appears, and updateLiveState does nothing.
     */
    private boolean tickerStarted;
    /**
     * Working scores changed by the plus and minus buttons. They become game.score only when a
     * goal is sent.
     */
    private int homeScore;
    private int guestScore;

    //Dialogs
    private Dialog goalDialog;
    /**
     * Kept so that losing control to another tickerer can cancel an open player dialog;
     * applyPlayerSelection clears it.
     */
    private Dialog playerDialog;

    //Download tasks
    private LiveTickerActionsTask downloadTask;
    /**
     * Set only by resendFailedActions. While it is non-null, another resend is refused. Uploads
     * started by sendCurrentAction and removeEntry are not stored here.
     */
    private LiveTickerUploadTask uploadTask;
    /**
     * Holds deleted events whose deletion still has to reach the server; onActionsUploaded drops
     * the ones whose status has become STATUS_SENT.
     */
    private ArrayList<TickerEvent> unsentActions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liveticker);
        // Runs before the sport-dependent visibility changes below, so those setVisibility calls
        // reach the labels as well as the buttons.
        tieButtonLabels(findViewById(R.id.liveticker_actions));

        //Initialize action bar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Load game
        game = (Game) getIntent().getSerializableExtra(getPackageName() + ".game");
        // Without a game there is nothing to show: the activity says so and closes.
        if (game == null) {
            Toast.makeText(this, R.string.info_app_problem, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Report-only games get their own title. The same check later hides the refresh menu item
        // and keeps scheduleRefresh from creating a poll timer.
        if (Game.isReportOnly(game)) {
            setTitle(R.string.title_activity_liveticker_report);
        }
        messageField = findViewById(R.id.message);
        sendButton = findViewById(R.id.button_send);
        swapButton = findViewById(R.id.button_swap);
        playTimerButton = findViewById(R.id.button_play_timer);
        pauseTimerButton = findViewById(R.id.button_pause_timer);
        homeScoreView = findViewById(R.id.score_home);
        guestScoreView = findViewById(R.id.score_guest);
        homeTeamScoreView = findViewById(R.id.homeTeamScore);
        guestTeamScoreView = findViewById(R.id.guestTeamScore);
        viewersView = findViewById(R.id.viewers);
        tickererView = findViewById(R.id.tickerer);
        goalsHomeRow = findViewById(R.id.goals_home);
        goalsGuestRow = findViewById(R.id.goals_guest);
        penaltiesHomeRow = findViewById(R.id.penalties_home);
        penaltiesGuestRow = findViewById(R.id.penalties_guest);
        ttoRow = findViewById(R.id.tto);
        halfTimeRow = findViewById(R.id.halfTime);

        //Sport-dependent changes
        switch (game.group.sport) {
            case SPORT_SOCCER:
                findViewById(R.id.tto_handball).setVisibility(View.GONE);
                findViewById(R.id.tto_soccer).setVisibility(View.VISIBLE);

                findViewById(R.id.button_home_2min).setVisibility(View.GONE);
                findViewById(R.id.button_guest_2min).setVisibility(View.GONE);
                findViewById(R.id.button_home_yellow_red).setVisibility(View.VISIBLE);
                findViewById(R.id.button_guest_yellow_red).setVisibility(View.VISIBLE);
                findViewById(R.id.button_home_7m).setVisibility(View.GONE);
                findViewById(R.id.button_guest_7m).setVisibility(View.GONE);
                findViewById(R.id.button_home_11m).setVisibility(View.VISIBLE);
                findViewById(R.id.button_guest_11m).setVisibility(View.VISIBLE);
                break;
            default:
                //Everything NOT soccer is handled as handball at the moment
                findViewById(R.id.tto_handball).setVisibility(View.VISIBLE);
                findViewById(R.id.tto_soccer).setVisibility(View.GONE);

                findViewById(R.id.button_home_2min).setVisibility(View.VISIBLE);
                findViewById(R.id.button_guest_2min).setVisibility(View.VISIBLE);
                findViewById(R.id.button_home_yellow_red).setVisibility(View.GONE);
                findViewById(R.id.button_guest_yellow_red).setVisibility(View.GONE);
                findViewById(R.id.button_home_7m).setVisibility(View.VISIBLE);
                findViewById(R.id.button_guest_7m).setVisibility(View.VISIBLE);
                findViewById(R.id.button_home_11m).setVisibility(View.GONE);
                findViewById(R.id.button_guest_11m).setVisibility(View.GONE);
                break;
        }

        //Initialize number picker
        timePicker = findViewById(R.id.picker_time);
        // The upper bound also clamps advanceMinute and the background catch-up in onResume,
        // because wrapping is turned off below.
        switch (game.group.sport) {
            case SPORT_SOCCER:
                timePicker.setMaxValue(120);
                break;
            default:
                timePicker.setMaxValue(70);
                break;
        }
        // Blocking focus on the picker's inner field means the minute can only be scrolled, so no
        // soft keyboard opens for it. Turning wrapping off stops the wheel from jumping from the
        // maximum back to 1.
        timePicker.setMinValue(1);
        timePicker.setFocusable(false);
        timePicker.setFocusableInTouchMode(false);
        timePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        timePicker.setWrapSelectorWheel(false);
        // The scroll listener fires on every change of scroll state, and OnTimePicked copies the
        // picker value into the pending event.
        timePicker.setOnScrollListener((picker, scrollState) -> OnTimePicked(picker, scrollState));

        //Display playTimerButton
        if (game.group.sport == SportType.SPORT_SOCCER) {
            playTimerButton.setVisibility(View.VISIBLE);
        }

        TextView teamNameView = findViewById(R.id.homeTeam);
        teamNameView.setText(game.homeTeam.name);
        teamNameView = findViewById(R.id.guestTeam);
        teamNameView.setText(game.guestTeam.name);

        //Initialize list and adapter
        listEntries = new ArrayList<HashMap<String, Object>>();
        actions = new ArrayList<TickerEvent>();
        unsentActions = new ArrayList<TickerEvent>();
        // content is bound to the row's R.id.content and categoryText to R.id.league, and the
        // header grouping is keyed on the category entry, which holds the event's period.
        actionAdapter = new LiveTickerAdapter(this, listEntries, R.layout.fragment_liveticker_header, R.layout.fragment_liveticker_row,
                new String[]{"content", "categoryText"},
                new int[]{R.id.content, R.id.league}, "category");
        actionList = findViewById(R.id.liveticker_list);
        actionList.setAdapter(actionAdapter);

        //Fix action button icons for the light theme
        if (getResources().getBoolean(R.bool.actionbar_color_light)) {
            swapButton.setIcon(R.drawable.ic_soccer_yellowcard_black_36dp);
            sendButton.setIcon(R.drawable.ic_send_black_24dp);
            ((FloatingActionButton) findViewById(R.id.button_home_plus)).setIcon(R.drawable.ic_add_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_home_minus)).setIcon(R.drawable.ic_remove_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_home_no_goal)).setIcon(R.drawable.handball_ball_strikethrough);
            ((FloatingActionButton) findViewById(R.id.button_home_yellow)).setIcon(R.drawable.ic_soccer_yellowcard_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_home_2min)).setIcon(R.drawable.ic_2fingers_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_home_yellow_red)).setIcon(R.drawable.ic_soccer_yellowredcard_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_home_red)).setIcon(R.drawable.ic_soccer_redcard_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_home_7m)).setIcon(R.drawable.ic_7m_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_home_11m)).setIcon(R.drawable.ic_penalty_kick_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_home_tto)).setIcon(R.drawable.ic_tto_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_home_lineup)).setIcon(R.drawable.ic_soccer_lineup_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_home_switch)).setIcon(R.drawable.ic_switch_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_guest_plus)).setIcon(R.drawable.ic_add_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_guest_minus)).setIcon(R.drawable.ic_remove_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_guest_no_goal)).setIcon(R.drawable.handball_ball_strikethrough);
            ((FloatingActionButton) findViewById(R.id.button_guest_yellow)).setIcon(R.drawable.ic_soccer_yellowcard_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_guest_2min)).setIcon(R.drawable.ic_2fingers_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_guest_yellow_red)).setIcon(R.drawable.ic_soccer_yellowredcard_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_guest_red)).setIcon(R.drawable.ic_soccer_redcard_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_guest_7m)).setIcon(R.drawable.ic_7m_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_guest_11m)).setIcon(R.drawable.ic_penalty_kick_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_guest_tto)).setIcon(R.drawable.ic_tto_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_guest_lineup)).setIcon(R.drawable.ic_soccer_lineup_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_guest_switch)).setIcon(R.drawable.ic_switch_black_36dp);

            ((FloatingActionButton) findViewById(R.id.button_halftime)).setIcon(R.drawable.ic_soccer_whistle_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_end)).setIcon(R.drawable.ic_flag_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_play_timer)).setIcon(R.drawable.ic_play_arrow_black_36dp);
            ((FloatingActionButton) findViewById(R.id.button_pause_timer)).setIcon(R.drawable.ic_pause_black_36dp);
        }

        //Add TextWatcher
        messageField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only free text messages take what is typed, stored HTML-escaped in extraText.
                // For other event types, edits to the field stay out of the event.
                if (currentAction != null && currentAction.type == TickerEvent.EventType.TYPE_TEXT_MESSAGE) {
                    currentAction.extraText = TextUtils.htmlEncode(s.toString());
                }
                // The send button follows the text: for example, clearing the field disables it
                // even while an event is pending.
                setSendEnabled(!s.toString().equals(""));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Tapping into the field starts a new free text message. It replaces any pending event and
        // discards the working score edits.
        messageField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    // The hint is removed, and the text is cleared a few lines below after
                    // createAction, so the TextWatcher sees an empty string and disables sending.
                    messageField.setHint(null);

                    //Standard text fields: reset scores and display them again
                    homeScore = game.score.homeGoals;
                    guestScore = game.score.awayGoals;
                    updateScoreViews(true);

                    createAction(TickerEvent.EventType.TYPE_TEXT_MESSAGE);
                    messageField.setText("");
                    setSendEnabled(false);
                }
            }
        });

        //Load background
        BackgroundImages.loadBackground(this, R.id.watermark, game.group.teamBackground);

        // The first download runs with timestamp 0, so its answer fills the list from scratch.
        startDownload();
        // Closes any keyboard and pulls focus off the message field.
        hideKeyboard();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.liveticker, menu);

        //Load custom refresh action view
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // If the inflater is missing, refreshIcon stays null and the refresh animation is skipped
        // without errors.
        if (inflater != null) {
            if (getResources().getBoolean(R.bool.actionbar_color_light)) {
                refreshIcon = (ImageView) inflater.inflate(
                        R.layout.menu_item_animated_refresh_light, null);
            } else {
                refreshIcon = (ImageView) inflater.inflate(
                        R.layout.menu_item_animated_refresh, null);
            }
        }
        refreshAnimation = AnimationUtils.loadAnimation(this, R.anim.refresh);
        // Repeats without end; only clearRefreshAnimation stops it by removing the action view.
        refreshAnimation.setRepeatCount(Animation.INFINITE);
        refreshMenuItem = menu.findItem(R.id.action_refresh);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Evaluated again on every invalidateOptionsMenu call, so the upload result item appears
        // once the ticker is live, the game has ended and the game permits a result upload.
        menu.findItem(R.id.action_refresh).setVisible(!Game.isReportOnly(game));
        menu.findItem(R.id.action_upload_result).setVisible(isLive() && gameOver && game.isResultUploadAllowed());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu taps arriving while the activity is finishing are consumed without effect.
        if (isFinishing()) {
            return false;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_refresh:
                refresh();
                return true;
            case R.id.action_upload_result:
                // This activity is passed in as the context and implements ScoreSubmitCallback,
                // whose onScoreAdded takes the ticker out of live mode.
                new ScoreSubmitController(this, getSupportFragmentManager(), game);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only a running clock goes on while the app is in the background.
        if (game.group.sport == SportType.SPORT_SOCCER && pauseTimerButton.getVisibility() == View.VISIBLE) {
            pausedAt = SystemClock.elapsedRealtime();
        }
        if (gameTimer != null) {
            gameTimer.cancel();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // AppSession.currentGame points to this game only while the screen is in the foreground.
        AppSession.currentGame = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSession.currentGame = game;
        // Nothing is restarted before live mode is entered, because gameTimer is only created in
        // enterLiveMode.
        if (status != GameStatus.STATUS_NONE) {
            if (pausedAt > 0) {
                // Converts time spent in the background to whole minutes and advances the soccer
                // clock; for example, 150 000 ms is 2.5 min, which rounds to 3. pausedAt is only
                // set for a running soccer clock in onStop.
                int diff = (int) Math.round(((SystemClock.elapsedRealtime() - pausedAt) / 1000.0) / 60.0);
                // The picker clamps the new value to its maximum; for example, soccer at minute
                // 119 plus 3 stays at 120.
                timePicker.setValue(timePicker.getValue() + diff);
                pausedAt = 0;
            }

            // The timer restarts only if it was running, as the visible pause button shows; the
            // restart begins a fresh sixty-second interval.
            if (pauseTimerButton.getVisibility() == View.VISIBLE) {
                gameTimer.start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Both timers are cancelled so that no refresh or minute step fires against a destroyed
        // activity.
        super.onDestroy();
        DebugLog.log(this, "onDestroy", "Destroying...");
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        if (gameTimer != null) {
            gameTimer.cancel();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Falls back to minute 1, the picker's minimum, when the picker does not exist.
        outState.putInt("picker", timePicker != null ? timePicker.getValue() : 1);
        outState.putSerializable("action", currentAction);
        // Always true here, so any recreated activity restores with ignoreWarning set.
        outState.putBoolean("ignoreWarning", true);
        // The status is saved as a single flag, so restoring maps every live screen to
        // STATUS_GOALS. For example, STATUS_TIME (ordinal 3) saves true and comes back as
        // values()[1].
        outState.putBoolean("status", status != null && status.ordinal() > 0);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The picker value is restored only if the picker exists; onCreate has usually built it by
        // now.
        if (savedInstanceState.containsKey("picker")) {
            if (timePicker != null) {
                timePicker.setValue(savedInstanceState.getInt("picker"));
            }
        }
        if (savedInstanceState.containsKey("action")) {
            currentAction = (TickerEvent) savedInstanceState.getSerializable("action");
            if (currentAction != null) {
                setSendEnabled(true);
                // Only goal events carry their own score, so only they restore the working score
                // and the large score views.
                switch (currentAction.type) {
                    case TYPE_GOAL:
                        homeScore = currentAction.homeGoals;
                        guestScore = currentAction.awayGoals;
                        if (homeScoreView != null) {
                            homeScoreView.setText(String.valueOf(homeScore));
                            guestScoreView.setText(String.valueOf(guestScore));
                        }
                        break;
                }
                // Rebuilds the message preview from the restored event and re-enables sending.
                updateMessageField();
            }
        }
        if (savedInstanceState.containsKey("ignoreWarning")) {
            ignoreWarning = true;
        }
        if (savedInstanceState.containsKey("status")) {
            status = GameStatus.values()[savedInstanceState.getBoolean("status") ? 1 : 0];
        }
    }

    @Override
    public void invalidateOptionsMenu() {
        clearRefreshAnimation();
        super.invalidateOptionsMenu();
    }

    @Override
    protected void showLoadingSponsors() {
        // Shows the sponsor loading screen chosen by the game's group and sport.
        CalendarUtils.showLoadingSponsor(this, game.group.teamLoadingSponsors, game.group.sport);
    }

    //region Callbacks

    @Override
    public void onActionsLoaded(int responseCode, ArrayList<TickerEvent> newActions,
                                    ArrayList<TickerEvent> deletedActions, PlayerIndex players,
                                    int home, int guest, int halfTimeHome, int halfTimeGuest,
                                    int viewers, long newTimestamp, String tickerer,
                                    boolean canTakeOver, boolean textAllowed, boolean ended) {
        // The loading sponsor startDownload shows before the ticker started goes with this answer.
        if (!tickerStarted) {
            // The sponsor loading screen from startDownload is only shown before the ticker has
            // started, and this hides it again.
            CalendarUtils.hideLoadingScreen(this, null);
        }
        // Codes from 1 to 399 count as success. Zero or 400 and above take the failure path at the
        // end, which OnClickCancelRefresh uses by passing 408.
        if (responseCode != 0 && responseCode < 400) {
            DebugLog.log(this, "onActionsDownloaded", (newActions != null ? newActions.size() : 0)
                    + " actions downloaded (to timestamp " + newTimestamp + "), now processing...");

            //First download: start with an empty list
            if (timestamp == 0) {
                // A zero timestamp means a full load, so local events and the period count are
                // rebuilt from this answer alone.
                DebugLog.log(this, "onActionsDownloaded", "Cleared list");
                actions.clear();
                half = 1;
            }

            if (newActions != null) {
                // Walks the new events backwards and inserts each one at index 0, which keeps
                // their order at the front. For example, new [a, b, c] turns [x] into [a, b, c,
                // x]. Events already present by equals are skipped, and each halftime event added
                // moves half on by one.
                for (int i = newActions.size() - 1; i >= 0; i--) {
                    TickerEvent action = newActions.get(i);
                    if (!actions.contains(action)) {
                        DebugLog.log(this, "onActionsDownloaded", "Added action " + action.eventId + " to list");
                        actions.add(0, action);
                        if (action.type == TickerEvent.EventType.TYPE_HALFTIME) {
                            half++;
                        }
                    }
                }
            }

            // Deleted events are matched by equals and removed from actions only; listEntries is
            // rebuilt from actions further down.
            if (deletedActions != null) {
                DebugLog.log(this, "onActionsDownloaded", "Found " + deletedActions.size() + " actions to delete");
                for (int i = deletedActions.size() - 1; i >= 0; i--) {
                    if (actions.contains(deletedActions.get(i))) {
                        actions.remove(deletedActions.get(i));
                    }
                }
            }

            // A null player index leaves the previously loaded rosters in place.
            if (players != null) {
                DebugLog.log(this, "onActionsDownloaded",
                        "Found " + players.homePlayers.size() + " home and " + players.guestPlayers.size() + " guest players");
                playerLists = players;
            }

            //Show empty view
            if (actions.size() == 0) {
                // The empty view is hidden again by startDownload and by sendCurrentAction.
                findViewById(R.id.info_noticker).setVisibility(View.VISIBLE);
            }

            // May switch the screen into live mode or lock input when the server reports the game
            // as ended.
            CalendarUtils.runOnUiThreadIfActive(this, () -> updateAfterSync(tickerer, canTakeOver, ended));
            // The spinner keeps turning for 750 ms after the answer before finishRefresh stops it.
            new Handler().postDelayed(() -> finishRefresh(), 750);

            DebugLog.log(this, "onActionsDownloaded", "Current message: " + messageField.getText());
            // Stored only after processing, so the next request asks for changes since this
            // answer.
            timestamp = newTimestamp;
            DebugLog.log(this, "onActionsDownloaded", "ts: " + newTimestamp + " saved: " + timestamp);

            //Someone else took over the ticker
            if (isLive() && tickerer != null) {
                // Drops to read-only. Clearing messagePending lets the server score below take
                // effect, and open player or outcome dialogs are cancelled so no stale selection
                // is sent.
                status = GameStatus.STATUS_NONE;
                findViewById(R.id.liveticker_actions).setVisibility(View.GONE);
                invalidateOptionsMenu();
                messagePending = false;
                if (playerDialog != null && playerDialog.isShowing()) {
                    playerDialog.cancel();
                }
                if (goalDialog != null && goalDialog.isShowing()) {
                    goalDialog.cancel();
                }
                CalendarUtils.showMessageDialog(this, R.string.dialog_other_control_ticker_message_title,
                        String.format(getString(R.string.dialog_other_control_ticker_message_text), tickerer),
                        R.string.dialog_ok, null, 0, null, 0, null, true, null);
            }

            updateViewers(viewers);
            updateTickerer(tickerer, canTakeOver);
            showTakeOverButton(canTakeOver);

            // Free text is possible only when both the app setting and the server allow it;
            // otherwise the field cannot take focus, so its focus listener never starts a text
            // message.
            boolean messagesEnabled = AppSettings.getInstance().enable_live_ticker_message && textAllowed;
            messageField.setFocusable(messagesEnabled);
            messageField.setFocusableInTouchMode(messagesEnabled);

            // While a sent message is not yet uploaded, server scores are not applied, so the
            // locally committed score is not overwritten by an older one.
            if (!messagePending) {
                updateScores(home, guest, halfTimeHome, halfTimeGuest);
            }

            // downloadTask is cleared before scheduling, because startDownload refuses to start
            // while it is set.
            downloadTask = null;
            scheduleRefresh();
            // Rebuilds listEntries from the merged actions, so removals and upload status changes
            // show.
            rebuildAndNotify();
            return;
        }

        // The failure path clears the task, re-arms polling and stops the spinner. The connection
        // warning appears only before the ticker has started.
        downloadTask = null;
        scheduleRefresh();
        clearRefreshAnimation();
        if (!tickerStarted) {
            CalendarUtils.runOnUiThreadIfActive(this, () -> showConnectionWarning());
        }
    }

    @Override
    public void onLoadCancelled() {
        // A cancelled download still re-arms the poll timer.
        DebugLog.log(this, "onDownloadCancelled", "Download cancelled");
        downloadTask = null;
        scheduleRefresh();
    }

    @Override
    public void onScoreAdded(int home, int guest, int halfTimeHome, int halfTimeGuest) {
        // The submitted score values are not applied here; the ticker leaves live mode and the
        // menu is re-evaluated.
        status = GameStatus.STATUS_NONE;
        invalidateOptionsMenu();
        rebuildAndNotify();
    }

    public void onActionsUploaded() {
        // Drops deleted events whose status now reads STATUS_SENT, then clears the resend guard
        // and the pending flag and rebuilds the list.
        DebugLog.log(this, "onActionsUploaded", "Finished uploading and removing actions, cleaning up...");
        Iterator<TickerEvent> iterator = unsentActions.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().status == TickerEvent.Status.STATUS_SENT) {
                iterator.remove();
            }
        }
        uploadTask = null;
        messagePending = false;
        rebuildAndNotify();
    }

    public void onUploadCancelled() {
        DebugLog.log(this, "onUploadCancelled", "Upload cancelled");
        uploadTask = null;
    }

    //endregion

    //region Public state

    public void updateLiveState(boolean hasTickerer, boolean canTakeOver) {
        // Decides only once, before the ticker starts. Report-only games never go live. After a
        // state restore, the restored status decides. With no tickerer named, the takeover
        // permission decides. Otherwise the screen stays read-only. Every branch calls
        // enterLiveMode, so tickerStarted becomes true either way.
        if (!tickerStarted) {
            if (Game.isReportOnly(game)) {
                enterLiveMode(false);
            } else if (ignoreWarning) {
                enterLiveMode(isLive());
            } else if (!hasTickerer) {
                enterLiveMode(canTakeOver);
            } else {
                enterLiveMode(false);
            }
        }
    }

    public int getCurrentPeriod() {
        // The newest event's period, or 0 when the list is empty.
        if (actions.size() > 0) {
            return actions.get(0).period;
        }
        return 0;
    }

    public String getScoringTeam() {
        // Names a team only when the working score exceeds the committed score by exactly one goal
        // for one side. For example, committed 3:2 and working 4:2 gives the home team, while 3:1
        // or 5:2 gives null.
        int homeDiff = homeScore - game.score.homeGoals;
        int guestDiff = guestScore - game.score.awayGoals;
        if (homeDiff == 1 && guestDiff == 0) {
            return game.homeTeam.name;
        }
        if (homeDiff == 0 && guestDiff == 1) {
            return game.guestTeam.name;
        }
        return null;
    }

    public boolean isLive() {
        return status != GameStatus.STATUS_NONE;
    }

    public void removeEntry(int position) {
        // The position indexes both lists alike, because both are kept newest first.
        TickerEvent action = actions.get(position);
        if (action == null) {
            DebugLog.log(this, "removeEntry", "No entry found at position " + position);
            return;
        }
        DebugLog.log(this, "removeEntry", "Removing entry at position " + position + " - status: " + action.status.name());
        listEntries.remove(position);
        actions.remove(position);
        action.deleted = true;

        // Events still being sent are only queued, with no new upload. Events that reached or may
        // have reached the server are queued and their deletion is uploaded at once.
        switch (action.status) {
            case STATUS_SENDING:
                action.status = TickerEvent.Status.STATUS_UNPROCESSED;
                unsentActions.add(action);
                break;
            case STATUS_NONE:
            case STATUS_SENT:
                action.status = TickerEvent.Status.STATUS_UNPROCESSED;
                unsentActions.add(action);
                new LiveTickerUploadTask(this, game).execute(action);
                break;
            case STATUS_UNPROCESSED:
            case STATUS_ERROR:
                //Never reached the server, nothing to delete there
                action.status = TickerEvent.Status.STATUS_SENT;
                break;
            default:
                break;
        }

        switch (action.type) {
            case TYPE_GOAL:
            case TYPE_PENALTY_GOAL:
                // Only removing the newest event rewinds the score. The score is taken from the
                // first remaining goal or penalty goal, counting from the newest, or is 0:0 if
                // none is left. For example, removing a 3:2 goal above a 2:2 goal restores 2:2.
                if (position == 0) {
                    //Restore the score of the latest remaining goal
                    boolean found = false;
                    for (TickerEvent other : actions) {
                        if (other.type != TickerEvent.EventType.TYPE_GOAL && other.type != TickerEvent.EventType.TYPE_PENALTY_GOAL) {
                            continue;
                        }
                        game.score.homeGoals = other.homeGoals;
                        game.score.awayGoals = other.awayGoals;
                        found = true;
                        break;
                    }
                    if (!found) {
                        game.score.homeGoals = 0;
                        game.score.awayGoals = 0;
                    }
                    homeScore = game.score.homeGoals;
                    guestScore = game.score.awayGoals;
                    updateScoreViews(true);
                }
                break;
            case TYPE_HALFTIME:
                // Later events are stamped with the earlier period again.
                half--;
                break;
            case TYPE_END:
                // Removing the end event reopens input, but only while this device holds the
                // ticker.
                gameOver = false;
                if (isLive()) {
                    findViewById(R.id.liveticker_actions).setVisibility(View.VISIBLE);
                    invalidateOptionsMenu();
                }
                break;
            default:
                break;
        }
        // Only the adapter is notified, since listEntries was edited in step with actions above.
        actionAdapter.notifyDataSetChanged();
    }

    //endregion

    //region Click handlers

    public void OnClickCancelRefresh(View view) {
        // Cancels both tasks and then runs the failure path with a timeout code, which clears
        // downloadTask, re-arms polling and stops the spinner.
        DebugLog.log(this, "OnClickCancelRefresh", "Refresh cancelled");
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        if (uploadTask != null) {
            uploadTask.cancel(true);
        }
        onActionsLoaded(HttpURLConnection.HTTP_CLIENT_TIMEOUT, null, null, null, 0, 0, 0, 0, 0, 0L, null, false, false, false);
    }

    public void OnClickConnectionWarning(View view) {
        // Retries the download; startDownload hides the warning again.
        startDownload();
    }

    public void OnClickEnd(View view) {
        // Each button handler below replaces currentAction with a fresh event stamped with the
        // current half and picker minute, then previews its text in the message field. Nothing is
        // uploaded until the send button is pressed.
        createAction(TickerEvent.EventType.TYPE_END);
        updateMessageField();
    }

    public void OnClickGuest2min(View view) {
        createActionWithText(TickerEvent.EventType.TYPE_2MIN, game.guestTeam.name);
        updateMessageField();
    }

    public void OnClickGuestLineup(View view) {
        createActionWithText(TickerEvent.EventType.TYPE_LINEUP, game.guestTeam.name);
        updateMessageField();
    }

    public void OnClickGuestMinus(View view) {
        // The working score does not go below zero. A goal event is still created, and since the
        // difference is now negative, getScoringTeam returns null for it.
        if (guestScore > 0) {
            guestScore--;
            guestScoreView.setText(String.valueOf(guestScore));
        }
        createGoalAction(TickerEvent.EventType.TYPE_GOAL, getScoringTeam(), homeScore, guestScore);
        updateMessageField();
    }

    public void OnClickGuestNoGoal(View view) {
        createActionWithText(TickerEvent.EventType.TYPE_NO_GOAL_PLACEHOLDER, game.guestTeam.name);
        updateMessageField();
    }

    public void OnClickGuestPenalty(View view) {
        createActionWithText(TickerEvent.EventType.TYPE_PENALTY_PLACEHOLDER, game.guestTeam.name);
        updateMessageField();
    }

    public void OnClickGuestPlus(View view) {
        // Pre-increments before showing and storing. A second tap, for example from committed 2:1
        // to working 2:3, makes getScoringTeam return null.
        guestScoreView.setText(String.valueOf(++guestScore));
        createGoalAction(TickerEvent.EventType.TYPE_GOAL, getScoringTeam(), homeScore, guestScore);
        updateMessageField();
    }

    public void OnClickGuestRed(View view) {
        createActionWithText(TickerEvent.EventType.TYPE_RED, game.guestTeam.name);
        updateMessageField();
    }

    public void OnClickGuestSwitch(View view) {
        createActionWithText(TickerEvent.EventType.TYPE_SWITCH, game.guestTeam.name);
        updateMessageField();
    }

    public void OnClickGuestTTO(View view) {
        createActionWithText(TickerEvent.EventType.TYPE_TTO, game.guestTeam.name);
        updateMessageField();
    }

    public void OnClickGuestYellow(View view) {
        createActionWithText(TickerEvent.EventType.TYPE_YELLOW, game.guestTeam.name);
        updateMessageField();
    }

    public void OnClickGuestYellowRed(View view) {
        createActionWithText(TickerEvent.EventType.TYPE_YELLOW_RED, game.guestTeam.name);
        updateMessageField();
    }

    public void OnClickHalfTime(View view) {
        // Halftime carries the committed score, not the working one, and names no team.
        createGoalAction(TickerEvent.EventType.TYPE_HALFTIME, null, game.score.homeGoals, game.score.awayGoals);
        updateMessageField();
    }

    public void OnClickHome2min(View view) {
        createActionWithText(TickerEvent.EventType.TYPE_2MIN, game.homeTeam.name);
        updateMessageField();
    }

    public void OnClickHomeLineup(View view) {
        createActionWithText(TickerEvent.EventType.TYPE_LINEUP, game.homeTeam.name);
        updateMessageField();
    }

    public void OnClickHomeMinus(View view) {
        if (homeScore > 0) {
            homeScore--;
            homeScoreView.setText(String.valueOf(homeScore));
        }
        createGoalAction(TickerEvent.EventType.TYPE_GOAL, getScoringTeam(), homeScore, guestScore);
        updateMessageField();
    }

    public void OnClickHomeNoGoal(View view) {
        createActionWithText(TickerEvent.EventType.TYPE_NO_GOAL_PLACEHOLDER, game.homeTeam.name);
        updateMessageField();
    }

    public void OnClickHomePenalty(View view) {
        createActionWithText(TickerEvent.EventType.TYPE_PENALTY_PLACEHOLDER, game.homeTeam.name);
        updateMessageField();
    }

    public void OnClickHomePlus(View view) {
        homeScoreView.setText(String.valueOf(++homeScore));
        createGoalAction(TickerEvent.EventType.TYPE_GOAL, getScoringTeam(), homeScore, guestScore);
        updateMessageField();
    }

    public void OnClickHomeRed(View view) {
        createActionWithText(TickerEvent.EventType.TYPE_RED, game.homeTeam.name);
        updateMessageField();
    }

    public void OnClickHomeSwitch(View view) {
        createActionWithText(TickerEvent.EventType.TYPE_SWITCH, game.homeTeam.name);
        updateMessageField();
    }

    public void OnClickHomeTTO(View view) {
        createActionWithText(TickerEvent.EventType.TYPE_TTO, game.homeTeam.name);
        updateMessageField();
    }

    public void OnClickHomeYellow(View view) {
        createActionWithText(TickerEvent.EventType.TYPE_YELLOW, game.homeTeam.name);
        updateMessageField();
    }

    public void OnClickHomeYellowRed(View view) {
        createActionWithText(TickerEvent.EventType.TYPE_YELLOW_RED, game.homeTeam.name);
        updateMessageField();
    }

    public void OnClickPauseTimer(View view) {
        // gameTimer exists only after enterLiveMode for soccer, and these handlers are only
        // reachable there; sendCurrentAction calls pause with a null view.
        gameTimer.cancel();
        pauseTimerButton.setVisibility(View.GONE);
        playTimerButton.setVisibility(View.VISIBLE);
    }

    public void OnClickPlayTimer(View view) {
        gameTimer.start();
        playTimerButton.setVisibility(View.GONE);
        pauseTimerButton.setVisibility(View.VISIBLE);
    }

    public void OnClickSendMessage(View view) {
        // Only works with a pending event. messagePending is set before any dialog opens.
        if (currentAction == null) {
            return;
        }
        hideKeyboard();
        DebugLog.log(this, "OnClickSendMessage", "Sending message...");
        messagePending = true;

        switch (currentAction.type) {
            // A missed shot first asks for its outcome; applyGoalSelection then re-enters this
            // method with the resolved type to ask for a player.
            case TYPE_NO_GOAL_PLACEHOLDER:
                showGoalSelection();
                return;
            default:
                break;
        }

        //Select the players of the team
        TreeMap<String, RosterPlayer> playerMap = null;
        // Picks the roster whose team name matches the event. The break inside the home branch
        // leaves the switch early. Events with no team, or with a team matching neither side, end
        // with a null map and are sent directly.
        switch (currentAction.type) {
            case TYPE_GOAL:
            case TYPE_MISSED:
            case TYPE_PARRIED:
            case TYPE_YELLOW:
            case TYPE_RED:
            case TYPE_2MIN:
            case TYPE_YELLOW_RED:
            case TYPE_PENALTY_PLACEHOLDER:
            case TYPE_LINEUP:
            case TYPE_SWITCH:
                if (playerLists != null) {
                    if (game.homeTeam.name.equals(currentAction.teamName)) {
                        playerMap = playerLists.homePlayers;
                        break;
                    }
                    if (game.guestTeam.name.equals(currentAction.teamName)) {
                        playerMap = playerLists.guestPlayers;
                    }
                }
                break;
            default:
                break;
        }

        //Penalties can also be given to team staff
        switch (currentAction.type) {
            case TYPE_YELLOW:
            case TYPE_RED:
            case TYPE_2MIN:
            case TYPE_YELLOW_RED:
                if (playerLists != null && playerMap != null) {
                    // The staff are added to a copy, so the team's player map keeps the players alone.
                    playerMap = new TreeMap<>(playerMap);
                    if (game.homeTeam.name.equals(currentAction.teamName)) {
                        playerMap.putAll(playerLists.homeStaff);
                        break;
                    }
                    if (game.guestTeam.name.equals(currentAction.teamName)) {
                        playerMap.putAll(playerLists.guestStaff);
                    }
                }
                break;
            default:
                break;
        }

        switch (currentAction.type) {
            case TYPE_PENALTY_PLACEHOLDER:
                // A penalty with no roster skips the player dialog and goes straight to the
                // outcome dialog.
                if (playerMap == null || playerMap.isEmpty()) {
                    showGoalSelection();
                    return;
                }
                break;
            default:
                break;
        }

        // Any event with a non-empty list asks for a player first; applyPlayerSelection then sends
        // it.
        if (playerMap != null && !playerMap.isEmpty()) {
            showPlayerSelection(playerMap, 1);
            return;
        }
        sendCurrentAction();
    }

    public void OnClickSwapScreen(View view) {
        // next() moves from STATUS_NONE to STATUS_GOALS, so this also opens the first input
        // screen. sendCurrentAction relies on that after resetting the status.
        status = status.next();
        DebugLog.log(this, "OnClickSwapScreen", "New status: " + status.name());
        hideKeyboard();
        // Hides all six rows first so that only the selected pair stays visible; STATUS_NONE
        // leaves them all hidden.
        goalsHomeRow.setVisibility(View.GONE);
        goalsGuestRow.setVisibility(View.GONE);
        penaltiesHomeRow.setVisibility(View.GONE);
        penaltiesGuestRow.setVisibility(View.GONE);
        ttoRow.setVisibility(View.GONE);
        halfTimeRow.setVisibility(View.GONE);

        boolean lightTheme;
        switch (status) {
            case STATUS_GOALS:
                goalsHomeRow.setVisibility(View.VISIBLE);
                goalsGuestRow.setVisibility(View.VISIBLE);
                lightTheme = getResources().getBoolean(R.bool.actionbar_color_light);
                swapButton.setIcon(lightTheme ? R.drawable.ic_soccer_yellowcard_black_36dp
                        : R.drawable.ic_soccer_yellowcard_white_36dp);
                break;
            case STATUS_PENALTIES:
                penaltiesHomeRow.setVisibility(View.VISIBLE);
                penaltiesGuestRow.setVisibility(View.VISIBLE);
                lightTheme = getResources().getBoolean(R.bool.actionbar_color_light);
                swapButton.setIcon(lightTheme ? R.drawable.ic_soccer_whistle_black_36dp
                        : R.drawable.ic_soccer_whistle_white_36dp);
                break;
            case STATUS_TIME:
                ttoRow.setVisibility(View.VISIBLE);
                halfTimeRow.setVisibility(View.VISIBLE);
                lightTheme = getResources().getBoolean(R.bool.actionbar_color_light);
                swapButton.setIcon(lightTheme ? R.drawable.ic_action_goalscorers_light
                        : R.drawable.ic_action_goalscorers);
                break;
            default:
                break;
        }
    }

    /**
     * Each input button stands over its word; the word becomes the button's label, which shows and
     * hides with it.
     */
    private static void tieButtonLabels(View view) {
        if (view instanceof FloatingActionButton) {
            // Expects the label to be the second child of the button's parent.
            view.setTag(R.id.fab_label, ((ViewGroup) view.getParent()).getChildAt(1));
            // Applies the button's current visibility again so the newly tagged label takes the
            // same state.
            view.setVisibility(view.getVisibility());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                tieButtonLabels(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public void OnClickTakeOver(View view) {
        // Takeover is not offered for games that already have a result, nor when no tickerer name
        // is shown.
        if (game.isResult) {
            return;
        }
        if (TextUtils.isEmpty(tickererView.getText())) {
            return;
        }
        // The dialog opens only while the takeover button is visible, which showTakeOverButton
        // ties to the server's canTakeOver flag.
        if (findViewById(R.id.tickerer_takeover) != null
                && findViewById(R.id.tickerer_takeover).getVisibility() != View.GONE) {
            int title = systemTicker ? R.string.dialog_control_ticker_message_title_system
                    : R.string.dialog_control_ticker_message_title;
            String text = systemTicker ? getString(R.string.dialog_control_ticker_message_text_system)
                    : String.format(getString(R.string.dialog_control_ticker_message_text), tickererView.getText());
            CalendarUtils.showMessageDialog(this, title, text, R.string.dialog_yes,
                    (dialog, which) -> onTakeOverConfirmed(dialog, which),
                    R.string.dialog_no, null, 0, null, true, null);
        }
    }

    //endregion

    //region Helpers

    private boolean shouldShowViewers() {
        // The count is shown only when the setting allows it and the game is not report-only.
        return AppSettings.getInstance().show_live_ticker_viewers && !Game.isReportOnly(game);
    }

    private void showPlayerSelection(TreeMap<String, RosterPlayer> playerMap, int numPlayersToReturn) {
        if (currentAction == null) {
            return;
        }
        // The TreeMap keeps its keys sorted, so players lists the roster in key order.
        // applyPlayerSelection maps the checked rows back through this array.
        final RosterPlayer[] players = playerMap.values().toArray(new RosterPlayer[playerMap.size()]);

        // The single-choice list opens with this none entry, so list row n is players[n - 1].
        // Penalties use a wording that covers staff as well as players.
        String[] categories = new String[]{getString(R.string.dialog_select_player_none)};
        switch (currentAction.type) {
            case TYPE_YELLOW:
            case TYPE_RED:
            case TYPE_2MIN:
            case TYPE_YELLOW_RED:
                categories[0] = getString(R.string.dialog_select_player_person_none);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int title;
        switch (currentAction.type) {
            case TYPE_YELLOW:
            case TYPE_RED:
            case TYPE_2MIN:
            case TYPE_YELLOW_RED:
                title = R.string.dialog_select_player_person_title;
                break;
            case TYPE_SWITCH:
                // The same dialog is shown twice for a substitution, and the step number selects
                // the title.
                if (numPlayersToReturn == 2) {
                    title = R.string.dialog_select_player_switch2_title;
                } else {
                    title = R.string.dialog_select_player_switch1_title;
                }
                break;
            default:
                switch (game.group.sport) {
                    case SPORT_SOCCER:
                        title = R.string.dialog_select_player_scorer_title_soccer;
                        break;
                    default:
                        title = R.string.dialog_select_player_scorer_title;
                        break;
                }
                break;
        }
        builder.setTitle(title);
        // The lineup list has no none entry and is multi-choice, so its positions index players
        // directly; every other list preselects row 0.
        switch (currentAction.type) {
            case TYPE_LINEUP:
                builder.setMultiChoiceItems(PlayerIndex.flattenNames(playerMap,
                        new String[]{}), null, null);
                break;
            default:
                builder.setSingleChoiceItems(PlayerIndex.flattenNames(playerMap, categories), 0,
                        null);
                break;
        }
        builder.setPositiveButton(R.string.dialog_ok, (dialog, which) ->
                onPlayerDialogOk(playerMap, players, numPlayersToReturn, dialog, which));
        builder.setNegativeButton(R.string.dialog_cancel, null);
        // The dialog is stored so that losing control can cancel it.
        CalendarUtils.showDialogIfActive(this, playerDialog = builder.create());
    }

    private void onPlayerDialogOk(TreeMap<String, RosterPlayer> playerMap, RosterPlayer[] players,
                                  int numPlayersToReturn, DialogInterface dialog, int which) {
        // Forwards the dialog's OK button to the selection logic.
        applyPlayerSelection(dialog, playerMap, players, numPlayersToReturn);
    }

    private void applyPlayerSelection(DialogInterface dialog, TreeMap<String, RosterPlayer> playerMap,
                                      RosterPlayer[] players, int numPlayersToReturn) {
        // The dialog is closing, so the reference used for cancelling is dropped.
        playerDialog = null;
        if (currentAction == null) {
            return;
        }
        ListView listView = ((AlertDialog) dialog).getListView();

        switch (currentAction.type) {
            case TYPE_PENALTY_PLACEHOLDER:
                //Position 0 is "no player"
                if (listView.getCheckedItemPosition() > 0) {
                    DebugLog.log(this, "showPlayerSelection", "Found player: "
                            + players[listView.getCheckedItemPosition() - 1].name + " at position "
                            + listView.getCheckedItemPosition());
                    // Records the chosen player and then asks for the outcome, which decides the
                    // event type and, for a goal, the score.
                    currentAction.mainPlayer = players[listView.getCheckedItemPosition() - 1];
                } else {
                    currentAction.mainPlayer = null;
                }
                showGoalSelection();
                return;
            case TYPE_LINEUP:
                // Unchecked rows can stay in the array with the value false, so only true values
                // are taken. For example, {0: true, 2: true, 3: false} yields players[0] and
                // players[2].
                SparseBooleanArray checkedPositions = listView.getCheckedItemPositions();
                ArrayList<RosterPlayer> selected = new ArrayList<>();
                for (int i = 0; i < checkedPositions.size(); i++) {
                    if (checkedPositions.valueAt(i)) {
                        DebugLog.log(this, "onClick", "Selection found at " + checkedPositions.keyAt(i));
                        selected.add(players[checkedPositions.keyAt(i)]);
                    }
                }
                currentAction.involvedPlayers = new RosterPlayer[selected.size()];
                currentAction.involvedPlayers = selected.toArray(currentAction.involvedPlayers);
                break;
            case TYPE_SWITCH:
                if (listView.getCheckedItemPosition() > 0) {
                    DebugLog.log(this, "showPlayerSelection", "Found player: "
                            + players[listView.getCheckedItemPosition() - 1].name + " at position "
                            + listView.getCheckedItemPosition());
                    // The first pick becomes mainPlayer and the dialog reopens for the second
                    // player, which goes into involvedPlayers[0]. Picking none at either step
                    // sends the event with mainPlayer cleared.
                    if (numPlayersToReturn == 1) {
                        //First player chosen, ask for the second one
                        currentAction.mainPlayer = players[listView.getCheckedItemPosition() - 1];
                        showPlayerSelection(playerMap, 2);
                        return;
                    }
                    currentAction.involvedPlayers = new RosterPlayer[1];
                    currentAction.involvedPlayers[0] = players[listView.getCheckedItemPosition() - 1];
                    break;
                }
                currentAction.mainPlayer = null;
                break;
            default:
                // With the none row chosen, mainPlayer is left as it was.
                if (listView.getCheckedItemPosition() > 0) {
                    currentAction.mainPlayer = players[listView.getCheckedItemPosition() - 1];
                }
                break;
        }

        sendCurrentAction();
    }

    private void showGoalSelection() {
        if (currentAction == null) {
            return;
        }

        // Only the two placeholder types are routed here. The list order fixes which index
        // applyGoalSelection reads as each outcome.
        String[] categories = null;
        switch (currentAction.type) {
            case TYPE_PENALTY_PLACEHOLDER:
                switch (game.group.sport) {
                    case SPORT_SOCCER:
                        categories = new String[]{
                                getString(R.string.dialog_select_goal_scored),
                                getString(R.string.dialog_select_goal_parried),
                                getString(R.string.dialog_select_goal_missed_soccer)
                        };
                        break;
                    default:
                        categories = new String[]{
                                getString(R.string.dialog_select_goal_scored),
                                getString(R.string.dialog_select_goal_parried),
                                getString(R.string.dialog_select_goal_missed)
                        };
                        break;
                }
                break;
            case TYPE_NO_GOAL_PLACEHOLDER:
                switch (game.group.sport) {
                    case SPORT_SOCCER:
                        categories = new String[]{
                                getString(R.string.dialog_select_goal_missed_soccer),
                                getString(R.string.dialog_select_goal_parried)
                        };
                        break;
                    default:
                        categories = new String[]{
                                getString(R.string.dialog_select_goal_missed),
                                getString(R.string.dialog_select_goal_parried)
                        };
                        break;
                }
                break;
        }

        //Show the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_select_goal_title);
        builder.setSingleChoiceItems(categories, 0, null);
        // OK resolves the placeholder type in applyGoalSelection.
        builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> onGoalDialogOk(dialog, which));
        builder.setNegativeButton(R.string.dialog_cancel, null);
        CalendarUtils.showDialogIfActive(this, goalDialog = builder.create());
    }

    private void onGoalDialogOk(DialogInterface dialog, int which) {
        applyGoalSelection(dialog);
    }

    private void applyGoalSelection(DialogInterface dialog) {
        // The outcome dialog is closing, so the reference used for cancelling is dropped.
        goalDialog = null;
        if (currentAction == null) {
            return;
        }
        ListView listView = ((AlertDialog) dialog).getListView();

        switch (currentAction.type) {
            case TYPE_PENALTY_PLACEHOLDER:
                // Indexes follow the order of the categories built in showGoalSelection; reordering
                // those strings changes which outcome is recorded.
                switch (listView.getCheckedItemPosition()) {
                    case 0: //Goal
                        // Rebuilds the working score from the committed score plus one for the
                        // penalty taker's team. For example, committed 20:18 with a home penalty
                        // scored gives 21:18.
                        homeScore = game.score.homeGoals;
                        guestScore = game.score.awayGoals;
                        if (game.homeTeam.name.equals(currentAction.teamName)) {
                            homeScore++;
                        } else if (game.guestTeam.name.equals(currentAction.teamName)) {
                            guestScore++;
                        }
                        // homeScoreView and guestScoreView will be updated when the action is sent
                        currentAction.homeGoals = homeScore;
                        currentAction.awayGoals = guestScore;
                        currentAction.type = TickerEvent.EventType.TYPE_PENALTY_GOAL;
                        break;
                    case 1: //Parried
                        currentAction.type = TickerEvent.EventType.TYPE_PENALTY_PARRIED;
                        break;
                    case 2: //Missed
                        currentAction.type = TickerEvent.EventType.TYPE_PENALTY_MISSED;
                        break;
                }
                break;
            case TYPE_NO_GOAL_PLACEHOLDER:
                switch (listView.getCheckedItemPosition()) {
                    case 0: //Missed
                        currentAction.type = TickerEvent.EventType.TYPE_MISSED;
                        break;
                    case 1: //Parried
                        currentAction.type = TickerEvent.EventType.TYPE_PARRIED;
                        break;
                }
                //Continue with the player selection
                OnClickSendMessage(null);
                return;
        }

        sendCurrentAction();
    }

    private void sendCurrentAction() {
        if (currentAction == null) {
            return;
        }
        DebugLog.log(this, "sendMessage", "Sending message...");

        // With an empty list, the local clock in seconds becomes the sync point for the next
        // download.
        if (actions.size() == 0) {
            //Set timestamp (if the first message is sent)
            timestamp = System.currentTimeMillis() / 1000;
        }

        // The event goes to the head of actions and of listEntries, so both lists stay aligned,
        // and the list scrolls to the top where the event now shows.
        actions.add(0, currentAction);
        new LiveTickerUploadTask(this, game).execute(currentAction);
        addEntryToList(currentAction);
        actionAdapter.notifyDataSetChanged();
        actionList.smoothScrollToPosition(0);

        switch (currentAction.type) {
            case TYPE_GOAL:
            case TYPE_PENALTY_GOAL:
                // For goals, the working score becomes the committed score that later score
                // displays read.
                currentAction.homeGoals = homeScore;
                currentAction.awayGoals = guestScore;
                game.score.homeGoals = homeScore;
                game.score.awayGoals = guestScore;
                break;
            case TYPE_HALFTIME:
                // Later events belong to the next period; for soccer the clock is paused at
                // halftime.
                half++;
                //Soccer: stop timer
                switch (game.group.sport) {
                    case SPORT_SOCCER:
                        OnClickPauseTimer(null);
                        break;
                    default:
                        break;
                }
                break;
            case TYPE_END:
                // Ending the game hides input and re-evaluates the menu, where the result upload
                // item may now appear.
                gameOver = true;
                //Hide screen for entering update actions
                findViewById(R.id.liveticker_actions).setVisibility(View.GONE);
                invalidateOptionsMenu();

                //Soccer: stop timer
                switch (game.group.sport) {
                    case SPORT_SOCCER:
                        OnClickPauseTimer(null);
                        break;
                    default:
                        break;
                }
                break;
        }
        // Resets the large score views to the committed score, which drops any unsent edits.
        updateScoreViews(true);

        // Clearing currentAction lets the next server answer overwrite the working score again.
        currentAction = null;
        messageField.setText("");
        setSendEnabled(false);

        //Hide empty view
        findViewById(R.id.info_noticker).setVisibility(View.GONE);

        //Reset status
        status = GameStatus.STATUS_NONE;
        // Advances from STATUS_NONE to STATUS_GOALS, so input returns to the goals screen after
        // every send.
        OnClickSwapScreen(null);
    }

    private void createAction(TickerEvent.EventType type) {
        // Plain event with only the period and the minute.
        currentAction = new TickerEvent(type, half, timePicker.getValue());
    }

    private void createActionWithText(TickerEvent.EventType type, String teamName) {
        // Event bound to a team, which OnClickSendMessage uses to pick the roster.
        currentAction = new TickerEvent(type, half, timePicker.getValue(), teamName);
    }

    private void createGoalAction(TickerEvent.EventType type, String teamName, int homeGoals, int awayGoals) {
        // Event carrying a score. For goals, sendCurrentAction overwrites that score again with
        // the working score.
        currentAction = new TickerEvent(type, half, timePicker.getValue(), teamName, homeGoals,
                awayGoals);
    }

    private void OnTimePicked(NumberPicker picker, int scrollState) {
        // Keeps the pending event's minute in step with the picker and updates its preview.
        if (currentAction != null) {
            currentAction.minute = timePicker.getValue();
        }
        updateMessageField();
    }

    private void rebuildList() {
        DebugLog.log(this, "rebuildList", "Rebuilding list with " + actions.size() + " entries...");
        // Walks actions from oldest to newest and inserts each entry at index 0, so listEntries
        // ends newest first like actions. For example, actions [c, b, a] is added as a, b, c and
        // yields [c, b, a].
        listEntries.clear();
        for (int i = actions.size() - 1; i >= 0; i--) {
            addEntryToList(actions.get(i));
        }
    }

    private void addEntryToList(TickerEvent action) {
        HashMap<String, Object> map = new HashMap<>();
        String messageText = action.buildText(game.group.sport);
        map.put("content", messageText);
        // The period as a string serves as the header key, so events of one period are grouped
        // under one header.
        map.put("category", "" + action.period);
        String categoryText = String.format(getString(R.string.ticker_header_halftime),
                action.period);
        map.put("categoryText", categoryText);
        // Type and status are stored by enum name; the sport is stored as its string form.
        map.put("type", action.type.name());
        map.put("status", action.status.name());
        map.put("sport", "" + game.group.sport);
        listEntries.add(0, map);
    }

    private void resendFailedActions() {
        // Only one resend runs at a time; onActionsUploaded clears the guard.
        if (uploadTask != null) {
            return;
        }

        DebugLog.log(this, "reprocessFailedActions", "Collecting...");

        //Collect all items
        int count = 0;
        for (TickerEvent action : actions) {
            if (action.status == TickerEvent.Status.STATUS_ERROR) {
                count++;
            }
        }
        for (TickerEvent action : unsentActions) {
            if (action.status == TickerEvent.Status.STATUS_ERROR) {
                count++;
            }
        }
        TickerEvent[] unsent = new TickerEvent[count];

        int i = 0;
        for (TickerEvent action : actions) {
            if (action.status == TickerEvent.Status.STATUS_ERROR) {
                unsent[i++] = action;
            }
        }
        for (TickerEvent action : unsentActions) {
            if (action.status == TickerEvent.Status.STATUS_ERROR) {
                unsent[i++] = action;
            }
        }

        DebugLog.log(this, "reprocessFailedActions", "Processing...");

        uploadTask = new LiveTickerUploadTask(this, game);
        uploadTask.execute(unsent);
    }

    private void updateScoreViews(boolean updateLargeViews) {
        // The small views always show the committed score; the large views are overwritten only on
        // request, so edits in progress stay visible.
        homeTeamScoreView.setText(String.valueOf(game.score.homeGoals));
        guestTeamScoreView.setText(String.valueOf(game.score.awayGoals));
        if (updateLargeViews) {
            homeScoreView.setText(String.valueOf(game.score.homeGoals));
            guestScoreView.setText(String.valueOf(game.score.awayGoals));
        }
    }

    private void updateScores(int home, int guest, int halfTimeHome, int halfTimeGuest) {
        // The server score and the half-time score replace the game's values outright.
        game.score.homeGoals = home;
        game.score.awayGoals = guest;
        game.halfTimeScore.homeGoals = halfTimeHome;
        game.halfTimeScore.awayGoals = halfTimeGuest;

        //Only overwrite the edited score if no action is being entered
        boolean updateLargeViews = currentAction == null;
        if (updateLargeViews) {
            homeScore = home;
            guestScore = guest;
        }
        updateScoreViews(updateLargeViews);
    }

    private void hideKeyboard() {
        // Focus is moved to the send button before the soft keyboard is dismissed.
        messageField.clearFocus();
        sendButton.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageField.getWindowToken(), 0);
    }

    private void updateMessageField() {
        if (currentAction == null) {
            return;
        }

        // The event text is HTML and is rendered with Html.fromHtml. A null text leaves the field
        // and the send button unchanged.
        String newMessage = currentAction.buildText(game.group.sport);

        DebugLog.log(this, "updateMessageField", "Updating message field with message: " + newMessage);
        if (newMessage != null) {
            // Setting the text also fires the TextWatcher, which enables sending because the text
            // is not empty.
            messageField.setText(Html.fromHtml(newMessage));
            hideKeyboard();
            setSendEnabled(true);
        }
    }

    private void setSendEnabled(boolean enabled) {
        // The button color reflects the enabled state: the background color when enabled, dark
        // gray when disabled.
        sendButton.setEnabled(enabled);
        if (enabled) {
            sendButton.setColorNormalResId(R.color.background);
        } else {
            sendButton.setColorNormalResId(android.R.color.darker_gray);
        }
    }

    private void showTakeOverButton(boolean visible) {
        // Layouts without the takeover button are skipped.
        if (findViewById(R.id.tickerer_takeover) != null) {
            findViewById(R.id.tickerer_takeover).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void updateTickerer(String tickerer, boolean canTakeOver) {
        // The tickerer row appears only while read-only and a name is given, and "SYSTEM" is shown
        // only if takeover is possible. For example, "SYSTEM" with canTakeOver false hides the
        // row, and enterLiveMode hides it by passing null.
        systemTicker = "SYSTEM".equals(tickerer);
        if (!isLive() && !TextUtils.isEmpty(tickerer)) {
            if (!systemTicker || canTakeOver) {
                tickererView.setText(systemTicker ? getString(R.string.ticker_system) : tickerer);
                if (findViewById(R.id.tickerer_row) != null) {
                    findViewById(R.id.tickerer_row).setVisibility(View.VISIBLE);
                }
                return;
            }
        }
        if (findViewById(R.id.tickerer_row) != null) {
            findViewById(R.id.tickerer_row).setVisibility(View.GONE);
        }
    }

    private void updateViewers(int viewers) {
        // The count is written into a view if the layout has one, otherwise into the title.
        if (!shouldShowViewers()) {
            return;
        }
        if (viewersView == null) {
            setTitle(getString(R.string.title_activity_liveticker) + " ("
                    + getString(R.string.ticker_viewers) + " " + viewers + " "
                    + getString(R.string.ticker_online) + ")");
        } else {
            viewersView.setText(String.valueOf(viewers));
            if (findViewById(R.id.viewers_row) != null) {
                findViewById(R.id.viewers_row).setVisibility(View.VISIBLE);
            }
        }
    }

    private void advanceMinute() {
        // Called once a minute by the soccer clock. The picker clamps the value at its maximum.
        timePicker.setValue(timePicker.getValue() + 1);
    }

    protected void refresh() {
        // While live, failed uploads are retried first. The poll timer is cancelled because the
        // download answer re-arms it.
        if (isLive()) {
            resendFailedActions();
        }
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        startDownload();
    }

    private void startDownload() {
        //Check if there's a download task
        if (downloadTask != null) {
            return;
        }
        DebugLog.log(this, "downloadActions", "Downloading actions...");

        //Hide empty view and connection warning view
        findViewById(R.id.connection_warning).setVisibility(View.GONE);
        findViewById(R.id.info_noticker).setVisibility(View.GONE);

        // The sponsor loading screen covers only the load before the ticker has started.
        if (!tickerStarted) {
            CalendarUtils.showSponsorScreenWithType(this, game.group.teamLoadingSponsors, true, game.group.sport);
        }

        startRefreshAnimation();

        DebugLog.log(this, "downloadActions", "ts: " + timestamp);
        // The saved timestamp limits the answer to changes since the last sync; zero asks for
        // everything.
        downloadTask = new LiveTickerActionsTask(this, game, true, timestamp);
        downloadTask.execute();
    }

    private void startRefreshAnimation() {
        //Simulate refreshing animation
        if (refreshIcon != null && refreshMenuItem != null) {
            refreshIcon.startAnimation(refreshAnimation);
            refreshMenuItem.setActionView(refreshIcon);
        }
    }

    private void clearRefreshAnimation() {
        // Safe to call before the menu exists; removing the action view brings back the plain menu
        // icon.
        if (refreshMenuItem == null) {
            return;
        }

        View view = refreshMenuItem.getActionView();
        //Stop refresh animation
        if (view != null) {
            view.clearAnimation();
        }
        refreshMenuItem.setActionView(null);
    }

    private void enterLiveMode(boolean isLive) {
        // Marks the ticker started for both outcomes, which ends the one-time setup in
        // updateLiveState.
        tickerStarted = true;

        if (isLive) {
            status = GameStatus.STATUS_GOALS;
            //Display screen for entering live actions
            findViewById(R.id.liveticker_actions).setVisibility(View.VISIBLE);
            if (actions.size() > 0) {
                // The picker continues from the minute of the newest event.
                timePicker.setValue(actions.get(0).minute);
            }
            invalidateOptionsMenu();
            // Passing null hides the tickerer row, since this device now holds the ticker.
            updateTickerer(null, true);
            rebuildAndNotify();
        }

        // Polling starts in both modes, except for report-only games.
        scheduleRefresh();

        //Soccer: schedule timer
        switch (game.group.sport) {
            case SPORT_SOCCER:
                // A sixty-second countdown with one tick per interval; onFinish advances the
                // minute and restarts it, forming a repeating one-minute clock. It is created
                // stopped and starts on the play button or in onResume.
                gameTimer = new CountDownTimer(60 * 1000, 60 * 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        advanceMinute();
                        gameTimer.start();
                    }
                };
                break;
            default:
                break;
        }
    }

    private void scheduleRefresh() {
        // The timer is created once per activity and never for report-only games, which are
        // therefore never polled.
        if (!Game.isReportOnly(game) && refreshTimer == null) {
            //Refresh every 10 seconds
            refreshTimer = new CountDownTimer(10 * 1000, 10 * 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    DebugLog.log(this, "onFinish", "Countdown finished");
                    refresh();
                }
            };
        }
        if (refreshTimer != null) {
            // Cancelling before starting restarts the countdown, so each call sets the next poll
            // ten seconds from now.
            refreshTimer.cancel();
            refreshTimer.start();
        }
    }

    private void rebuildAndNotify() {
        rebuildList();
        actionAdapter.notifyDataSetChanged();
    }

    private void onTakeOverConfirmed(DialogInterface dialog, int which) {
        // The screen goes live locally first; LiveTickerControlTask then asks the server for
        // control.
        enterLiveMode(true);
        new LiveTickerControlTask(this, game).execute();
    }

    private void updateAfterSync(String tickerer, boolean canTakeOver, boolean gameOver) {
        // The gameOver parameter shadows the field, hence the explicit this below.
        updateLiveState(tickerer != null, canTakeOver);

        if (gameOver) {
            this.gameOver = true;
            // A server-reported end hides input only while this device holds the ticker.
            if (isLive()) {
                findViewById(R.id.liveticker_actions).setVisibility(View.GONE);
                invalidateOptionsMenu();
            }
        }
    }

    private void showConnectionWarning() {
        findViewById(R.id.connection_warning).setVisibility(View.VISIBLE);
    }

    private void finishRefresh() {
        // Posted with a delay, so the activity may be finishing by the time it runs.
        if (!isFinishing()) {
            clearRefreshAnimation();
        }
    }

    //endregion

    enum GameStatus {
        /**
         * Ordinal 0 means read-only. onSaveInstanceState and onRestoreInstanceState depend on this
         * ordinal order.
         */
        STATUS_NONE,
        STATUS_GOALS,
        STATUS_PENALTIES,
        STATUS_TIME;

        //Cycles through the input screens, skipping STATUS_NONE
        public GameStatus next() {
            // For example, GOALS (1) goes to PENALTIES (2) and then TIME (3). Index 4 is past the
            // end and wraps to 1, GOALS, and NONE (0) also leads to GOALS.
            int nextIndex = ordinal() + 1;
            return values()[nextIndex < values().length ? nextIndex : 1];
        }
    }
}
