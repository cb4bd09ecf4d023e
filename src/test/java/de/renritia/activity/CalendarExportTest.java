/*
 * Tests exporting a team's schedule to the device calendar from the team screen, updating exported
 * events when the screen reloads, and the background worker that syncs them. Before each test the
 * served data file is saved and async tasks are routed to a paused executor, so they run only when
 * a test drains it. The main screen is then launched, the start-up sync is awaited until it
 * succeeds, and the third tab is selected; after each test the data file is written back. Expected
 * and actual events are compared as strings of title, start instant and calendar ID, built in one
 * format by event() and events().
 */
package de.renritia.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.View;

import androidx.viewpager.widget.ViewPager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import app.Harness;
import app.display.AppSession;
import app.display.PreferenceHelper;
import de.renritia.task.UpdateCalendarWorker;
import de.tvoppum.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The calendar export of the team screen (J13), its update on render (J14) and the background sync (J15). */
@Config(qualifiers = "w360dp-h1600dp")
public class CalendarExportTest extends Harness {
    /**
     * The own team's favourite name as it appears in event titles.
     */
    private static final String OWN = "Herren 1 TV Oppum";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Async tasks queue here until runAll(), so each test decides when exports and removals
     * execute.
     */
    private PausedExecutorService tasks;
    private MainActivity activity;
    /**
     * Several tests edit the served data, so its bytes from before the test are written back
     * afterwards.
     */
    private byte[] savedData;

    @Before
    public void startTeamScreen() throws Exception {
        savedData = Files.readAllBytes(file());
        tasks = new PausedExecutorService();
        // Set before the activity is built, so every task it starts lands on the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        AppSession.dialogsDisabled = true;
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // the calendar sync the Application enqueued at the start has run
        List<WorkInfo> sync;
        // Polls the unique work named after the worker class until it exists and has finished,
        // failing after 100 rounds of settling plus a short real sleep.
        for (int i = 0; (sync = WorkManager.getInstance(context).getWorkInfosForUniqueWork(UpdateCalendarWorker.class.getName()).get()).isEmpty()
                || !sync.get(0).getState().isFinished(); i++) {
            assertTrue("start sync still " + sync, i < 100);
            settle(100);
            Thread.sleep(20);
        }
        assertEquals(WorkInfo.State.SUCCEEDED, sync.get(0).getState());
        awaitShown(activity.findViewById(R.id.pager));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // After the pager shows, the third page is selected and given time to lay out; its list
        // footer holds the add and remove views used below.
        settle(500);
    }

    @After
    public void restoreData() throws Exception {
        Files.write(file(), savedData);
    }

    @Test
    public void addOwnGamesCreatesOneEventPerOwnGameAndTheFooterOffersRemove() throws Exception {
        // The positive answer exports the own games only, while the neutral one in the next test
        // adds foreign games too.
        addToCalendar(DialogInterface.BUTTON_POSITIVE);

        // event() builds each expected start from today's date in Berlin, e.g. 2 days ahead at
        // 19:30 for the first home game.
        assertEquals(List.of(event(OWN + " vs OSC Rheinhausen", 2, 19, 30), event("HSG Krefeld Nord vs " + OWN, 9, 18, 0),
                event(OWN + " vs TuS Bösinghoven", 16, 19, 30), event("SG Neukirchen-Vluyn vs " + OWN, 23, 17, 0)), events());
        assertEquals(context.getString(R.string.dialog_calendar_entry_created), ShadowToast.getTextOfLatestToast());
        // After an export the add footer hides and the second footer, which offers removal, shows.
        assertEquals(View.GONE, activity.findViewById(R.id.list_footer_add_calendar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_footer_add_calendar_2).getVisibility());
    }

    @Test
    public void withForeignGamesAddsAllGamesUnlinkKeepsThemAndRemoveDeletesThem() throws Exception {
        // Five events result, and the group ID is stored in the foreign-games list.
        addToCalendar(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(5, events().size());
        assertTrue(events().contains(event("SG Neukirchen-Vluyn vs OSC Rheinhausen", 12, 19, 0)));
        assertTrue(PreferenceHelper.getStringList(context.getString(R.string.save_calendar_foreign_games), new ArrayList<>()).contains("h1"));

        // Removing with the neutral button unlinks: the five events stay, the league's stored
        // entries are dropped, and the add footer returns.
        removeFromCalendar(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(5, events().size());
        assertFalse(PreferenceHelper.getJson(context.getString(R.string.save_calendar_entries)).has("ol-herren"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_footer_add_calendar).getVisibility());

        addToCalendar(DialogInterface.BUTTON_POSITIVE);
        // The five kept events plus four newly created own-game events give nine, and the
        // foreign-games list is now empty.
        assertEquals(9, events().size());
        assertTrue(PreferenceHelper.getStringList(context.getString(R.string.save_calendar_foreign_games), new ArrayList<>()).isEmpty());
        removeFromCalendar(DialogInterface.BUTTON_POSITIVE);
        // The positive removal deletes only the four tracked events and leaves the five unlinked
        // ones.
        assertEquals(5, events().size());
        assertEquals(context.getString(R.string.dialog_calendar_entry_removed), ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceHelper.getJson(context.getString(R.string.save_calendar_entries)).has("ol-herren"));
    }

    @Test
    public void deniedPermissionOrNoCalendarCreatesNothing() throws Exception {
        // With permission denied and the rationale flag set, a denial must show the rationale
        // dialog, whose message is the string resource named after the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR, true);
        activity.findViewById(R.id.list_footer_add_calendar).performClick();
        deny();
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(context.getResources().getIdentifier("permission_" + Manifest.permission.WRITE_CALENDAR, "string", context.getPackageName())), shadowOf(rationale).getMessage().toString());
        click(rationale, DialogInterface.BUTTON_POSITIVE);

        // Without the rationale flag, the next denial shows the permission-denied dialog instead.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR, false);
        deny();
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.permission_denied_title), shadowOf(denied).getTitle().toString());
        assertEquals(context.getString(R.string.permission_denied), shadowOf(denied).getMessage().toString());
        // Draining the queued tasks afterwards proves that nothing was exported.
        tasks.runAll();
        settle(200);
        assertEquals(0, events().size());

        // allowed, but the device shows no calendar
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        ContentValues hidden = new ContentValues();
        // Marking every calendar invisible leaves the chooser nothing to offer, so the export
        // stops with the no-calendars toast.
        hidden.put(Calendars.VISIBLE, 0);
        context.getContentResolver().update(Calendars.CONTENT_URI, hidden, null, null);
        activity.findViewById(R.id.list_footer_add_calendar).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.dialog_no_calendars_found), ShadowToast.getTextOfLatestToast());
        assertEquals(0, events().size());
    }

    @Test
    public void aReloadWithAMovedGameUpdatesItsEventAndSaysSo() throws Exception {
        addToCalendar(DialogInterface.BUTTON_POSITIVE);
        ShadowToast.reset();

        // a new referee only: the event is rewritten without a word
        editData("\"id\": \"1006\"", "\"r\": \"nna\"", "\"r\": \"Frank Weber\"");
        reload();
        // description(1) reads the second event by start time, which is the game edited here; the
        // earlier toast reset makes the count of zero meaningful.
        assertTrue(description(1).contains("Frank Weber"));
        assertEquals(0, ShadowToast.shownToastCount());

        // Moving the first game from +2 19:30 to +4 20:00 keeps it soonest, so the first event
        // carries the new start and the update toast appears.
        editData("\"id\": \"1005\"", "\"+2 19:30\"", "\"+4 20:00\"");
        reload();
        assertEquals(event(OWN + " vs OSC Rheinhausen", 4, 20, 0), events().get(0));
        assertEquals(context.getString(R.string.dialog_calendar_entry_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSyncWorkerUpdatesMovedDeletesDroppedAndAddsNewOwnGames() throws Exception {
        addToCalendar(DialogInterface.BUTTON_POSITIVE);
        editData("\"id\": \"1007\"", "\"+16 19:30\"", "\"+17 18:00\"");
        // game 1008 is dropped and a new game 1010 comes in
        editData("\"id\": \"1008\"", "\"id\": \"1008\", \"d\": \"+23 17:00\"", "\"id\": \"1010\", \"d\": \"+30 18:00\"");

        // The worker is run with its download input set; afterwards the moved game's event is
        // updated, the dropped game's event deleted and the new game's event added.
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals(List.of(event(OWN + " vs OSC Rheinhausen", 2, 19, 30), event("HSG Krefeld Nord vs " + OWN, 9, 18, 0),
                event(OWN + " vs TuS Bösinghoven", 17, 18, 0), event("SG Neukirchen-Vluyn vs " + OWN, 30, 18, 0)), events());
        // The league's stored entries are keyed by game ID, so the sorted keys show 1008 replaced
        // by 1010.
        assertEquals("[1005, 1006, 1007, 1010]", sortedKeys(PreferenceHelper.getJson(context.getString(R.string.save_calendar_entries)).getJSONObject("ol-herren")));

        // data without leagues: the run fails and leaves the calendar alone
        Files.write(file(), "{\"g\": {}}".getBytes(StandardCharsets.UTF_8));
        assertEquals(ListenableWorker.Result.failure(), runWorker());
        assertEquals(4, events().size());
    }

    /** Clicks "add" on the schedule tab, answers the question with the button and picks the calendar. */
    private void addToCalendar(int answer) throws Exception {
        activity.findViewById(R.id.list_footer_add_calendar).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), answer);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // the hidden calendar is not offered
        assertEquals(1, chooser.getListView().getAdapter().getCount());
        assertEquals("Privat", chooser.getListView().getAdapter().getItem(0));
        click(chooser, DialogInterface.BUTTON_POSITIVE);
        // The export runs as an async task on the paused executor, so it is drained and the looper
        // settled before the caller reads the calendar.
        tasks.runAll();
        settle(200);
    }

    private void removeFromCalendar(int answer) throws Exception {
        activity.findViewById(R.id.list_footer_add_calendar_2).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), answer);
        tasks.runAll();
        settle(200);
    }

    private void deny() {
        // Checks that the activity asked for the permission with request code 1, then feeds the
        // denied result back by hand and idles the main looper so the dialog it triggers is shown.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_CALENDAR}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(activity.getMainLooper()).idle();
    }

    private void click(AlertDialog dialog, int button) {
        // Idling after the click lets the dialog's handler and any next dialog run before the
        // caller reads the latest dialog.
        dialog.getButton(button).performClick();
        shadowOf(activity.getMainLooper()).idle();
    }

    private void reload() throws Exception {
        // The refresh item reloads the data; waiting and draining let the update of exported
        // events on render complete.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        awaitShown(activity.findViewById(R.id.pager));
        tasks.runAll();
        settle(200);
    }

    /** The loading screen stays for the sponsor's minimum time, counted in real time. */
    static void awaitShown(View view) throws Exception {
        // Runs at least two rounds even when the view is already visible, then stops once it is
        // visible or after 100 rounds; the real sleep lets wall-clock time pass for the loading
        // screen's minimum duration.
        for (int i = 0; i < 100 && (i < 2 || view.getVisibility() != View.VISIBLE); i++) {
            settle(100);
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    private ListenableWorker.Result runWorker() {
        // A direct executor runs the worker's callbacks on the calling thread, so doWork() can be
        // called synchronously with hand-built parameters.
        Executor direct = Runnable::run;
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), new Data.Builder().putBoolean("download", true).build(),
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, 0, direct, new WorkManagerTaskExecutor(direct),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        return new UpdateCalendarWorker(context, parameters).doWork();
    }

    /** Replaces the first text after the line that names the game. */
    private static void editData(String game, String text, String replacement) throws Exception {
        String json = read();
        // Searching from the game's ID replaces the first match after it, e.g. that game's date
        // rather than an earlier game's identical date.
        int at = json.indexOf(text, json.indexOf(game));
        Files.write(file(), (json.substring(0, at) + replacement + json.substring(at + text.length())).getBytes(StandardCharsets.UTF_8));
    }

    private static Path file() {
        return data.resolve("data.json");
    }

    private static String read() throws Exception {
        return new String(Files.readAllBytes(file()), StandardCharsets.UTF_8);
    }

    private static String event(String title, int days, int hour, int minute) {
        ZoneId berlin = ZoneId.of("Europe/Berlin");
        // Converting to an instant makes the string match events() whatever the JVM's zone is; the
        // trailing 1 is the expected calendar ID.
        return title + " @" + ZonedDateTime.of(LocalDate.now(berlin).plusDays(days), LocalTime.of(hour, minute), berlin).toInstant() + " #1";
    }

    /** The events in the device calendar, soonest first: title, start and calendar. */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        // Ordering by start time makes the list follow the order of the expected events.
        try (Cursor c = context.getContentResolver().query(Events.CONTENT_URI, new String[]{Events.TITLE, Events.DTSTART, Events.CALENDAR_ID},
                null, null, Events.DTSTART)) {
            while (c.moveToNext()) {
                events.add(c.getString(0) + " @" + java.time.Instant.ofEpochMilli(c.getLong(1)) + " #" + c.getLong(2));
            }
        }
        return events;
    }

    private static String sortedKeys(org.json.JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        // JSON key order is not fixed, so the keys are sorted before their string form is
        // compared.
        Collections.sort(keys);
        return keys.toString();
    }

    private String description(int index) {
        try (Cursor c = context.getContentResolver().query(Events.CONTENT_URI, new String[]{Events.DESCRIPTION}, null, null, Events.DTSTART)) {
            // Moves to the event at the given position by start time, so index 1 is the second
            // soonest.
            c.moveToPosition(index);
            return c.getString(0);
        }
    }
}
