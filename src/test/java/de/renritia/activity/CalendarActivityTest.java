/*
 * Checks the club calendar screen, reached from the main screen's drawer and then built from the
 * recorded intent. The upcoming and results lists, read through their adapters, must each hold
 * twelve rows naming the same three own teams. One row's judges text must be shown beside its
 * label, and clicking the first upcoming row starts the detail screen with its game. The second
 * test replaces the served data with unreadable text, so the calendar shows its connection warning
 * instead of the pager; the data is written back in finally.
 */
package de.renritia.activity;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.Harness;
import app.model.Game;
import de.renritia.widget.scrollable.StickyListHeadersListView;
import de.tvoppum.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The club calendar (J16): the own games of all teams, upcoming and finished. */
@Config(qualifiers = "w360dp-h1600dp")
public class CalendarActivityTest extends Harness {

    @Test
    public void theDrawerOpensTheCalendarWhichListsAllTeamsGamesAndOpensAGame() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Reuses the export test's wait, which polls in real time because the loading screen stays
        // for a minimum time.
        CalendarExportTest.awaitShown(main.findViewById(R.id.pager));
        MenuItem item = ((NavigationView) main.findViewById(R.id.drawer)).getMenu().findItem(R.id.action_calendar);
        assertTrue(item.isVisible());
        ((NavigationView) main.findViewById(R.id.drawer)).getMenu().performIdentifierAction(R.id.action_calendar, 0);
        // Settling lets the drawer action run before the started intent is read.
        settle(500);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(CalendarActivity.class.getName(), opened.getComponent().getClassName());

        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, opened).setup().get();
        CalendarExportTest.awaitShown(calendar.findViewById(R.id.pager));
        StickyListHeadersListView upcoming = calendar.findViewById(R.id.calendar_list);
        StickyListHeadersListView results = calendar.findViewById(R.id.results_list);
        // three teams with four own games each, before and after today
        assertEquals(Set.of("Herren 1 TV Oppum", "A-Jugend TV Oppum", "Fußball Herren TV Oppum"), ownTeams(upcoming.getAdapter(), 12));
        assertEquals(Set.of("Herren 1 TV Oppum", "A-Jugend TV Oppum", "Fußball Herren TV Oppum"), ownTeams(results.getAdapter(), 12));

        // a game's judges stand beside their label
        int withJudges = 0;
        // Walks the upcoming adapter to the index of the row whose map holds game ID 1005.
        while (!"1005".equals(((Map<?, ?>) upcoming.getAdapter().getItem(withJudges)).get("gameID"))) {
            withJudges++;
        }
        // getView inflates that row straight from the adapter, so it is checked even if it is not
        // laid out on screen.
        View row = upcoming.getAdapter().getView(withJudges, null, upcoming.getWrappedList());
        assertEquals(View.VISIBLE, row.findViewById(R.id.judges_row).getVisibility());
        assertEquals("Z: Becker, S: Wolf", ((TextView) row.findViewById(R.id.judges)).getText().toString());

        upcoming.getWrappedList().performItemClick(null, 0, 0);
        Intent detail = shadowOf(calendar).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        // The game travels as a serializable extra whose key is the package name plus ".game".
        Game game = (Game) detail.getSerializableExtra(calendar.getPackageName() + ".game");
        assertEquals("5005", game.gameID);
    }

    @Test
    public void withoutDataTheCalendarOffersTheRetry() throws Exception {
        byte[] saved = Files.readAllBytes(data.resolve("data.json"));
        Files.write(data.resolve("data.json"), "no data".getBytes());
        try {
            CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
            // A failed load has no visible state to poll for, so a fixed settle gives it time to
            // finish.
            settle(3000);
            assertEquals(View.VISIBLE, calendar.findViewById(R.id.connection_warning).getVisibility());
            assertEquals(View.GONE, calendar.findViewById(R.id.pager).getVisibility());
        } finally {
            Files.write(data.resolve("data.json"), saved);
        }
    }

    /** The club's teams named in the rows; the adapter holds the given number of rows. */
    private static Set<String> ownTeams(ListAdapter adapter, int rows) {
        assertEquals(rows, adapter.getCount());
        Set<String> teams = new HashSet<>();
        for (int i = 0; i < rows; i++) {
            Map<?, ?> row = (Map<?, ?>) adapter.getItem(i);
            for (String side : new String[]{"homeTeam", "guestTeam"}) {
                // A side counts as the club's own when its favourite name differs from its plain
                // name; the trimmed favourite name goes into a set, so each own team appears once
                // however many rows name it.
                if (!row.get(side + ".name").equals(row.get(side + ".favoriteName"))) {
                    teams.add(((String) row.get(side + ".favoriteName")).trim());
                }
            }
        }
        return teams;
    }
}
