/*
 * Tests how changes made in the settings screen reach open screens, the push registration and the
 * ticker-rights request. Preferences are found in the PreferenceFragment and tapped through the
 * rows of its list. Dialog choices are applied by clicking their list items and buttons. The
 * server's ticker-rights answers arrive in the background, so each one is awaited by polling the
 * preference's summary.
 */
package de.renritia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import app.Harness;
import app.display.AppState;
import app.display.AppSession;
import de.tvoppum.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends Harness {

    @Test
    public void styleRecreatesTheOpenScreensWithTheColouredTheme() throws Exception {
        ActivityController<MainActivity> main = startTeamScreen();
        // Pausing the team screen hides it before the settings screen opens, as happens when a
        // user moves there.
        main.pause();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity before = settings.get();
        assertEquals(before.getColor(R.color.primary), primaryColor(before));

        pickListEntry(before, R.string.pref_key_ui_styles, 1);
        settle(600);

        // Choosing the second style rebuilds the settings activity, so the controller now holds a
        // new instance with the coloured theme.
        assertNotSame(before, settings.get());
        assertEquals(before.getColor(R.color.primary_dark), primaryColor(settings.get()));
        // the hidden team screen makes way, to be started anew in the new style
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void standingsLayoutAndFavouritesChangeTheTeamScreen() throws Exception {
        ActivityController<MainActivity> main = startTeamScreen();
        main.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Entry 1 of the standings layout switches the team screen to the legacy row layout once
        // it resumes and reloads.
        pickListEntry(settings, R.string.pref_key_standings_layout, 1);
        settle(200);
        main.resume();
        settle(3000);
        assertEquals(R.layout.fragment_standings_row_legacy, main.get().standingsAdapter.getItemLayoutRes());

        main.pause();
        clickPreference(settings, R.string.pref_key_list_favorites);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 in the favourites list adds the football team, whose standings come from
        // "Kreisliga A Krefeld".
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(200);
        main.resume();
        settle(3000);

        AppState state = AppState.getInstance();
        assertTrue(state.isFavoritesSelected());
        assertTrue(state.standings.stream().anyMatch(row -> "Kreisliga A Krefeld".equals(row.get("leagueName"))));
        // push registers again with the new favourites
        awaitRegistration("list_favorites", "fb1");
    }

    @Test
    public void notificationSwitchRegistersPushAgain() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // One click toggles the news switch, and the registration is expected to carry "0".
        clickPreference(settings, R.string.pref_key_enable_news_notifications);
        awaitRegistration("notification_news", "0");
    }

    @Test
    public void tickerRightsRequestReachesTheServerAndItsStatusShows() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        awaitTickerRights(settings, R.string.ticker_rights_not_found);

        requestTickerRights(settings, "Erika Muster", "erika@example.org");
        awaitTickerRights(settings, R.string.ticker_rights_created);
        assertEquals("erika@example.org", server.tickerRightsRequests().get(AppSession.clientName).get("email"));
        assertEquals("Erika Muster", server.tickerRightsRequests().get(AppSession.clientName).get("name"));
        // Only a newly created settings screen reports the pending status. The screen that sent
        // the request keeps showing "created".
        awaitTickerRights(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.string.ticker_rights_pending);

        server.approveTickerRights("erika@example.org");
        // After the server approves the request, another fresh screen must show the rights as
        // active.
        awaitTickerRights(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.string.ticker_rights_active);
    }

    @Test
    public void refusedAndRepeatedTickerRightsRequestsShow() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        requestTickerRights(settings, "Gesperrt", "gesperrt@example.org");
        awaitTickerRights(settings, R.string.ticker_rights_created);
        // The same request from this name and address is expected to end up refused on the next
        // screen.
        awaitTickerRights(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.string.ticker_rights_forbidden);

        requestTickerRights(settings, "Gesperrt", "gesperrt@example.org");
        // A second request from the screen that already sent one is answered as rate limited.
        awaitTickerRights(settings, R.string.ticker_rights_rate_limited);
    }

    /**
     * The controller is returned, not the activity, so tests can pause and resume the team screen
     * around settings changes.
     */
    private static ActivityController<MainActivity> startTeamScreen() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle(3000);
        return main;
    }

    private static int primaryColor(SettingsActivity activity) {
        TypedValue value = new TypedValue();
        // Resolving references makes data hold the colour value itself, so it can be compared with
        // getColor().
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    private static Preference preference(SettingsActivity activity, int key) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.container);
        return fragment.findPreference(activity.getString(key));
    }

    /** Taps the preference's row in the settings list. */
    private static void clickPreference(SettingsActivity activity, int key) {
        // Walks the list adapter and matches rows by identity with the Preference object. It
        // passes the row's own view to the click. If no row matches, the test fails with the key.
        ListView list = activity.findViewById(android.R.id.list);
        Preference preference = preference(activity, key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row for " + preference.getKey());
    }

    /** The list closes through a dismiss posted to its window, which runs on no window here. */
    private static void pickListEntry(SettingsActivity activity, int key, int entry) {
        clickPreference(activity, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item is clicked with a null view, which is enough for the dialog to record the
        // entry. Idling the main looper then lets the resulting preference change and any
        // recreation run.
        dialog.getListView().performItemClick(null, entry, entry);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void requestTickerRights(SettingsActivity activity, String name, String email) {
        clickPreference(activity, R.string.pref_key_ticker_rights);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.ticker_rights_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.ticker_rights_email)).setText(email);
        // The positive button sends the request with the name and address typed into the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The server's answers arrive through background tasks. */
    private static void awaitTickerRights(SettingsActivity activity, int text) throws Exception {
        String expected = activity.getString(text);
        // Polls up to 50 times, sleeping 100 ms each and idling the main looper. String.valueOf
        // turns a missing summary into "null", so the comparison cannot throw. The closing assert
        // reports the last summary seen.
        for (int i = 0; i < 50 && !expected.equals(String.valueOf(preference(activity, R.string.pref_key_ticker_rights).getSummary())); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, String.valueOf(preference(activity, R.string.pref_key_ticker_rights).getSummary()));
    }
}
