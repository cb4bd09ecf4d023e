/*
 * Rebuilds the device calendar from the club data feed as a WorkManager job. doWork either
 * downloads the gzip data and caches it, or reads the cached copy; processData then parses the
 * data and walks each configured group and league, turning scheduled entries into Game objects.
 * Those games drive three calendar passes: update an entry per game, delete obsolete entries using
 * the per-league maps, and add missing entries per group. The parsing steps fill shared fields
 * that these passes read. Every loop checks isStopped, so a cancelled job stops early and ends as
 * a failure.
 */
package de.renritia.task;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import de.renritia.activity.Application;
import de.tvoppum.app.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.display.AppSettings;
import app.display.BackgroundImages;
import app.display.DateParser;
import app.display.PreferenceHelper;

import app.league.loader.LeagueLoadTask;

import app.model.Address;
import app.model.Game;
import app.model.Team;
import app.model.TeamGroup;

public class UpdateCalendarWorker extends Worker {

    /**
     * Every parsed game, in parse order and across all groups; the update pass runs over this
     * list.
     */
    private final ArrayList<Game> games = new ArrayList<>();
    /**
     * Maps each leagueID to that league's gameID-to-Game map, read by the delete pass. The inner
     * maps are the same objects held in groupLeagueGames, so both views see the same games. A
     * league listed in two groups keeps only the later group's map here.
     */
    private final HashMap<String, HashMap<String, Game>> leagueGames = new HashMap<>();
    /**
     * Maps groupID to leagueID to gameID to Game, and is read by the add pass for each group.
     */
    private final HashMap<String, HashMap<String, HashMap<String, Game>>> groupLeagueGames = new HashMap<>();

    /**
     * Set in processData before any group is processed; processGames passes them to parseGame, so
     * they must exist first.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;

    public UpdateCalendarWorker(
            Context context,
            WorkerParameters params) {
        super(context, params);
    }

    /**
     * Turns the league's "sc" array into Game objects, adding each one to the shared games list
     * and to this league's map. Entries whose "d" date does not parse are skipped. A repeated
     * gameID replaces the earlier game in the map, but both games stay in the games list.
     */
    private void processGames(TeamGroup group, TeamGroup.League league, JSONObject leagueObject,
                              HashMap<String, Team> teamIdTeamMap,
                              HashMap<String, Address> addressMap,
                              String favPattern, String ownClubName,
                              HashMap<String, Game> leagueGames
    ) throws JSONException {
        // Keys follow the data format: "sc" is the scheduled array and "n" the league name stored
        // with each game.
        JSONArray scheduledArray = leagueObject.getJSONArray("sc");
        String leagueName = leagueObject.getString("n");
        DebugLog.log(this, "doWork", "Processing " + scheduledArray.length() +
                " scheduled games for group " + group.groupID + " and league " + league.leagueID);

        for (int i = 0; i < scheduledArray.length(); i++) {
            if (isStopped()) {
                return;
            }

            JSONObject scheduledObject = scheduledArray.getJSONObject(i);
            String dateString = scheduledObject.getString("d");
            java.util.Calendar gameCalendar = DateParser.parseDate(dateString);

            if (gameCalendar == null) {
                continue;
            }

            Game game = new Game();

            CalendarUtils.parseGame(group, league, game, scheduledObject,
                    gameCalendar, dateFormat, timeFormat,
                    teamIdTeamMap, addressMap,
                    Application.getInstance().getString(R.string.referee_notassigned),
                    favPattern, ownClubName, leagueName, false);

            games.add(game);
            leagueGames.put(game.gameID, game);
        }
    }

    /**
     * Skips groups absent from the "g" object. The group's map is registered before its leagues
     * load, so a group whose leagues are all skipped still has an empty entry. The local
     * leagueGames hides the field of the same name.
     */
    private void processGroup(TeamGroup group, JSONObject groupsObject, JSONObject leaguesObject)
            throws JSONException {
        if (!groupsObject.has(group.groupID)) {
            DebugLog.log(this, "doWork", "Group " + group.groupID + " not existing, skipping");
            return;
        }

        HashMap<String, HashMap<String, Game>> leagueGames = new HashMap<>();

        groupLeagueGames.put(group.groupID, leagueGames);

        DebugLog.log(this, "doWork", "Loading group " + group.groupID);

        for (TeamGroup.League league : group.leagues) {
            if (isStopped()) {
                return;
            }

            processLeague(group, league, leaguesObject, leagueGames);
        }
    }

    /**
     * The map parameter is the current group's map, not the field. A league missing from "l", or a
     * group without teamName, gets no map entry at all, so neither the delete pass nor the add
     * pass sees that league.
     */
    private void processLeague(TeamGroup group, TeamGroup.League league, JSONObject leaguesObject,
                               HashMap<String, HashMap<String, Game>> groupLeagueGames)
            throws JSONException {
        if (!leaguesObject.has(league.leagueID)) {
            DebugLog.log(this, "doWork", "League " + league.leagueID + " not existing, skipping");
            return;
        }

        DebugLog.log(this, "doWork", "Loading league " + league.leagueID);

        JSONObject leagueObject = leaguesObject.getJSONObject(league.leagueID);
        HashMap<String, Team> teamIdTeamMap = LeagueLoadTask.parseTeams(leagueObject);
        HashMap<String, Address> addressMap = LeagueLoadTask.parseAddresses(leagueObject);

        if (group.teamName == null) {
            DebugLog.log(this, "doWork", "Failure: No teamName set");
            return;
        }

        HashMap<String, Game> leagueGames = new HashMap<>();
        groupLeagueGames.put(league.leagueID, leagueGames);
        this.leagueGames.put(league.leagueID, leagueGames);

        // The league's display name serves as the favourite pattern, and its result after
        // CalendarUtils.stripRegexAnchors serves as the own club name given to parseGame.
        String favPattern = CalendarUtils.getLeagueDisplayName(league);
        String ownClubName = CalendarUtils.stripRegexAnchors(favPattern);

        DebugLog.log(this, "doWork", "Loading games for league " + league.leagueID);

        processGames(group, league, leagueObject, teamIdTeamMap, addressMap, favPattern,
                ownClubName, leagueGames);
    }

    /**
     * Returns true only when parsing and all three calendar passes finish. Null data, a missing
     * groups setting, cancellation or any exception gives false, and the exception is swallowed.
     */
    private boolean processData(String data, boolean writeToFile) {
        if (data == null) {
            return false;
        }

        try {
            // The raw download is cached before parsing, so even data that later fails to parse
            // replaces the saved copy.
            if (writeToFile) {
                BackgroundImages.writeFile("DataController.json", data);
            }

            DebugLog.log(this, "doWork", "Loading json object");

            ObjectMapper mapper;
            JSONObject rootObject;

            // Jackson with JsonOrgModule reads the text straight into an org.json JSONObject.
            mapper = new ObjectMapper();
            mapper.registerModule(new JsonOrgModule());
            rootObject = mapper.readValue(data, JSONObject.class);

            if (isStopped()) {
                return false;
            }

            dateFormat = new SimpleDateFormat(AppSettings.getInstance().general_date_format,
                    CalendarUtils.getDefaultLocale());
            timeFormat = new SimpleDateFormat(AppSettings.getInstance().general_time_format,
                    CalendarUtils.getDefaultLocale());

            JSONObject groupsObject = rootObject.getJSONObject("g");
            JSONObject leaguesObject = rootObject.getJSONObject("l");

            if (AppSettings.getInstance().groups == null) {
                DebugLog.log(this, "doWork", "Failure: No groups found");
                return false;
            }

            for (TeamGroup group : AppSettings.getInstance().groups) {
                if (isStopped()) {
                    return false;
                }

                processGroup(group, groupsObject, leaguesObject);
            }

            java.text.SimpleDateFormat stamp = new SimpleDateFormat(
                    AppSettings.getInstance().general_datetime_format, CalendarUtils.getDefaultLocale());

            // The saved calendar entries loaded from preferences are shared by all three passes,
            // as are calendar and stamp.
            JSONObject jsonObject = PreferenceHelper.getJson(
                    getApplicationContext().getString(R.string.save_calendar_entries));
            java.util.Calendar calendar = java.util.Calendar.getInstance();

            for (Game game : games) {
                if (isStopped()) {
                    return false;
                }

                CalendarUtils.updateCalendarEntry(getApplicationContext(), jsonObject, game, calendar, stamp);
            }

            // Deletion is given the per-league maps built above, and it runs before the per-group
            // add pass.
            DebugLog.log(this, "doWork", "Deleting obsolete calendar entries: " + leagueGames);

            CalendarUtils.deleteObsoleteCalendarEntries(
                    getApplicationContext(), jsonObject, calendar, stamp, leagueGames);

            for (TeamGroup group : AppSettings.getInstance().groups) {
                if (isStopped()) {
                    return false;
                }

                CalendarUtils.addMissingCalendarEntries(
                        getApplicationContext(), jsonObject, group, calendar, stamp, groupLeagueGames);
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    @Override
    public ListenableWorker.Result doWork() {
        // The "download" input, false by default, chooses between fetching fresh data and reusing
        // the cached file.
        if (getInputData().getBoolean("download", false)) {
            HttpURLConnection connection = null;

            try {
                URL url = new URL(String.format(
                        getApplicationContext().getString(R.string.data_url), "tvoppum"));
                connection = (HttpURLConnection) url.openConnection();
                // Connect limit 20 s, read limit 30 s; a timeout surfaces as IOException and ends
                // in failure.
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(30000);

                String receivedData = CalendarUtils.readGzipString(connection.getInputStream());

                // A cancellation during the download discards the data without caching it.
                if (isStopped()) {
                    return ListenableWorker.Result.failure();
                }

                DebugLog.log(this, "doWork", "Received data, now processing...");

                if (!processData(receivedData, true)) {
                    return ListenableWorker.Result.failure();
                }

                DebugLog.log(this, "doWork", "Finished processing with new data...");

                return ListenableWorker.Result.success();
            } catch (IOException e) {
                return ListenableWorker.Result.failure();
            } finally {
                // Runs on every exit path, including success, so an opened connection is always
                // released.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } else {
            // The cache is not rewritten on this path; if the read gives null, processData returns
            // false.
            String savedData = BackgroundImages.readFile("DataController.json");

            DebugLog.log(this, "doWork", "Processing with saved data...");

            if (!processData(savedData, false)) {
                return ListenableWorker.Result.failure();
            }

            DebugLog.log(this, "doWork", "Finished processing with saved data...");

            return ListenableWorker.Result.success();
        }
    }

}
