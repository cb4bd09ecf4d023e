/*
 * Robolectric tests of the sponsors pager. One test reaches it from the main screen's drawer,
 * pages forward with the next menu item and checks that the web and Facebook buttons start
 * ACTION_VIEW intents and are counted in preferences. Another shows that an unknown sponsorId
 * extra leaves the pager on page 0. A third drops the first entry of the "sp" array in
 * settings.json, reloads the settings and sends the reconfigure broadcast, then expects the pages
 * to be rebuilt. ManagementActivityTest imports the three public static helpers, so their
 * signatures are shared with it.
 */
package de.renritia.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import app.Harness;
import app.display.AppSettings;
import app.display.PreferenceHelper;
import de.tvoppum.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class SponsorsActivityTest extends Harness {

    /** Opens a drawer entry of the team screen and returns the intent it started. */
    public static Intent openFromDrawer(int itemId) throws Exception {
        // A fresh MainActivity is built on each call. Robolectric only records the intent that the
        // drawer action starts, so the caller must pass the returned intent to
        // Robolectric.buildActivity to actually show the screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(3000);
        ((NavigationView) main.findViewById(R.id.drawer)).getMenu().performIdentifierAction(itemId, 0);
        settle(200);
        // Returns null if the drawer entry started nothing, which then fails as a
        // NullPointerException in the caller.
        return shadowOf(main).getNextStartedActivity();
    }

    public static View page(android.app.Activity activity, int position) {
        // The Integer tag is matched by equals. It finds a page only if the adapter tags each page
        // view with its position and the pager has already built that page; otherwise the result
        // is null.
        return ((ViewPager) activity.findViewById(R.id.pager)).findViewWithTag(position);
    }

    public static String text(View root, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if no
        // view with that id sits under root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerEntryPagesThroughTheSponsorsAndOpensTheirLinks() throws Exception {
        Intent intent = openFromDrawer(R.id.action_sponsors);
        assertEquals(SponsorsActivity.class.getName(), intent.getComponent().getClassName());
        SponsorsActivity activity = Robolectric.buildActivity(SponsorsActivity.class, intent).setup().get();
        settle(200);

        assertEquals("Unsere Sponsoren", activity.getTitle().toString());
        View first = page(activity, 0);
        assertEquals("www.example.org/baeckerei-schmitz", text(first, R.id.sponsor_description));
        assertEquals("https://example.org/baeckerei-schmitz", text(first, R.id.sponsor_url));
        assertNotNull(((ImageView) first.findViewById(R.id.sponsor_image)).getDrawable());
        // the first sponsor has no Facebook link
        assertEquals(View.GONE, first.findViewById(R.id.sponsor_action_facebook).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.sponsor_action_www).getVisibility());

        // clickMenuItem goes through the options menu, so the activity's menu handler moves the
        // pager, not a swipe.
        shadowOf(activity).clickMenuItem(R.id.action_next);
        settle(200);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        View second = page(activity, 1);
        assertEquals("www.example.org/autohaus-linden", text(second, R.id.sponsor_description));
        assertEquals(View.VISIBLE, second.findViewById(R.id.sponsor_action_facebook).getVisibility());

        // Each performClick below records exactly one started intent on the shadow, which
        // getNextStartedActivity then takes.
        second.findViewById(R.id.sponsor_action_www).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://example.org/autohaus-linden", web.getDataString());
        second.findViewById(R.id.sponsor_action_facebook).performClick();
        assertEquals("https://example.org/facebook/autohaus-linden", shadowOf(activity).getNextStartedActivity().getDataString());

        // Both link clicks above count toward the sponsor click total of 2. The two counters are
        // read with default 0, so a key that was never written fails the assertion as 0.
        assertEquals(2, PreferenceHelper.getInt(activity.getString(R.string.save_sponsor_click_count), 0));
        assertEquals(1, PreferenceHelper.getInt(activity.getString(R.string.save_sponsor_section_click_count), 0));
    }

    @Test
    public void anUnknownSponsorIdShowsTheFirstPage() throws Exception {
        // The intent carries no component, only the extra; the builder supplies the activity class
        // itself.
        SponsorsActivity activity = Robolectric.buildActivity(SponsorsActivity.class,
                new Intent().putExtra("sponsorId", "nobody")).setup().get();
        settle(200);
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("www.example.org/baeckerei-schmitz", text(page(activity, 0), R.id.sponsor_description));
    }

    @Test
    public void changedSponsorsRebuildThePages() throws Exception {
        SponsorsActivity activity = Robolectric.buildActivity(SponsorsActivity.class).setup().get();
        settle(200);
        Path file = data.resolve("settings.json");
        // The original bytes are written back in the finally block, so later tests see the
        // unchanged settings even if a step here throws.
        byte[] saved = Files.readAllBytes(file);
        try {
            JSONObject settings = new JSONObject(new String(saved, StandardCharsets.UTF_8));
            // Removing index 0 drops the first sponsor, so page 0 should now show the second one
            // and the page count falls by one to 2.
            settings.getJSONArray("sp").remove(0);
            Files.write(file, settings.toString().getBytes(StandardCharsets.UTF_8));
            // The edited file is read back through the settings loader before the broadcast, so
            // the activity can only rebuild from the new data.
            AppSettings.downloadSettings();
            AppSettings.refresh();
            // The action string must match the one the activity listens for, or the pages would
            // keep the old sponsors.
            activity.sendBroadcast(new Intent("de.renritia.RECONFIGURE_ACTIVITIES"));
            settle(200);
        } finally {
            Files.write(file, saved);
        }
        // These checks run after the file is restored, which is fine: the restore touches only the
        // file, not the settings already loaded.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals("www.example.org/autohaus-linden", text(page(activity, 0), R.id.sponsor_description));
    }
}
