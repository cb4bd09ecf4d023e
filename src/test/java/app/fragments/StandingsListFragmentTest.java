/*
 * Checks the standings tab of the team screen. It covers which rows the table lays out for the
 * first team, how the own team and the promotion and relegation places are marked, and the sponsor
 * image under the table. It also checks which row and header layout is chosen. The classic layout
 * is reached either by a stored preference or by landscape qualifiers, and both paths share one
 * assertion helper that launches the screen itself. The last test renames the table key in the
 * served data so no table exists, restoring the file as soon as the launch finishes.
 */
package app.fragments;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.display.AppState;
import se.emilsjolander.stickylistheaders.WrapperView;
import de.tvoppum.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class StandingsListFragmentTest extends TabScreen {

    @Test
    public void standingsShowTheFirstTeamsTableWithOwnTeamMarkersAndSponsor() throws Exception {
        start();
        List<View> rows = rows(R.id.standings_list);
        // rows() keeps only WrapperView children, so six means six laid-out team rows; the
        // tall-screen qualifier of the base class keeps all of them on screen.
        assertEquals(6, rows.size());
        View first = rows.get(0);
        // data.json, ol-herren "tb": place 1 is team 3 with 17:3 points and the promotion marker
        assertEquals("TuS Bösinghoven", text(first, R.id.teamName));
        assertEquals("17:3", text(first, R.id.scores));
        // The default compact row hides the wins column; the classic helper below expects it
        // visible.
        assertEquals(View.GONE, first.findViewById(R.id.wins).getVisibility());
        // getCreatedFromResId tells which drawable resource the marker was inflated from: place 1
        // gets the upward marker, place 3 none, and place 6 the downward one.
        assertEquals(R.drawable.up_xml, shadowOf(first.findViewById(R.id.up_down).getBackground()).getCreatedFromResId());
        assertNull(rows.get(2).findViewById(R.id.up_down).getBackground());
        assertEquals(R.drawable.down_xml, shadowOf(rows.get(5).findViewById(R.id.up_down).getBackground()).getCreatedFromResId());
        // The league name sits in the sticky header that wraps the first row, reached through the
        // row's WrapperView parent.
        assertEquals("Oberliga Niederrhein Männer", text(((WrapperView) first.getParent()).getHeader(), R.id.league));
        // the own team (place 2) in the highlight colour with the group's logo instead of its name
        View own = rows.get(1);
        assertEquals(activity.getColor(R.color.text_highlight_standings), ((TextView) own.findViewById(R.id.place)).getCurrentTextColor());
        assertNotNull(((ImageView) own.findViewById(R.id.teamLogo)).getDrawable());
        // Other teams keep black text and no logo, so the highlight and logo apply only to the own
        // row.
        assertEquals(0xFF000000, ((TextView) first.findViewById(R.id.place)).getCurrentTextColor());
        assertNull(((ImageView) first.findViewById(R.id.teamLogo)).getDrawable());
        assertEquals(activity.getColor(R.color.table), ((ColorDrawable) first.getBackground()).getColor());
        assertEquals(View.GONE, activity.findViewById(R.id.info_nogames).getVisibility());

        // the table sponsor of h1 below the table opens its link
        ImageView sponsor = activity.findViewById(R.id.table_sponsor);
        assertEquals(View.VISIBLE, sponsor.getVisibility());
        assertNotNull(sponsor.getDrawable());
        sponsor.performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/sparkasse", opened.getDataString());

        // A-Jugend has no table sponsor
        activity.onItemSelected(null, null, 1, 1);
        shown();
        assertEquals("ajgd", AppState.getInstance().getTeam().groupID);
        assertEquals(View.GONE, activity.findViewById(R.id.table_sponsor).getVisibility());
    }

    @Test
    public void classicLayoutByPreference() throws Exception {
        // commit() writes synchronously, so the preference is stored before start() builds the
        // activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_standings_layout", "classic").commit();
        assertClassicLayout();
    }

    @Test
    public void classicLayoutInLandscape() throws Exception {
        // The qualifiers are set before start(), so the activity is created in landscape and must
        // pick the classic rows without the preference.
        RuntimeEnvironment.setQualifiers("+land");
        assertClassicLayout();
    }

    /**
     * Launches the screen itself, so each caller must set the preference or the qualifiers
     * beforehand.
     */
    private void assertClassicLayout() throws Exception {
        start();
        View first = rows(R.id.standings_list).get(0);
        assertEquals(View.VISIBLE, first.findViewById(R.id.wins).getVisibility());
        assertEquals("8", text(first, R.id.wins));
        assertEquals("301:262", text(first, R.id.goals));
        // the classic header has a column for each of the row's nine values
        View header = ((WrapperView) first.getParent()).getHeader();
        // Counts the children of the header row holding the team-name column; nine matches the
        // nine values a classic row shows.
        assertEquals(9, ((android.view.ViewGroup) header.findViewById(R.id.header_teamName).getParent()).getChildCount());
    }

    @Test
    public void oldLayoutHasPlainLeagueHeaders() throws Exception {
        // The flag on the app-wide state singleton is set before start() so the screen is built
        // with the old layout, whose header has no team-name column.
        AppState.getInstance().useOldLayout = true;
        start();
        View first = rows(R.id.standings_list).get(0);
        View header = ((WrapperView) first.getParent()).getHeader();
        assertEquals("Oberliga Niederrhein Männer", text(header, R.id.league));
        assertNull(header.findViewById(R.id.header_teamName));
        assertEquals(View.GONE, first.findViewById(R.id.wins).getVisibility());
    }

    @Test
    public void leagueWithoutTableShowsNoGames() throws Exception {
        // edit() throws if the table key is absent, so unchanged data cannot let the test pass;
        // the old content is put back right after the screen has loaded.
        String old = edit("data.json", "\"tb\"", "\"tx\"");
        try {
            start();
        } finally {
            restore("data.json", old);
        }
        assertEquals(0, rows(R.id.standings_list).size());
        // The no-games notice is looked up from the list's root view, because it lies outside the
        // list itself.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.standings_list).getRootView()
                .findViewById(R.id.info_nogames).getVisibility());
    }
}
