/*
 * Checks the schedule tab against the club server. It covers the row contents for the first team
 * and that a tap opens the right game. It also checks that live scores are polled every 30 s only
 * while the tab is visible, that a failed poll keeps the list as it is, and that rows follow the
 * display settings or lack a date. Goals are posted to the server's ticker over HTTP. afterSeconds
 * moves the main clock on while giving the request on its own thread real time to finish. Tests
 * that edit the shared data copy restore it in finally blocks.
 */
package app.fragments;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;

import app.display.AppSettings;
import app.display.AppState;
import app.model.Game;
import de.renritia.activity.DetailActivity;
import de.tvoppum.app.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ScheduleFragmentTest extends TabScreen {

    /** Rows of ol-herren's schedule, soonest first: 1005, 1006, 1012, 1007, 1008. */
    private String score(int row) {
        // The row order is fixed, so a row index names a game: row 1 is 1006 and row 4 is 1008.
        return text(rows(R.id.schedule_list).get(row), R.id.score);
    }

    @Test
    public void scheduleShowsUpcomingGamesWithTheLiveScoreAndOpensTheGame() throws Exception {
        start();
        // 1005 has the stand-in's seeded ticker: its last goal event stands at 2:1
        waitUntil(() -> "2:1".equals(score(0)));
        List<View> rows = rows(R.id.schedule_list);
        View first = rows.get(0);
        assertEquals("OSC Rheinhausen", text(first, R.id.guestTeam));
        assertEquals("Müller / Schmidt", text(first, R.id.referee));
        assertEquals("Sporthalle Oppum, Am Sportpark 5, 47809 Krefeld", text(first, R.id.address));
        assertEquals("Hall:", text(first, R.id.address_label));
        assertEquals(View.VISIBLE, first.findViewById(R.id.judges_row).getVisibility());
        assertEquals("Timekeeper/scorer:", text(first, R.id.judges_label));
        assertEquals("Z: Becker, S: Wolf", text(first, R.id.judges));
        // no ticker and no score yet; "nna" is the default referee text; no judges
        assertEquals(":", text(rows.get(2), R.id.score));
        assertEquals("not assigned yet", text(rows.get(1), R.id.referee));
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.judges_row).getVisibility());
        // footers of a single team: add to the calendar, no favourites note
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_footer_add_calendar).getVisibility());
        // A single team shows only the first calendar footer; the second stays gone.
        assertEquals(View.GONE, activity.findViewById(R.id.list_footer_add_calendar_2).getVisibility());
        assertEquals(View.GONE, list(R.id.schedule_list).findViewById(R.id.favorites_list_footer).getVisibility());

        // Position 0 is the first row, game 1005.
        list(R.id.schedule_list).performItemClick(first, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1005", ((Game) intent.getSerializableExtra("de.tvoppum.app.game")).gameID);
    }

    @Test
    public void liveScoresAreFetchedEvery30SecondsWhileTheTabIsShown() throws Exception {
        start();
        waitUntil(() -> "2:1".equals(score(0)));
        // Index 2 is the schedule page; polling runs only while it is the current page.
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        goal("1006", 1, 0);
        // One second short of the 30 s interval no poll has run, so row 1 (1006) still shows no
        // score; the next second makes the poll due.
        afterSeconds(29);
        assertEquals(":", score(1));
        afterSeconds(1);
        // waitUntil gives the request real time, up to its 10 s.
        waitUntil(() -> "1:0".equals(score(1)));

        // another tab: no more polling
        pager.setCurrentItem(0);
        // With page 0 current, a later goal and a full minute of clock bring no update.
        goal("1006", 2, 0);
        afterSeconds(60);
        assertEquals("1:0", score(1));
    }

    @Test
    public void aFailedRequestLeavesTheListAsItIs() throws Exception {
        start();
        waitUntil(() -> "2:1".equals(score(0)));
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // A goal for 1008 (row 4) waits on the server while the schedule requests fail.
        goal("1008", 0, 1);
        // the server fails the schedule request (its settings cannot be read)
        String settings = edit("settings.json", "{", "[");
        try {
            afterSeconds(30);
        } finally {
            // The file is put back even if the wait throws, so the next poll and later tests read
            // valid settings.
            restore("settings.json", settings);
        }
        // The failed poll cleared nothing: row 0 keeps 2:1 and row 4 still has no score.
        assertEquals("2:1", score(0));
        assertEquals(":", score(4));
        // the next poll succeeds
        afterSeconds(30);
        // The poll after that picks up the 0:1 that was posted during the failure.
        waitUntil(() -> "0:1".equals(score(4)));
    }

    @Test
    public void rowsFollowTheSettingsAndGamesWithoutDateSayWhenTheyWere() throws Exception {
        // Both display switches are turned off and 1007's "d" field is dropped; each edit returns
        // the contents that restore later puts back.
        String settings = edit("settings.json", "\"show_address_in_calendar\": true,\n  \"show_judges_in_calendar\": true",
                "\"show_address_in_calendar\": false,\n  \"show_judges_in_calendar\": false");
        String data = edit("data.json", "\"id\": \"1007\", \"d\": \"+16 19:30\",", "\"id\": \"1007\",");
        try {
            // The settings are downloaded and refreshed on the loader thread before the screen
            // starts, so the rows are built with the changed switches.
            AppState.loader.submit(() -> {
                AppSettings.downloadSettings();
                AppSettings.refresh();
                return null;
            }).get();
            start();
        } finally {
            // The files are restored once the screen has loaded, before any assertion can fail.
            restore("settings.json", settings);
            restore("data.json", data);
        }
        List<View> rows = rows(R.id.schedule_list);
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.address_row).getVisibility());
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.judges_row).getVisibility());
        // No setting changed here covers the referee, so its row stays visible.
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.referee_row).getVisibility());
        // 1007 lost its date ("d") and keeps the original one ("o", +14 19:30); it comes last
        View undated = rows.get(4);
        assertEquals("No date", text(undated, R.id.date));
        // The original time is 14 days ahead at 19:30 Berlin time, formatted in the default zone
        // as the row shows it after "was ".
        Date original = Date.from(ZonedDateTime.of(LocalDate.now(ZoneId.of("Europe/Berlin")).plusDays(14),
                LocalTime.of(19, 30), ZoneId.of("Europe/Berlin")).toInstant());
        assertEquals("was " + new SimpleDateFormat("dd.MM.yyyy HH:mm").format(original), text(undated, R.id.time));
    }

    /** Runs the main clock on by the given time, then lets a request started meanwhile finish. */
    private static void afterSeconds(int seconds) throws Exception {
        // Advancing the main clock runs any poll that falls due. The real half second lets the
        // HTTP request on its own thread finish, and the final idle delivers its result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A ticker client with rights reports a goal of the game (ol-herren) to the stand-in. */
    private static void goal(String game, int home, int guest) throws Exception {
        // The client name is fixed, so each call reuses one ticker client. The first request asks
        // for ticker rights; getResponseCode is what sends it, and its result goes unchecked.
        String ticker = "http://localhost:8385/tvoppum/ticker?client=tabs-reporter&";
        ((HttpURLConnection) new URL(ticker + "action=request&name=Tabs&email=reporter%40example.org").openConnection()).getResponseCode();
        // The upload body is a form whose sH and sG fields carry the home and guest score; the
        // other fields are sent as they stand.
        HttpURLConnection upload = (HttpURLConnection) new URL(ticker + "action=upload&league=ol-herren&game=" + game).openConnection();
        upload.setDoOutput(true);
        try (OutputStream out = upload.getOutputStream()) {
            out.write(("ty=1&h=1&ti=10&sH=" + home + "&sG=" + guest + "&te=TV+Oppum").getBytes(StandardCharsets.UTF_8));
        }
        // A reply other than 200 fails here rather than later as a missing score.
        assertEquals(200, upload.getResponseCode());
    }
}
