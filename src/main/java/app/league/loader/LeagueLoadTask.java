/*
 * Downloads the club's data from the data_url resource, adding the club key and extra parameters,
 * stores the raw text under the cache file name, and parses it into a JSONObject through Jackson's
 * org.json module. The static parsers then read that root. "l" holds leagues by id, each with
 * teams ("t"), addresses ("ad"), games ("sc") and table rows ("tb"). "g" holds groups, whose squad
 * ("sq") is read only when a single group is loaded. "q" lists the qualification groups.
 * parseGroups gathers all of this for the requested groups into one GroupData, splitting the games
 * into finished results and upcoming schedule by start time plus game duration.
 */
package app.league.loader;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Callable;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;
import app.display.AppSettings;
import app.display.BackgroundImages;
import app.display.DateParser;
import app.model.Address;
import app.model.Game;
import app.model.Official;
import app.model.Player;
import app.model.PlayerStats;
import app.model.SportType;
import app.model.Squad;
import app.model.Standing;
import app.model.Team;
import app.model.TeamGroup;
import de.renritia.activity.Application;
import de.tvoppum.app.R;

/**
 * Downloads the club's league data (gzip JSON from data_url), keeps a copy in the file store and
 * parses it: teams, addresses, standings, games and squads per group and league.
 */
public class LeagueLoadTask implements Callable<JSONObject> {
    /**
     * The file name in the file store that receives the downloaded text, written only after the
     * text has parsed.
     */
    private final String cacheFile;
    /**
     * Appended verbatim after the formatted data URL.
     */
    private final String parameters;

    /** The parsed data of the groups that were loaded. */
    public static class GroupData {
        /**
         * Table rows of all loaded leagues in the order they were parsed, league after league,
         * with no sorting.
         */
        public final ArrayList<Standing> standings = new ArrayList<>();
        public final ArrayList<Game> results = new ArrayList<>();
        public final ArrayList<Game> schedule = new ArrayList<>();
        /**
         * Set only when a single group was parsed and its entry carries "sq"; otherwise it stays
         * null.
         */
        public Squad squad;

        /** The game with these ids among the results and the schedule, or null. */
        public Game findGame(String leagueID, String gameID) {
            // Results are searched before the schedule, and the first match is returned.
            for (ArrayList<Game> games : Arrays.asList(results, schedule)) {
                for (Game game : games) {
                    // A game matches only when both its league's id and its game id equal the
                    // arguments.
                    if (game.league.leagueID.equals(leagueID) && gameID.equals(game.gameID)) {
                        return game;
                    }
                }
            }
            return null;
        }
    }

    public LeagueLoadTask(String cacheFile, String parameters) {
        this.cacheFile = cacheFile;
        this.parameters = parameters;
    }

    /**
     * Returns the data, or null when it could not be downloaded or read.
     */
    @Override
    public JSONObject call() {
        HttpURLConnection connection = null;
        try {
            // data_url is used as a format string that receives the club key; the parameters
            // follow without escaping.
            URL url = new URL(String.format(Application.getInstance().getString(R.string.data_url), "tvoppum") + parameters);
            connection = (HttpURLConnection) url.openConnection();
            // Waits at most 20 s to connect and 30 s for each read. A timeout is an IOException
            // and so ends as null.
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            // The response body is read as gzip-compressed text.
            String data = CalendarUtils.readGzipString(connection.getInputStream());
            // Parsing comes before writing, so a reply that is not JSON never replaces the cache
            // file, and the saved copy stays readable by parse.
            JSONObject root = parse(data);
            // writeFile only prints a failed write, so the parsed data is still returned.
            BackgroundImages.writeFile(cacheFile, data);
            return root;
        } catch (IOException | JSONException e) {
            DebugLog.log(this, "call", "Data not loaded: " + e);
            // Network, gzip and JSON failures all give null, which AppState reads as a data error.
            return null;
        } finally {
            if (connection != null) {
                // Disconnecting in finally releases the connection after a failure too.
                connection.disconnect();
            }
        }
    }

    public static JSONObject parse(String data) throws IOException, JSONException {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JsonOrgModule());
        // Jackson reads the text into an org.json JSONObject through JsonOrgModule. The JSON
        // literal null yields no object, which is turned into a JSONException.
        JSONObject root = mapper.readValue(data, JSONObject.class);
        if (root == null) {
            throw new JSONException("No data");
        }
        return root;
    }

    public static HashMap<String, Team> parseTeams(JSONObject league) throws JSONException {
        HashMap<String, Team> teams = new HashMap<>();
        // "t" maps team ids to names. A league without it throws JSONException, which aborts the
        // whole parseGroups call.
        JSONObject teamNames = league.getJSONObject("t");
        Iterator<String> ids = teamNames.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            teams.put(id, new Team(teamNames.getString(id)));
        }
        return teams;
    }

    public static HashMap<String, Address> parseAddresses(JSONObject league) throws JSONException {
        HashMap<String, Address> addresses = new HashMap<>();
        // Addresses are optional, and a league without "ad" gets an empty map.
        JSONObject addressObjects = league.optJSONObject("ad");
        if (addressObjects == null) {
            return addresses;
        }
        Iterator<String> ids = addressObjects.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            JSONObject address = addressObjects.getJSONObject(id);
            // Zip code and city are joined with a space and trimmed, so a missing zip code leaves
            // just the city. "co" stays null when absent, while the other fields become empty
            // strings.
            addresses.put(id, new Address(id, address.optString("n"), address.optString("st"),
                    (address.optString("z") + " " + address.optString("c")).trim(), address.optString("co", null)));
        }
        return addresses;
    }

    /**
     * Parses the leagues and squads of the groups. Finished games (start plus game duration in the
     * past) are results, newest first; the others are the schedule, soonest first.
     */
    public static GroupData parseGroups(JSONObject root, TeamGroup[] groups) throws JSONException {
        GroupData result = new GroupData();
        // Both "l" and "g" are required; without either, parseGroups throws JSONException, which
        // the callers in AppState catch.
        JSONObject leagues = root.getJSONObject("l");
        JSONObject groupObjects = root.getJSONObject("g");
        // The formats come from the settings and are created once per call, then shared by every
        // game of this call.
        SimpleDateFormat dateFormat = new SimpleDateFormat(AppSettings.getInstance().general_date_format, CalendarUtils.getDefaultLocale());
        SimpleDateFormat timeFormat = new SimpleDateFormat(AppSettings.getInstance().general_time_format, CalendarUtils.getDefaultLocale());
        // One reference time for the whole call, so every game is judged against the same moment.
        long now = System.currentTimeMillis();
        // Keyed by the Game objects themselves and used only for the sorting at the end.
        HashMap<Game, Long> startTimes = new HashMap<>();
        for (TeamGroup group : groups) {
            // The teams of the group's first league present in the data; the squad's goalscorers
            // are named from these.
            HashMap<String, Team> firstLeagueTeams = null;
            for (TeamGroup.League league : group.leagues == null ? new TeamGroup.League[0] : group.leagues) {
                // Leagues the data does not carry are skipped, so a group may add nothing at all.
                if (league == null || !leagues.has(league.leagueID)) {
                    continue;
                }
                JSONObject leagueObject = leagues.getJSONObject(league.leagueID);
                HashMap<String, Team> teams = parseTeams(leagueObject);
                HashMap<String, Address> addresses = parseAddresses(leagueObject);
                if (firstLeagueTeams == null) {
                    firstLeagueTeams = teams;
                }
                // Both names are passed to parseGame and isTeamMatch, which decide which teams are
                // the club's own.
                String favPattern = CalendarUtils.getLeagueDisplayName(league);
                String ownClubName = CalendarUtils.stripRegexAnchors(favPattern);
                String leagueName = leagueObject.getString("n");

                JSONArray games = leagueObject.optJSONArray("sc");
                for (int i = 0; games != null && i < games.length(); i++) {
                    JSONObject jGame = games.getJSONObject(i);
                    // Without "d" a game has no date and is never counted as finished, so it goes
                    // to the schedule.
                    Calendar date = jGame.has("d") ? DateParser.parseDate(jGame.getString("d")) : null;
                    Game game = new Game();
                    boolean finished = false;
                    if (date != null) {
                        // parseGame needs the group and league to tell the game's length
                        game.group = group;
                        game.league = league;
                        // A game is finished once its start plus its duration lies before now.
                        // With a start at 18:00 and 60 minutes, it is still scheduled at 18:59 and
                        // a result at 19:01. The long factor keeps the minutes-to-milliseconds
                        // product from overflowing int.
                        finished = date.getTimeInMillis() + CalendarUtils.getGameDurationMinutes(game) * 60000L < now;
                    }
                    CalendarUtils.parseGame(group, league, game, jGame, date, dateFormat, timeFormat, teams, addresses,
                            Application.getInstance().getString(R.string.referee_notassigned),
                            favPattern, ownClubName, leagueName, finished);
                    // Games without a date get Long.MAX_VALUE, so they sort after all dated games
                    // in the schedule.
                    startTimes.put(game, date == null ? Long.MAX_VALUE : date.getTimeInMillis());
                    (finished ? result.results : result.schedule).add(game);
                }

                JSONArray table = leagueObject.optJSONArray("tb");
                for (int i = 0; table != null && i < table.length(); i++) {
                    JSONObject row = table.getJSONObject(i);
                    Standing standing = new Standing();
                    standing.place = row.getString("p");
                    // An unknown team id leaves the team null. The row is still added, but it
                    // skips the own-club naming.
                    standing.team = teams.get(row.getString("t"));
                    if (standing.team != null && CalendarUtils.isTeamMatch(row, teams, favPattern, ownClubName)) {
                        // the same name parseGame gives the club's team
                        String display = CalendarUtils.getGroupDisplayName(group);
                        // If the group's team name equals its display name, the favourite name is
                        // that name plus a trailing space; otherwise it is team name, space and
                        // display name, so "Men" and "1" give "Men 1".
                        standing.team.favoriteName = group.teamName.equals(display) ? display + " " : group.teamName + " " + display;
                    }
                    // Counts default to 0 and texts to an empty string when missing; only the
                    // place and the team id are required.
                    standing.games = row.optInt("g");
                    standing.wins = row.optInt("w");
                    standing.draws = row.optInt("d");
                    standing.loses = row.optInt("l");
                    standing.goals = row.optString("go");
                    standing.goalDifference = row.optString("gd");
                    standing.scores = row.optString("s");
                    standing.leagueName = leagueName;
                    // A missing promotion marker reads as "0".
                    standing.promotionMarker = row.optString("pm", "0");
                    standing.group = group;
                    result.standings.add(standing);
                }
            }
            JSONObject groupObject = groupObjects.optJSONObject(group.groupID);
            // The squad is read only when exactly one group is parsed, so a parse of several
            // groups never carries one.
            if (groups.length == 1 && groupObject != null && groupObject.has("sq")) {
                result.squad = parseSquad(group, groupObject.getJSONObject("sq"), firstLeagueTeams);
            }
        }
        // Results sort newest first and the schedule soonest first. Games with the same start keep
        // their parse order, because List.sort is stable.
        result.results.sort((a, b) -> Long.compare(startTimes.get(b), startTimes.get(a)));
        result.schedule.sort((a, b) -> Long.compare(startTimes.get(a), startTimes.get(b)));
        return result;
    }

    /**
     * The qualification groups of "q": each names its leagues, whose data sits in "l" like a
     * team's leagues. Empty when the data has none.
     */
    public static TeamGroup[] parseQualifications(JSONObject root) throws JSONException {
        JSONArray list = root.optJSONArray("q");
        TeamGroup[] qualifications = new TeamGroup[list == null ? 0 : list.length()];
        for (int i = 0; i < qualifications.length; i++) {
            JSONObject jQualification = list.getJSONObject(i);
            TeamGroup group = new TeamGroup();
            group.groupID = jQualification.getString("i");
            group.teamName = jQualification.getString("t");
            // "sp" is taken as the ordinal of a SportType constant, so the numbers in the data
            // follow the enum's declaration order.
            group.sport = SportType.values()[jQualification.getInt("sp")];
            group.visitorRegistration = new TeamGroup.VisitorRegistration(0, null, null);
            JSONArray leagueIds = jQualification.getJSONArray("l");
            group.leagues = new TeamGroup.League[leagueIds.length()];
            for (int j = 0; j < group.leagues.length; j++) {
                group.leagues[j] = new TeamGroup.League();
                // Only the league id is filled in; the league's other fields keep their defaults.
                group.leagues[j].leagueID = leagueIds.getString(j);
            }
            qualifications[i] = group;
        }
        return qualifications;
    }

    private static Squad parseSquad(TeamGroup group, JSONObject jSquad, HashMap<String, Team> teams) throws JSONException {
        Squad squad = new Squad();
        // Text fields become empty strings when they are absent.
        squad.code = jSquad.optString("c");
        squad.category = jSquad.optString("ca");
        squad.teamType = jSquad.optString("tt");
        squad.description = jSquad.optString("d");
        squad.trainings = jSquad.optString("tr");
        squad.contact = jSquad.optString("co");
        JSONObject image = jSquad.optJSONObject("i");
        if (image != null) {
            // The image pairs "f" and "l", and both are required once "i" is present.
            squad.image = new app.model.KeyValue(image.getString("f"), image.getString("l"));
        }
        JSONArray players = jSquad.optJSONArray("p");
        // Missing lists give empty arrays rather than null.
        squad.players = new Player[players == null ? 0 : players.length()];
        for (int i = 0; i < squad.players.length; i++) {
            squad.players[i] = new Player();
            CalendarUtils.parsePlayer(group, squad, squad.players[i], players.getJSONObject(i));
        }
        JSONArray officials = jSquad.optJSONArray("o");
        squad.officials = new Official[officials == null ? 0 : officials.length()];
        for (int i = 0; i < squad.officials.length; i++) {
            squad.officials[i] = new Official();
            // Officials go through the same parsePlayer call as players.
            CalendarUtils.parsePlayer(group, squad, squad.officials[i], officials.getJSONObject(i));
        }
        JSONArray stats = jSquad.optJSONArray("gs");
        squad.goalscorers = new PlayerStats[stats == null ? 0 : stats.length()];
        for (int i = 0; i < squad.goalscorers.length; i++) {
            JSONObject s = stats.getJSONObject(i);
            PlayerStats item = new PlayerStats();
            item.name = s.getString("n");
            // Goalscorer teams are looked up among the first league's teams. With no league found,
            // or with an unknown id, the team stays null.
            item.team = teams == null ? null : teams.get(s.getString("t"));
            item.goals = s.optInt("go");
            // Averages and percentages default to 0 and are narrowed from double to float.
            item.goalsAverage = (float) s.optDouble("ga", 0);
            item.goalsPenalty = s.optString("gp");
            item.goalsPenaltyPercent = (float) s.optDouble("gpp", 0);
            item.cards = s.optString("c");
            item.cardsAverage = (float) s.optDouble("ca", 0);
            item.timePenalties = s.optInt("tp");
            item.timePenaltiesAverage = (float) s.optDouble("tpa", 0);
            item.appearances = s.optString("a");
            squad.goalscorers[i] = item;
        }
        return squad;
    }
}
