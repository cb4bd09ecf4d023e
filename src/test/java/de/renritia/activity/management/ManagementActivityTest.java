/*
 * Robolectric tests of the management screens: the overview built from settings, the member and
 * gym pagers it opens through ManagementPagerActivity, and the navigate action that sends a gym
 * address to a maps app. openSection turns an overview button click into a launched pager, while
 * gymsPager builds the gym pager directly from AppSettings management data with the button id as
 * the "section" extra. installMapsApp registers a geo handler with the shadow package manager,
 * which decides whether navigating starts an intent or only shows a toast. The page and text
 * helpers come from SponsorsActivityTest.
 */
package de.renritia.activity.management;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import app.Harness;
import app.display.AppSettings;
import app.display.AppState;
import de.tvoppum.app.R;

import static de.renritia.activity.SponsorsActivityTest.openFromDrawer;
import static de.renritia.activity.SponsorsActivityTest.page;
import static de.renritia.activity.SponsorsActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ManagementActivityTest extends Harness {

    /** Clicks an overview button and starts the pager it asks for. */
    private static Activity openSection(ManagementActivity overview, int button) throws Exception {
        // The click only records an intent; the test then launches it as a
        // ManagementPagerActivity, whatever component it names.
        overview.findViewById(button).performClick();
        Intent intent = shadowOf(overview).getNextStartedActivity();
        Activity pager = Robolectric.buildActivity(ManagementPagerActivity.class, intent).setup().get();
        settle(300);
        return pager;
    }

    @Test
    public void overviewButtonsOpenTheirPagers() throws Exception {
        Intent intent = openFromDrawer(R.id.action_management);
        ManagementActivity overview = Robolectric.buildActivity(ManagementActivity.class, intent).setup().get();
        settle(300);

        assertEquals("Vorstand", overview.getTitle().toString());
        View root = overview.findViewById(R.id.container);
        // The overview image must already be set after setup.
        assertNotNull(((ImageView) root.findViewById(R.id.squad_image)).getDrawable());
        ViewGroup descriptions = overview.findViewById(R.id.squad_descriptions);
        // two sections with a separator between them
        assertEquals(3, descriptions.getChildCount());
        assertTrue(((TextView) descriptions.getChildAt(0)).getText().toString().startsWith("Geschäftsstelle"));
        assertEquals("Geschäftsführender Vorstand", text(root, R.id.squad_button1_link));
        assertEquals("Abteilungsleitungen", text(root, R.id.squad_button2_link));
        // a section without title has the default label
        assertEquals(overview.getString(R.string.management_referees), text(root, R.id.squad_button3_link));
        assertEquals("Unsere Sportstätten", text(root, R.id.squad_button4_link));

        Activity members = openSection(overview, R.id.squad_button1);
        assertEquals("Geschäftsführender Vorstand", members.getTitle().toString());
        assertEquals("Petra Hoffmann", text(page(members, 0), R.id.squad_player_name));
        assertEquals("Stefan Krüger", text(page(openSection(overview, R.id.squad_button2), 0), R.id.squad_player_name));
        // Each button opens its own pager, shown by the different first names on page 0.
        assertEquals("Thomas Vogel", text(page(openSection(overview, R.id.squad_button3), 0), R.id.squad_player_name));

        Activity gyms = openSection(overview, R.id.squad_button4);
        View gym = page(gyms, 0);
        assertEquals("Sporthalle Oppum", text(gym, R.id.squad_gym_title));
        // trim() tolerates leading or trailing whitespace or line breaks in the shown text.
        assertEquals("Dreifachhalle, 400 Sitzplätze, Parkplätze am Sportpark", text(gym, R.id.squad_gym_info).trim());
        assertEquals("Am Sportpark 5\n47809 Krefeld", text(gym, R.id.squad_gym_address).trim());

        // with a maps app, navigate opens the gym's address
        installMapsApp();
        shadowOf(gyms).clickMenuItem(R.id.action_navigate);
        Intent navigation = shadowOf(gyms).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // The geo query is built as "street, zip city, country" and URI-encoded after
        // "geo:0,0?q=".
        assertEquals("geo:0,0?q=" + Uri.encode("Am Sportpark 5, 47809 Krefeld, DE"), navigation.getDataString());
    }

    private static void installMapsApp() throws Exception {
        // Implicit activity intents carry CATEGORY_DEFAULT, so the filter must list it to match.
        IntentFilter geo = new IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        ComponentName maps = new ComponentName("maps", "maps.Main");
        // The activity is registered first so that the intent filter can be attached to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(maps, geo);
    }

    private static Activity gymsPager() throws Exception {
        Intent intent = new Intent();
        // Same squad extra key as in the squad tests. The "section" extra takes the overview
        // button id, and squad_button4 selects the gyms.
        intent.putExtra(RuntimeEnvironment.getApplication().getPackageName() + ".squad",
                AppSettings.getInstance().management);
        intent.putExtra("section", R.id.squad_button4);
        Activity gyms = Robolectric.buildActivity(ManagementPagerActivity.class, intent).setup().get();
        settle(300);
        return gyms;
    }

    @Test
    public void aGymWithoutAddressOffersNoNavigation() throws Exception {
        Path file = data.resolve("settings.json");
        byte[] saved = Files.readAllBytes(file);
        try {
            // Exact-text replace: if settings.json is formatted differently, nothing changes and
            // the assertions below fail instead.
            Files.write(file, new String(saved, StandardCharsets.UTF_8).replace("\"st\": \"Glockenspitz 40\", \"z\": \"47809\", \"c\": \"Krefeld\"",
                    "\"st\": \"\", \"z\": \"\", \"c\": \"\"").getBytes(StandardCharsets.UTF_8));
            // The reload runs on AppState.loader and get() waits for it, so it has finished and
            // any exception surfaces here before the pager is built.
            AppState.loader.submit(() -> {
                AppSettings.downloadSettings();
                AppSettings.refresh();
                return null;
            }).get();
        } finally {
            Files.write(file, saved);
        }
        installMapsApp();
        Activity gyms = gymsPager();
        ((ViewPager) gyms.findViewById(R.id.pager)).setCurrentItem(1);
        settle(300);
        assertEquals("Sportanlage Oppum", text(page(gyms, 1), R.id.squad_gym_title));
        // An empty address shows the player_no_info text instead.
        assertEquals(gyms.getString(R.string.player_no_info), text(page(gyms, 1), R.id.squad_gym_address).trim());
        // Neither tapping the address row nor the navigate menu item may start an activity for
        // this gym, even with a maps app installed.
        page(gyms, 1).findViewById(R.id.squad_gym_address_row).performClick();
        shadowOf(gyms).clickMenuItem(R.id.action_navigate);
        assertNull(shadowOf(gyms).getNextStartedActivity());
    }

    @Test
    public void navigateWithoutMapsAppOnlyTellsSo() throws Exception {
        // No maps app is registered in this test, so navigation has no handler.
        Activity gyms = gymsPager();
        page(gyms, 0).findViewById(R.id.squad_gym_address_row).performClick();
        assertNull(shadowOf(gyms).getNextStartedActivity());
        // Without a handler the tap only shows this toast.
        assertEquals(gyms.getString(R.string.dialog_navigation_software_not_installed), ShadowToast.getTextOfLatestToast());
    }
}
