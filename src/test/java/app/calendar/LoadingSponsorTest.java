/*
 * Checks the loading overlay's sponsor image on the main screen: which sponsor of the "h1"
 * rotation it shows, where a tap on it leads, how often and how long it was counted, and how those
 * counters reach the server's statistics on the next full start. Unlike the other Harness tests it
 * runs with the real minimum display times, so waiting is paced against the real clock. A second
 * case checks the fallback when a sponsor's image file is missing.
 */
package app.calendar;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.Harness;
import app.display.AppState;
import app.display.AppSession;
import app.display.PreferenceHelper;
import de.renritia.activity.Application;
import de.renritia.activity.MainActivity;
import de.renritia.activity.SponsorsActivity;
import de.tvoppum.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoadingSponsorTest extends Harness {

    @BeforeClass
    public static void realMinimumTimes() throws Exception {
        Files.copy(Paths.get("stubs/data/settings.json"), data.resolve("settings.json"), StandardCopyOption.REPLACE_EXISTING);
    }

    private static String key(int id) {
        return Application.getInstance().getString(id);
    }

    /**
     * The index of the last sponsor shown for "h1", or 0 before any was shown; with two sponsors
     * in rotation it alternates between 1 and 2.
     */
    private static int rotation() {
        return PreferenceHelper.getInt(key(R.string.save_last_loading_sponsor) + "h1", 0);
    }

    /** The minimum display time runs on the real clock. */
    private static void waitForOverlay(View overlay) throws Exception {
        // Leaves as soon as the overlay hides, or after 5 s of wall time. Each settle(100) runs
        // two 100 ms rounds of loader and main looper, so the main clock keeps roughly in step
        // while the real minimum time passes.
        long start = System.currentTimeMillis();
        while (overlay.getVisibility() == View.VISIBLE && System.currentTimeMillis() - start < 5000) {
            settle(100);
        }
    }

    @Test
    public void loadsShowTheTeamsSponsorsAndTheNextFullReloadSendsTheCounters() throws Exception {
        // while the first data loads: Herren 1 rotates ls1, ls2; ls1 links sponsor page sp3
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // Only create() has run, so the activity has not started and the first load's overlay is
        // still up when it is inspected.
        MainActivity activity = controller.get();
        View overlay = activity.findViewById(R.id.marker_progress);
        ImageView sponsor = activity.findViewById(R.id.progress_sponsor);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertNotNull(sponsor.getDrawable());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_footer).getVisibility());
        // The first load moved the rotation from 0 to 1.
        assertEquals(1, rotation());
        // The tap starts SponsorsActivity; building it from the recorded intent shows which pager
        // page it opened.
        sponsor.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SponsorsActivity sponsors = Robolectric.buildActivity(SponsorsActivity.class, intent).setup().get();
        settle(200);
        assertEquals(2, ((ViewPager) sponsors.findViewById(R.id.pager)).getCurrentItem());
        // Only now does the main activity go through start, resume and visible, so the overlay can
        // hide after its minimum time.
        controller.start().postCreate(null).resume().visible();
        waitForOverlay(overlay);

        // a reload shows the next sponsor, counted for at least its minimum time
        int count = PreferenceHelper.getInt(key(R.string.save_loading_sponsor_showing_count), 0);
        // From 1 the next is 1 % 2 + 1 = 2, and from 2 it is 2 % 2 + 1 = 1.
        int next = rotation() % 2 + 1;
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(next, rotation());
        waitForOverlay(overlay);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(count + 1, PreferenceHelper.getInt(key(R.string.save_loading_sponsor_showing_count), 0));
        // The stored showing time is a float in seconds; 1.5 s is the lower bound this test
        // accepts.
        float seconds = PreferenceHelper.getFloat(key(R.string.save_loading_sponsor_showing_time), 0);
        assertTrue(seconds >= 1.5f);

        // the next start of the app reloads fully and sends what was counted
        finishBackgroundWork();
        // Draining first keeps the old activity's work out of the new state, and clearing the
        // AppState instance makes the next build start as a new process would.
        setStatic(AppState.class, "instance", null);
        Robolectric.buildActivity(MainActivity.class).setup();
        settle(500);
        // Two queries from this client: the first start's, sent before anything was counted, and
        // this start's carrying the counters.
        List<Map<String, String>> queries = server.statistics().get(AppSession.clientName);
        assertEquals(2, queries.size());
        assertEquals("0", queries.get(0).get("sponsorCount"));
        Map<String, String> sent = queries.get(1);
        assertEquals(String.valueOf(count + 1), sent.get("sponsorCount"));
        // Locale.ENGLISH fixes the decimal point, so 1.734 s is compared as "1.73".
        assertEquals(String.format(Locale.ENGLISH, "%.2f", seconds), sent.get("sponsorTime"));
        // the tap opened a sponsor page: a visit of the section, not a click on a web link
        assertEquals("0", sent.get("sponsorClickCount"));
        assertEquals("1", sent.get("sponsorSectionClickCount"));
    }

    @Test
    public void aSponsorWithoutImageShowsTheSetupImageAndRestartsTheRotation() throws Exception {
        // Deleting the stored image file leaves one sponsor in the rotation without an image.
        new File(Application.getInstance().getFilesDir(), "ls_stadtwerke.png").delete();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        ImageView sponsor = activity.findViewById(R.id.progress_sponsor);
        // Without the image the overlay falls back to the initial_setup drawable, hides the footer
        // and leaves the rotation at 0.
        assertEquals(R.drawable.initial_setup, shadowOf(sponsor.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, activity.findViewById(R.id.progress_footer).getVisibility());
        assertEquals(0, rotation());
    }
}
