/*
 * Reads a serialized Game from the launching intent and fills the detail layout from it.
 * onPrepareOptionsMenu shows or hides each menu item for that game, and onOptionsItemSelected
 * sends the choice to CalendarUtils helpers, a browser intent, the live ticker or the contact
 * form. Calendar actions check permissions first. When a check fails the action stops, and
 * onRequestPermissionsResult runs it again after a grant. The contact form is an AlertDialog
 * around an inflated view, and addPersonRow grows its table of additional persons. Every method
 * reads the one game field, set in onCreate.
 */
package de.renritia.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;
import app.display.AppSettings;
import app.model.Game;
import app.model.Score;
import app.squad.StyledActionBarActivity;
import de.tvoppum.app.R;
import model.ContactData;
import model.GameContactData;

/**
 * The game screen: shows the game passed in the "<package>.game" extra and offers the per-game
 * actions of CalendarUtils (live ticker, navigation, web links, calendar entry, tickets, visitor
 * registration) through its options menu.
 */
public class DetailActivity extends StyledActionBarActivity {

    /**
     * Appended to the package name: a boolean extra that opens the visitor contact form at once.
     */
    public static final String EXTRA_CONTACT_FORM = ".contactForm";

    // Request codes of the calendar permissions: a grant repeats the action
    private static final int REQUEST_ADD_CALENDAR = 1;
    /**
     * Distinct from REQUEST_ADD_CALENDAR, so that onRequestPermissionsResult can tell which of the
     * two actions to run again.
     */
    private static final int REQUEST_REMOVE_CALENDAR = 2;

    /**
     * Set once in onCreate. A null game finishes the activity before the layout or menu is built,
     * so the other methods read it without a null check.
     */
    private Game game;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The key is the package name plus ".game", the same key the live ticker intent below
        // writes; a missing extra gives null.
        game = (Game) getIntent().getSerializableExtra(getPackageName() + ".game");
        // With no game nothing can be shown: the toast explains, finish closes the screen, and the
        // return keeps setContentView and showGame from reading null.
        if (game == null) {
            Toast.makeText(this, R.string.detail_no_game, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(CalendarUtils.buildCalendarTitle(game));

        showGame();

        // Only on a fresh start. After a recreation savedInstanceState is non-null, so the form is
        // not opened a second time; registration must also still be open.
        if (savedInstanceState == null && getIntent().getBooleanExtra(getPackageName() + EXTRA_CONTACT_FORM, false)
                && isVisitorRegistrationOpen()) {
            showContactForm();
        }
    }

    /**
     * Optional rows go through setRow, so each one hides itself when its text is empty or its
     * setting turns it off.
     */
    private void showGame() {
        ((TextView) findViewById(R.id.homeTeam)).setText(game.homeTeam.name);
        ((TextView) findViewById(R.id.guestTeam)).setText(game.guestTeam.name);
        ((TextView) findViewById(R.id.league)).setText(game.leagueName);

        // A game without a date shows the "no date" text, and its original date where there is one
        if (TextUtils.isEmpty(game.date)) {
            ((TextView) findViewById(R.id.date)).setText(R.string.detail_no_date);
            // Example: an empty date with an originalDate puts the "no date" text into the date
            // field and the formatted original date into the time field. With both empty the time
            // field is left unchanged.
            if (!TextUtils.isEmpty(game.originalDate)) {
                ((TextView) findViewById(R.id.time)).setText(String.format(getString(R.string.detail_original_date), game.originalDate));
            }
        } else {
            ((TextView) findViewById(R.id.date)).setText(game.date);
            ((TextView) findViewById(R.id.time)).setText(game.time);
        }

        // An upcoming game has no score yet
        ((TextView) findViewById(R.id.score)).setText(!game.isResult && Score.isEmptyScore(game.score) ? ":" : game.score.toString());
        // Only a result with a half-time score fills this row; null hides it through setRow, and
        // true means no setting can hide it.
        setRow(R.id.halfTimeScore_row, R.id.halfTimeScore,
                game.isResult && game.halfTimeScore != null ? game.halfTimeScore.toString() : null, true);

        ((TextView) findViewById(R.id.address_label)).setText(CalendarUtils.getAddressLabel(game.group.sport));
        // A null address becomes null text, which hides the row even when the setting allows it.
        setRow(R.id.address_row, R.id.address, game.address == null ? null : game.address.toString(),
                AppSettings.getInstance().show_address_in_calendar);
        setRow(R.id.referee_row, R.id.referee, game.referee, AppSettings.getInstance().show_referee_in_calendar);
        ((TextView) findViewById(R.id.judges_label)).setText(CalendarUtils.getJudgesLabel(game.group.sport));
        setRow(R.id.judges_row, R.id.judges, game.judges, AppSettings.getInstance().show_judges_in_calendar);
        // The info row has no setting, so only an empty text hides it.
        setRow(R.id.info_row, R.id.info, game.info, true);
    }

    /**
     * Shows the row with the text, or hides it when the text is empty or the setting hides it.
     */
    private void setRow(int rowId, int textId, String text, boolean allowed) {
        ((TextView) findViewById(textId)).setText(text);
        // Example: non-empty text with allowed false gives GONE, empty text with allowed true
        // gives GONE, and only both conditions give VISIBLE. The text is set even on a hidden row.
        findViewById(rowId).setVisibility(allowed && !TextUtils.isEmpty(text) ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the menu from being shown when onCreate found no game.
        if (game == null) {
            return false;
        }
        getMenuInflater().inflate(R.menu.detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // systemName fills the titles of both link items. An event id of 0 counts as no entry, and
        // this decides between the add and remove items.
        String systemName = CalendarUtils.getLeagueSystemName(game);
        boolean inCalendar = CalendarUtils.getCalendarEventId(this, game) != 0;

        menu.findItem(R.id.action_liveticker).setVisible(game.group.liveTickerEnabled);
        menu.findItem(R.id.action_navigate).setVisible(game.address != null && !game.address.isEmpty());
        // Each link item shows only when CalendarUtils yields a URL; the same calls are made again
        // when the item is chosen.
        menu.findItem(R.id.action_weblink).setVisible(CalendarUtils.getWebLinkUrl(game) != null)
                .setTitle(String.format(getString(R.string.detail_action_weblink), systemName));
        menu.findItem(R.id.action_addresslink).setVisible(CalendarUtils.getAddressLink(game) != null)
                .setTitle(String.format(getString(R.string.detail_action_addresslink), systemName));
        // Add needs a valid date and no existing entry, while remove needs an entry, so the two
        // are never visible together.
        menu.findItem(R.id.action_add_calendar).setVisible(!inCalendar && game.hasValidDate());
        menu.findItem(R.id.action_remove_calendar).setVisible(inCalendar);
        // Only http and https links are offered, since openUrl hands the string straight to an
        // ACTION_VIEW intent.
        menu.findItem(R.id.action_tickets).setVisible(game.ticketLink != null
                && (game.ticketLink.startsWith("https://") || game.ticketLink.startsWith("http://")));
        // The same check that onCreate uses before opening the form from the extra.
        menu.findItem(R.id.action_contact_data).setVisible(isVisitorRegistrationOpen());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; any other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_liveticker:
                // The live ticker receives the game under the same extra key that this screen
                // reads.
                Intent intent = new Intent(this, LiveTickerActivity.class);
                intent.putExtra(getPackageName() + ".game", game);
                startActivity(intent);
                return true;
            case R.id.action_navigate:
                CalendarUtils.openNavigation(this, game.address);
                return true;
            case R.id.action_weblink:
                openUrl(CalendarUtils.getWebLinkUrl(game));
                return true;
            case R.id.action_addresslink:
                openUrl(CalendarUtils.getAddressLink(game));
                return true;
            case R.id.action_tickets:
                openUrl(game.ticketLink);
                return true;
            case R.id.action_add_calendar:
                addToCalendar();
                return true;
            case R.id.action_remove_calendar:
                removeFromCalendar();
                return true;
            case R.id.action_contact_data:
                showContactForm();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void addToCalendar() {
        // A false result ends this call, and onRequestPermissionsResult calls addToCalendar again
        // after a grant, so the two permissions are settled one pass at a time.
        if (!CalendarUtils.requestPermissionIfNeeded(this, Manifest.permission.WRITE_CALENDAR, REQUEST_ADD_CALENDAR)) {
            return;
        }
        if (!CalendarUtils.requestPermissionIfNeeded(this, Manifest.permission.READ_CALENDAR, REQUEST_ADD_CALENDAR)) {
            return;
        }
        // The chooser hands the id of the picked calendar to this callback, which does the insert.
        CalendarUtils.showCalendarChooser(this, (calendarId) -> {
            // The same date-time format setting that isVisitorRegistrationOpen parses game dates
            // with.
            SimpleDateFormat df = new SimpleDateFormat(AppSettings.getInstance().general_datetime_format, CalendarUtils.getDefaultLocale());
            int eventId = CalendarUtils.addGameToCalendar(this, df, game, calendarId);
            DebugLog.log(this, "addToCalendar", "Event id: " + eventId);
            // addGameToCalendar returning 0 means no event was made, which picks the failure
            // message.
            Toast.makeText(this, eventId != 0 ? R.string.detail_calendar_added : R.string.detail_calendar_not_added, Toast.LENGTH_LONG).show();
            // Rebuilds the menu so the add item gives way to the remove item once the entry
            // exists.
            invalidateOptionsMenu();
        });
    }

    private void removeFromCalendar() {
        // Removing only checks WRITE_CALENDAR, while adding also checks READ_CALENDAR.
        if (!CalendarUtils.requestPermissionIfNeeded(this, Manifest.permission.WRITE_CALENDAR, REQUEST_REMOVE_CALENDAR)) {
            return;
        }
        CalendarUtils.deleteGameCalendarEntry(this, game);
        Toast.makeText(this, R.string.detail_calendar_removed, Toast.LENGTH_LONG).show();
        // Hides the remove item; the add item returns if the game has a valid date.
        invalidateOptionsMenu();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // handlePermissionResult decides whether the answer counts as a grant. Only then is the
        // action for the matching request code run again.
        if (CalendarUtils.handlePermissionResult(this, requestCode, permissions, grantResults)) {
            if (requestCode == REQUEST_ADD_CALENDAR) {
                addToCalendar();
            } else if (requestCode == REQUEST_REMOVE_CALENDAR) {
                removeFromCalendar();
            }
        }
    }

    /**
     * Visitors register for a game that allows it until visitors_registration_past_time minutes
     * after its start.
     */
    private boolean isVisitorRegistrationOpen() {
        // Zero or below means registration is off for this game.
        if (game.visitorRegistrationEnabled <= 0) {
            return false;
        }
        // A game without a valid date has no start to count from, so registration stays open.
        if (!game.hasValidDate()) {
            return true;
        }
        try {
            Calendar end = Calendar.getInstance();
            // Example: a start at 18:00 with visitors_registration_past_time 30 gives an end of
            // 18:30. At 18:29 registration is open, and from 18:30 on it is closed.
            end.setTime(new SimpleDateFormat(AppSettings.getInstance().general_datetime_format, CalendarUtils.getDefaultLocale()).parse(game.getDateString()));
            end.add(Calendar.MINUTE, AppSettings.getInstance().visitors_registration_past_time);
            return Calendar.getInstance().before(end);
        } catch (java.text.ParseException e) {
            // A date string the format cannot parse closes registration.
            return false;
        }
    }

    /**
     * The visitor's contact form for this game: prefilled with the data saved for it, else with
     * the data entered last; an incomplete form is refused and stays open.
     */
    private void showContactForm() {
        final View form = LayoutInflater.from(this).inflate(R.layout.dialog_contact_data, null);
        final String leagueID = game.league.leagueID;
        // Null when nothing was saved for this league and game pair.
        final GameContactData saved = CalendarUtils.getContactDataForGame(leagueID, game.gameID);

        // The data loadContactData returns for the form is the starting point. Data saved for this
        // game replaces it, and showContactData writes that data into the fields.
        ContactData contactData = CalendarUtils.loadContactData(form);
        if (saved != null && saved.contactData != null) {
            contactData = saved.contactData;
            CalendarUtils.showContactData(form, contactData);
        }

        // One setting hides the gg label, its field and the gg checkbox for additional persons
        // together.
        boolean with2g = AppSettings.getInstance().visitors_enable_2g_status;
        form.findViewById(R.id.gg_label).setVisibility(with2g ? View.VISIBLE : View.GONE);
        form.findViewById(R.id.gg).setVisibility(with2g ? View.VISIBLE : View.GONE);
        form.findViewById(R.id.contact_data_additional_gg).setVisibility(with2g ? View.VISIBLE : View.GONE);
        // A maximum of 0 hides the whole section, and addPersonRow would refuse every row anyway.
        form.findViewById(R.id.contact_data_additional).setVisibility(
                AppSettings.getInstance().visitors_maximum_additional_persons > 0 ? View.VISIBLE : View.GONE);

        // Rebuilds the person rows from the chosen data, where the gg flag is stored as the string
        // "1" for yes. Rows beyond the maximum are dropped by addPersonRow.
        for (ContactData.AdditionalPerson person : contactData.additionalPersons) {
            addPersonRow(form, person.name, "1".equals(person.gg));
        }
        // A blank or whitespace-only name adds nothing. After an add the inputs are cleared for
        // the next person.
        form.findViewById(R.id.contact_data_additional_add).setOnClickListener(v -> {
            EditText name = form.findViewById(R.id.contact_data_additional_name);
            CheckBox gg = form.findViewById(R.id.contact_data_additional_gg);
            if (name.getText().toString().trim().length() > 0) {
                addPersonRow(form, name.getText().toString().trim(), gg.isChecked());
                name.setText("");
                gg.setChecked(false);
            }
        });

        // With a null listener, cancel just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.contact_title)
                .setView(form)
                .setPositiveButton(R.string.contact_save, null)
                .setNegativeButton(R.string.dialog_cancel, null);
        // Delete is offered only when an entry for this game exists.
        if (saved != null) {
            builder.setNeutralButton(R.string.contact_delete, (dialog, which) -> {
                CalendarUtils.deleteContactDataForGame(leagueID, game.gameID);
                Toast.makeText(this, R.string.contact_deleted, Toast.LENGTH_LONG).show();
            });
        }
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Set after show, so that an incomplete form keeps the dialog open
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // A null result means required fields are missing, and the return keeps the dialog
            // open with its input.
            ContactData data = CalendarUtils.readContactDataFromView(form, false);
            if (data == null) {
                Toast.makeText(this, R.string.contact_incomplete, Toast.LENGTH_LONG).show();
                return;
            }
            // The dialog closes only when the save reports success; a failed save leaves it open
            // without a message.
            if (CalendarUtils.saveContactDataForGame(leagueID, game.gameID, new GameContactData(data))) {
                Toast.makeText(this, R.string.contact_saved, Toast.LENGTH_LONG).show();
                dialog.dismiss();
            }
        });
    }

    /**
     * Adds a person coming along, up to visitors_maximum_additional_persons; a tap on the row
     * removes it again.
     */
    private void addPersonRow(View form, String name, boolean gg) {
        final ViewGroup table = form.findViewById(R.id.contact_data_additional_table);
        // The limit counts the rows already present: with a maximum of 2 and two rows, a third add
        // returns without change.
        if (table.getChildCount() >= AppSettings.getInstance().visitors_maximum_additional_persons) {
            return;
        }
        // The table is passed for layout parameters, but the row is attached only by addView
        // below.
        View row = LayoutInflater.from(this).inflate(R.layout.dialog_contact_data_row, table, false);
        ((TextView) row.findViewById(R.id.contact_data_additional_row_name)).setText(name);
        TextView ggView = row.findViewById(R.id.contact_data_additional_row_gg);
        ggView.setText(gg ? R.string.dialog_yes : R.string.dialog_no);
        ggView.setVisibility(AppSettings.getInstance().visitors_enable_2g_status ? View.VISIBLE : View.GONE);
        // The click hands the row itself to removeView, so only that person is removed.
        row.setOnClickListener(table::removeView);
        table.addView(row);
    }
}
