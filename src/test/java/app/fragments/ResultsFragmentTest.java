/*
 * Checks the results tab against the club server's data, first for the first team and then for
 * favourites. It covers the row count, newest-first order, dates and scores, and the won, lost,
 * draw and other-club marks. It also checks that a tap opens the detail screen with the right
 * game, and covers the favourites footer and the date headers. Expected dates are rebuilt from the
 * relative day in the data, so the checks hold on any day.
 */
package app.fragments;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;

import app.display.AppState;
import app.model.Game;
import de.renritia.activity.DetailActivity;
import de.tvoppum.app.R;
import se.emilsjolander.stickylistheaders.WrapperView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ResultsFragmentTest extends TabScreen {

    @Test
    public void resultsShowTheFirstTeamsGamesWithMarksAndOpenTheGame() throws Exception {
        start();
        List<View> rows = rows(R.id.results_list);
        assertEquals(5, rows.size());
        // newest first: data.json ol-herren game 1004, "-7 17:00", ETB Essen-Mitte - TV Oppum 24:30
        View first = rows.get(0);
        // The data places the game seven days back at 17:00 Berlin time. Building that instant and
        // formatting it in the default zone, as the row must, keeps the check valid on any day: a
        // run on the 20th expects the 13th.
        Date start = Date.from(ZonedDateTime.of(LocalDate.now(ZoneId.of("Europe/Berlin")).minusDays(7),
                LocalTime.of(17, 0), ZoneId.of("Europe/Berlin")).toInstant());
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(start), text(first, R.id.date));
        assertEquals(new SimpleDateFormat("HH:mm").format(start), text(first, R.id.time));
        assertEquals("ETB Essen-Mitte", text(first, R.id.homeTeam));
        assertEquals("24:30", text(first, R.id.score));
        // the own team's name gives way to its logo; won, the other club's game, lost, draw
        assertEquals("", text(first, R.id.guestTeam));
        assertEquals(View.VISIBLE, first.findViewById(R.id.game_won).getVisibility());
        assertEquals(View.VISIBLE, rows.get(1).findViewById(R.id.game_default).getVisibility());
        assertEquals(View.VISIBLE, rows.get(2).findViewById(R.id.game_lost).getVisibility());
        assertEquals(View.GONE, rows.get(2).findViewById(R.id.game_won).getVisibility());
        assertEquals(View.VISIBLE, rows.get(3).findViewById(R.id.game_draw).getVisibility());
        // This footer belongs to favourites only; a single team's list keeps it gone.
        assertEquals(View.GONE, activity.findViewById(R.id.favorites_list_footer).getVisibility());

        // a tap on the third row opens the game screen with that game
        list(R.id.results_list).performItemClick(rows.get(2), 2, 2);
        // The tap chose the row at position 2. The extra's key is the package name plus ".game",
        // the same key notifyGame uses.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        Game game = (Game) intent.getSerializableExtra("de.tvoppum.app.game");
        assertEquals("1003", game.gameID);
        assertEquals("SG Neukirchen-Vluyn", game.guestTeam.name);
    }

    @Test
    public void favouritesShowTheFooterAndGroupByDate() throws Exception {
        // Two group ids joined by "~~~" form the favourites list; they are stored before the
        // screen starts so that it reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_list_favorites", "h1~~~fb1").commit();
        start();
        // Selecting position 3 switches the state into favourites mode, as the next assertion
        // shows.
        activity.onItemSelected(null, null, 3, 3);
        shown();
        assertTrue(AppState.getInstance().isFavoritesMode());
        View footer = list(R.id.results_list).findViewById(R.id.favorites_list_footer);
        assertEquals(View.VISIBLE, footer.getVisibility());
        assertEquals("Results of the last 2 months of your favourite teams", text(footer, R.id.favorites_list_footer_text));
        // only the own games of both teams, headed by their dates
        for (View row : rows(R.id.results_list)) {
            // An empty team name means the own team's logo stands there, so every row must be a TV
            // Oppum game.
            assertTrue(text(row, R.id.homeTeam).isEmpty() || text(row, R.id.guestTeam).isEmpty()
                    || text(row, R.id.homeTeam).contains("TV Oppum") || text(row, R.id.guestTeam).contains("TV Oppum"));
        }
        // StickyListHeaders wraps each row in a WrapperView whose header shows the date in its
        // league text view; the first header must match the first row's date.
        View firstHeader = ((WrapperView) rows(R.id.results_list).get(0).getParent()).getHeader();
        assertEquals(text(rows(R.id.results_list).get(0), R.id.date), text(firstHeader, R.id.league));
    }
}
