/*
 * Unit checks of model rules that run under Robolectric without starting a screen: score parsing,
 * point conversion and ordering, roster name flattening and player ordering, group and league
 * lookup by ID, and ISO date parsing. Each test builds its own objects, so the tests share no
 * state.
 */
package app.model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

import app.display.DateParser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    @Test
    public void scoreParsesUpdatesToPointsAndOrders() {
        assertEquals("27:24", Score.parse("27:24").toString());
        assertTrue(Score.parse("no score").isZero());
        assertTrue(Score.isEmptyScore(null));

        Score soccer = new Score();
        // As asserted, soccer turns a 2:1 result into 3:0 points, and handball turns a 25:25 draw
        // into 1:1.
        soccer.update(2, 1, SportType.SPORT_SOCCER);
        assertEquals("3:0", soccer.toString());
        Score handball = new Score();
        handball.update(25, 25, SportType.SPORT_HANDBALL);
        assertEquals("1:1", handball.toString());

        // The order these lines expect: a higher first value sorts later, a higher second value
        // sorts earlier, and a score built with true as third argument sorts before the same score
        // without it.
        assertTrue(new Score(1, 0).compareTo(new Score(2, 0)) < 0);
        assertTrue(new Score(1, 2).compareTo(new Score(1, 1)) < 0);
        assertTrue(new Score(1, 1, true).compareTo(new Score(1, 1)) < 0);
        // The no-argument score equals 0:0, but the third-argument flag takes part in equality.
        assertEquals(new Score(), new Score(0, 0));
        assertNotEquals(new Score(0, 0, true), new Score(0, 0));
    }

    @Test
    public void playersSortByNumberValueThenName() {
        PlayerIndex index = new PlayerIndex();
        index.homePlayers.put("10", new RosterPlayer("10", "Zehn", "AG"));
        index.homePlayers.put("9", new RosterPlayer("9", "Neun", "MF"));
        index.homePlayers.put("TW", new RosterPlayer("TW", "Torwart", "TW"));

        // Number-like keys sort by value, so 9 precedes 10, the non-numeric key comes last, and
        // the given prefix array leads the result.
        assertArrayEquals(new String[]{"none", "9 (Neun)", "10 (Zehn)", "TW (Torwart)"},
                PlayerIndex.flattenNames(index.homePlayers, new String[]{"none"}));
        // A null map gives null, not just the prefix.
        assertNull(PlayerIndex.flattenNames(null, new String[0]));
        assertTrue(new RosterPlayer("9", "B", null).compareTo(new RosterPlayer("10", "A", null)) < 0);
        // Equal numbers fall back to comparing names.
        assertTrue(new RosterPlayer("7", "A", null).compareTo(new RosterPlayer("7", "B", null)) < 0);
    }

    @Test
    public void groupsAndLeaguesAreFoundByIdAndNamedWithSport() {
        TeamGroup handball = new TeamGroup();
        handball.groupID = "h1";
        handball.teamName = "Herren 1";
        handball.sport = SportType.SPORT_HANDBALL;
        TeamGroup soccer = new TeamGroup();
        soccer.groupID = "fb1";
        soccer.teamName = "Herren";
        soccer.sport = SportType.SPORT_SOCCER;
        TeamGroup[] groups = {handball, soccer};
        TeamGroup.League league = new TeamGroup.League();
        league.leagueID = "ol";

        assertEquals(soccer, TeamGroup.findByGroupId(groups, "fb1"));
        assertNull(TeamGroup.findByGroupId(groups, "x"));
        assertArrayEquals(new String[]{"h1", "fb1"}, TeamGroup.groupIds(groups));
        // With true, each team name is joined by a bar to its sport constant's name; with false,
        // the bare names come back in group order.
        assertArrayEquals(new String[]{"Herren 1|SPORT_HANDBALL", "Herren|SPORT_SOCCER"}, TeamGroup.teamNamesWithSport(groups, true));
        assertArrayEquals(new String[]{"Herren 1", "Herren"}, TeamGroup.teamNamesWithSport(groups, false));
        assertEquals(league, TeamGroup.League.findByLeagueId(new TeamGroup.League[]{league}, "ol"));
        // A null league array gives null instead of throwing.
        assertNull(TeamGroup.League.findByLeagueId(null, "ol"));
    }

    @Test
    public void isoDatesParseWithTheirOffsetAndOthersGiveNull() {
        Calendar date = DateParser.parseDate("2026-12-19T18:00:00+01:00");
        // Reading the hour in UTC shows the offset was applied: 18:00 at +01:00 is 17:00 UTC on
        // the same day.
        date.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(17, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(19, date.get(Calendar.DAY_OF_MONTH));
        Calendar utc = DateParser.parseDate("2026-12-19T18:00:00Z");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(18, utc.get(Calendar.HOUR_OF_DAY));
        // A day-month-year date is not ISO and gives null.
        assertNull(DateParser.parseDate("19.12.2026"));
    }
}
