/*
 * Runs one calendar command (create, update, delete or unlink) for a league's games in the
 * background and reports the outcome on the UI thread. doInBackground returns the command string,
 * or null to suppress any callback. onPostExecute maps that string to the matching
 * CalendarCallback method, and delete and unlink share onDeleted.
 */
package app.league.loader;

import android.content.Context;
import android.os.AsyncTask;

import de.tvoppum.app.R;

import app.calendar.CalendarUtils;
import app.display.AppSettings;
import app.display.PreferenceHelper;
import app.model.Game;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/* Class to perform calendar synchronization in background. */
public class CalendarSyncTask extends AsyncTask<String, Void, String> {

    private Context context;
    private CalendarCallback listener;
    private ArrayList<Game> games;

    /* Object constructor. */
    public CalendarSyncTask(Context context, CalendarCallback listener, ArrayList<Game> games) {
        this.context = context;
        this.listener = listener;
        this.games = games;
    }

    /* Update the list of events currently present in the operating system calendar. */
    private boolean syncEntries() {
        SimpleDateFormat format;
        JSONObject calendarIds;
        Calendar calendar;


        format = new SimpleDateFormat(AppSettings.getInstance().general_datetime_format, CalendarUtils.getDefaultLocale());
        calendarIds = PreferenceHelper.getJson(context.getString(R.string.save_calendar_entries));
        calendar = Calendar.getInstance();
        boolean needsUpdate = false;
        // Every game is visited even after a change is found, so all entries get updated against
        // the same saved id JSON, Calendar and format. For example, with three games where only
        // the second changes, the method returns true and onUpdated fires.
        for (Game game : games) {
            if (CalendarUtils.updateCalendarEntry(context, calendarIds, game, calendar, format))  { needsUpdate = true; }
        }

        if (!needsUpdate) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // params: command, league ID and, for "create", the offset and a flag whether only selected games are added
        if (params == null || params.length == 0) { return null; } // do nothing if no parameters supplied

        String command = params[0];
        // Read before the switch, so every command needs at least two parameters.
        String leagueId = params[1];

        switch(command) {
            case "create":
                // For example, {"create", "L1", "30", "1"} adds only the selected games and passes
                // offset 30 to addGameToCalendar.
                int offset = Integer.valueOf(params[2]);
                boolean onlySelected = params[3].equals("1");

                SimpleDateFormat format = new SimpleDateFormat(AppSettings.getInstance().general_datetime_format, CalendarUtils.getDefaultLocale());
                for (Game game : games) {
                    if (!onlySelected || game.isSelected()) {
                        CalendarUtils.addGameToCalendar(context, format, game, offset);
                    }
                }
                PreferenceHelper.addToList(context.getString(R.string.save_calendar_whole_leagues), leagueId, new ArrayList<>());
                break;
            case "update":
                // When nothing changed, returning null makes onPostExecute skip the callback.
                if (!syncEntries()) { return null; }
                break;
            case "delete":
                CalendarUtils.deleteGroupCalendarEntries(context, listener.getState(), leagueId);
                break;
            case "unlink":
                CalendarUtils.unlinkGroupCalendarEntries(context, listener.getState(), leagueId);
                break;
        }

        // An unknown command still returns its string, but onPostExecute matches no case for it,
        // so no callback fires.
        return command;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result == null) { return; }

        switch(result) {
            case "create": listener.onCreated(); break;
            case "update": listener.onUpdated(); break;
            case "delete":
            case "unlink": listener.onDeleted(); break;
        }
    }
}
