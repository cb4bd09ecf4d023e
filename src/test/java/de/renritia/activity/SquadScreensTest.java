/*
 * Robolectric tests of the squad screens reached from the team screen's squad tab: the players
 * pager (stepping, find-player dialog, photo loading and retry), the staff pager with its contact
 * dialog, and the goalscorer pager with sticky team headers. openFromSquadTab drives MainActivity
 * to the squad tab, taps a link and launches whatever activity the recorded intent names; loadMain
 * switches the team through the spinner callback first. Pages are looked up by their position tag,
 * goalscorer rows are built straight from the list adapter and flattened to strings by join, and
 * await polls a condition while idling the main looper, because photo downloads run on real
 * background threads.
 */
package de.renritia.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.Harness;
import app.display.AppState;
import app.model.Squad;
import de.tvoppum.app.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SquadScreensTest extends Harness {

    @Test
    public void playersPagerStepsFindsAPlayerAndLoadsThePhoto() throws Exception {
        Activity players = openFromSquadTab(0, R.id.squad_players);
        assertTrue(players instanceof SquadPlayersActivity);
        assertEquals("Players (men)", players.getTitle().toString());
        assertPage(players, "1", "Jonas Becker", "Goalkeeper");
        String info = text(page(players), R.id.squad_player_info);
        // The full info text is passed as the message, so a failure shows what the page actually
        // contains.
        assertTrue(info, info.contains("Joe") && info.contains("1.93m / 92kg") && info.contains("right"));
        assertTrue(text(page(players), R.id.squad_player_vita).contains("HSG Krefeld, TV Vorst"));
        // The first player has no statistics, so the stats card is hidden; the second player below
        // shows it.
        assertEquals(View.GONE, page(players).findViewById(R.id.squad_player_stats_card).getVisibility());

        // await returns quietly on timeout, so a photo that never arrives fails on the next
        // assertions, not here.
        await(() -> ((ImageView) page(players).findViewById(R.id.squad_member_image)).getDrawable() instanceof BitmapDrawable);
        ImageView photo = page(players).findViewById(R.id.squad_member_image);
        // An intrinsic width above 1 rules out an empty or single-pixel bitmap, so a real image
        // was decoded.
        assertTrue(photo.getDrawable().getIntrinsicWidth() > 1);
        // The downloaded photo is also cached under the app's files directory as squads/h1_p1.png.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "squads/h1_p1.png").exists());

        shadowOf(players).clickMenuItem(R.id.action_next);
        settle(300);
        assertPage(players, "7", "Lukas Schneider", "Right back");
        assertEquals(View.VISIBLE, page(players).findViewById(R.id.squad_player_stats_card).getVisibility());
        assertTrue(text(page(players), R.id.squad_player_stats).contains("54"));

        shadowOf(players).clickMenuItem(R.id.action_find_player);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Items are indexed from 0, so index 3 is the fourth player, labelled "#number: name".
        assertEquals("#23: Niklas Fischer", shadowOf(dialog).getItems()[3].toString());
        shadowOf(dialog).clickOnItem(3);
        settle(300);
        assertPage(players, "23", "Niklas Fischer", "Left wing");
        // Choosing an item both moves the pager and closes the dialog.
        assertFalse(dialog.isShowing());
    }

    /** A failed photo download shows the warning; tapping it downloads again. */
    @Test
    public void failedPhotoShowsWarningAndRetries() throws Exception {
        // Moving the photo out of the test data makes its download fail; the finally block puts it
        // back.
        Path file = data.resolve("files/squads/h1_p1.png");
        Path aside = data.resolve("h1_p1.png");
        Files.move(file, aside);
        try {
            Activity players = openFromSquadTab(0, R.id.squad_players);
            View warning = page(players).findViewById(R.id.squad_connection_warning);
            // The warning appears only after the failed download comes back to the main thread,
            // hence the polling.
            await(() -> warning.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, warning.getVisibility());
            assertNull(((ImageView) page(players).findViewById(R.id.squad_member_image)).getDrawable());

            // The file is restored before the tap, so the retry that the warning triggers can
            // succeed and hide the warning again.
            Files.move(aside, file);
            warning.performClick();
            await(() -> ((ImageView) page(players).findViewById(R.id.squad_member_image)).getDrawable() != null);
            assertEquals(View.GONE, warning.getVisibility());
        } finally {
            // The file is moved back only if the move at the retry step did not run, for example
            // when an assertion failed earlier.
            if (Files.exists(aside)) Files.move(aside, file);
        }
    }

    @Test
    public void staffContactMenuListsTheSetContactsAndStartsThem() throws Exception {
        Activity staff = openFromSquadTab(0, R.id.squad_staff);
        assertTrue(staff instanceof SquadStaffActivity);
        // Staff pages show an empty number field, hence the leading empty string.
        assertPage(staff, "", "Marco Lenz", "Trainer");
        assertTrue(text(page(staff), R.id.squad_player_vita).contains("A-Lizenz"));

        shadowOf(staff).clickMenuItem(R.id.action_contact);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the contact kinds that are set are listed, in the order Phone, Mobile, E-mail.
        assertArrayEquals(new String[]{"Phone", "Mobile", "E-mail"}, strings(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(0);
        Intent dial = shadowOf(staff).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The tel: URI keeps the number exactly as stored, spaces included.
        assertEquals("tel:+49 2151 555120", dial.getData().toString());

        shadowOf(staff).clickMenuItem(R.id.action_next);
        settle(300);
        assertPage(staff, "", "Sabine Roth", "Betreuerin");
        shadowOf(staff).clickMenuItem(R.id.action_contact);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The second official has only an e-mail, so the dialog has a single item and item 0
        // starts the mail intent.
        assertArrayEquals(new String[]{"E-mail"}, strings(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(0);
        Intent mail = shadowOf(staff).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:betreuung.herren1@example.org", mail.getData().toString());
    }

    /** An official without contacts leaves the contact item unhandled: no dialog. */
    @Test
    public void officialWithoutContactsOpensNoDialog() throws Exception {
        // The main screen must be loaded first so that AppState holds the team details read below.
        loadMain(0);
        Squad squad = AppState.getInstance().teamDetails.getSquad();
        // Blanking the e-mail of officials[1] leaves that official with no contact at all, as the
        // test's own comment says.
        squad.officials[1].email = "";
        Activity staff = Robolectric.buildActivity(SquadStaffActivity.class, squadIntent(SquadStaffActivity.class, squad)).setup().get();
        shadowOf(staff).clickMenuItem(R.id.action_next);
        settle(300);
        // The last dialog is remembered so the check below can prove that no new one was shown.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // clickMenuItem returns false when the activity does not handle the item.
        assertFalse(shadowOf(staff).clickMenuItem(R.id.action_contact));
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void goalscorersListOwnTeamFirstByGoalsOnTwoPages() throws Exception {
        Activity scorers = openFromSquadTab(0, R.id.squad_goalscorers);
        assertTrue(scorers instanceof GoalscorersActivity);
        ViewPager pager = scorers.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Penalties", pager.getAdapter().getPageTitle(1).toString());

        List<View> goals = rows(pager, 0);
        // Own team first; places restart at 1 in each team's section, and each section is sorted
        // by goals descending (54, 38, 31). The sections themselves are not ordered by goals: 47
        // comes before 61.
        assertEquals("1 Lukas Schneider 54|2 Niklas Fischer 38|3 Tim Wagner 31|1 Daniel Busch 47|1 Kevin Hartmann 61|2 Moritz Klein 35",
                join(goals, R.id.place, R.id.name, R.id.goals));
        // The header for row 0 carries the own team's name.
        assertEquals("TV Oppum", header(pager, 0, 0).toString());
        assertVisible(goals.get(0), true, R.id.goals, R.id.goals_average, R.id.goalsPenalty, R.id.appearances);
        assertVisible(goals.get(0), false, R.id.cards, R.id.timePenalties);
        // The penalty column reads "18/22", two numbers separated by a slash.
        assertEquals("18/22", text(goals.get(0), R.id.goalsPenalty));

        List<View> penalties = rows(pager, 1);
        // The second page swaps the goal columns for the cards and time-penalty columns.
        assertVisible(penalties.get(0), false, R.id.goals, R.id.goalsPenalty);
        assertVisible(penalties.get(0), true, R.id.cards, R.id.timePenalties);
        // Cards read "2/0" and time penalties "5".
        assertEquals("2/0 5", text(penalties.get(0), R.id.cards) + " " + text(penalties.get(0), R.id.timePenalties));
    }

    /** Soccer (fb1): without penalty goals, cards and time penalties there is one page only. */
    @Test
    public void soccerSquadWithoutPenaltyFiguresShowsOnePage() throws Exception {
        // Team index 2 selects the soccer squad in the spinner.
        Activity scorers = openFromSquadTab(2, R.id.squad_goalscorers);
        ViewPager pager = scorers.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
        List<View> goals = rows(pager, 0);
        // A player with 0 goals is still listed and ranked.
        assertEquals("1 Can Öztürk 11|2 Sven Albers 0|1 Tobias Lang 9|1 Marvin Berg 14", join(goals, R.id.place, R.id.name, R.id.goals));
        assertVisible(goals.get(0), false, R.id.goalsPenalty);
    }

    /** Without the squad extra the screens stay empty. */
    @Test
    public void screensWithoutSquadStayEmpty() {
        // The container_players id is looked up in all three activity layouts, and each must be
        // empty when the intent has no squad extra.
        for (Class<? extends Activity> type : Arrays.asList(SquadPlayersActivity.class, SquadStaffActivity.class, GoalscorersActivity.class)) {
            Activity activity = Robolectric.buildActivity(type, new Intent()).setup().get();
            assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.container_players)).getChildCount());
        }
    }

    private MainActivity loadMain(int team) throws Exception {
        // The launcher intent makes this the app's start screen, as on a real device launch.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        settle(3000);
        // Team 0 is already selected after startup, so the spinner callback runs only for other
        // teams.
        if (team != 0) {
            // The listener is called directly, with null parent and view and only the position
            // given, not through the spinner widget.
            main.onItemSelected(null, null, team, 0);
            settle(3000);
        }
        return main;
    }

    /** Starts the team screen, opens the squad tab, taps a link and starts the screen it asks for. */
    @SuppressWarnings("unchecked")
    private Activity openFromSquadTab(int team, int link) throws Exception {
        MainActivity main = loadMain(team);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(3);
        settle(500);
        main.findViewById(link).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull(intent);
        // The activity class is resolved from the component name in the recorded intent, so the
        // test follows whatever screen the link chose.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(300);
        return activity;
    }

    private static Intent squadIntent(Class<?> type, Squad squad) {
        // The extra key is the package name plus ".squad", the same key ManagementActivityTest
        // uses.
        return new Intent(RuntimeEnvironment.getApplication(), type)
                .putExtra(RuntimeEnvironment.getApplication().getPackageName() + ".squad", squad);
    }

    /** The page the pager shows (pages are tagged with their position). */
    private static View page(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.pager);
        // Uses the current item, so after paging it returns the new page as long as the pager has
        // built it.
        return pager.findViewWithTag(pager.getCurrentItem());
    }

    private static void assertPage(Activity activity, String number, String name, String position) {
        View page = page(activity);
        assertEquals(number + " " + name + " " + position, text(page, R.id.squad_player_number) + " "
                + text(page, R.id.squad_player_name) + " " + text(page, R.id.squad_player_position));
    }

    private static StickyListHeadersListView list(ViewPager pager, int page) {
        // The fragment's view must already exist; getView returns null for a fragment not yet
        // created.
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, page);
        return fragment.getView().findViewById(R.id.goalscorers_list);
    }

    /** The rows the goalscorer list shows, as its adapter builds them. */
    private static List<View> rows(ViewPager pager, int page) {
        StickyListHeadersListView list = list(pager, page);
        StickyListHeadersAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a new row each time, with the wrapped
            // ListView as parent.
            rows.add(adapter.getView(i, null, list.getWrappedList()));
        }
        return rows;
    }

    private static CharSequence header(ViewPager pager, int page, int position) {
        StickyListHeadersListView list = list(pager, page);
        // getHeaderView gives the section header for the row at position, not the header at that
        // index.
        return ((TextView) list.getAdapter().getHeaderView(position, null, list.getWrappedList()).findViewById(R.id.teamName)).getText();
    }

    private static String join(List<View> rows, int... ids) {
        StringBuilder joined = new StringBuilder();
        for (View row : rows) {
            // Rows are separated by "|" and fields by single spaces, for example "1 Lukas
            // Schneider 54|2 Niklas Fischer 38".
            joined.append(joined.length() > 0 ? "|" : "");
            for (int i = 0; i < ids.length; i++) {
                joined.append(i > 0 ? " " : "").append(text(row, ids[i]));
            }
        }
        return joined.toString();
    }

    private static void assertVisible(View row, boolean visible, int... ids) {
        for (int id : ids) {
            // The resource entry name is the failure message, so it shows which column had the
            // wrong visibility.
            assertEquals(row.getResources().getResourceEntryName(id), visible ? View.VISIBLE : View.GONE, row.findViewById(id).getVisibility());
        }
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String[] strings(CharSequence[] items) {
        // Dialog items are CharSequences; they are converted so assertArrayEquals can compare them
        // with String arrays.
        return Arrays.stream(items).map(CharSequence::toString).toArray(String[]::new);
    }

    /** Waits for work on real background threads (photo downloads) and runs the main looper. */
    private static void await(BooleanSupplier done) throws Exception {
        // At most 100 polls 50 ms apart, about 5 seconds; on timeout it returns without failing.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Running the paused main looper delivers the results that background work posts back
            // to the UI thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
