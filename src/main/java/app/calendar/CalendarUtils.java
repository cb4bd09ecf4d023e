/*
 * Static helpers for a sports app. One group copies games into the Android calendar provider and
 * tracks them in a JSON object kept through PreferenceHelper, keyed by league ID and then game ID;
 * each entry holds the event's provider id, its date string and the hash of its description text.
 * insertCalendarEntry writes entries into that structure, and the add, update, delete, unlink and
 * sync methods either load it or receive it from the caller, then save the whole object back after
 * changes. A second group runs the loading screen: showing a sponsor starts a timer in
 * AppSession.sponsorShownSince, endRecordingSponsorTime stops it and returns how much minimum
 * visibility is left, and hideLoadingScreen waits that long before hiding the progress view. The
 * rest turns compact game and player JSON into model objects, builds dialogs, stores contact data
 * per game and offers small string, view and device helpers.
 */
package app.calendar;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import de.renritia.activity.Application;
import de.tvoppum.app.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import app.display.AppSettings;
import app.display.AppState;
import app.display.AppSession;
import app.display.BackgroundImages;
import app.display.DateParser;
import app.display.PreferenceHelper;

import loader.CalendarSelectListener;

import app.model.Address;
import model.CalendarItem;
import model.ContactData;
import model.GameContactData;
import app.model.Game;
import app.model.GlobalSportType;
import app.model.KeyValue;
import app.model.Official;
import app.model.Player;
import app.model.Score;
import app.model.Sponsor;
import app.model.SportType;
import app.model.Squad;
import app.model.Team;
import app.model.TeamGroup;
import app.model.RotatingSponsors;

/**
 * Has only static methods and no fields; the state they share lives in AppSession fields and in
 * preference entries read and written through PreferenceHelper.
 */
public class CalendarUtils {
    /**
     * Deletes the provider events of each league in the group, then takes the group off the
     * save_calendar_whole_leagues list so addMissingCalendarEntries no longer refills it. Without
     * write permission, or when appState has no group for groupID, nothing changes.
     * deleteLeagueCalendarEntries checks the permission again for each league.
     */
    @TargetApi(14)
    public static void deleteGroupCalendarEntries(Context context, AppState appState, String groupID) {
        if (!hasPermission(context, Manifest.permission.WRITE_CALENDAR))
            return;

        TeamGroup group = appState.getTeam(groupID);
        if (group == null)
            return;

        // Delete calendar entries for one group
        DebugLog.log(CalendarUtils.class, "deleteCalendarEntriesForLeague", "Deleting calendar entries for group " + groupID);
        for (TeamGroup.League league : group.leagues) {
            deleteLeagueCalendarEntries(context, league.leagueID);
        }
        PreferenceHelper.removeFromList(context.getString(R.string.save_calendar_whole_leagues), groupID, new ArrayList<String>());
    }

    /**
     * Turns the HTML into spans and swaps every URLSpan for a ClickableSpan that runs a Runnable
     * instead of opening the URL. Runnables are matched to links by position only when at least as
     * many are passed as there are links; otherwise every link runs onClick[0]. Three links with
     * three runnables get one each, while two runnables make all three links run the first. At
     * least one Runnable is required whenever the HTML contains a link.
     */
    public static void setHtmlWithLinks(TextView textView, String html, Runnable... onClick) {
        Spanned spanned = Html.fromHtml(html);
        SpannableStringBuilder ssb = new SpannableStringBuilder(spanned);

        URLSpan[] spans = ssb.getSpans(0, spanned.length(), URLSpan.class);
        for (int i = 0; i < spans.length; i++) {
            replaceUrlSpan(ssb, spans[i], onClick.length >= spans.length ? onClick[i] : onClick[0]);
        }

        textView.setText(ssb);
        // Without this movement method the TextView does not pass taps to ClickableSpans, so the
        // replaced links would not react.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Deletes, one by one, every provider event stored under leagueID in the tracking map, then
     * removes the league key and saves the map. A JSONException from a malformed entry ends the
     * loop early, but the key is still removed and the map saved, so events listed after that
     * entry stay in the calendar without a tracking entry. Nothing is saved when the league is not
     * tracked or write permission is missing.
     */
    @TargetApi(14)
    private static void deleteLeagueCalendarEntries(Context context, String leagueID) {
        if (!hasPermission(context, Manifest.permission.WRITE_CALENDAR))
            return;

        JSONObject calendarEntries = PreferenceHelper.getJson(context.getString(R.string.save_calendar_entries));
        if (!calendarEntries.has(leagueID))
            return;

        DebugLog.log(CalendarUtils.class, "deleteCalendarEntriesForLeague", "Deleting calendar entries for league " + leagueID);

        try {
            JSONObject gameEntries = calendarEntries.getJSONObject(leagueID);
            Iterator<String> gameIDIterator = gameEntries.keys();
            while (gameIDIterator.hasNext()) {
                String gameID = gameIDIterator.next();
                JSONObject entryObject = gameEntries.getJSONObject(gameID);
                int eventID = entryObject.getInt("id");
                // Provider events are addressed by appending the stored numeric id to the Events
                // content URI; every delete, update and query of a single event in this class uses
                // this pattern.
                Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
                context.getContentResolver().delete(deleteUri, null, null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        calendarEntries.remove(leagueID);

        DebugLog.log(CalendarUtils.class, "deleteCalendarEntries", calendarEntries.toString());
        PreferenceHelper.putJson(context.getString(R.string.save_calendar_entries), calendarEntries);
    }

    /**
     * Shows the footer only when a bitmap named "data_from_" plus the sport type's ordinal exists,
     * for example "data_from_1" for the second enum constant. A null sport type or a missing
     * bitmap clears the image and hides the footer. Layouts without progress_footer are left
     * alone.
     */
    private static void updateFooterProgress(View root, SportType sportType) {
        View footer = root.findViewById(R.id.progress_footer);
        ImageView footerImage = root.findViewById(R.id.progress_footer_image);
        if (footer == null) {
            return;
        }
        Bitmap background = sportType != null ? BackgroundImages.getBitmap("data_from_" + sportType.ordinal()) : null;
        if (background != null) {
            footerImage.setImageBitmap(background);
            footer.setVisibility(View.VISIBLE);
        } else {
            footerImage.setImageBitmap(null);
            footer.setVisibility(View.GONE);
        }
    }

    /**
     * Removes one game's event and its tracking entry. The group also leaves the whole-leagues
     * list, because addMissingCalendarEntries only runs for listed groups and would otherwise add
     * the removed game back at the next sync. The league object stays in the map even when it
     * becomes empty. If the league or the game is not tracked, the method returns before saving
     * anything.
     */
    @TargetApi(14)
    public static void deleteGameCalendarEntry(Context context, Game game) {
        if (!hasPermission(context, Manifest.permission.WRITE_CALENDAR))
            return;

        JSONObject calendarEntries = PreferenceHelper.getJson(context.getString(R.string.save_calendar_entries));
        if (!calendarEntries.has(game.league.leagueID))
            return;

        try {
            JSONObject gameEntries = calendarEntries.getJSONObject(game.league.leagueID);
            if (!gameEntries.has(game.gameID))
                return;

            JSONObject entryObject = gameEntries.getJSONObject(game.gameID);
            int eventID = entryObject.getInt("id");

            Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);

            // The entry is removed from the map in memory and the group list is updated before the
            // provider delete; the map itself is only saved after the try block.
            gameEntries.remove(game.gameID);

            PreferenceHelper.removeFromList(context.getString(R.string.save_calendar_whole_leagues), game.group.groupID, new ArrayList<String>());

            context.getContentResolver().delete(deleteUri, null, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DebugLog.log(CalendarUtils.class, "deleteCalendarEntry", calendarEntries.toString());
        PreferenceHelper.putJson(context.getString(R.string.save_calendar_entries), calendarEntries);
    }

    /**
     * Called once the loading screen is hidden.
     */
    public interface HideCallback {
        void onHidden();
    }

    public static void runOnUiThreadIfActive(Activity activity, Runnable runnable) {
        // Like showDialogIfActive, nothing runs for a missing or finishing activity.
        if (activity == null || activity.isFinishing())
            return;
        activity.runOnUiThread(runnable);
    }

    /**
     * Shows the dialog only while the activity exists and is not finishing; otherwise the dialog
     * is dropped unshown.
     */
    public static void showDialogIfActive(Activity activity, Dialog dialog) {
        if (activity == null || activity.isFinishing())
            return;
        dialog.show();
    }

    /**
     * Removes one game's stored contact data from the nested league-to-game map and saves only
     * when an entry was actually removed. The league object is kept even if it ends up empty.
     */
    public static void deleteContactDataForGame(String leagueID, String gameID) {
        JSONObject contactData = PreferenceHelper.getJson(Application.getInstance().getString(R.string.save_contact_data_games));
        try {
            if (!contactData.has(leagueID))
                return;
            JSONObject leagueGames = contactData.getJSONObject(leagueID);
            if (!leagueGames.has(gameID))
                return;
            leagueGames.remove(gameID);

            DebugLog.log(CalendarUtils.class, "deleteContactDataForGame", contactData.toString());
            PreferenceHelper.putJson(Application.getInstance().getString(R.string.save_contact_data_games), contactData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The fragment's simple class name is its tag, so two fragments of the same class share one
     * tag in the manager.
     */
    public static void showFragmentIfActive(Activity activity, FragmentManager fragmentManager, DialogFragment fragment) {
        if (activity == null || activity.isFinishing())
            return;
        fragment.show(fragmentManager, fragment.getClass().getSimpleName());
    }

    /**
     * Runs during sync with the stored tracking map as leagues and the games currently displayed
     * per league. Every tracked game that is no longer displayed loses its tracking entry; its
     * provider event is deleted only if it starts after nextSync, so past games stay in the user's
     * calendar. A league missing from the displayed map is untracked as a whole, and a league
     * whose games all went is removed too. The map is saved at the end, also after a JSON or date
     * parse error stopped the pass part way.
     */
    public static void deleteObsoleteCalendarEntries(Context context, JSONObject leagues, Calendar nextSync, DateFormat df, HashMap<String, HashMap<String, Game>> displayedGamesByLeagueID) {
        if (!hasPermission(context, Manifest.permission.WRITE_CALENDAR)) {
            DebugLog.log(CalendarUtils.class, "deleteObsoleteCalendarEntries", "Failure: No calendar access");
            return;
        }
        DebugLog.log(CalendarUtils.class, "deleteObsoleteCalendarEntries", leagues.toString());

        try {
            // Removing through these iterators removes keys from the JSONObjects themselves, as
            // keys() iterates their live key sets.
            Iterator<String> leagueIDIterator = leagues.keys();
            while (leagueIDIterator.hasNext()) {
                String leagueID = leagueIDIterator.next();
                DebugLog.log(CalendarUtils.class, "deleteObsoleteCalendarEntries", "Processing league " + leagueID);
                JSONObject games = leagues.getJSONObject(leagueID);
                HashMap<String, Game> gameByGameID;
                // A league that is no longer displayed is removed at once; gameByGameID stays
                // null, so each of its games is treated as obsolete below.
                if (displayedGamesByLeagueID.containsKey(leagueID))
                    gameByGameID = displayedGamesByLeagueID.get(leagueID);
                else {
                    leagueIDIterator.remove();
                    gameByGameID = null;
                }
                Iterator<String> gameIDIterator = games.keys();
                while (gameIDIterator.hasNext()) {
                    String gameID = gameIDIterator.next();
                    DebugLog.log(CalendarUtils.class, "deleteObsoleteCalendarEntries", "Processing game " + gameID + " (league " + leagueID + ")");
                    // If game is still displayed in team game list, do not delete it
                    if (gameByGameID != null && gameByGameID.containsKey(gameID))
                        continue;
                    JSONObject event = games.getJSONObject(gameID);
                    Calendar calEvent = Calendar.getInstance();
                    // The stored date is the getDateString text saved at insert time and must
                    // parse with df; a ParseException ends the whole pass.
                    calEvent.setTime(df.parse(event.getString("date")));
                    // Don't delete events which are in the past
                    if (calEvent.after(nextSync)) {
                        // Only events strictly after nextSync are deleted. With nextSync at 18:00,
                        // a game stored for 20:00 is removed from the calendar, while one at 12:00
                        // or exactly 18:00 keeps its event; both lose their tracking entry just
                        // below.
                        DebugLog.log(CalendarUtils.class, "deleteObsoleteCalendarEntries", "Deleting game " + gameID + " (league " + leagueID + ") from calendar");
                        int eventID = event.getInt("id");
                        Uri deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
                        try {
                            // Provider failures are caught per event, so one failing delete does
                            // not stop the rest of the pass.
                            context.getContentResolver().delete(deleteUri, null, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else
                        DebugLog.log(CalendarUtils.class, "deleteObsoleteCalendarEntries", "Not deleting game " + gameID + " (league " + leagueID + ") from calendar since it is in the past (" + calEvent.toString() + ")");
                    // Runs for deleted and kept events alike, so a game that left the display is
                    // not looked at again.
                    gameIDIterator.remove();
                    // The has check matters when the league was already removed at the top of the
                    // loop: a second remove through the same iterator without a new next call
                    // would throw IllegalStateException.
                    if (games.length() == 0 && leagues.has(leagueID))
                        leagueIDIterator.remove();
                }
            }
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
        DebugLog.log(CalendarUtils.class, "deleteObsoleteCalendarEntries", leagues.toString());
        PreferenceHelper.putJson(context.getString(R.string.save_calendar_entries), leagues);
    }

    /**
     * Shows a sponsor and starts the closing sequence at once: the sponsor screen starts the
     * visibility timer, and hideLoadingScreen then waits out the rest of the minimum visibility
     * before hiding. Nothing happens while a timer is already running, so a sponsor on screen is
     * not replaced or counted twice.
     */
    public static void showLoadingSponsor(Activity activity, RotatingSponsors sponsors, SportType sportType) {
        if(AppSession.sponsorShownSince != 0L) {
            return;
        }

        showSponsorScreenWithType(activity, sponsors, false, sportType);
        hideLoadingScreen(activity, null);
    }

    /**
     * Form-encodes the text as UTF-8, so spaces become "+"; any exception turns into a null
     * result.
     */
    public static String encodeUrl(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * No sport type is passed, so the progress footer is hidden.
     */
    public static void showSponsorScreen(final Activity activity, final RotatingSponsors sponsors, boolean forceLoad) {
        showMarkerProgress(activity, sponsors, true, forceLoad, null);
    }

    /**
     * Stops the visibility timer and returns how many milliseconds the sponsor must still stay on
     * screen, or 0 when no timer runs. The shown time, raised to the minimum visibility if
     * shorter, is added in seconds to a saved running total; with countIdealTime false only its
     * square root is added. With a 3000 ms minimum and 1200 ms shown, it returns 1800 and adds 3.0
     * seconds, or about 1.73 without ideal time; 16000 ms shown returns 0 and adds 16 or 4.
     */
    public static long endRecordingSponsorTime(boolean countIdealTime) {
        if(AppSession.sponsorShownSince == 0) {
            return 0;
        }

        // for how long was the sponsor shown?
        long timeDifference = System.currentTimeMillis() - AppSession.sponsorShownSince;
        long minimumVisibility;
        long sleep;

        // was the sponsor shown for too short a time?
        // if no valid value is set, use the configured minimum visibility time
        if(AppSession.sponsorMinimumVisibility <= 0) {
            minimumVisibility = AppSettings.getInstance().sponsors_minimum_visibility_ms;
        } else {
            minimumVisibility = AppSession.sponsorMinimumVisibility;
        }
        // sponsorMinimumVisibility holds the shown sponsor's order, set in showSponsor. A short
        // showing is counted as the full minimum because the caller is expected to keep the
        // sponsor up for the returned remainder, as hideLoadingScreen does.
        if(timeDifference < minimumVisibility) {
            sleep = minimumVisibility - timeDifference;
            timeDifference = minimumVisibility;
        } else {
            sleep = 0;
        }

        // Zero marks the timer as stopped; showSponsorLoading, showLoadingSponsor and
        // hideLoadingScreen test for 0 before acting.
        AppSession.sponsorShownSince = 0;

        float secondsToBeAdded = timeDifference / 1000f;

        if(!countIdealTime) {
            // count only the square root of the seconds shown
            secondsToBeAdded = (float)Math.sqrt(secondsToBeAdded);
        }
        float savedSeconds = PreferenceHelper.getFloat(Application.getInstance().getString(R.string.save_loading_sponsor_showing_time), 0);
        PreferenceHelper.putFloat(Application.getInstance().getString(R.string.save_loading_sponsor_showing_time), savedSeconds + secondsToBeAdded);

        DebugLog.log(CalendarUtils.class, "endRecordingSponsorTime", "timeDifference: " + timeDifference + " - counted seconds: " + secondsToBeAdded + " - savedSeconds: " + savedSeconds + " - sleep: " + sleep);

        return sleep;
    }

    /**
     * Same as showSponsorScreen but passes the sport type on, so the data-source footer can
     * appear.
     */
    public static void showSponsorScreenWithType(final Activity activity, final RotatingSponsors sponsors, boolean forceLoad, SportType sportType) {
        showMarkerProgress(activity, sponsors, true, forceLoad, sportType);
    }

    /**
     * Fills game from the compact JSON of one match. Keys g, tH, tG, sH, sG, hH, hG, cH, cG, a and
     * r must be present, otherwise a JSONException leaves the game partly filled; the other keys
     * are optional. Team and address ids are resolved through teamMap and addressMap, and favorite
     * marking uses favPattern and ownClubName as described at matchesTeamFilter.
     */
    public static void parseGame(TeamGroup group, TeamGroup.League league,
                                 Game game,
                                 JSONObject jGame,
                                 Calendar originalDate,
                                 SimpleDateFormat yearFormat,
                                 SimpleDateFormat timeFormat,
                                 HashMap<String, Team> teamMap,
                                 HashMap<String, Address> addressMap,
                                 String defaultReferee,
                                 String favPattern, String ownClubName, String leagueName, boolean isResult) throws JSONException {

        game.gameNo = jGame.getString("g");

        if (jGame.has("id"))
            game.gameID = jGame.getString("id");

        // A non-null originalDate sets the displayed date and time, and "o" is then ignored.
        // Without it, a non-empty "o" is parsed into the originalDate text as date, space, time,
        // and date and time are left untouched.
        if (null != originalDate) {
            game.date = yearFormat.format(originalDate.getTime());
            game.time = timeFormat.format(originalDate.getTime());
        } else if (jGame.has("o") && !TextUtils.isEmpty(jGame.getString("o"))) {
            Calendar originalCalendarDate = DateParser.parseDate(jGame.getString("o"));
            if (null != originalCalendarDate) {
                game.originalDate = yearFormat.format(originalCalendarDate.getTime()) + " " + timeFormat.format(originalCalendarDate.getTime());
            }
        }

        // Attach team objects
        game.homeTeam = teamMap.get(jGame.getString("tH"));
        // An unknown home team id leaves homeTeam null and skips naming. A favorite side gets the
        // group's label: the display name plus a trailing space when it equals teamName, otherwise
        // teamName, a space and the display name, so teamName "Seniors" with display name "City"
        // gives "Seniors City". This method only ever sets isFavorite to true, never back to
        // false.
        if(game.homeTeam != null)
            if (isHomeFavorite(jGame, teamMap, favPattern, ownClubName)) {
                game.homeTeam.favoriteName = group.teamName.equals(CalendarUtils.getGroupDisplayName(group))
                        ? CalendarUtils.getGroupDisplayName(group) + " "
                        : group.teamName + " " + CalendarUtils.getGroupDisplayName(group);
                game.isFavorite = true;
            } else {
                game.homeTeam.favoriteName = game.homeTeam.name;
            }
        // The guest side follows the same rules with the "tG" id.
        game.guestTeam = teamMap.get(jGame.getString("tG"));
        if(game.guestTeam != null)
            if (isGuestFavorite(jGame, teamMap, favPattern, ownClubName)) {
                game.guestTeam.favoriteName = group.teamName.equals(CalendarUtils.getGroupDisplayName(group))
                        ? CalendarUtils.getGroupDisplayName(group) + " "
                        : group.teamName + " " + CalendarUtils.getGroupDisplayName(group);
                game.isFavorite = true;
            } else {
                game.guestTeam.favoriteName = game.guestTeam.name;
            }

        game.group = group;
        game.league = league;
        // Three score pairs are read: the final score from sH/sG, half time from hH/hG, and the
        // cH/cG pair stored in scores, which buildGameDescription tests for zero before listing
        // venue, judges and referee.
        game.score = new Score(jGame.getInt("sH"), jGame.getInt("sG"));
        game.halfTimeScore = new Score(jGame.getInt("hH"), jGame.getInt("hG"));
        game.scores = new Score(jGame.getInt("cH"), jGame.getInt("cG"));
        game.isResult = isResult;
        game.address = addressMap.get(jGame.getString("a"));
        game.leagueName = leagueName;
        // For leagues whose first system entry is "sis", the external id is derived instead of
        // read: the league's externalID minus its last three characters, followed by gameNo.
        // League id "4711001" with game number "25" yields "471125". The league id needs at least
        // three characters, and "e" is ignored in this case.
        if((league.externalID != null) && (league.systemInformation != null) && ("sis".equals(league.systemInformation[0]))) {
            game.externalID = league.externalID.substring(0, league.externalID.length() - 3) + game.gameNo;
        } else {
            if (jGame.has("e")) {
                game.externalID = jGame.getString("e");
            }
        }
        // The placeholder "nna" is replaced by defaultReferee; any other value, an empty string
        // included, is kept.
        game.referee = jGame.getString("r").equals("nna") ? defaultReferee : jGame.getString("r");
        if (jGame.has("j"))
            game.judges = jGame.getString("j");

        if (jGame.has("m"))
            game.matchDay = jGame.getInt("m");

        if (jGame.has("i"))
            game.info = jGame.getString("i");

        if (jGame.has("s"))
            game.sponsor = jGame.getString("s");

        if (jGame.has("st"))
            game.stream = jGame.getString("st");

        if (jGame.has("tl"))
            game.ticketLink = jGame.getString("tl");

        // isNull is true for a missing key as well as for JSON null, so either case falls back to
        // the group's visitor registration seat count.
        game.visitorRegistrationEnabled = !jGame.isNull("ve") ? jGame.getInt("ve") : group.visitorRegistration.seatCount;
    }

    /**
     * Looks up the activity's marker_progress view and hands it to showSponsorLoading; a null
     * activity is ignored. The layout must contain marker_progress.
     */
    public static void showMarkerProgress(final Activity activity,
                                    final RotatingSponsors sponsors,
                                    boolean showSponsor,
                                    boolean forceLoad,
                                    SportType sportType) {
        if (activity == null)
            return;
        View progress = activity.findViewById(R.id.marker_progress);

        showSponsorLoading(activity, progress, sponsors, showSponsor, forceLoad, sportType);
    }

    /**
     * Reads public fields by reflection and returns their values keyed by the requested names. A
     * dotted name reads one nested level, and only its first two segments count, so "a.b.c" reads
     * b of a. When the nested object is null, the full dotted name is looked up on the outer
     * object, which fails and yields "-", as does any missing field or other error. Null becomes
     * "", a Float gets one decimal in the default locale (80f gives "80.0"), and anything else is
     * stored unchanged.
     */
    public static HashMap<String, Object> collectFieldValues(Object object, String[] fields) {
        HashMap<String, Object> values = new HashMap<String, Object>();
        for(String field: fields) {
            Object value;
            try {
                String actualField = field;
                Object actualObject = object;
                if(field.contains(".")) {
                    String[] splitField = field.split("\\.");
                    Object nestedObject = object.getClass().getField(splitField[0]).get(object);
                    if(nestedObject != null) {
                        actualField = splitField[1];
                        actualObject = nestedObject;
                    }
                }
                value = actualObject.getClass().getField(actualField).get(actualObject);
                if(value == null) {
                    values.put(field, "");
                } else if(value instanceof String) {
                    values.put(field, value);
                } else if(value instanceof Float) {
                    values.put(field, String.format(getDefaultLocale(), "%.1f", value));
                } else {
                    values.put(field, value);
                }
            } catch(Exception e) {
                values.put(field, "-");
            }
        }
        return values;
    }

    /**
     * Makes the progress overlay visible, shows its cancel button only for forceLoad, and sets the
     * watermark from the sponsors background setting. When a sponsor is wanted and no timer runs,
     * the next sponsor in rotation is shown, counted and timed, whether or not its image loads.
     * Otherwise the current sponsor is redrawn without rotation, counting or timing, so repeated
     * calls during one loading phase show one sponsor and count it once.
     */
    public static void showSponsorLoading(Context context, View progress, final RotatingSponsors sponsors, boolean showSponsor, boolean forceLoad, SportType sportType) {
        progress.setVisibility(View.VISIBLE);
        progress.findViewById(R.id.marker_progress_cancel).setVisibility(forceLoad ? View.VISIBLE : View.GONE);

        BackgroundImages.setViewImage(progress, R.id.watermark,
                AppSettings.getInstance().getTeamBackground(AppSettings.getInstance().sponsors_background_image));

        if (showSponsor && AppSession.sponsorShownSince == 0) {
            showSponsorProgress(context, progress, R.id.progress_sponsor, sponsors, sportType);
            countSponsorShowing();

            beginRecordingSponsorTime();
        } else {
            loadSponsorInto(context, progress, R.id.progress_sponsor, sponsors, sportType, false);
        }
    }

    /**
     * Copies one squad member from compact JSON into player. Besides the extra Official fields,
     * the string keys and "i" are required, and a missing key leaves the player partly filled.
     * Numeric text that does not parse throws NumberFormatException, which is not a JSONException
     * and passes straight through.
     */
    public static void parsePlayer(TeamGroup group, Squad squad, Player player, JSONObject jPlayer) throws JSONException {

        if(player instanceof Official) {
            ((Official)player).phone = jPlayer.getString("ph");
            ((Official)player).mobile = jPlayer.getString("mo");
            ((Official)player).email = jPlayer.getString("em");
            ((Official)player).education = jPlayer.getString("ed");
        }
        player.number = jPlayer.getString("nu");
        player.name = jPlayer.getString("na");
        player.gender = jPlayer.getString("g");

        // If no group key is set, fall back to the squad code
        if (TextUtils.isEmpty(player.gender)) {
            // An empty gender takes the squad code, except when that code is empty or "b".
            if (null != squad && !TextUtils.isEmpty(squad.code) && !squad.code.equals("b")) {
                player.gender = squad.code;
            }
        }

        player.position = jPlayer.getString("p");
        // The position code is replaced by a localized string when a resource exists, trying
        // player_position_<code>_<gender> first and then player_position_<code>. getIdentifier
        // returns 0 when no resource exists, and then the raw code stays.
        if (!TextUtils.isEmpty(player.position)) {
            int positionStringID = Application.getInstance().getResources().getIdentifier("player_position_" + player.position + "_" + player.gender, "string", Application.getInstance().getPackageName());
            if (positionStringID <= 0) {
                positionStringID = Application.getInstance().getResources().getIdentifier("player_position_" + player.position, "string", Application.getInstance().getPackageName());
            }
            if (positionStringID > 0) {
                player.position = Application.getInstance().getString(positionStringID);
            }
        }

        // "i" holds the photo only when it is a JSON object. Any other value leaves photo
        // unchanged.
        if (jPlayer.get("i").getClass() == JSONObject.class) {
            JSONObject jPhoto = jPlayer.getJSONObject("i");
            player.photo = new KeyValue(jPhoto.getString("f"), jPhoto.getString("l"));
        }
        player.nickname = jPlayer.getString("ni");
        player.birthday = jPlayer.getString("b");
        player.birthplace = jPlayer.getString("bp");
        player.maritalStatus = jPlayer.getString("ms");
        player.footOrHand = jPlayer.getString("ha");

        if(group != null) {
            // Hand or foot resolves to player_foot_<value> for soccer and player_hand_<value> for
            // every other sport. Unlike the position there is no fallback: a value without a
            // matching resource makes getString fail with a resource error. With a null group the
            // raw value is kept.
            if (!TextUtils.isEmpty(player.footOrHand)) {
                String sportKey = "";
                switch (group.sport) {
                    case SPORT_SOCCER:
                        sportKey = "foot";
                        break;
                    case SPORT_HANDBALL:
                    default:
                        sportKey = "hand";
                        break;
                }
                player.footOrHand = Application.getInstance().getString(Application.getInstance().getResources().getIdentifier("player_" + sportKey + "_" + player.footOrHand, "string", Application.getInstance().getPackageName()));
            }
        }

        // Height is parsed as a float, weight and goals as ints; empty text gives 0.
        player.height = TextUtils.isEmpty(jPlayer.getString("s")) ? 0 : Float.parseFloat(jPlayer.getString("s"));
        player.weight = TextUtils.isEmpty(jPlayer.getString("w")) ? 0 : Integer.parseInt(jPlayer.getString("w"));

        player.nationality = jPlayer.getString("n");
        player.activeSince = jPlayer.getString("a");
        player.contractUntil = jPlayer.getString("c");
        player.previousClubs = jPlayer.getString("r");
        player.greatestAchievements = jPlayer.getString("ga");
        player.hobbies = jPlayer.getString("h");
        player.lifeMotto = jPlayer.getString("l");

        player.more = jPlayer.getString("m");
        player.goals = TextUtils.isEmpty(jPlayer.getString("go")) ? 0 : Integer.parseInt(jPlayer.getString("go"));

        player.team = group;
    }

    /**
     * Advances the rotation before drawing, unlike the non-rotating redraw in showSponsorLoading.
     */
    public static void showSponsorProgress(final Context context, final View parent, int spriteId, final RotatingSponsors sponsors, final SportType sportType) {
        loadSponsorInto(context, parent, spriteId, sponsors, sportType, true);
    }

    /**
     * Pads value to totalLength with padChar at the end or the front, one padChar per missing
     * character; "7" with "0", length 3 and toEnd false gives "007". Values already at or over
     * totalLength come back unchanged, and a padChar longer than one character makes the result
     * overshoot the length.
     */
    public static String padString(String value, String padChar, int totalLength, boolean toEnd) {
        StringBuilder sb = new StringBuilder(value);
        for(int i = value.length(); i < totalLength; i++) {
            if(toEnd) {
                sb.append(padChar);
            } else {
                sb.insert(0, padChar);
            }
        }
        return sb.toString();
    }

    /**
     * Uses the app-wide loading sponsors when none or an empty list is given. rotate picks the
     * next sponsor, otherwise the current one. When showSponsor reports failure, reset() is called
     * on the list; with no list at all, showSponsor receives null and substitutes a placeholder.
     */
    private static void loadSponsorInto(Context context, View parent, int spriteId, RotatingSponsors sponsors, SportType sportType, boolean rotate) {
        Sponsor sponsor = null;
        if(sponsors == null || sponsors.isEmpty()) {
            sponsors = AppSettings.getInstance().loadingSponsors;
        }
        if (sponsors != null) {
            if(rotate) {
                sponsor = sponsors.nextSponsor();
            } else {
                sponsor = sponsors.currentSponsor();
            }
        }

        if ((!showSponsor(context, parent, spriteId, sponsor, sportType)) && (sponsors != null)) {
            sponsors.reset();
        }
    }

    /**
     * Passes zeroIsNa true, so a "0:0" text shows as n/a.
     */
    public static void setActivityText(Activity activity, int viewID, String text) {
        setActivityTextOrNa(activity, viewID, text, true);
    }

    /**
     * Passes no sponsor list, so the app-wide loading sponsors are used and rotated.
     */
    public static void showSponsorBanner(Context context, View parent, int spriteId, SportType sportType) {
        showSponsorProgress(context, parent, spriteId, null, sportType);
    }

    public static void setActivityTextOrNa(Activity activity, int viewID, String text, boolean zeroIsNa) {
        TextView view = activity.findViewById(viewID);

        setTextOrNa(view, text, zeroIsNa);
    }

    /**
     * Lets the user pick one of the device's visible, named calendars and reports its provider id
     * to listener. Without read permission getCalendars returns an empty list, which leads to the
     * same toast as having no calendars. The first entry is preselected, so OK finds a checked
     * position even if the user taps nothing; cancel calls nothing.
     */
    @TargetApi(14)
    public static void showCalendarChooser(final Context context, final CalendarSelectListener listener) {
        ArrayList<CalendarItem> calendars = getCalendars(context);
        if (calendars.size() == 0) {
            Toast.makeText(context, context.getString(R.string.dialog_no_calendars_found), Toast.LENGTH_LONG).show();
            return;
        }
        String[] calNames = new String[calendars.size()];
        for (int i = 0; i < calendars.size(); i++) {
            calNames[i] = calendars.get(i).name;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.dialog_choose_calendar))
                .setSingleChoiceItems(calNames, 0, null)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                        DebugLog.logFrom(this, "onClick", "Selected calendar: " + calendars.get(selectedPosition).id + " - name: " + calendars.get(selectedPosition).name);
                        listener.onCalendarSelected(calendars.get(selectedPosition).id);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void setTextOrNa(TextView view, String text, boolean zeroIsNa) {
        String out = text;
        // "0:0" counts as n/a only when zeroIsNa is set. Null and empty always do.
        if (null == text || text.equals("") || text.equals("0:0") && zeroIsNa) {
            out = "n/a";
        }
        view.setText(out);
    }

    /**
     * Draws sponsor into the image view and records it in AppSession. A null sponsor becomes a
     * placeholder named loading_sponsor0 with order 0. Returns false without touching the footer
     * or session when no bitmap was found, even if the fallback drawable is shown. The sponsor's
     * order becomes the minimum visibility in milliseconds for endRecordingSponsorTime; 0, as for
     * the placeholder, means the configured default applies.
     */
    public static boolean showSponsor(Context context, View parent, int spriteId, Sponsor sponsor, SportType sportType) {
        if (sponsor == null) {
            sponsor = new Sponsor("", "loading_sponsor0", null, 0);
        }

        if(!loadSponsorImage(context, parent, spriteId, sponsor, true)) {
            return false;
        }

        updateFooterProgress(parent, sportType);

        AppSession.sponsorShown = true;

        AppSession.sponsorMinimumVisibility = sponsor.order;

        return true;
    }

    /**
     * Soccer uses the detail_address_field string; every other sport uses detail_address.
     */
    public static String getAddressLabel(SportType sportType) {
        switch(sportType) {
            case SPORT_SOCCER:
                return Application.getInstance().getString(R.string.detail_address_field);
            default:
                return Application.getInstance().getString(R.string.detail_address);
        }
    }

    /**
     * Opens a map app with a geo: URI whose query is the address; if no installed app handles it,
     * a toast is shown instead. A null address does nothing.
     */
    public static void openNavigation(Activity activity, Address address) {
        if(address == null) {
            return;
        }

        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + address.getQueryString());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        if (mapIntent.resolveActivity(Application.getInstance().getPackageManager()) != null) {
            activity.startActivity(mapIntent);
        } else {
            Toast.makeText(activity, Application.getInstance().getString(R.string.dialog_navigation_software_not_installed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The configured app name wins over the string resource when it is set.
     */
    public static String getAppName() {
        return null != AppSettings.getInstance().app_name ? AppSettings.getInstance().app_name : Application.getInstance().getString(R.string.app_name);
    }

    /**
     * Builds the calendar event text. Its hashCode is stored per event and compared by
     * updateCalendarEntry, so any change to this text, label resources or locale included, makes
     * the next update rewrite the tracked future events. Match day appears only when above 0, the
     * score only when non-zero, and venue, judges and referee only while the scores pair is zero.
     * homeTeam, guestTeam and scores must be non-null.
     */
    public static String buildGameDescription(final Context context, Game game) {
        String description = context.getString(R.string.detail_league) + " " + game.leagueName;
        description +=  "\n" + context.getString(R.string.detail_date) + " " + game.getDateDisplay("  ");
        if(game.matchDay > 0) {
            description += "\n" + context.getString(R.string.detail_matchDay) + " " + game.matchDay;
        }
        description += "\n" + context.getString(R.string.detail_gameNo) + " " + game.gameNo;
        description += "\n" + context.getString(R.string.detail_homeTeam) + " " + game.homeTeam.name;
        description += "\n" + context.getString(R.string.detail_guestTeam) + " " + game.guestTeam.name;

        if (game.score != null && !game.score.isZero()) {
            description += "\n" + context.getString(R.string.detail_score) + " " + game.score.toString();
        }

        if(game.scores.isZero()) {
            if (null != game.address) {
                description += "\n" + CalendarUtils.getAddressLabel(game.group.sport) + " " + game.address.toString();
            }
            if (!TextUtils.isEmpty(game.judges)) {
                // label depends on the sport type
                description += "\n" + CalendarUtils.getJudgesLabel(game.group.sport) + " " + game.judges;
            }
            if (!TextUtils.isEmpty(game.referee)) {
                description += "\n" + context.getString(R.string.detail_referee) + " " + game.referee;
            }
        }
        if (!TextUtils.isEmpty(game.info)) {
            description += "\n" + context.getString(R.string.detail_info) + " " + game.info;
        }

        return description;
    }

    /**
     * Reads the installed package's versionCode; getVersionName below does the same lookup for the
     * name, and both rethrow a failed lookup unchecked.
     */
    public static int getVersionCode() {
        try {
            PackageInfo pInfo = Application.getInstance().getPackageManager().getPackageInfo(Application.getInstance().getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Removes at most one leading ^ and one trailing $, so "^Club$" becomes "Club" and unanchored
     * text comes back as is.
     */
    public static String stripRegexAnchors(String v) {
        String regexText = v.startsWith("^") ? v.substring(1) : v;
        return regexText.endsWith("$") ? regexText.substring(0, regexText.length()-1) : regexText;
    }

    public static String getVersionName() {
        try {
            PackageInfo pInfo = Application.getInstance().getPackageManager().getPackageInfo(Application.getInstance().getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static String toStringOrNull(Object val) {
        return (null != val) ? val.toString() : null;
    }

    /**
     * Finds the calendar that holds the group's existing events by querying each tracked event id
     * for its CALENDAR_ID until one returns a row. Events the user already deleted return no rows
     * and are skipped. Returns null when none of the ids exists any more, which
     * addMissingCalendarEntries treats as having no target calendar.
     */
    private static Integer findCalendarIdForGames(Context context, JSONObject games) throws JSONException {
        Integer calendarID = null;
        Iterator<String> gameIDIterator = games.keys();
        while (gameIDIterator.hasNext()) {
            JSONObject calendarEntryObject = games.getJSONObject(gameIDIterator.next());
            Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarEntryObject.getInt("id"));
            String[] projection = new String[] { CalendarContract.Events.CALENDAR_ID };
            Cursor cursor = context.getContentResolver().query(eventUri, projection, null, null, null);
            try {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // the calendar of the first found event is used
                        calendarID = Integer.valueOf(cursor.getString(0));
                        break;
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            if (null != calendarID) {
                break;
            }
        }
        return calendarID;
    }

    /**
     * Forgets the group's tracking without touching the provider, so the events stay in the
     * calendar but are no longer updated or deleted by sync. No permission is checked because only
     * preferences change.
     */
    public static void unlinkGroupCalendarEntries(Context context, AppState appState, String groupID) {
        TeamGroup group = appState.getTeam(groupID);
        if (group == null)
            return;

        // Unlink calendar entries for one group
        for (TeamGroup.League league : group.leagues) {
            unlinkLeagueCalendarEntries(context, league.leagueID);
        }
        PreferenceHelper.removeFromList(context.getString(R.string.save_calendar_whole_leagues), groupID, new ArrayList<String>());
    }

    /**
     * Lists calendars whose VISIBLE column is not "0" and whose name is non-null. Returns an empty
     * list when there is no content resolver or read permission is missing.
     */
    @TargetApi(14)
    private static ArrayList<CalendarItem> getCalendars(Context context) {
        String[] proj = {
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.NAME,
                CalendarContract.Calendars.VISIBLE,
                CalendarContract.Calendars.OWNER_ACCOUNT
        };
        ArrayList<CalendarItem> calendars = new ArrayList<CalendarItem>();

        if (context.getContentResolver() != null && hasPermission(context, Manifest.permission.READ_CALENDAR)) {
            Cursor calendarCursor = context.getContentResolver().query(
                    CalendarContract.Calendars.CONTENT_URI, proj, null, null, null);

            while (calendarCursor != null && calendarCursor.moveToNext()) {
                Integer calendarId = Integer.valueOf(calendarCursor.getString(0));
                String calendarName = calendarCursor.getString(1);
                Boolean visible = !calendarCursor.getString(2).equals("0");
                String owner = calendarCursor.getString(3);

                // Only save visible (active) calendars
                if (visible && null != calendarName) {
                    calendars.add(new CalendarItem(calendarId, calendarName, owner));
                }
            }
            if (calendarCursor != null) {
                calendarCursor.close();
            }
        }
        return calendars;
    }

    /**
     * Saves the map even when the league was not tracked.
     */
    private static void unlinkLeagueCalendarEntries(Context context, String leagueID) {
        JSONObject calendarEntries = PreferenceHelper.getJson(context.getString(R.string.save_calendar_entries));
        if (calendarEntries.has(leagueID))
            calendarEntries.remove(leagueID);

        DebugLog.log(CalendarUtils.class, "unlinkCalendarEntries", calendarEntries.toString());
        PreferenceHelper.putJson(context.getString(R.string.save_calendar_entries), calendarEntries);
    }

    /**
     * Falls back to the app-wide display name when the group has none; getLeagueDisplayName does
     * the same for a league's club name.
     */
    public static String getGroupDisplayName(TeamGroup g) {
        return (g.clubNameDisplay == null) ? AppSettings.getInstance().own_club_name_display : g.clubNameDisplay;
    }

    /**
     * Refreshes one tracked event and returns true only when the event was rewritten and its date
     * changed. Untracked games and games without a valid date return false at once. A game that
     * now lies before syncNow loses its tracking entry, and possibly its league, while the event
     * itself stays. Otherwise the event is rewritten only when the description hash differs; the
     * title is not hashed, so a title change alone triggers nothing. calendarEntries is changed in
     * place and saved.
     */
    @TargetApi(14)
    public static boolean updateCalendarEntry(Context context, JSONObject calendarEntries, Game game, Calendar syncNow, DateFormat df) {
        if(!calendarEntries.has(game.league.leagueID)) {
            return false;
        }

        if(!game.hasValidDate()) {
            return false;
        }
        try {
            JSONObject gameEntries = calendarEntries.getJSONObject(game.league.leagueID);
            if(!gameEntries.has(game.gameID)) {
                return false;
            }
            JSONObject calendarEntryObject = gameEntries.getJSONObject(game.gameID);

            Calendar calEvent = Calendar.getInstance();
            String newDate = game.getDateString();
            calEvent.setTime(df.parse(newDate));

            if (syncNow.after(calEvent)) {
                gameEntries.remove(game.gameID);
                removeLeagueIfEmpty(context, calendarEntries, gameEntries, game);
            } else {
                int stored_hash = calendarEntryObject.getInt("hash");
                String storedDate = calendarEntryObject.getString("date");
                String description = buildGameDescription(context, game);
                int hash = description.hashCode();
                // Returning here skips the save at the end, since nothing changed.
                if (stored_hash == hash) {
                    return false;
                }
                int eventID = calendarEntryObject.getInt("id");
                calendarEntryObject.put("hash", hash);
                calendarEntryObject.put("date", newDate);
                long beginTime = calEvent.getTimeInMillis();
                // The 1000L makes the product long; a 75-minute game ends 4,500,000 ms after its
                // start.
                long endTime = calEvent.getTimeInMillis() + getGameDurationMinutes(game) * 60 * 1000L;
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.TITLE, buildCalendarTitle(game));
                values.put(CalendarContract.Events.DTSTART, beginTime);
                values.put(CalendarContract.Events.DTEND, endTime);
                values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
                values.put(CalendarContract.Events.DESCRIPTION, description);
                values.put(CalendarContract.Events.EVENT_LOCATION, (null != game.address) ? game.address.toString() : "");
                Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventID);
                context.getContentResolver().update(eventUri, values, null, null);
                // Saved here because this path returns before the save at the end of the method.
                PreferenceHelper.putJson(context.getString(R.string.save_calendar_entries), calendarEntries);
                // The same date with new text returns false, although the event was updated.
                return !storedDate.equals(newDate);
            }
        } catch (JSONException | ParseException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        // Reached after untracking a past game or after a caught exception; both save the map and
        // report false.
        DebugLog.log(CalendarUtils.class, "updateOrUnlinkCalendarEntry", calendarEntries.toString());
        PreferenceHelper.putJson(context.getString(R.string.save_calendar_entries), calendarEntries);
        return false;
    }

    public static String getLeagueDisplayName(TeamGroup.League l) {
        return (l.clubName == null) ? AppSettings.getInstance().own_club_name : l.clubName;
    }

    /**
     * Returns null when no data is stored for that game or the stored JSON cannot be read.
     */
    public static GameContactData getContactDataForGame(String leagueID, String gameID) {
        JSONObject contactData = PreferenceHelper.getJson(Application.getInstance().getString(R.string.save_contact_data_games));
        try {
            if (!contactData.has(leagueID))
                return null;
            JSONObject leagueGames = contactData.getJSONObject(leagueID);
            if (!leagueGames.has(gameID))
                return null;
            JSONObject gameData = leagueGames.getJSONObject(gameID);
            DebugLog.log(CalendarUtils.class, "getContactDataForGame", gameData.toString());
            return GameContactData.fromJson(gameData);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Only the exact bucket values map to a folder name; a device reporting any other density,
     * such as 420 dpi, gets an empty string.
     */
    public static String getDensityFolder() {
        String densityFolder;
        final DisplayMetrics displayMetrics = Application.getInstance().getResources().getDisplayMetrics();
        switch(displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                densityFolder = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                densityFolder = "mdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                densityFolder = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                densityFolder = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                densityFolder = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                densityFolder = "xxxhdpi";
                break;
            default:
                densityFolder = "";
        }
        return densityFolder;
    }

    /** Returns the consumer friendly device name */
    public static String getDeviceName() {
        // The prefix test is case-sensitive. Manufacturer "maker" with model "maker M1" gives
        // "Maker M1", and with model "M1" gives "Maker M1" as well.
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    // label depends on the sport type
    public static String getJudgesLabel(SportType sportType) {
        // Handball uses the detail_judges_znsk string; every other sport uses detail_judges.
        switch(sportType) {
            case SPORT_HANDBALL:
                return Application.getInstance().getString(R.string.detail_judges_znsk);
            default:
                return Application.getInstance().getString(R.string.detail_judges);
        }
    }

    public static Locale getDefaultLocale() {
        return Locale.getDefault();
    }

    /**
     * Adds one game to the chosen calendar and saves the tracking map. The league object is
     * created if needed, and the map is saved only when insertCalendarEntry returns a non-zero id,
     * so a failed insert leaves the stored map as it was. For a game that is already tracked, the
     * stored event id comes back and no second event is created.
     */
    public static int addGameToCalendar(Context context, DateFormat df, Game game, int calendarId) {
        JSONObject calendarEntries = PreferenceHelper.getJson(context.getString(R.string.save_calendar_entries));
        JSONObject gameEntries = null;
        try {
            if (!calendarEntries.has(game.league.leagueID))
                // Add new leagueID
                gameEntries = new JSONObject();
            else
                // Add to existing leagueID
                gameEntries = calendarEntries.getJSONObject(game.league.leagueID);
            // For an existing league this puts the same object back; for a new one it links the
            // fresh object into the map, so the entry insertCalendarEntry adds to it is part of
            // what gets saved.
            calendarEntries.put(game.league.leagueID, gameEntries);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // gameEntries is null only when reading the stored league object threw.
        if (null == gameEntries) {
            return 0;
        }
        int entryID = insertCalendarEntry(context, gameEntries, df, game, calendarId);
        if(entryID != 0) {
            // Only save calendar entries if the entry was added, else return entryID 0
            DebugLog.log(CalendarUtils.class, "addGameToCalendar", calendarEntries.toString());
            PreferenceHelper.putJson(context.getString(R.string.save_calendar_entries), calendarEntries);
        }
        return entryID;
    }

    /**
     * Returns the stored entry with id, date and hash for the game, or null when its league or
     * game is not tracked.
     */
    public static JSONObject findGameCalendarJson(JSONObject calendarEntries, Game game) {
        if(!calendarEntries.has(game.league.leagueID)) {
            return null;
        }
        try {
            if (!calendarEntries.has(game.league.leagueID)) {
                return null;
            }
            JSONObject gameCalendarJson = calendarEntries.getJSONObject(game.league.leagueID);
            if (!gameCalendarJson.has(game.gameID)) {
                return null;
            }
            return gameCalendarJson.getJSONObject(game.gameID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates the provider event for one game and records it in leagueGameEntries, in memory only;
     * the caller must save the surrounding map. Returns the event id, or 0 when the date is
     * invalid or unparseable, permission is missing, the insert yields no URI, or storing the
     * record fails. The stored hash, date and id are the keys the update and delete methods read
     * back.
     */
    public static int insertCalendarEntry(Context context, JSONObject leagueGameEntries, DateFormat df, Game game, int calendarId) {
        if (!game.hasValidDate()) {
            return 0;
        }
        String date = game.getDateString();
        Calendar calEvent = Calendar.getInstance();
        try {
            calEvent.setTime(df.parse(date));
        } catch (ParseException e) {
            return 0;
        }
        long beginTime = calEvent.getTimeInMillis();
        long endTime = calEvent.getTimeInMillis() + getGameDurationMinutes(game) * 60 * 1000L;
        DebugLog.log(CalendarUtils.class, "onOptionsItemSelected", "Adding calendar entry - begintime: " + beginTime + " - endtime: " + endTime);
        String title = buildCalendarTitle(game);
        String description = buildGameDescription(context, game);
        String location = (null != game.address) ? game.address.toString() : "";

        if (!CalendarUtils.hasPermission(context, Manifest.permission.WRITE_CALENDAR)) {
            return 0;
        }

        // A game already present in leagueGameEntries returns its stored id without any provider
        // call, even if its date has changed; updateCalendarEntry deals with changes.
        if (leagueGameEntries.has(game.gameID))
            try {
                return leagueGameEntries.getJSONObject(game.gameID).getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DTSTART, beginTime);
        values.put(CalendarContract.Events.DTEND, endTime);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        values.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);

        Uri uri = context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
        if (null == uri) {
            return 0;
        }
        // The new event id is the last path segment of the URI the insert returns.
        int eventID = Integer.parseInt(uri.getLastPathSegment());
        try {
            JSONObject event = new JSONObject();
            event.put("hash", description.hashCode());
            event.put("date", date);
            event.put("id", eventID);
            leagueGameEntries.put(game.gameID, event);
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
        return eventID;
    }

    /**
     * Returns 0 when the game has no tracked entry or its id cannot be read.
     */
    public static int getCalendarEventId(Context context, Game game) {
        JSONObject calendarEntries = PreferenceHelper.getJson(context.getString(R.string.save_calendar_entries));
        JSONObject calendarEntryJSON = CalendarUtils.findGameCalendarJson(calendarEntries, game);
        if (calendarEntryJSON == null)
            return 0;
        try {
            return calendarEntryJSON.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Adds events for displayed games that are not yet tracked, for groups saved as a whole. All
     * new events go into the calendar that already holds one of the group's tracked events;
     * without such an event nothing is added. A game qualifies when it has a valid date, does not
     * start before nextSync, and is an own-club game or its group is on the foreign-games list.
     * leagues is the tracking map, filled in place and saved at the end, also after an exception.
     */
    public static void addMissingCalendarEntries(Context context, JSONObject leagues, TeamGroup group, Calendar nextSync, DateFormat df, HashMap<String, HashMap<String, HashMap<String, Game>>> displayedGamesByGroupID) {
        if (!hasPermission(context, Manifest.permission.WRITE_CALENDAR)) {
            DebugLog.log(CalendarUtils.class, "addMissingCalendarEntries", "Failure: No calendar access");
            return;
        }
        // Only groups on this list are kept complete; deleting a single game, deleting or
        // unlinking the group, or untracking its last league takes the group off it.
        if (!PreferenceHelper.getStringList(context.getString(R.string.save_calendar_whole_leagues), new ArrayList<String>()).contains(group.groupID)) {
            return;
        }
        if (!displayedGamesByGroupID.containsKey(group.groupID)) {
            return;
        }
        DebugLog.log(CalendarUtils.class, "addMissingCalendarEntries", "Group " + group.teamName + ", " + leagues.toString());

        try {
            Integer activeGroupCalendarId = null;
            for (TeamGroup.League subleague: group.leagues) {
                // Leagues are probed in group.leagues order, and the first one whose events yield
                // a calendar id ends the search.
                if(leagues.has(subleague.leagueID)) {
                    JSONObject subleaguedata = leagues.getJSONObject(subleague.leagueID);
                    activeGroupCalendarId = findCalendarIdForGames(context, subleaguedata);
                    if (null != activeGroupCalendarId) {
                        break;
                    }
                }
            }
            if(activeGroupCalendarId == null) {
                DebugLog.log(CalendarUtils.class, "addMissingCalendarEntries", "Failure: No calendar found for existing games");
                return;
            }
            HashMap<String, HashMap<String, Game>> displayedLeagueIDs = displayedGamesByGroupID.get(group.groupID);
            if (displayedLeagueIDs == null) {
                return;
            }
            for (String leagueID: displayedLeagueIDs.keySet()) {
                JSONObject gameIDs;
                if (leagues.has(leagueID)) {
                    gameIDs = leagues.getJSONObject(leagueID);
                }
                else {
                    gameIDs = new JSONObject();
                    // A displayed league without tracking gets an empty object linked into the
                    // map, so the entries insertCalendarEntry adds are saved with it.
                    leagues.put(leagueID, gameIDs);
                }
                HashMap<String, Game> displayedGameIDs = displayedLeagueIDs.get(leagueID);
                if (displayedGameIDs == null) {
                    continue;
                }
                for (String gameID: displayedGameIDs.keySet()) {
                    if (gameIDs.has(gameID))
                        continue;
                    Game game = displayedGameIDs.get(gameID);
                    if(game == null) {
                        continue;
                    }
                    if (!game.hasValidDate()) {
                        continue;
                    } else if (game.isOwnClubGame() || PreferenceHelper.getStringList(context.getString(R.string.save_calendar_foreign_games), new ArrayList<String>()).contains(group.groupID)) {
                        // Game has a date and is an own club game, or foreign games are saved for this group
                        Calendar calEvent = Calendar.getInstance();
                        calEvent.setTime(df.parse(game.getDateString()));
                        // A game starting exactly at nextSync is still added; only strictly
                        // earlier ones are skipped.
                        if (nextSync.after(calEvent)) {
                            // Don't add events which are in the past
                            continue;
                        }
                        DebugLog.log(CalendarUtils.class, "addMissingCalendarEntries", "Adding game " + gameID + " (league " + leagueID + ") to calendar");
                        // The returned id is ignored; a failed insert leaves the game untracked,
                        // so the next call tries it again.
                        CalendarUtils.insertCalendarEntry(context, gameIDs, df, game, activeGroupCalendarId);
                    }
                }
            }
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
        DebugLog.log(CalendarUtils.class, "addMissingCalendarEntries", leagues.toString());
        PreferenceHelper.putJson(context.getString(R.string.save_calendar_entries), leagues);
    }

    /**
     * Returns the checked button's child index as text, or "" when the group is missing or nothing
     * is checked; setRadioGroupValue accepts the same text, such as "1" for the second child.
     */
    public static String getRadioGroupValue(View root, int resID) {
        RadioGroup radioGroup = root.findViewById(resID);
        if (radioGroup == null)
            return "";
        return getCheckedRadioIndex(radioGroup);
    }

    /**
     * Returns a new array one element longer; the input array is not modified.
     */
    public static String[] appendString(String[] array, String value) {
        List<String> elements = new ArrayList<String>(Arrays.asList(array));
        elements.add(value);
        return elements.toArray(new String[elements.size()]);
    }

    /**
     * The index counts every child of the group, so non-button children placed before a button
     * shift its index.
     */
    public static String getCheckedRadioIndex(RadioGroup radioGroup) {
        RadioButton radioButton = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
        if (radioButton == null)
            return "";
        else
            return String.valueOf(radioGroup.indexOfChild(radioButton));
    }

    /**
     * A non-zero timestamp means a sponsor is being timed; endRecordingSponsorTime measures from
     * it and resets it to 0.
     */
    public static void beginRecordingSponsorTime() {
        AppSession.sponsorShownSince = System.currentTimeMillis();

        long lastLoadingSponsorShowingTime = AppSession.sponsorShownSince;
        DebugLog.log(CalendarUtils.class, "beginRecordingSponsorTime", "lastLoadingSponsorShowingTime: " + lastLoadingSponsorShowingTime);
    }

    /**
     * The integer resource is used as an index into the enum constants, so it must lie between 0
     * and the number of constants minus one.
     */
    public static GlobalSportType getSportType() {
        return GlobalSportType.values()[(Application.getInstance().getResources().getInteger(R.integer.sport))];
    }

    /**
     * Builds the web page link for a game from its external id and league system. For "dfbnet" the
     * id must be two parts separated by "/", such as "a/b", which fill the two placeholders; "sis"
     * uses the whole id. Other systems, a missing id or a null first system entry give null. The
     * league needs a non-empty systemInformation array.
     */
    public static String getWebLinkUrl(Game game) {
        if((game == null) || (game.externalID == null) || (game.externalID.length() == 0)) {
            return null;
        }

        String[] parts;
        if(game.league.systemInformation[0] == null) {
            return null;
        }
        switch(game.league.systemInformation[0]) {
            case "dfbnet":
                parts = game.externalID.split("\\/");
                if(parts.length != 2) {
                    return null;
                }
                return String.format(Application.getInstance().getString(R.string.weblink_dfbnet_game), parts[0], parts[1]);
            case "sis":
                return String.format(Application.getInstance().getString(R.string.weblink_sis_game), game.externalID);
        }
        return null;
    }

    /**
     * Hides the cancel button first, then the whole overlay; both views must exist in the
     * activity's layout.
     */
    private static void hideProgressView(Activity activity) {
        hideProgressCancel(activity);

        View progress = activity.findViewById(R.id.marker_progress);

        progress.setVisibility(View.GONE);
    }

    /**
     * Builds a search link for the venue. For nuLiga systems it fills the nuliga string with
     * system entry 4, the country code, a month-and-year text, entries 3 and 2, and the address
     * text, so systemInformation needs at least six entries. "sis" passes the address text and the
     * date. Any other system, or a game without address text, gives null.
     */
    public static String getAddressLink(Game game) {
        if((game == null) || (game.address == null) || (game.address.text == null) || (game.address.text.length() == 0)) {
            return null;
        }

        if(game.league.systemInformation[0] == null) {
            return null;
        }
        switch(game.league.systemInformation[0]) {
            case "nuligars":
            case "nuliga":
                String endDate = null;
                SimpleDateFormat df = new SimpleDateFormat(AppSettings.getInstance().general_date_format, getDefaultLocale());
                try {
                    Calendar cal = Calendar.getInstance();
                    // Only parse the date if it is valid
                    if (game.hasValidDate())
                        cal.setTime(df.parse(game.date));
                    // Without a valid date the current month and year are used. Calendar.MONTH is
                    // zero-based, so month index 2 selects the third entry of month_names, joined
                    // to the year with "+".
                    endDate = Application.getInstance().getResources().getStringArray(R.array.month_names)[cal.get(Calendar.MONTH)] + "+" + cal.get(Calendar.YEAR);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Entry 5 is the country code, upper-cased; "DE" is used when it is null.
                String countryCode = null == game.league.systemInformation[5] ? "DE" : game.league.systemInformation[5].toUpperCase();

                return String.format(Application.getInstance().getString(R.string.weblink_nuliga_address), game.league.systemInformation[4], countryCode, endDate, game.league.systemInformation[3], game.league.systemInformation[2], game.address.text);
            case "sis":
                return String.format(Application.getInstance().getString(R.string.weblink_sis_address), game.address.text, game.date);
        }

        return null;
    }

    /**
     * Hides the progress overlay, but not before the current sponsor has met its minimum
     * visibility. Without a running timer it hides at once and calls callback. Otherwise it stops
     * the timer, takes 250 ms off the remaining wait, clamps it at 0, and hides either now or
     * after polling. The cancel button disappears immediately in every case.
     */
    public static void hideLoadingScreen(Activity activity, final HideCallback callback) {
        if (null == activity)
            return;

        hideProgressCancel(activity);
        if (AppSession.sponsorShownSince == 0) {
            hideProgressView(activity);
            if (null != callback)
                callback.onHidden();
        } else {
            long sleep = endRecordingSponsorTime(true);
            sleep -= 250;
            if (sleep < 0) {
                sleep = 0;
            }
            DebugLog.log(CalendarUtils.class, "hideLoadingScreen", "Estimated sleep time: " + sleep);
            // Reset so a later timer uses the configured default unless showSponsor sets a new
            // order.
            AppSession.sponsorMinimumVisibility = 0;

            if (sleep == 0) {
                hideProgressView(activity);
                if (null != callback)
                    callback.onHidden();
            } else {
                // Worked example: a 3000 ms minimum after 1000 ms shown leaves 2000 ms, minus 250
                // gives 1750 ms. The runnable reposts itself every 100 ms and hides once no more
                // than 100 ms remain, so the hide can come up to 100 ms early.
                final long startMillis = System.currentTimeMillis();
                final long sleepMillis = sleep;
                // The Handler binds to the calling thread's Looper, so this path must run on a
                // thread that has one, normally the UI thread.
                final Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        long now = System.currentTimeMillis();
                        long remainingTime = sleepMillis - (now - startMillis);
                        if (remainingTime > 100)
                            handler.postDelayed(this, 100);
                        else {
                            DebugLog.logFrom(this, "hideLoadingScreen", "Sleep is done, now hiding progress view, total time: " + (System.currentTimeMillis() - startMillis));
                            hideProgressView(activity);
                            if (null != callback)
                                callback.onHidden();
                        }
                    }
                });
            }
        }
    }

    /**
     * Joins home and guest with " vs ", using favoriteName for a side the game reports as
     * favorite; that name comes from parseGame and may end with a trailing space. The title is not
     * part of the hash updateCalendarEntry compares.
     */
    public static String buildCalendarTitle(Game game) {
        boolean homeFavorite = game.isHomeFavorite();
        boolean guestFavorite = game.isGuestFavorite();
        return (homeFavorite ? game.homeTeam.favoriteName : game.homeTeam.name) + " vs " + (guestFavorite ? game.guestTeam.favoriteName : game.guestTeam.name);
    }

    /**
     * The cancel button is looked up inside marker_progress, so both views must exist.
     */
    private static void hideProgressCancel(Activity activity) {
        View progressCancel = activity.findViewById(R.id.marker_progress).findViewById(R.id.marker_progress_cancel);

        progressCancel.setVisibility(View.GONE);
    }

    /**
     * Maps the league's first system entry to a name for display, or null for unknown systems;
     * game.league must be set.
     */
    public static String getLeagueSystemName(Game game) {
        if((game == null) || (game.league.systemInformation[0] == null)) {
            return null;
        }

        switch(game.league.systemInformation[0]) {
            case "dfbnet":
                return "Fussball.de";
            case "nuliga":
            case "nuligars":
                return "nuLiga";
            case "sis":
                return "SIS";
            case "hb4all":
                return "Handball4all";
            case "sportradar":
                return "DHB";
        }
        return null;
    }

    public static boolean isLandscape() {
        return Application.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Event length in minutes. A league play time above 0 is added to its pause time and rounded
     * up to the next multiple of 15: 60 plus 10 gives 70 and then 75, while 90 plus 15 stays 105.
     * Without a play time, soccer uses 120 minutes for adult groups and 90 otherwise; every other
     * sport uses 75 and 60.
     */
    public static int getGameDurationMinutes(Game game) {
        // customized time
        if(game.league.playtime > 0) {
            // round up to full 15 minutes
            double time = game.league.playtime + game.league.pausetime;
            return (int)(15 * Math.ceil(time / 15));
        }

        switch (game.group.sport) {
            case SPORT_SOCCER:
                return game.group.isAdult ? 120 : 90;
            case SPORT_HANDBALL:
            default:
                return game.group.isAdult ? 75 : 60;
        }
    }

    /**
     * Applies the favorite filter to the team under "tG"; isHomeFavorite does the same for "tH".
     */
    private static boolean isGuestFavorite(JSONObject game, HashMap<String, Team> teamMap, String favPattern, String ownClubName) throws JSONException {
        return matchesTeamFilter(game, teamMap, favPattern, ownClubName, "tG");
    }

    /**
     * Upper-cases only the first character and leaves the rest alone; null or empty input gives an
     * empty string.
     */
    public static String capitalize(final String line) {
        if (line == null || line.length() == 0) return "";

        final char first = line.charAt(0);
        if (Character.isUpperCase(first))
            return line;
        else
            return Character.toUpperCase(first) + line.substring(1);
    }

    private static boolean isHomeFavorite(JSONObject game, HashMap<String, Team> teamMap, String favPattern, String ownClubName) throws JSONException {
        return matchesTeamFilter(game, teamMap, favPattern, ownClubName, "tH");
    }

    /**
     * Returns true when the permission is already granted. Otherwise it starts the system request
     * and returns false at once; the answer arrives later in the activity's permission callback
     * with requestCode, and handlePermissionResult reads it.
     */
    public static boolean requestPermissionIfNeeded(Activity activity, String permission, int requestCode) {
        if (hasPermission(activity, permission))
            return true;

        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }

    /**
     * Same test as the favorite checks, but on the "t" key and with ownTeamName as the comparison
     * text.
     */
    public static boolean isTeamMatch(JSONObject game, HashMap<String, Team> teamMap, String favPattern, String ownTeamName) throws JSONException {
        return matchesTeamFilter(game, teamMap, favPattern, ownTeamName, "t");
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Short-circuits, so the guest is checked only when the home team does not match.
     */
    public static boolean isAnyTeamFavorite(JSONObject game, HashMap<String, Team> teamMap, String favPattern, String ownClubName) throws JSONException {
        return isHomeFavorite(game, teamMap, favPattern, ownClubName) || isGuestFavorite(game, teamMap, favPattern, ownClubName);
    }

    /**
     * Reads a permission answer for the first requested permission only and returns true when it
     * was granted; an empty result returns false. On refusal where the system still allows asking,
     * a dialog with the message resource named "permission_" plus the permission string offers a
     * new request from its OK button. Otherwise a plain denied dialog is shown. Both refusal cases
     * return false.
     */
    public static boolean handlePermissionResult(final Activity activity, final int requestCode, final String permissions[], int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
                showAlertDialog(activity, R.string.permission_title, activity.getResources().getIdentifier("permission_" + permissions[0], "string", activity.getPackageName()), R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CalendarUtils.requestPermissionIfNeeded(activity, permissions[0], requestCode);
                    }
                }, R.string.dialog_cancel, null, 0, null, true, null);
            } else {
                showAlertDialog(activity, R.string.permission_denied_title, R.string.permission_denied, R.string.dialog_ok, null, 0, null, 0, null, true, null);
            }
            return false;
        }
    }

    /**
     * Decides whether the team under field matches the favorite filter. The anchors in filter
     * choose the comparison, but anchored forms compare with ownClubName, not the filter text:
     * "^...$" needs a name equal to ownClubName, "^..." a name starting with it, "...$" one ending
     * with it. An unanchored filter is searched inside the name as is. A team id missing from
     * teamMap gives false; a missing key throws JSONException.
     */
    private static boolean matchesTeamFilter(JSONObject game, HashMap<String, Team> teamMap, String filter, String ownClubName, String field) throws JSONException {
        String teamID = game.getString(field);
        Team team = null;
        if(teamID == null || (team = teamMap.get(teamID)) == null) {
            return false;
        }

        boolean startsWith = filter.startsWith("^");
        boolean endsWith = filter.endsWith("$");

        if(startsWith && endsWith) {
            return team.name.equals(ownClubName);
        } else if(startsWith) {
            return team.name.startsWith(ownClubName);
        } else if(endsWith) {
            return team.name.endsWith(ownClubName);
        } else {
            return team.name.contains(filter);
        }
    }

    /**
     * When a league has no tracked games left its key is removed, and when no league of the game's
     * group is tracked any more the group also leaves the whole-leagues list, which stops
     * addMissingCalendarEntries for it.
     */
    private static void removeLeagueIfEmpty(final Context context, JSONObject calendarEntries, JSONObject gameEntries, Game game) {
        if (gameEntries.length() == 0) {
            calendarEntries.remove(game.league.leagueID);
            // Delete the 'whole group' entry if no league of the group is referenced anymore
            boolean nothingReferencing = true;
            for (TeamGroup.League l: game.group.leagues) {
                if (calendarEntries.has(l.leagueID)) {
                    nothingReferencing = false;
                    break;
                }
            }
            if (nothingReferencing) {
                PreferenceHelper.removeFromList(context.getString(R.string.save_calendar_whole_leagues), game.group.groupID, new ArrayList<String>());
            }
        }
    }

    /**
     * True for large and larger screen sizes, since the size bits are compared numerically.
     */
    public static boolean isLargeScreen() {
        return (Application.getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Persistent count of sponsor showings, kept by read, increment and write through
     * PreferenceHelper; countSponsorClick and countSponsorSectionClick below work the same way on
     * their own keys.
     */
    public static void countSponsorShowing() {
        int adCount = PreferenceHelper.getInt(Application.getInstance().getString(R.string.save_loading_sponsor_showing_count), 0);
        adCount++;
        PreferenceHelper.putInt(Application.getInstance().getString(R.string.save_loading_sponsor_showing_count), adCount);

        DebugLog.log(CalendarUtils.class, "countSponsor", "Count: " + adCount);
    }

    public static boolean containsLeague(TeamGroup[] groups, String groupID, String leagueID) {
        for (TeamGroup g: groups) {
            if (g != null && g.groupID.equals(groupID)) {
                if (g.leagues != null) {
                    for (TeamGroup.League l : g.leagues) {
                        if (l.leagueID.equals(leagueID)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static void countSponsorClick() {
        int clickCount = PreferenceHelper.getInt(Application.getInstance().getString(R.string.save_sponsor_click_count), 0);
        clickCount++;
        PreferenceHelper.putInt(Application.getInstance().getString(R.string.save_sponsor_click_count), clickCount);

        DebugLog.log(CalendarUtils.class, "countSponsorClick", "Count: " + clickCount);
    }

    /**
     * Shows the sponsor's bitmap in the view with id sprite and returns whether a sponsor bitmap
     * was found. A missing bitmap shows the initial_setup drawable when enableFallback is set,
     * otherwise hides the view, and returns false. On OutOfMemoryError it runs the garbage
     * collector and retries once; a second failure leaves the view empty, yet the method still
     * returns true and sets up the click.
     */
    public static boolean loadSponsorImage(Context context, final View parent, int sprite, Sponsor sponsor, boolean enableFallback) {
        ImageView imageView = parent.findViewById(sprite);
        if(sponsor == null) {
            imageView.setImageBitmap(null);
            imageView.setVisibility(View.GONE);
            return false;
        }

        try {
            Bitmap bitmap = BackgroundImages.getBitmap(sponsor.name);
            if(bitmap == null) {
                if(enableFallback) {
                    imageView.setImageResource(R.drawable.initial_setup);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setImageBitmap(null);
                    imageView.setVisibility(View.GONE);
                }
                return false;
            }
            imageView.setImageBitmap(bitmap);
        } catch (OutOfMemoryError e) {
            try {
                System.gc();

                imageView.setImageBitmap(BackgroundImages.getBitmap(sponsor.name));
            } catch (OutOfMemoryError e2) {
                imageView.setImageBitmap(null);
            }
        }

        // The listener is cleared when there is no link, so a view reused for another sponsor does
        // not keep the previous sponsor's click.
        if(!TextUtils.isEmpty(sponsor.link)) {
            // launch the sponsor's site
            imageView.setOnClickListener((View v) -> onSponsorClicked(sponsor, context, v));
        }
        else {
            imageView.setOnClickListener(null);
        }

        imageView.setVisibility(View.VISIBLE);
        return true;
    }

    public static void countSponsorSectionClick() {
        int clickCount = PreferenceHelper.getInt(Application.getInstance().getString(R.string.save_sponsor_section_click_count), 0);
        clickCount++;
        PreferenceHelper.putInt(Application.getInstance().getString(R.string.save_sponsor_section_click_count), clickCount);

        DebugLog.log(CalendarUtils.class, "countSponsorSectionClick", "Count: " + clickCount);
    }

    private static void onSponsorClicked(Sponsor sponsor, Context context, View v) {
        sponsor.openSponsorPage(context);
    }

    /**
     * Loads the saved contact data, fills the form inside view with it and returns it.
     */
    public static ContactData loadContactData(View view) {
        ContactData contactData = ContactData.fromJson(PreferenceHelper.getJson(Application.getInstance().getString(R.string.pref_key_contact_data)));
        DebugLog.log(CalendarUtils.class, "loadContactData", PreferenceHelper.getJson(Application.getInstance().getString(R.string.pref_key_contact_data)).toString());
        showContactData(view, contactData);

        return contactData;
    }

    /** Fills the contact form's fields with the given data. */
    public static void showContactData(View view, ContactData contactData) {
        ((EditText) view.findViewById(R.id.name)).setText(contactData.name);
        ((EditText) view.findViewById(R.id.street)).setText(contactData.street);
        ((EditText) view.findViewById(R.id.zip)).setText(contactData.zip);
        ((EditText) view.findViewById(R.id.city)).setText(contactData.city);
        ((EditText) view.findViewById(R.id.phone)).setText(contactData.phone);
        ((EditText) view.findViewById(R.id.email)).setText(contactData.email);
        // gg is stored as a child index string, as produced by getRadioGroupValue.
        CalendarUtils.setRadioGroupValue(view, R.id.gg, contactData.gg);
    }

    /**
     * Resolves the message resource and shows the dialog unless the activity is gone or finishing.
     * A button id of 0 leaves that button out, as handled in buildAlertDialog.
     */
    public static void showAlertDialog(final Activity activity, int title, int message, int ok, DialogInterface.OnClickListener onOK, int cancel, DialogInterface.OnClickListener onCancel, int neutral, DialogInterface.OnClickListener onNeutral, boolean cancelable, DialogInterface.OnCancelListener onCancelable) {
        if (activity == null || activity.isFinishing())
            return;

        Dialog alertDialog = createAlertDialog(activity, title, message, ok, onOK, cancel, onCancel, neutral, onNeutral, cancelable, onCancelable);
        alertDialog.show();
    }

    /**
     * Puts a ClickableSpan over the URLSpan's range with the same flags and then removes the
     * URLSpan, so tapping runs onClick instead of opening the URL. Start, end and flags are read
     * before the new span is set.
     */
    public static void replaceUrlSpan(SpannableStringBuilder stringBuilder, URLSpan span, final Runnable onClick) {
        int start = stringBuilder.getSpanStart(span);
        int end = stringBuilder.getSpanEnd(span);
        int flags = stringBuilder.getSpanFlags(span);

        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                onClick.run();
            }
        };

        stringBuilder.setSpan(clickable, start, end, flags);
        stringBuilder.removeSpan(span);
    }

    /**
     * Like showAlertDialog but takes the message as text.
     */
    public static void showMessageDialog(Activity activity, int title, String message, int ok, DialogInterface.OnClickListener onOK, int cancel, DialogInterface.OnClickListener onCancel, int neutral, DialogInterface.OnClickListener onNeutral, boolean cancelable, DialogInterface.OnCancelListener onCancelable) {
        if (activity == null || activity.isFinishing())
            return;

        Dialog alertDialog = buildAlertDialog(activity, title, message, ok, onOK, cancel, onCancel, neutral, onNeutral, cancelable, onCancelable);
        alertDialog.show();
    }

    /**
     * Reads the contact form, trimming every field. Unless force is set, incomplete data returns
     * null and nothing is saved. Rows of the additional table with id contact_data_additional_row
     * become extra persons, whose gg is "1" when the row text equals the dialog_yes string and "0"
     * otherwise. The result is saved under pref_key_contact_data and returned.
     */
    public static ContactData readContactDataFromView(View view, boolean force) {
        ContactData contactData = new ContactData();
        contactData.name = ((EditText) view.findViewById(R.id.name)).getText().toString().trim();
        contactData.street = ((EditText) view.findViewById(R.id.street)).getText().toString().trim();
        contactData.zip = ((EditText) view.findViewById(R.id.zip)).getText().toString().trim();
        contactData.city = ((EditText) view.findViewById(R.id.city)).getText().toString().trim();
        contactData.phone = ((EditText) view.findViewById(R.id.phone)).getText().toString().trim();
        contactData.email = ((EditText) view.findViewById(R.id.email)).getText().toString().trim();
        contactData.gg = CalendarUtils.getRadioGroupValue(view, R.id.gg);
        if (!force && contactData.isIncomplete())
            return null;

        ViewGroup additionalTable = view.findViewById(R.id.contact_data_additional_table);
        for (int i = 0; i < additionalTable.getChildCount(); i++) {
            View child = additionalTable.getChildAt(i);
            if (child.getId() == R.id.contact_data_additional_row) {
                ContactData.AdditionalPerson person = new ContactData.AdditionalPerson();
                person.name = ((TextView) child.findViewById(R.id.contact_data_additional_row_name)).getText().toString().trim();
                person.gg = ((TextView) child.findViewById(R.id.contact_data_additional_row_gg)).getText().equals(Application.getInstance().getString(R.string.dialog_yes))
                        ? "1" : "0";
                contactData.additionalPersons.add(person);
            }
        }

        PreferenceHelper.putJson(Application.getInstance().getString(R.string.pref_key_contact_data), contactData.toJson());
        DebugLog.log(CalendarUtils.class, "loadContactData", contactData.toJson().toString());

        return contactData;
    }

    /**
     * Looks up the message string resource and delegates to buildAlertDialog.
     */
    public static Dialog createAlertDialog(final Context context, int title, int message, int ok, DialogInterface.OnClickListener onOK, int cancel, DialogInterface.OnClickListener onCancel, int neutral, final DialogInterface.OnClickListener onNeutral, boolean cancelable, DialogInterface.OnCancelListener onCancelable) {
        return buildAlertDialog(context, title, context.getString(message), ok, onOK, cancel, onCancel, neutral, onNeutral, cancelable, onCancelable);
    }

    /**
     * Stores one game's contact data under league and game, replacing any earlier entry. Returns
     * false without saving when the data serializes to an empty object or the JSON work fails.
     */
    public static boolean saveContactDataForGame(String leagueID, String gameID, GameContactData gameContactData) {
        JSONObject gameData = PreferenceHelper.getJson(Application.getInstance().getString(R.string.save_contact_data_games));

        try {
            JSONObject leagueData;
            if (gameData.has(leagueID))
                leagueData = gameData.getJSONObject(leagueID);
            else {
                leagueData = new JSONObject();
                gameData.put(leagueID, leagueData);
            }

            JSONObject gameJSON = gameContactData.toJson();
            if (gameJSON.length() == 0)
                return false;
            leagueData.put(gameID, gameJSON);

            DebugLog.log(CalendarUtils.class, "saveContactDataForGame", gameData.toString());
            PreferenceHelper.putJson(Application.getInstance().getString(R.string.save_contact_data_games), gameData);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Any button id of 0 or less omits that button, so ok set with cancel and neutral at 0 gives a
     * one-button dialog. cancelable decides whether the dialog can be cancelled, and onCancelable,
     * which may be null, is attached to the created dialog.
     */
    public static Dialog buildAlertDialog(final Context context, int title, String message, int ok, DialogInterface.OnClickListener onOK, int cancel, DialogInterface.OnClickListener onCancel, int neutral, final DialogInterface.OnClickListener onNeutral, boolean cancelable, DialogInterface.OnCancelListener onCancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
            .setMessage(message);
        if (ok > 0)
            builder.setPositiveButton(ok, onOK);
        if (cancel > 0)
            builder.setNegativeButton(cancel, onCancel);
        if (neutral > 0) {
            builder
                    .setNeutralButton(neutral, onNeutral);
        }
        builder.setCancelable(cancelable);
        Dialog dialog = builder.create();
        dialog.setOnCancelListener(onCancelable);
        return dialog;
    }

    /**
     * A missing group is silently ignored.
     */
    public static void setRadioGroupValue(View v, int resId, String value) {
        RadioGroup radioGroup = v.findViewById(resId);
        if(radioGroup == null) {
            return;
        }

        selectRadioIndex(radioGroup, value);
    }

    /**
     * Decodes form encoding, turning "+" into a space; malformed input gives null.
     */
    public static String decodeUrl(String url) {
        try {
            return URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks the child at the given index. Empty or non-numeric text, or an index not below the
     * child count, leaves the group unchanged; the child at that index is cast to RadioButton.
     */
    public static void selectRadioIndex(RadioGroup g, String index) {
        try {
            if (!TextUtils.isEmpty(index) && Integer.parseInt(index) < g.getChildCount()) {
                RadioButton rb = (RadioButton) g.getChildAt(Integer.parseInt(index));
                rb.setChecked(true);
            }
        } catch (NumberFormatException ignored) {}
    }

    /**
     * Inflates a gzip stream and returns its content as UTF-8 text, reading 10240 characters at a
     * time. Data that is not gzip makes the GZIPInputStream constructor throw IOException before
     * any reader exists. Closing the reader also closes the wrapped streams, inputStream included,
     * and errors while closing are ignored.
     */
    public static String readGzipString(InputStream inputStream) throws IOException {
        StringWriter writer = null;
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(new GZIPInputStream(new BufferedInputStream(inputStream)), "UTF-8");
            int bufferSize = 10240;
            writer = new StringWriter();

            char[] buffer = new char[bufferSize];
            int bytesRead;
            // read returns -1 at the end of the data, which ends the loop; the count is in
            // characters, not bytes.
            while ((bytesRead = reader.read(buffer)) > 0) {
                writer.write(buffer, 0, bytesRead);
            }
            return writer.toString();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ignored) {
            }
        }
    }
}
