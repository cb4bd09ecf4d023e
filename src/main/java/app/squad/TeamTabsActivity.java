/*
 * Shows one team's data in swipeable tabs, with a team picker that is either a sidebar list or an
 * action-bar spinner, for subclasses that supply the layout, state, pager adapter and navigation
 * helper. onCreate wires the pager and tab strip and then creates a BasePresenter from prefKey;
 * loads, reloads and team changes go through that presenter. The ScreenView overrides resetViews
 * and renderViews rebuild the list adapters and show the pager. The first render may show a
 * one-time favourites dialog or a feedback prompt, and it may sync calendar entries for the
 * current team. Calendar buttons check permissions and then run CalendarSyncTask with the commands
 * "create", "update", "delete" or "unlink"; the CalendarCallback methods report the result.
 */
package app.squad;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;
import app.display.AppSettings;
import app.display.AppState;
import app.display.AppSession;
import app.display.BackgroundImages;
import app.display.BasePresenter;
import app.display.PreferenceHelper;
import app.display.ScreenView;
import app.fragments.MainPagerAdapter;
import app.fragments.ScheduleFragment;
import app.league.loader.CalendarCallback;
import app.league.loader.CalendarSyncTask;
import app.model.TeamGroup;
import app.model.TeamBackground;
import app.navigation.NavigationHelper;
import app.ui.ResultsAdapter;
import app.ui.SelectedSportAdapter;
import app.ui.SportSpinnerAdapter;
import app.ui.StickyHeaderSimpleAdapter;
import app.ui.StripedAdapter;

import de.renritia.activity.Application;
import de.renritia.activity.BaseDrawerActivity;
import de.renritia.activity.GoalscorersActivity;
import de.renritia.activity.SquadPlayersActivity;
import de.renritia.activity.SquadStaffActivity;
import de.renritia.fcm.FCMController;
import de.renritia.widget.PagerSlidingTabStrip;
import de.tvoppum.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Subclasses must assign layoutResId and prefKey before calling super.onCreate, because onCreate
 * reads them for setContentView and for the presenter.
 */
public abstract class TeamTabsActivity extends BaseDrawerActivity implements AdapterView.OnItemSelectedListener, ScreenView, CalendarCallback {

    /**
     * Activity-private preferences from getPreferences; selectTeam writes the chosen team index
     * here.
     */
    protected SharedPreferences preferences;
    protected ViewPager viewPager;
    protected MainPagerAdapter pagerAdapter;
    protected PagerSlidingTabStrip tabStrip;
    protected NavigationHelper navigationHelper;
    /**
     * Created as the last step of onCreate, so any code that reaches it before then finds null.
     */
    protected BasePresenter teamController;

    protected int layoutResId;
    protected String prefKey;
    private Point screenSize;
    private DisplayMetrics displayMetrics;
    /**
     * Changes only when the pager leaves or enters a ScheduleFragment page, so that fragment's
     * refresh timer can be stopped later; it is saved and restored with the instance state.
     */
    private int currentFragmentIndex;

    /**
     * Built on the first resetViews call and then reused; later calls swap their key and view-id
     * mappings in place.
     */
    public StickyHeaderSimpleAdapter standingsAdapter;
    public StickyHeaderSimpleAdapter resultsAdapter;
    public StickyHeaderSimpleAdapter scheduleAdapter;

    /**
     * Restored from the saved instance state; the calendar add and remove handlers set
     * scheduleScrollPosition to the schedule's size.
     */
    public int standingsScrollPosition;
    public int scheduleScrollPosition;
    public int resultsScrollPosition;


    public void OnClickReloadSquadImage(View view) {
        // Re-renders the pager with the refreshing flag set, as renderViews does.
        updateViewPager(true);
    }

    public void OnClickConnectionWarning(View view) {
        teamController.reloadDataFromServer(false);
    }

    public void OnClickCancelRefresh(View view) {
        DebugLog.log(this, "OnClickCancelRefresh", "Refresh cancelled");
        // The loading is cancelled first, and then the non-initial server-response path runs so
        // the screen gets broadcastRefresh rather than broadcastReconfigure.
        getState().cancelLoading(true);
        Toast.makeText(this, R.string.dialog_reload_cancelled, Toast.LENGTH_SHORT).show();

        onDataFromServer(false);
    }

    public void OnClickStaff(View view) {
       openSquadScreen(SquadStaffActivity.class);
    }

    public void OnClickPlayers(View view) {
        openSquadScreen(SquadPlayersActivity.class);
    }

    public void OnClickGoalscorers(View view) {
        openSquadScreen(GoalscorersActivity.class);
    }

    /**
     * Does nothing until team details with a squad are loaded; the squad goes to the target screen
     * under the extra key package name plus ".squad".
     */
    public void openSquadScreen(Class<? extends SquadPagerActivity> activityClass) {
        if (getState().teamDetails == null || getState().teamDetails.getSquad() == null) {
            return;
        }
        Intent intent = new Intent(this, activityClass);
        intent.putExtra(getPackageName() + ".squad", getState().teamDetails.getSquad());
        startActivity(intent);
    }

    @Override
    public abstract AppState getState();

    /**
     * Selects the last entry of the picker list. With teams A and B the list is [A, B,
     * favourites], so index 2 selects favourites; with one team it is [A] and the index is 0; a
     * null list gives index 0.
     */
    protected void refreshTeamSelection(boolean setupNavigation, boolean refresh) {
        String[] teams = getFavoriteAwareTeamNames();
        if (teams == null) {
            selectTeam(0);
        } else {
            selectTeam(teams.length - 1);
        }
        if (setupNavigation) {
            setupTeamNavigation();
        }
        if (refresh) {
            teamController.loadLeagues(true);
        }
    }

    @Override
    protected boolean isRefreshAllowed() {
        return false;
    }

    /**
     * A changed team list resets the selection to the first team before the leagues load, so the
     * old currentTeamIndex is not used against the new list.
     */
    @Override
    protected void reconfigure() {
        super.reconfigure();

        if (getState().teamsChanged) {
            resetTeamSelection();
        }
        teamController.loadLeagues(true);
    }

    /**
     * Follows the same steps as reconfigure: reset the selection if the teams changed, then load
     * the leagues.
     */
    @Override
    protected void reloadState() {
        super.reloadState();

        if (getState().teamsChanged) {
            resetTeamSelection();
        }
        teamController.loadLeagues(true);
    }

    /**
     * Does nothing until onCreate has set the adapter, the pager and the tab strip.
     */
    protected void updateViewPager(boolean fromScratch) {
        if (pagerAdapter == null || viewPager == null || tabStrip == null) {
            return;
        }
        DebugLog.log(this, "updateViewPager", pagerAdapter.getCount() + " items in view pager, current selection: " + viewPager.getCurrentItem());
        pagerAdapter.setRefreshing(fromScratch);
        // Page 3 is left for the first page when the shared AppState instance has no squad loaded.
        if (viewPager.getCurrentItem() == 3 && (AppState.getInstance().teamDetails == null || AppState.getInstance().teamDetails.getSquad() == null)) {
            viewPager.setCurrentItem(0);
        }
        viewPager.getAdapter().notifyDataSetChanged();
        // Tabs stretch to the strip's width when there are three or fewer of them, or on large or
        // landscape screens.
        tabStrip.setShouldExpand(pagerAdapter.getCount() <= 3 || CalendarUtils.isLargeScreen() || CalendarUtils.isLandscape());
        tabStrip.notifyDataSetChanged();
    }
    
    public void OnAddAllToCalendarClick(View view) {
        // Request codes 1 and 2 are matched in onRequestPermissionsResult, which calls this
        // handler again once the permission is granted; each missing permission therefore ends the
        // call, and the flow resumes on the retry.
        if (!CalendarUtils.requestPermissionIfNeeded(this, Manifest.permission.WRITE_CALENDAR, 1)) {
            return;
        }
        if (!CalendarUtils.requestPermissionIfNeeded(this, Manifest.permission.READ_CALENDAR, 1)) {
            return;
        }
        // Set to the number of schedule rows, which is one past the index of the last row.
        scheduleScrollPosition = getState().schedule.size();
        // With includeForeignGames set, no question is asked and all games are added.
        if (getState().includeForeignGames) {
            pickCalendarForEntries(true);
        } else {
            final TeamGroup team;
            if ((team = getState().getCurrentTeam()) == null) {
                return;
            }
            // "Yes" adds only the club's own games and removes the team from the foreign-games
            // list; "No" adds all games of the league and puts the team on that list.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.dialog_create_all_calendar_entries))
                    .setMessage(getString(R.string.dialog_create_all_calendar_entries_text))
                    .setPositiveButton(R.string.dialog_yes, (dialog, which) -> addAllWithoutForeignGames(team, dialog, which))
                    .setNeutralButton(R.string.dialog_no, (dialog, which) -> addAllWithForeignGames(team, dialog, which));
            builder.create().show();
        }
    }

    private void addAllWithoutForeignGames(TeamGroup team, DialogInterface dialog, int which) {
        // Takes the team's group id off the saved foreign-games list before the calendar chooser
        // opens.
        PreferenceHelper.removeFromList(getString(R.string.save_calendar_foreign_games), team.groupID, new ArrayList<>());
        pickCalendarForEntries(false);
    }

    private void addAllWithForeignGames(TeamGroup team, DialogInterface dialog, int which) {
        // Puts the team's group id on the saved foreign-games list before the chooser opens with
        // foreign games included.
        PreferenceHelper.addToList(getString(R.string.save_calendar_foreign_games), team.groupID, new ArrayList<>());
        pickCalendarForEntries(true);
    }

    public void OnRemoveAllFromCalendarClick(View view) {
        // Removal needs only the write permission; request code 2 brings the flow back here once
        // it is granted.
        if (!CalendarUtils.requestPermissionIfNeeded(this, Manifest.permission.WRITE_CALENDAR, 2)) {
            return;
        }
        scheduleScrollPosition = getState().schedule.size();
        TeamGroup team;
        if ((team = getState().getCurrentTeam()) == null) {
            return;
        }
        // "Yes" deletes the entries, "No" only unlinks the team, and "Cancel" does nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_delete_calendar_entries))
                .setMessage(getString(R.string.dialog_delete_calendar_entries_text))
                .setPositiveButton(R.string.dialog_yes, (dialog, which) -> deleteCalendarEntries(team, dialog, which))
                .setNeutralButton(R.string.dialog_no, (dialog, which) -> unlinkCalendarTeam(team, dialog, which))
                .setNegativeButton(R.string.dialog_cancel, null);
        builder.create().show();
    }

    private void unlinkCalendarTeam(TeamGroup team, DialogInterface dialog, int which) {
        // Unlink and delete pass a null games list; only "create" and "update" pass
        // teamDetails.games.
        new CalendarSyncTask(getApplicationContext(), this, null).execute("unlink", team.groupID);
    }

    private void deleteCalendarEntries(TeamGroup team, DialogInterface dialog, int which) {
        new CalendarSyncTask(getApplicationContext(), this, null).execute("delete", team.groupID);
    }

    @Override
    public void onDataLoaded(boolean playerImages) {
        // After a load the pager may have fewer pages than the selected index, so the selection
        // falls back to the first page.
        if (viewPager.getCurrentItem() >= pagerAdapter.getCount()) {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    public void resetViews() {
        boolean oldLayout = getState().useOldLayout;
        // Landscape always picks the classic layout; otherwise the stored standings-layout
        // preference decides. For the header, the old-layout flag outranks the classic choice: old
        // and landscape gives the old header with the legacy row.
        boolean classicLayout = CalendarUtils.isLandscape() || PreferenceHelper.getString(getString(R.string.pref_key_standings_layout), getString(R.string.pref_default_standings_layout)).equals(getString(R.string.pref_entryValue_standings_layout_classic));
        int headerStandingsLayout = oldLayout ? R.layout.fragment_standings_header_old : classicLayout
                    ? R.layout.fragment_standings_header_legacy : R.layout.fragment_standings_header;
        int rowStandingsLayout = classicLayout ? R.layout.fragment_standings_row_legacy : R.layout.fragment_standings_row;
        int headerResultsLayout = oldLayout ? R.layout.fragment_results_header_old : R.layout.fragment_results_header;
        int headerScheduleLayout = oldLayout ? R.layout.fragment_schedule_header_old : R.layout.fragment_schedule_header;
        String SECTION = "leagueName";

        String TEAM = "team.name";
        String HOME = "homeTeam.name";
        String AWAY = "guestTeam.name";

        // The favourites entry shows each team's favoriteName and groups results and the schedule
        // by date instead of by league name.
        if (getState().isFavoritesSelected()) {
            TEAM = "team.favoriteName";
            HOME = "homeTeam.favoriteName";
            AWAY = "guestTeam.favoriteName";
            SECTION = "date";
            headerResultsLayout = oldLayout ? R.layout.fragment_results_header_favorites_old : R.layout.fragment_results_header_favorites;
            headerScheduleLayout = oldLayout ? R.layout.fragment_schedule_header_favorites_old : R.layout.fragment_schedule_header_favorites;
        }
        // Each key maps to the view id at the same index in standingsIds. The two arrays must keep the
        // same length and order.
        String[] standingsKeys = new String[]{"place", TEAM, "games", "wins", "draws", "loses", "goals", "goalDifference", "scores", "leagueName"};
        int[] standingsIds = new int[]{R.id.place, R.id.teamName, R.id.games, R.id.wins, R.id.draws, R.id.loses, R.id.goals, R.id.goalDifference, R.id.scores, R.id.league};
        // A new standings adapter is built only when there is none or the row layout differs;
        // otherwise the keys, ids and header layout are updated on the existing adapter. The
        // standings header key stays "leagueName" in every case.
        if (standingsAdapter == null || standingsAdapter.getItemLayoutRes() != rowStandingsLayout) {
            standingsAdapter = new StripedAdapter(this, getState().standings, headerStandingsLayout, rowStandingsLayout, standingsKeys, standingsIds, "leagueName");
        } else {
            standingsAdapter.setFromKeys(standingsKeys);
            standingsAdapter.setToIds(standingsIds);
            standingsAdapter.setHeaderLayoutRes(headerStandingsLayout);
        }

        // SECTION is bound to R.id.league and also serves as the header key, so in favourites mode
        // the date fills both the row's league view and the section header.
        String[] res = new String[]{"date", "time", HOME, AWAY, "score", SECTION};
        int[] rids = new int[]{R.id.date, R.id.time, R.id.homeTeam, R.id.guestTeam, R.id.score, R.id.league};
        if (resultsAdapter == null) {
            resultsAdapter = new ResultsAdapter(this, getState().results, headerResultsLayout, R.layout.fragment_results_row, res, rids, SECTION, false, false);
        } else {
            resultsAdapter.setFromKeys(res);
            resultsAdapter.setToIds(rids);
            resultsAdapter.setHeaderLayoutRes(headerResultsLayout);
            resultsAdapter.setHeaderKey(SECTION);
        }

        // The schedule binds referee, address and judges on top of the result fields, and passes
        // true as the last ResultsAdapter flag where results pass false.
        String[] sche = new String[]{"date", "time", HOME, AWAY, "score", "referee", "address", "judges", SECTION};
        int[] schids = new int[]{R.id.date, R.id.time, R.id.homeTeam, R.id.guestTeam, R.id.score, R.id.referee, R.id.address, R.id.judges, R.id.league};
        if (scheduleAdapter == null) {
            scheduleAdapter = new ResultsAdapter(this, getState().schedule, headerScheduleLayout, R.layout.fragment_schedule_row, sche, schids, SECTION, false, true);
        } else {
            scheduleAdapter.setFromKeys(sche);
            scheduleAdapter.setToIds(schids);
            scheduleAdapter.setHeaderLayoutRes(headerScheduleLayout);
            scheduleAdapter.setHeaderKey(SECTION);
        }
    }

    @Override
    public void renderViews() {
        DebugLog.log(this, "onViewsReloaded", "Views reloaded, preparing for rendering...");
        // Clears the pending flag, shows the pager and hides the warning views, then shows at most
        // one dialog: the feedback prompt only when no favourites dialog was opened.
        getState().renderPending = false;
        updateViewPager(true);
        viewPager.destroyDrawingCache();
        updateWatermark();
        findViewById(R.id.connection_warning).setVisibility(View.GONE);
        findViewById(R.id.data_warning).setVisibility(View.GONE);
        findViewById(R.id.info_endedtesting).setVisibility(View.GONE);
        findViewById(R.id.pager).setVisibility(View.VISIBLE);

        DebugLog.log(this, "onViewsReloaded", "Finished rendering views");
        if (!maybeShowFavoriteDialog()) {
            maybeShowFeedbackDialog();
        }

        TeamGroup team;
        if ((team = getState().getCurrentTeam()) == null) {
            return;
        }
        // The sync goes ahead only if the favourites entry is not selected, some calendar entries
        // are saved, and removeFromList returns true for this team's id on the updated-leagues
        // list.
        if (getState().isFavoritesSelected() || PreferenceHelper.getValue(getString(R.string.save_calendar_entries)).length() <= 0 ||
                !PreferenceHelper.removeFromList(getString(R.string.save_calendar_updated_leagues), team.groupID, new ArrayList<>())) {
            return;
        }
        syncCalendarUpdates();
    }

    private void syncCalendarUpdates() {
        // Without write permission the update is skipped; this path does not request the
        // permission.
        if (!CalendarUtils.hasPermission(this, Manifest.permission.WRITE_CALENDAR)) {
            return;
        }
        TeamGroup team = getState().getCurrentTeam();
        if (team == null || getState().teamDetails == null) {
            return;
        }
        new CalendarSyncTask(getApplicationContext(), this, getState().teamDetails.games).execute("update", team.groupID);
    }

    /**
     * Returns true when the dialog opened, which tells renderViews to skip the feedback prompt.
     */
    private boolean maybeShowFavoriteDialog() {
        if (AppSession.dialogsDisabled) {
            return false;
        }

        // Shown once, and only when more than one team exists.
        if (PreferenceHelper.isFlagSet(getString(R.string.save_favorite_team_shown)) || AppState.getInstance().teams == null || AppState.getInstance().teams.length <= 1) {
            return false;
        }

        // "~~~" is the separator saveFavoriteTeams joins ids with, so its presence means two or
        // more favourites are already stored.
        if (PreferenceHelper.getString(getString(R.string.pref_key_list_favorites), "").contains("~~~")) {
            return false;
        }

        String[] teamNames = TeamGroup.teamNamesWithSport(AppSettings.getInstance().groups, false);
        // getClass() throws NullPointerException right here if the name or id array is null.
        teamNames.getClass();
        // List position i maps to teamIds[i] in saveFavoriteTeams, so both arrays must follow the
        // groups' order.
        final String[] teamIds = TeamGroup.groupIds(AppSettings.getInstance().groups);
        teamIds.getClass();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_favorite_title));
        List<String> items = Arrays.asList(teamNames);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.dialog_favorite_team_row, items);
        View view = getLayoutInflater().inflate(R.layout.dialog_favorite_team, null);
        ListView listView = view.findViewById(R.id.dialog_favorite_team_list);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // The first team starts out checked.
        listView.setItemChecked(0, true);
        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_favorite_confirm, (dialog, which) -> saveFavoriteTeams(listView, teamIds, dialog, which));
        builder.setNegativeButton(R.string.dialog_favorite_later, (dialog, which) -> dismissFavoriteDialog(dialog, which));
        builder.create().show();
        return true;
    }

    private void saveFavoriteTeams(ListView listView, final String[] teamIds, DialogInterface dialog, int which) {
        // set the saved state to true
        PreferenceHelper.putBoolean(getString(R.string.save_favorite_team_shown), true);

        // save the selected favorites
        List<String> selected = new ArrayList<>();
        // SparseBooleanArray keys come in ascending order, so selectedIndex is the lowest checked
        // position. Entries can be false after unchecking, hence the valueAt test. For example,
        // {0:false, 2:true, 4:true} gives ids 2 and 4, stores "id2~~~id4", and leaves
        // selectedIndex at 2.
        int selectedIndex = 0;
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < checked.size(); i++) {
            if (checked.valueAt(i)) {
                if (selected.isEmpty()) {
                    selectedIndex = checked.keyAt(i);
                }
                selected.add(teamIds[checked.keyAt(i)]);
            }
        }
        String selectedTeams = TextUtils.join("~~~", selected);
        PreferenceHelper.putString(getString(R.string.pref_key_list_favorites), selectedTeams);

        // A new FCM token is requested once the favourites are saved.
        FCMController.requestToken();

        int count = selected.size();
        // With no team checked, only the empty string and the shown flag are stored, and the
        // selection stays as it was.
        if (count == 0) {
            return;
        }
        // With one favourite, that position is selected directly; with several,
        // refreshTeamSelection selects the favourites entry at the end of the list.
        if (count == 1) {
            selectTeam(selectedIndex);
            setupTeamNavigation();
            teamController.loadLeagues(true);
        } else {
            refreshTeamSelection(true, true);
        }
    }

    private void dismissFavoriteDialog(DialogInterface dialog, int which) {
        // set the saved state to true
        PreferenceHelper.putBoolean(getString(R.string.save_favorite_team_shown), true);
    }

    private void maybeShowFeedbackDialog() {
        // Shown only when the stored count is a multiple of 10, zero included (0 % 10 == 0), and
        // no answer has been saved. Counts 0, 10 and 20 pass; 7 does not.
        if (PreferenceHelper.getInt(getString(R.string.save_loading_sponsor_showing_count), 0) % 10 != 0 || PreferenceHelper.getBoolean(getString(R.string.save_feedback_popup_shown), false)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_feedback_message)
                .setTitle(R.string.dialog_feedback_title);
        builder.setPositiveButton(R.string.dialog_yes, (dialog, which) -> openRatingPage(dialog, which));
        // "Later" saves nothing, so the prompt returns the next time the count condition holds.
        builder.setNeutralButton(R.string.dialog_later, TeamTabsActivity::ignoreClick);
        builder.setNegativeButton(R.string.dialog_no, (dialog, which) -> dismissFeedbackDialog(dialog, which));
        // A BadTokenException, raised when the window can no longer show a dialog, is caught and
        // the prompt is dropped.
        try {
            CalendarUtils.showDialogIfActive(this, builder.create());
        } catch (WindowManager.BadTokenException e) {
        }
    }

    private static void ignoreClick(DialogInterface dialog, int which) {
    }

    private void openRatingPage(DialogInterface dialog, int which) {

        // set the saved state to true
        PreferenceHelper.putBoolean(getString(R.string.save_feedback_popup_shown), true);

        // Both links are format strings filled with the package name; the second is opened only
        // when no activity handles the first, and a failure on the second is not caught.
        String link1 = String.format(getString(R.string.weblink_playstore1), getPackageName());
        String link2 = String.format(getString(R.string.weblink_playstore2), getPackageName());
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link1)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link2)));
        }
    }


    private void dismissFeedbackDialog(DialogInterface dialog, int which) {
        // set the saved state to true
        PreferenceHelper.putBoolean(getString(R.string.save_feedback_popup_shown), true);
    }

    /**
     * Hook for subclasses, run after every selectTeam.
     */
    protected void onTeamChanged() {
    }

    protected String[] getTeamNames() {
        return TeamGroup.teamNamesWithSport(getState().teams, true);
    }

    /**
     * The favourites entry is appended only with two or more teams: [A, B] becomes [A, B,
     * favourites], while [A] stays [A].
     */
    protected String[] getFavoriteAwareTeamNames() {
        String[] names = getTeamNames();
        if (names == null) {
            return null;
        }
        if (getTeamNames().length < 2) {
            return getTeamNames();
        }
        return CalendarUtils.appendString(getTeamNames(), getString(R.string.list_favorites));
    }

    @Override
    public void onDataFromServer(boolean isInitialLoad) {
        // The teamsChanged reset runs before either broadcast, so listeners see the first team
        // selected.
        if (getState().teamsChanged) {
            DebugLog.log(this, "onDataRetrievedFromServer", "Teams have changed, resetting spinner and current team");
            resetTeamSelection();
        }
        if (isInitialLoad) {
            broadcastReconfigure();
        } else {
            broadcastRefresh();
        }
    }

    /**
     * Follows the settings screen: a new standings layout rebuilds the lists; changed favourites
     * select and show the favourites entry, as the favourites dialog does.
     */
    @Override
    protected boolean consumePendingIntent(Intent intent) {
        super.consumePendingIntent(intent);
        if (intent.hasExtra(getString(R.string.pref_key_standings_layout))) {
            teamController.reloadViews(false, false);
        } else if (intent.hasExtra(getString(R.string.pref_key_list_favorites)) && getTeamNames() != null
                && getFavoriteAwareTeamNames().length > getTeamNames().length) {
            refreshTeamSelection(true, true);
        }
        // Returns false in every case, even after it handled the intent.
        return false;
    }

    public boolean hasSidebarTeamList() {
        // True only when the layout in use contains the sidebar team list; setupTeamNavigation
        // picks the sidebar or the spinner from this.
        return findViewById(R.id.sidebar_teams_list) != null;
    }

    @Override
    protected void refresh() {
        teamController.reloadDataFromServer(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView has to come before the findViewById calls, and the presenter is created
        // last, after the views it may drive.
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);

        preferences = getPreferences(MODE_PRIVATE);

        pagerAdapter = createPagerAdapter();
        viewPager = findViewById(R.id.pager);
        // Leaving a ScheduleFragment page stops its timer and returns, so moving from one schedule
        // page straight to another starts no new timer. Entering a schedule page from any other
        // page starts its timer.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Fragment currentNavigationFragment = pagerAdapter.getItem(currentFragmentIndex);
                if (currentNavigationFragment instanceof ScheduleFragment) {
                    ((ScheduleFragment) currentNavigationFragment).stopRefreshTimer();
                    currentFragmentIndex = position;
                    return;
                }
                Fragment fragment = pagerAdapter.getItem(position);
                if (fragment instanceof ScheduleFragment) {
                    ((ScheduleFragment) fragment).startRefreshTimer();
                    currentFragmentIndex = position;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Keeps up to three pages on either side of the current one alive.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        tabStrip = findViewById(R.id.tabs);
        tabStrip.setViewPager(viewPager);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The screen height is used to place the selected sidebar row.
        screenSize = new Point(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight());

        this.navigationHelper = getNavigationHelper();
        this.teamController = new BasePresenter(this, prefKey);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getState().cancelLoading(false);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        DebugLog.log(this, "onItemSelected", "Item " + position + " selected");
        // Choosing the team that is already selected neither reloads nor writes preferences.
        if (position == getState().currentTeamIndex) {
            return;
        }
        selectTeam(position);
        teamController.loadLeagues(true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Only the refresh item is handled here; every other item goes to the superclass.
        if (itemId != R.id.action_refresh) {
            return super.onOptionsItemSelected(item);
        }
        teamController.reloadDataFromServer(false);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once handlePermissionResult returns true, the action behind the request code runs again;
        // any code other than 1 or 2 throws.
        if (CalendarUtils.handlePermissionResult(this, requestCode, permissions, grantResults)) {
            switch (requestCode) {
                case 2:
                    OnRemoveAllFromCalendarClick(null);
                    break;
                case 1:
                    OnAddAllToCalendarClick(null);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported request code " + requestCode);
            }
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The keys match those written in onSaveInstanceState; each value is restored only when
        // its key is present.
        if (savedInstanceState.containsKey(getString(R.string.save_selected_navigation_tab))) {
            viewPager.setCurrentItem(savedInstanceState.getInt(getString(R.string.save_selected_navigation_tab)));
        }
        if (savedInstanceState.containsKey(getString(R.string.save_current_scroll_position_standings))) {
            standingsScrollPosition = savedInstanceState.getInt(getString(R.string.save_current_scroll_position_standings));
        }
        if (savedInstanceState.containsKey(getString(R.string.save_current_scroll_position_results))) {
            resultsScrollPosition = savedInstanceState.getInt(getString(R.string.save_current_scroll_position_results));
        }
        if (savedInstanceState.containsKey(getString(R.string.save_current_scroll_position_schedule))) {
            scheduleScrollPosition = savedInstanceState.getInt(getString(R.string.save_current_scroll_position_schedule));
        }
        if (savedInstanceState.containsKey(getString(R.string.save_current_fragment_index))) {
            currentFragmentIndex = savedInstanceState.getInt(getString(R.string.save_current_fragment_index));
        }
        DebugLog.log(this, "onRestoreInstanceState", "Instance state restored");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A changed team list is reloaded before the pager refreshes without the refreshing flag.
        if (getState().teamsChanged) {
            reloadState();
        }
        updateViewPager(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The first visible row of each list is saved, skipping any list whose view is not in the
        // hierarchy yet.
        outState.putInt(getString(R.string.save_selected_navigation_tab), viewPager.getCurrentItem());
        StickyListHeadersListView standings = (de.renritia.widget.scrollable.StickyListHeadersListView) findViewById(R.id.standings_list);
        if (standings != null) {
            outState.putInt(getString(R.string.save_current_scroll_position_standings), standings.getFirstVisiblePosition());
        }
        StickyListHeadersListView results = (de.renritia.widget.scrollable.StickyListHeadersListView) findViewById(R.id.results_list);
        if (results != null) {
            outState.putInt(getString(R.string.save_current_scroll_position_results), results.getFirstVisiblePosition());
        }
        StickyListHeadersListView schedule = (de.renritia.widget.scrollable.StickyListHeadersListView) findViewById(R.id.schedule_list);
        if (schedule != null) {
            outState.putInt(getString(R.string.save_current_scroll_position_schedule), schedule.getFirstVisiblePosition());
        }
        outState.putInt(getString(R.string.save_current_fragment_index), currentFragmentIndex);
        DebugLog.log(this, "onSaveInstanceState", "Instance state saved");
    }

    @Override
    public View getRootView() {
        return getWindow().getDecorView().getRootView();
    }

    /**
     * CalendarCallback result: the pager refreshes and a toast confirms the new entries.
     */
    @Override
    public void onCreated() {
        updateViewPager(false);
        Toast.makeText(this, getString(R.string.dialog_calendar_entry_created), Toast.LENGTH_SHORT).show();
    }

    protected void refreshData(boolean fetchImages) {
        // Fetches from the server until data is loaded once; after that it only rebuilds the
        // views.
        if (!getState().dataLoaded) {
            refreshFromServer(fetchImages);
        } else {
            teamController.reloadViews(false, false);
        }
    }

    @Override
    public void onUpdated() {
        Toast.makeText(this, getString(R.string.dialog_calendar_entry_updated), Toast.LENGTH_SHORT).show();
    }

    protected void refreshFromServer(boolean fetchPlayerImages) {
        teamController.reloadDataFromServer(fetchPlayerImages);
    }

    protected void setupTeamNavigation() {
        String[] teamNames = getFavoriteAwareTeamNames();
        if (teamNames == null) {
            return;
        }
        // In the sidebar the selected row is placed screen height divided by 2.2 from the top: on
        // a 1920-pixel-high screen that is (int) 872.7, which is 872 pixels.
        if (hasSidebarTeamList()) {
            this.navigationHelper.setShowTitle(true);
            ListView listView = findViewById(R.id.sidebar_teams_list);
            final SelectedSportAdapter adapter = new SelectedSportAdapter(this, R.layout.actionbar_spinner_dropdown_item, teamNames);
            adapter.selectedPosition = getState().currentTeamIndex;
            listView.setAdapter(adapter);
            listView.setSelectionFromTop(getState().currentTeamIndex, (int) (((double) screenSize.y) / 2.2d));
            listView.setOnItemClickListener((parent, view, position, id) -> onSidebarTeamClicked(adapter, parent, view, position, id));
            return;
        }
        ArrayAdapter<String> arrayAdapter;

        // Without a sidebar, the action bar swaps its title for the spinner layout.
        this.navigationHelper.setShowTitle(false);
        this.navigationHelper.setCustomView(R.layout.actionbar_spinner);
        this.navigationHelper.setShowCustomView(true);
        View.inflate(this, R.layout.actionbar_spinner, null);
        Spinner spinner = findViewById(R.id.spinner);
        arrayAdapter = new SportSpinnerAdapter(this, R.layout.actionbar_spinner_item, teamNames);
        arrayAdapter.setDropDownViewResource(R.layout.actionbar_spinner_dropdown_item);
        // With a single team the spinner shows its name but cannot be opened.
        spinner.setClickable(teamNames.length >= 2);
        spinner.setAdapter(arrayAdapter);
        spinner.setSelection(getState().currentTeamIndex);
        spinner.setOnItemSelectedListener(this);
    }

    private void onSidebarTeamClicked(SelectedSportAdapter adapter, AdapterView<?> parent, View view, int position, long id) {
        // Highlights and re-centres the tapped row, then runs the same selection logic the spinner
        // uses.
        adapter.selectedPosition = position;
        adapter.notifyDataSetChanged();
        ((ListView) parent).setSelectionFromTop(position, (int) (((double) screenSize.y) / 2.2d));

        onItemSelected(parent, view, position, id);
    }

    @Override
    public void onDeleted() {
        updateViewPager(false);
        Toast.makeText(this, getString(R.string.dialog_calendar_entry_removed), Toast.LENGTH_SHORT).show();
    }

    protected void resetTeamSelection() {
        // The flag is cleared first, so the next reconfigure or resume does not reset again.
        getState().teamsChanged = false;
        selectTeam(0);
        setupTeamNavigation();
    }

    protected void selectTeam(int position) {
        // The index is written to state and to activity preferences under
        // save_selected_navigation_item, then subclasses are notified.
        getState().currentTeamIndex = position;
        preferences.edit().putInt(getString(R.string.save_selected_navigation_item), getState().currentTeamIndex).apply();
        DebugLog.log(this, "setTeamID", "currentTeamID: " + getState().currentTeamIndex);
        onTeamChanged();
    }

    /**
     * Ask user which calendar to add the matches to.
     * @param addForeignGames
     *            pass true to also add foreign games
     */
    public void pickCalendarForEntries(boolean addForeignGames) {
        // The chosen calendar's id, together with the foreign-games choice, is passed to
        // createCalendarEntries.
        CalendarUtils.showCalendarChooser(this, (calendarId) -> createCalendarEntries(addForeignGames, calendarId));
    }

    private void createCalendarEntries(boolean addForeignGames, int calendarId) {
        // The team is read by currentTeamIndex into teams. This assumes the favourites entry is
        // not selected and that teamDetails is loaded. The task's last flag means "only selected
        // (own) games", the opposite of addForeignGames.
        new CalendarSyncTask(Application.getInstance(), this, getState().teamDetails.games).execute("create", getState().teams[getState().currentTeamIndex].groupID, "" + calendarId, addForeignGames ? "0" : "1");
    }

    private void updateWatermark() {
        // No watermark is shown for the favourites entry or when no current team is found.
        if (getState().isFavoritesSelected()) {
            setWatermark(null);
            return;
        }

        TeamGroup team;
        if ((team = getState().getCurrentTeam()) == null) {
            setWatermark(null);
            return;
        }
        setWatermark(team.teamBackground);
    }

   private void setWatermark(TeamBackground background) {
       BackgroundImages.applyBackground(this, R.id.watermark, background);
   }

   @Override
   public BaseDrawerActivity getActivity() {
       return this;
   }

   /**
    * Called once in onCreate to build the pager adapter.
    */
   protected abstract MainPagerAdapter createPagerAdapter();

   /**
    * Called once in onCreate; the result backs both team-picker styles.
    */
   protected abstract NavigationHelper getNavigationHelper();
}
