/*
 * Exercises the game detail screen under Robolectric. Each test starts MainActivity, lets the
 * harness load the team data, then clicks a row on the results or schedule page of the pager.
 * Robolectric only records the intent that the click starts, so the helpers build DetailActivity
 * from that same intent. The helpers read text views, toolbar menu visibility and the Game extra,
 * which is keyed by the package name plus ".game". After each menu action the main looper is
 * idled, so posted work, dialogs and toasts exist before the asserts. Calendar, permission and
 * contact-data outcomes are checked afterwards through the content resolver and CalendarUtils.
 */
package de.renritia.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import app.Harness;
import app.calendar.CalendarUtils;
import app.model.Game;
import de.renritia.widget.scrollable.StickyListHeadersListView;
import de.tvoppum.app.R;
import model.GameContactData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetailActivityTest extends Harness {
    /**
     * Set by startApp and read by tapRow and by the tests that build their own intents, so
     * startApp has to run first in every test that uses it.
     */
    private MainActivity main;

    /** Starts the app on the team screen and waits for its data. */
    private void startApp() throws Exception {
        // setup() runs the whole lifecycle through resume, so the pager, its lists and the spinner
        // exist before anything is clicked.
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        settle(3000);
    }

    /** Taps a row of a team screen list and starts the game screen the way Android would. */
    private DetailActivity tapRow(int page, int listId, int position) throws Exception {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page);
        settle(300);
        ((StickyListHeadersListView) main.findViewById(listId)).getWrappedList().performItemClick(null, position, 0);
        // getNextStartedActivity removes the intent it returns, so each click's intent is read
        // exactly once. It is null if the click started nothing, and the next line would then
        // fail.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        // Building from the recorded intent gives the screen exactly the extras the list put in,
        // as a real launch would.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        // Runs whatever the screen posted while starting, so menu state and texts are final before
        // the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    /**
     * Page 2 is the schedule. Its first row is game 1005 of league ol-herren (TV Oppum against OSC
     * Rheinhausen), which the calendar, menu and contact tests depend on.
     */
    private DetailActivity firstScheduleGame() throws Exception {
        startApp();
        return tapRow(2, R.id.schedule_list, 0);
    }

    /**
     * The cast throws if the id names a view that is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * findItem returns null for an id the toolbar menu lacks, so this works only for items the
     * menu declares.
     */
    private static boolean visible(Activity activity, int itemId) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId).isVisible();
    }

    /** Picks the menu item as a tap would and returns the screen it started, if any. */
    private static Intent pick(Activity activity, int itemId) {
        // Asserting visibility first makes a hidden item fail the test, instead of
        // performIdentifierAction quietly doing nothing.
        assertTrue(visible(activity, itemId));
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the item starts no activity, for example when it only shows a toast or a
        // dialog.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** A game time of the data (days from today, Berlin time, as the server writes it) on this device's clock. */
    private static Date kickOff(int days, int hour, int minute) {
        ZoneId berlin = ZoneId.of("Europe/Berlin");
        // The Berlin wall time is turned into an instant. For example, with days 2 at 19:30 the
        // result is the day after tomorrow in Berlin at 19:30, and in summer a device on UTC would
        // read it as 17:30.
        return Date.from(LocalDate.now(berlin).plusDays(days).atTime(hour, minute).atZone(berlin).toInstant());
    }

    private static String shown(Date date) {
        // SimpleDateFormat uses the JVM's default zone, so the expected text follows the device
        // clock rather than Berlin time.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(date);
    }

    private static Game game(Activity activity) {
        // Returns null if the intent carries no game under this key.
        return (Game) activity.getIntent().getSerializableExtra(activity.getPackageName() + ".game");
    }

    @Test
    public void resultAndScheduleRowsShowTheirGame() throws Exception {
        startApp();
        // Page 1 is the results list, and its first row is a game played seven days ago at 17:00
        // Berlin time.
        DetailActivity result = tapRow(1, R.id.results_list, 0);
        assertEquals("ETB Essen-Mitte", text(result, R.id.homeTeam));
        assertEquals("TV Oppum", text(result, R.id.guestTeam));
        // Date and time are in separate views, so they are joined with a space to compare against
        // the single formatted string.
        assertEquals(shown(kickOff(-7, 17, 0)), text(result, R.id.date) + " " + text(result, R.id.time));
        assertEquals("24:30", text(result, R.id.score));
        assertEquals("11:16", text(result, R.id.halfTimeScore));
        assertEquals("Oberliga Niederrhein Männer", text(result, R.id.league));
        // The played game hides the judges row, whereas the upcoming game below fills it.
        assertEquals(View.GONE, result.findViewById(R.id.judges_row).getVisibility());

        DetailActivity upcoming = tapRow(2, R.id.schedule_list, 0);
        assertEquals("TV Oppum", text(upcoming, R.id.homeTeam));
        assertEquals("OSC Rheinhausen", text(upcoming, R.id.guestTeam));
        assertEquals(shown(kickOff(2, 19, 30)), text(upcoming, R.id.date) + " " + text(upcoming, R.id.time));
        // With no goals yet the score view holds only the separating colon.
        assertEquals(":", text(upcoming, R.id.score));
        // The half-time row is hidden for a game without a result.
        assertEquals(View.GONE, upcoming.findViewById(R.id.halfTimeScore_row).getVisibility());
        assertEquals("Hall:", text(upcoming, R.id.address_label));
        assertEquals("Sporthalle Oppum, Am Sportpark 5, 47809 Krefeld", text(upcoming, R.id.address));
        assertEquals("Timekeeper/scorer:", text(upcoming, R.id.judges_label));
        assertEquals("Z: Becker, S: Wolf", text(upcoming, R.id.judges));
        assertEquals("Müller / Schmidt", text(upcoming, R.id.referee));
    }

    @Test
    public void gameWithoutDateOrWithoutExtra() throws Exception {
        startApp();
        // This is the live Game object from the app state, not a copy, so the edits below change
        // it for the rest of this test.
        Game game = app.display.AppState.getInstance().getGame(0);
        // An empty date together with an originalDate makes the screen print "No date" and the old
        // time prefixed with "was".
        game.date = "";
        game.originalDate = "01.03.2026 19:30";
        Intent intent = new Intent(main, DetailActivity.class).putExtra(main.getPackageName() + ".game", game);
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No date", text(detail, R.id.date));
        assertEquals("was 01.03.2026 19:30", text(detail, R.id.time));
        // Without a date there is no start time, so adding a calendar entry is not offered.
        assertFalse(visible(detail, R.id.action_add_calendar));

        // An intent with no game extra at all.
        DetailActivity none = Robolectric.buildActivity(DetailActivity.class, new Intent(main, DetailActivity.class)).setup().get();
        // The screen finishes itself during setup and reports the problem with a toast instead of
        // showing empty fields.
        assertTrue(none.isFinishing());
        assertEquals("The game could not be shown.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuStartsTickerNavigationAndWebPages() throws Exception {
        DetailActivity detail = firstScheduleGame();

        Intent ticker = pick(detail, R.id.action_liveticker);
        assertEquals("de.renritia.activity.LiveTickerActivity", ticker.getComponent().getClassName());
        // The ticker receives the same game, identified here by its gameID 1005.
        assertEquals("1005", ((Game) ticker.getSerializableExtra(detail.getPackageName() + ".game")).gameID);

        // without a maps app there is only a toast
        assertNull(pick(detail, R.id.action_navigate));
        assertEquals("No navigation app installed.", ShadowToast.getTextOfLatestToast());
        // The PackageManager shadow is given an activity with a filter for VIEW intents with the
        // geo scheme, so the navigate action finds a handler and starts it.
        ComponentName maps = new ComponentName("org.maps", "org.maps.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("geo");
        shadowOf(detail.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(detail.getPackageManager()).addIntentFilterForActivity(maps, filter);
        // The intent uses a geo URI at 0,0 with a query. The query is the street, the postcode and
        // city, and the country code DE, with spaces and commas percent-encoded.
        assertEquals("geo:0,0?q=Am%20Sportpark%205%2C%2047809%20Krefeld%2C%20DE",
                pick(detail, R.id.action_navigate).getDataString());

        // a nuLiga league links the hall, not the game
        assertFalse(visible(detail, R.id.action_weblink));
        assertTrue(pick(detail, R.id.action_addresslink).getDataString().startsWith("https://hvn-handball.liga.nu/"));
        // The ticket link ends in the game's id, 1005.
        assertEquals("https://tickets.example.org/1005", pick(detail, R.id.action_tickets).getDataString());

        // the soccer team's league is on Fussball.de
        detail.finish();
        ((Spinner) main.findViewById(R.id.spinner)).setSelection(2);
        // After switching team, the schedule is loaded again before its first row is clicked.
        settle(3000);
        DetailActivity soccer = tapRow(2, R.id.schedule_list, 0);
        assertEquals("Game at Fussball.de",
                ((Toolbar) soccer.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_weblink).getTitle().toString());
        // The weblink title and URL name Fussball.de, and the URL ends in the game's number.
        assertEquals("https://www.fussball.de/spiel/-/spiel/kl-a-krefeld/0500005", pick(soccer, R.id.action_weblink).getDataString());
        assertFalse(visible(soccer, R.id.action_addresslink));
        assertFalse(visible(soccer, R.id.action_tickets));
    }

    @Test
    public void calendarEntryIsAddedAndRemoved() throws Exception {
        DetailActivity detail = firstScheduleGame();
        // Before anything is added, only the add item is offered.
        assertFalse(visible(detail, R.id.action_remove_calendar));
        pick(detail, R.id.action_add_calendar);
        // Adding opens a chooser dialog, and its positive button confirms the entry.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The same Berlin time as the schedule row, 19:30 two days ahead, in epoch milliseconds as
        // DTSTART stores it.
        long start = kickOff(2, 19, 30).getTime();
        try (Cursor events = detail.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events._ID, CalendarContract.Events.TITLE, CalendarContract.Events.DTSTART}, null, null, null)) {
            // Exactly one event, so a single confirmation writes no duplicate.
            assertEquals(1, events.getCount());
            events.moveToFirst();
            // CalendarUtils has stored the new event's row id for this game, and that id is how
            // the remove action finds the event later.
            assertEquals(CalendarUtils.getCalendarEventId(detail, game(detail)), events.getInt(0));
            assertEquals("Herren 1 TV Oppum vs OSC Rheinhausen", events.getString(1));
            assertEquals(start, events.getLong(2));
        }
        // Once an entry exists, the add item is hidden.
        assertFalse(visible(detail, R.id.action_add_calendar));

        // Removing needs no confirmation dialog. The event row goes away and the stored id falls
        // back to 0.
        pick(detail, R.id.action_remove_calendar);
        try (Cursor events = detail.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, events.getCount());
        }
        assertEquals(0, CalendarUtils.getCalendarEventId(detail, game(detail)));
        assertTrue(visible(detail, R.id.action_add_calendar));
    }

    @Test
    public void calendarWithoutPermissionAsksForItAndAddsNothing() throws Exception {
        DetailActivity detail = firstScheduleGame();
        // The permission is denied only after the screen is up, so the check happens when the menu
        // item is picked.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_CALENDAR);
        pick(detail, R.id.action_add_calendar);
        // The screen asks for WRITE_CALENDAR at runtime instead of writing the event.
        assertEquals(Manifest.permission.WRITE_CALENDAR, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        try (Cursor events = detail.getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, events.getCount());
        }
    }

    /**
     * The contact form saves a full entry for the game, loads it back when reopened, refuses an
     * empty name, and its neutral button deletes the saved entry.
     */
    @Test
    public void contactFormSavesACompleteEntryAndRefusesAnEmptyName() throws Exception {
        DetailActivity detail = firstScheduleGame();
        pick(detail, R.id.action_contact_data);
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        String[] values = {"Anna Gast", "Hauptstr. 1", "47809", "Krefeld", "02151 123", "anna@example.org"};
        // ids is parallel to values, so index i sets each field to its matching value.
        int[] ids = {R.id.name, R.id.street, R.id.zip, R.id.city, R.id.phone, R.id.email};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(values[i]);
        }
        ((EditText) form.findViewById(R.id.contact_data_additional_name)).setText("Ben Gast");
        // The add button moves the typed additional name into the table of extra persons, which is
        // saved with the entry.
        form.findViewById(R.id.contact_data_additional_add).performClick();
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A valid form closes itself when the positive button is clicked.
        assertFalse(form.isShowing());

        // Saved entries are looked up by league id and game id.
        GameContactData saved = CalendarUtils.getContactDataForGame("ol-herren", "1005");
        assertEquals("Anna Gast", saved.contactData.name);
        assertEquals("anna@example.org", saved.contactData.email);
        assertEquals("Ben Gast", saved.contactData.additionalPersons.get(0).name);
        // The added person's gg field is stored as "0", although nothing was typed for it.
        assertEquals("0", saved.contactData.additionalPersons.get(0).gg);

        // opened again, the form holds the saved entry; without a name it is refused and stays open
        pick(detail, R.id.action_contact_data);
        form = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Krefeld", ((EditText) form.findViewById(R.id.city)).getText().toString());
        // The reopened form rebuilds the one extra-person row from the saved entry.
        assertEquals(1, ((android.view.ViewGroup) form.findViewById(R.id.contact_data_additional_table)).getChildCount());
        ((EditText) form.findViewById(R.id.name)).setText("");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With an empty name the dialog stays open and a toast explains why, and the saved entry
        // is left unchanged.
        assertTrue(form.isShowing());
        assertEquals("Please fill in all fields.", ShadowToast.getTextOfLatestToast());
        assertEquals("Anna Gast", CalendarUtils.getContactDataForGame("ol-herren", "1005").contactData.name);

        // The neutral button deletes the saved entry, and the lookup then returns null.
        form.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CalendarUtils.getContactDataForGame("ol-herren", "1005"));
    }

    @Test
    public void contactFormOnlyForOpenRegistration() throws Exception {
        startApp();
        // a finished game is past its registration time
        assertFalse(visible(tapRow(1, R.id.results_list, 0), R.id.action_contact_data));

        // the extra opens the form at once; a game that allows no visitors shows none
        Game game = app.display.AppState.getInstance().getGame(0);
        Intent intent = new Intent(main, DetailActivity.class).putExtra(main.getPackageName() + ".game", game)
                .putExtra(main.getPackageName() + DetailActivity.EXTRA_CONTACT_FORM, true);
        Robolectric.buildActivity(DetailActivity.class, intent).setup();
        // The form opens during setup, with no menu tap.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // reset clears the latest dialog, so the check below sees only dialogs opened by the next
        // build.
        ShadowAlertDialog.reset();
        // With visitorRegistrationEnabled set to 0, the same intent is built again; no dialog
        // opens and the menu item is hidden.
        game.visitorRegistrationEnabled = 0;
        DetailActivity closed = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(visible(closed, R.id.action_contact_data));
    }
}
