package app.display;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.concurrent.Executors;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;
import app.league.loader.CalendarResultCallback;
import app.league.loader.LeagueLoadTask;
import app.league.loader.LoadCallback;
import app.league.loader.PresenterCallback;
import app.league.loader.ViewCallback;
import app.model.Game;
import app.model.RotatingSponsors;
import app.model.SportType;
import app.model.Squad;
import app.model.TeamGroup;
import de.renritia.activity.Application;
import de.tvoppum.app.R;

/**
 * The state of the team screens: the club's teams, which one is shown, the loaded league data and
 * the rows the lists show. Downloads and parsing run on one background thread, results are applied
 * on the main thread.
 */
public class AppState {
    /** One thread for all loading, so the settings load of the app start runs before the first data load. */
    public static final ExecutorService loader = Executors.newSingleThreadExecutor();

    /**
     * The Game properties that CalendarUtils.collectFieldValues copies into each game row of the
     * lists.
     */
    private static final String[] GAME_FIELDS = {"date", "time", "homeTeam.name", "guestTeam.name", "homeTeam.favoriteName",
            "guestTeam.favoriteName", "score", "scores", "leagueName", "referee", "address", "judges", "originalDate",
            "group.teamLogo", "group.sport", "league.leagueID", "gameID"};
    /**
     * The Standing properties that CalendarUtils.collectFieldValues copies into each standings
     * row.
     */
    private static final String[] STANDING_FIELDS = {"place", "team.name", "team.favoriteName", "games", "wins", "draws",
            "loses", "goals", "goalDifference", "scores", "leagueName", "promotionMarker", "group.teamLogo"};

    /**
     * Created lazily without locking. All result handlers below run on the main thread.
     */
    private static AppState instance;

    /** The loaded team's squad and games (its upcoming games, which the calendar export uses). */
    public static class TeamDetails {
        private final Squad squad;
        public final ArrayList<Game> games;

        TeamDetails(Squad squad, ArrayList<Game> games) {
            this.squad = squad;
            this.games = games;
        }

        public Squad getSquad() {
            return squad;
        }
    }

    public static class QualificationInfo implements Serializable {
        public String[] qualificationIds;
    }

    public TeamGroup[] teams;
    public TeamGroup[] qualifications;
    public QualificationInfo qualificationInfo;
    public TeamDetails teamDetails;
    public TeamDetails team;
    public TeamDetails squadData;

    /**
     * The lists are final: fillGames and injectViews clear and refill them in place and never
     * replace them.
     */
    public final ArrayList<HashMap<String, Object>> standings = new ArrayList<>();
    public final ArrayList<HashMap<String, Object>> results = new ArrayList<>();
    public final ArrayList<HashMap<String, Object>> schedule = new ArrayList<>();
    /** The schedule rows; live scores are written into them. */
    public ArrayList<HashMap<String, Object>> games = schedule;
    /** The club calendar's rows: the own games of all teams, upcoming and finished. */
    public final ArrayList<HashMap<String, Object>> calendarSchedule = new ArrayList<>();
    public final ArrayList<HashMap<String, Object>> calendarResults = new ArrayList<>();

    public boolean teamsChanged;
    public boolean includeForeignGames;
    public boolean useOldLayout;
    public boolean renderPending;
    public boolean dataLoaded;
    public int currentTeamIndex;
    public int teamIndex;
    public boolean viewsStale;
    public boolean dataError;
    public boolean endedTesting;
    public String endedTestingMessage;
    public boolean calendarStale;

    protected JSONObject data;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<Game> resultGames = new ArrayList<>();
    private final ArrayList<Game> scheduleGames = new ArrayList<>();
    private LeagueLoadTask.GroupData loadedGroups;
    private LeagueLoadTask.GroupData calendarGroups;
    private final ArrayList<Game> calendarScheduleGames = new ArrayList<>();
    private final ArrayList<Game> calendarResultGames = new ArrayList<>();
    private TeamGroup[] shownGroups;
    private boolean favoritesMode;
    /** Raised by every load and by cancelLoading, so a load finishing afterwards is dropped. */
    private int loadRun;
    /**
     * Raised by each loadGroups and by cancelLoading, so a superseded group parse is dropped.
     */
    private int groupRun;
    /**
     * Raised only by loadCalendarData. cancelLoading leaves a running calendar parse in effect.
     */
    private int calendarRun;
    /**
     * The callback of the running download, kept so that cancelLoading can report a user cancel to
     * it.
     */
    private PresenterCallback loadingCallback;

    protected AppState() {
        // Starts with the configured groups. applyData narrows them to the groups present in the
        // data.
        teams = AppSettings.getInstance().groups;
    }

    public static AppState getInstance() {
        if (instance == null) instance = new AppState();
        return instance;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Downloads the data; the statistics parameters are appended to the data URL. The groupKey
     * names the file the data is kept in.
     */
    public void reloadData(PresenterCallback callback, String groupKey, String parameters) {
        // The run is raised before anything else, so the result of any earlier download is ignored
        // when it arrives.
        final int run = ++loadRun;
        loadingCallback = callback;
        loader.execute(() -> {
            // The last applied data, else the copy saved by the previous download, is what the
            // leagues are compared against. It must be read before call() overwrites that file.
            JSONObject previous = data != null ? data : readSaved(groupKey);
            JSONObject root = new LeagueLoadTask(groupKey + ".json", parameters).call();
            handler.post(() -> {
                if (run != loadRun) {
                    return;
                }
                loadingCallback = null;
                // Taken before applyData sets data, so the first successful load is always
                // reported as changed.
                boolean initialLoad = data == null;
                applyData(root, previous);
                // Called on failure too; the callback learns of the failure from dataError.
                callback.onDataFromServer(initialLoad || teamsChanged);
            });
        });
    }

    private static JSONObject readSaved(String groupKey) {
        String saved = BackgroundImages.readFile(groupKey + ".json");
        try {
            return saved == null ? null : LeagueLoadTask.parse(saved);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A reply with "et" says that the testing period has ended, which the next loadGroups reports
     * as a data error, whatever league data the reply carries.
     */
    private void applyData(JSONObject root, JSONObject previous) {
        // A failed download keeps the previous data, teams and flags; only dataError changes.
        dataError = root == null;
        if (dataError) {
            return;
        }
        endedTesting = root.has("et");
        // An "et" value that is not a string still ends testing, just without a message.
        endedTestingMessage = root.opt("et") instanceof String ? root.optString("et") : null;
        data = root;
        dataLoaded = !endedTesting;
        applyQualifications(root);
        JSONObject groups = root.optJSONObject("g");
        if (groups == null) {
            return;
        }
        ArrayList<TeamGroup> present = new ArrayList<>();
        // Keeps the configured order of the groups. Groups missing from the data are dropped.
        for (TeamGroup group : AppSettings.getInstance().groups == null ? new TeamGroup[0] : AppSettings.getInstance().groups) {
            if (groups.has(group.groupID)) {
                present.add(group);
                // Nothing is marked on a first download that has no saved copy, because previous
                // is null then.
                if (previous != null && !sameLeagueData(group, root, previous)) {
                    PreferenceHelper.addToList(Application.getInstance().getString(R.string.save_calendar_updated_leagues), group.groupID, new ArrayList<>());
                }
            }
        }
        // a disabled state (DefaultSettings, the qualification screen's) shows the qualifications
        TeamGroup[] newTeams = isEnabled() ? present.toArray(new TeamGroup[0]) : qualifications;
        // Only ever raised here, never cleared. Teams count as changed when their group ids differ
        // in content or order.
        teamsChanged = teamsChanged || !Arrays.equals(TeamGroup.groupIds(teams), TeamGroup.groupIds(newTeams));
        teams = newTeams;
    }

    /**
     * The qualifications of the data, for the drawer and the qualification screen; their ids in
     * the data's order, the last one the deepest.
     */
    private void applyQualifications(JSONObject root) {
        try {
            qualifications = LeagueLoadTask.parseQualifications(root);
        } catch (JSONException e) {
            DebugLog.log(this, "applyQualifications", "Qualifications not parsed: " + e);
            qualifications = new TeamGroup[0];
        }
        qualificationInfo = new QualificationInfo();
        qualificationInfo.qualificationIds = TeamGroup.groupIds(qualifications);
    }

    private static boolean sameLeagueData(TeamGroup group, JSONObject root, JSONObject previous) {
        for (TeamGroup.League league : group.leagues == null ? new TeamGroup.League[0] : group.leagues) {
            // Leagues are compared by their JSON text. A league missing from both sides counts as
            // unchanged, because "null" equals "null".
            if (league != null && !String.valueOf(root.optJSONObject("l").opt(league.leagueID))
                    .equals(String.valueOf(previous.optJSONObject("l") == null ? null : previous.optJSONObject("l").opt(league.leagueID)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses the groups' data on the loading thread and hands the result, null on failure, to
     * the main thread.
     */
    private void parse(TeamGroup[] groups, Consumer<LeagueLoadTask.GroupData> then) {
        loader.execute(() -> {
            LeagueLoadTask.GroupData parsed = null;
            // The data is taken once on the loader thread, so a download applied later does not
            // change this parse.
            JSONObject root = data;
            try {
                if (root != null) {
                    parsed = LeagueLoadTask.parseGroups(root, groups);
                }
            } catch (JSONException e) {
                DebugLog.log(this, "parse", "Data not parsed: " + e);
            }
            final LeagueLoadTask.GroupData result = parsed;
            // Posted back even on failure, so the caller always gets its answer.
            handler.post(() -> then.accept(result));
        });
    }

    /**
     * Parses the data of the given groups; the lists change only in injectViews.
     */
    public void loadGroups(CalendarResultCallback callback, TeamGroup[] groups) {
        final int run = ++groupRun;
        // Mode and index are captured now and stored only if this parse is still the latest one
        // and it succeeded.
        final boolean favorites = isFavoritesSelected();
        final int index = currentTeamIndex;
        parse(groups, result -> {
            if (run != groupRun) {
                return;
            }
            // An ended testing period counts as an error even when parsing worked.
            dataError = result == null || endedTesting;
            // On error the previously loaded groups stay, so injectViews shows the old rows again.
            if (!dataError) {
                loadedGroups = result;
                shownGroups = groups;
                favoritesMode = favorites;
                teamIndex = index;
            }
            callback.onDataLoaded(!dataError);
        });
    }

    /**
     * Puts the loaded groups' rows into the lists, then has the views rebuilt and shown.
     */
    public void injectViews(ViewCallback callback) {
        if (loadedGroups != null) {
            standings.clear();
            for (Object standing : loadedGroups.standings) {
                standings.add(CalendarUtils.collectFieldValues(standing, STANDING_FIELDS));
            }
            // The negative month count looks back in time: only results within
            // favorites_months_before months of now are kept.
            fillGames(results, resultGames, loadedGroups.results, -AppSettings.getInstance().favorites_months_before, favoritesMode);
            fillGames(schedule, scheduleGames, loadedGroups.schedule, AppSettings.getInstance().favorites_months_after, favoritesMode);
            // Favourites show no squad. All three fields share one TeamDetails object.
            teamDetails = new TeamDetails(favoritesMode ? null : loadedGroups.squad, scheduleGames);
            team = teamDetails;
            squadData = teamDetails;
            // Points games back at the schedule list, whatever it referred to before.
            games = schedule;
        }
        callback.resetViews();
        callback.renderViews();
    }

    /**
     * Parses the data of all teams for the club calendar; the lists change only in injectCalendar.
     * Reports onDataLoaded(false), as the data itself did not change; a failure shows in dataError.
     */
    public void loadCalendarData(CalendarResultCallback callback) {
        final int run = ++calendarRun;
        // Always parses all teams, whichever team is selected.
        parse(teams == null ? new TeamGroup[0] : teams, result -> {
            if (run != calendarRun) {
                return;
            }
            dataError = result == null;
            if (!dataError) {
                calendarGroups = result;
            }
            callback.onDataLoaded(false);
        });
    }

    /**
     * Puts the own games of all teams into the calendar lists (empty while no data is loaded),
     * then has the calendar shown.
     */
    public void injectCalendar(LoadCallback callback, boolean dataLoaded) {
        // dataLoaded is the caller's argument, not the field with the same name.
        if (dataLoaded && calendarGroups != null) {
            fillGames(calendarResults, calendarResultGames, calendarGroups.results, -AppSettings.getInstance().favorites_months_before, true);
            fillGames(calendarSchedule, calendarScheduleGames, calendarGroups.schedule, AppSettings.getInstance().favorites_months_after, true);
        } else {
            calendarResults.clear();
            calendarResultGames.clear();
            calendarSchedule.clear();
            calendarScheduleGames.clear();
        }
        callback.onCalendarViewReloaded();
    }

    /**
     * With ownGames only the club's own games are listed, within the configured months if set.
     */
    private void fillGames(ArrayList<HashMap<String, Object>> rows, ArrayList<Game> shown, ArrayList<Game> parsed, int months, boolean ownGames) {
        // Rows and games are filled in step, so a row's position indexes the same game in shown.
        rows.clear();
        shown.clear();
        for (Game game : parsed) {
            // Without ownGames every parsed game is listed.
            if (ownGames && (!game.isFavorite || !withinMonths(game, months))) {
                continue;
            }
            shown.add(game);
            rows.add(CalendarUtils.collectFieldValues(game, GAME_FIELDS));
        }
    }

    /** Months ahead for positive numbers, back for negative ones; 0 is no limit. */
    private static boolean withinMonths(Game game, int months) {
        // Games without a valid date are always kept, and so are games whose date string does not
        // parse.
        if (months == 0 || !game.hasValidDate()) {
            return true;
        }
        Calendar limit = Calendar.getInstance();
        // For example, months = -3 on 15 May gives 15 February, and results starting from that day
        // on are kept.
        limit.add(Calendar.MONTH, months);
        try {
            long start = new SimpleDateFormat(AppSettings.getInstance().general_datetime_format, CalendarUtils.getDefaultLocale())
                    .parse(game.getDateString()).getTime();
            return months > 0 ? start <= limit.getTimeInMillis() : start >= limit.getTimeInMillis();
        } catch (ParseException e) {
            return true;
        }
    }

    /**
     * Drops the running loads. A download the user cancelled ends as a failed one, so its screen
     * hides the loading screen and offers the retry.
     */
    public void cancelLoading(boolean userCancelled) {
        // Only the download and group runs are raised; a calendar parse still applies.
        loadRun++;
        groupRun++;
        PresenterCallback callback = loadingCallback;
        loadingCallback = null;
        // A cancel that is not the user's reports nothing, and the dropped load never calls its
        // callback.
        if (userCancelled && callback != null) {
            dataError = true;
            callback.onDataFromServer(false);
        }
    }

    public TeamGroup getCurrentTeam() {
        // Null for the favourites entry or for an index past the end of the teams.
        if (teams == null || isFavoritesSelected() || currentTeamIndex >= teams.length) {
            return null;
        }
        return teams[currentTeamIndex];
    }

    /** The single team whose data is shown, or null for favourites. */
    public TeamGroup getTeam() {
        return shownGroups != null && shownGroups.length == 1 && !favoritesMode ? shownGroups[0] : null;
    }

    public TeamGroup getTeam(String groupId) {
        return TeamGroup.findByGroupId(AppSettings.getInstance().groups, groupId);
    }

    /** The favourites entry is the one after the teams, offered with two or more teams. */
    public boolean isFavoritesSelected() {
        // With two teams, indexes 0 and 1 are the teams and index 2 is favourites. With a single
        // team there is no favourites entry.
        return teams != null && teams.length > 1 && currentTeamIndex == teams.length;
    }

    public boolean isFavoritesEnabled() {
        return isFavoritesSelected();
    }

    public boolean isFavoritesMode() {
        return favoritesMode;
    }

    public boolean hasFavorites() {
        return favoritesMode;
    }

    public TeamGroup[] getFavoriteGroups(String[] groupIds) {
        ArrayList<TeamGroup> groups = new ArrayList<>();
        List<String> ids = groupIds == null ? new ArrayList<>() : Arrays.asList(groupIds);
        // The result keeps the order of teams, not of groupIds. Ids that match no team are
        // skipped.
        for (TeamGroup group : teams) {
            if (ids.contains(group.groupID)) {
                groups.add(group);
            }
        }
        return groups.toArray(new TeamGroup[0]);
    }

    public TeamGroup getSingleGroup() {
        if (teams == null || teams.length == 0) {
            return null;
        }
        // Falls back to the first team when the favourites entry (index == length) is selected.
        return currentTeamIndex < teams.length ? teams[currentTeamIndex] : teams[0];
    }

    public RotatingSponsors getSponsors() {
        TeamGroup group = getCurrentTeam();
        return group == null ? null : group.teamLoadingSponsors;
    }

    public SportType getSponsorType() {
        TeamGroup group = getSingleGroup();
        return group == null ? null : group.sport;
    }

    public Game getGame(int position) {
        // Positions follow the schedule list that injectViews filled. A position past its end
        // gives null, and a negative position throws.
        return position < scheduleGames.size() ? scheduleGames.get(position) : null;
    }

    /**
     * The game with these ids among the loaded games of all teams, or null if there is none or no
     * data is loaded.
     */
    public Game findGame(String leagueID, String gameID) {
        if (data == null || teams == null) {
            return null;
        }
        try {
            // Parses all teams' data anew on the calling thread on every call.
            return LeagueLoadTask.parseGroups(data, teams).findGame(leagueID, gameID);
        } catch (JSONException e) {
            DebugLog.log(this, "findGame", "Data not parsed: " + e);
        }
        return null;
    }

    public Game getResultAt(int position) {
        return position < resultGames.size() ? resultGames.get(position) : null;
    }

    /** The upcoming calendar game at the list position; a group id filters the list, null shows all. */
    public Game getCalendarScheduleAt(int position, String groupId) {
        return gameAt(calendarScheduleGames, position, groupId);
    }

    /** The finished calendar game at the list position; a group id filters the list, null shows all. */
    public Game getCalendarResultAt(int position, String groupId) {
        return gameAt(calendarResultGames, position, groupId);
    }

    private static Game gameAt(ArrayList<Game> games, int position, String groupId) {
        for (Game game : games) {
            // The position counts down only over matching games, so it indexes the filtered list.
            // For example, position 1 returns the group's second game.
            if ((groupId == null || groupId.equals(game.group.groupID)) && position-- == 0) {
                return game;
            }
        }
        return null;
    }
}
