/*
 * Drives the launcher activity under Robolectric against the club data the harness serves from
 * data.json and checks what the team screen, drawer, dialogs and theme show. Each test first sets
 * the flags that decide which first-run dialogs open, then starts the activity through start().
 * Some tests rewrite data.json to provoke a reply and restore it in a finally block. The flag left
 * unset, or the byte copy taken before the edit, is what picks the case a test covers.
 */
package de.renritia.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import app.Harness;
import app.display.AppSettings;
import app.display.AppState;
import app.display.BackgroundImages;
import app.display.PreferenceHelper;
import de.tvoppum.app.R;
import server.ClubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: settings and files, the team screen with its data, the drawer, the first-run dialogs, the theme. */
public class MainActivityTest extends Harness {

    /**
     * setup() takes the activity through create, start and resume, so the first load has begun by
     * the time it returns. The settle(3000) that follows gives that load time to finish before any
     * view is checked.
     */
    private MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        settle(3000);
        return activity;
    }

    /**
     * Preference keys and expected texts are string resources, so both are read through the
     * application's resources.
     */
    private static String pref(int key) {
        return RuntimeEnvironment.getApplication().getString(key);
    }

    /**
     * String.replace swaps every literal occurrence, not just the first. The file is decoded and
     * encoded as UTF-8 so that names such as "Bösinghoven" come back byte for byte unchanged.
     */
    private static void replaceInData(String from, String to) throws Exception {
        Path file = data.resolve("data.json");
        Files.write(file, new String(Files.readAllBytes(file), StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the most recent dialog Robolectric has recorded. The cast fails if that dialog is
     * not an android.app.AlertDialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void settingsAndFilesLoadAtStart() {
        // No activity is started here, so settings and background files must already be loaded
        // when the test method begins.
        assertTrue(AppSettings.isLoaded());
        assertEquals(3, AppSettings.getInstance().groups.length);
        assertEquals("ol-herren", AppSettings.getInstance().groups[0].leagues[0].leagueID);
        assertTrue(BackgroundImages.exists("sp_baeckerei.png", null));
    }

    @Test
    public void teamScreenShowsTheFirstTeamAndAnotherCanBePicked() throws Exception {
        // With this flag set, the favourites dialog stays shut at start. Without it the dialog
        // opens, as the first-run test shows.
        PreferenceHelper.putBoolean(pref(R.string.save_favorite_team_shown), true);
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
        Spinner spinner = activity.findViewById(R.id.spinner);
        assertEquals(4, spinner.getCount());
        assertEquals("Herren 1", ((TextView) spinner.getSelectedView().findViewById(R.id.title)).getText().toString());
        assertEquals("TuS Bösinghoven", AppState.getInstance().standings.get(0).get("team.name"));

        // Index 2 of the four spinner entries is the football team "fb1". Its results must come
        // from league "kl-fussball".
        spinner.setSelection(2);
        settle(3000);
        assertEquals("fb1", AppState.getInstance().getCurrentTeam().groupID);
        assertEquals("kl-fussball", AppState.getInstance().results.get(0).get("league.leagueID"));
    }

    @Test
    public void refreshReloadsFromTheServerAndCancelStopsALoad() throws Exception {
        PreferenceHelper.putBoolean(pref(R.string.save_favorite_team_shown), true);
        MainActivity activity = start();
        // The data changes only after the first load, so the new spelling can reach the standings
        // only through the refresh.
        replaceInData("TuS Bösinghoven", "TuS Boesinghoven");
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.action_refresh);
        activity.onOptionsItemSelected(refresh);
        settle(3000);
        assertEquals("TuS Boesinghoven", AppState.getInstance().standings.get(0).get("team.name"));

        // The cancel button is pressed straight after the second refresh starts, before any
        // settle. The load is therefore stopped while it runs: a toast appears, the connection
        // warning shows and the progress marker is hidden.
        activity.onOptionsItemSelected(refresh);
        activity.findViewById(R.id.marker_progress_cancel).performClick();
        settle(3000);
        assertEquals(pref(R.string.dialog_reload_cancelled), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connection_warning).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.marker_progress).getVisibility());
    }

    @Test
    public void withTheServerDownTheWarningShowsAndRetryLoadsOnceItIsBack() throws Exception {
        PreferenceHelper.putBoolean(pref(R.string.save_favorite_team_shown), true);
        server.stop();
        try {
            MainActivity activity = start();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.connection_warning).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
            // A new server on the same port, 8385, with the same data stands in for the server
            // coming back. Tapping the warning is the retry.
            server = new ClubServer(8385, data);
            server.start();
            activity.findViewById(R.id.connection_warning).performClick();
            settle(3000);
            assertEquals(View.GONE, activity.findViewById(R.id.connection_warning).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
        } finally {
            // The finally block replaces whatever server is current with a fresh one on port 8385.
            // Later tests then find a running server whether or not this test failed partway.
            server.stop();
            server = new ClubServer(8385, data);
            server.start();
        }
    }

    @Test
    public void anEndedTestingPeriodShowsTheServersMessageInsteadOfData() throws Exception {
        Path file = data.resolve("data.json");
        byte[] original = Files.readAllBytes(file);
        // The reply then holds only the "et" member with a text, and that text must appear in
        // place of the team pager.
        Files.write(file, "{\"et\": \"Bitte die neue Version installieren\"}".getBytes(StandardCharsets.UTF_8));
        try {
            MainActivity activity = start();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.info_endedtesting).getVisibility());
            assertTrue(((TextView) activity.findViewById(R.id.info_endedtesting_text)).getText().toString().contains("Bitte die neue Version installieren"));
            assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
        } finally {
            Files.write(file, original);
        }
    }

    @Test
    public void anEndedTestingPeriodWinsOverDataInTheSameReply() throws Exception {
        Path file = data.resolve("data.json");
        byte[] original = Files.readAllBytes(file);
        // replaceFirst puts "et": 1 in front of the first member of the top-level object, so the
        // full data arrives alongside it. With a number instead of a text, the app shows its own
        // info_endedtesting string.
        Files.write(file, new String(original, StandardCharsets.UTF_8).replaceFirst("\\{", "{\"et\": 1,").getBytes(StandardCharsets.UTF_8));
        try {
            MainActivity activity = start();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.info_endedtesting).getVisibility());
            assertEquals(pref(R.string.info_endedtesting), ((TextView) activity.findViewById(R.id.info_endedtesting_text)).getText().toString());
            assertEquals(View.GONE, activity.findViewById(R.id.pager).getVisibility());
        } finally {
            Files.write(file, original);
        }
    }

    @Test
    public void drawerShowsTheEntriesTheSettingsEnable() throws Exception {
        PreferenceHelper.putBoolean(pref(R.string.save_favorite_team_shown), true);
        MainActivity activity = start();
        NavigationView drawer = activity.findViewById(R.id.drawer);
        assertTrue(drawer.getMenu().findItem(R.id.action_news).isVisible());
        assertTrue(drawer.getMenu().findItem(R.id.action_calendar).isVisible());
        assertEquals("TVO calendar", drawer.getMenu().findItem(R.id.action_calendar).getTitle().toString());
        assertEquals(AppSettings.getInstance().sponsors_section_text, drawer.getMenu().findItem(R.id.action_sponsors).getTitle().toString());
        assertEquals(AppSettings.getInstance().ticketing_text, drawer.getMenu().findItem(R.id.action_ticketing).getTitle().toString());
        assertTrue(drawer.getMenu().findItem(R.id.action_management).isVisible());
        assertTrue(drawer.getMenu().findItem(R.id.action_qrcode).isVisible());
        assertEquals(pref(R.string.action_teams), drawer.getMenu().findItem(R.id.action_teams).getTitle().toString());

        // the first start opens the drawer once
        assertTrue(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        // Ticketing leaves the app: it must start an ACTION_VIEW intent whose data is the
        // ticketing URL from the settings.
        drawer.getMenu().performIdentifierAction(R.id.action_ticketing, 0);
        settle(500);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(AppSettings.getInstance().ticketing_url, browser.getDataString());
    }

    @Test
    public void backTwiceLeavesForTheHomeScreen() throws Exception {
        // Both first-run flags are set so that neither the drawer nor the favourites dialog takes
        // the first back press.
        PreferenceHelper.putBoolean(pref(R.string.save_left_drawer_shown), true);
        PreferenceHelper.putBoolean(pref(R.string.save_favorite_team_shown), true);
        MainActivity activity = start();
        activity.onBackPressed();
        assertEquals(pref(R.string.toast_exit), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The first press only shows the exit toast. The second starts the home screen but does
        // not finish the activity.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void firstRunFavouritesDialogStoresTheChoiceAndOpensTheFavourites() throws Exception {
        MainActivity activity = start();
        AlertDialog favourites = dialog();
        assertEquals(pref(R.string.dialog_favorite_title), shadowOf(favourites).getTitle().toString());
        ListView list = favourites.findViewById(R.id.dialog_favorite_team_list);
        // Checking row 2 gives a stored value of "h1~~~fb1". The chosen IDs are joined with "~~~",
        // and "h1" is kept next to the checked "fb1".
        list.setItemChecked(2, true);
        favourites.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(3000);

        assertEquals("h1~~~fb1", PreferenceHelper.getString(pref(R.string.pref_key_list_favorites), ""));
        assertTrue(PreferenceHelper.isFlagSet(pref(R.string.save_favorite_team_shown)));
        assertTrue(AppState.getInstance().isFavoritesSelected());
        assertTrue(AppState.getInstance().isFavoritesMode());
    }

    @Test
    public void rateDialogOpensTheStoreOrIsNotAskedAgain() throws Exception {
        PreferenceHelper.putBoolean(pref(R.string.save_favorite_team_shown), true);
        MainActivity activity = start();
        // When only the favourites flag is set, the latest dialog at start is the rating request.
        // Its positive button opens the store page and sets the flag that stops further requests.
        AlertDialog rate = dialog();
        assertEquals(pref(R.string.dialog_feedback_title), shadowOf(rate).getTitle().toString());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        assertEquals("market://details?id=de.tvoppum.app", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(PreferenceHelper.isFlagSet(pref(R.string.save_feedback_popup_shown)));
    }

    @Test
    public void colouredUiStyleGivesTheColouredTheme() throws Exception {
        PreferenceHelper.putString(pref(R.string.pref_key_ui_styles), pref(R.string.pref_entryValue_ui_style_colored));
        PreferenceHelper.putBoolean(pref(R.string.save_favorite_team_shown), true);
        MainActivity activity = start();
        TypedValue primary = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // In the coloured style, colorPrimary resolves to the primary_dark colour and not to
        // primary.
        assertEquals(activity.getColor(R.color.primary_dark), primary.data);
        // on the light base, so that the rows' dark text stays readable
        TypedValue light = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        assertTrue(light.data != 0);
    }
}
