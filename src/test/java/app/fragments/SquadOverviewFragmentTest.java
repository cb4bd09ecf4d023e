/*
 * Drives the squad tab of the team screen and checks what it shows from the served data: the
 * description, training and player-count texts, the staff and goalscorer sections, and the intents
 * its clicks start. The photo loads in the background, so both tests poll for its bitmap instead
 * of reading it at once. The second test removes the image from the served files before the launch
 * so the load fails. It restores the image in a finally block, then retries through the warning
 * view.
 */
package app.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.nio.file.Path;

import app.model.Squad;
import de.renritia.activity.FullScreenImageActivity;
import de.renritia.activity.SquadPlayersActivity;
import de.tvoppum.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SquadOverviewFragmentTest extends TabScreen {

    /**
     * Returns null while the squad image holds no drawable, or one that is not a BitmapDrawable,
     * so waits can poll it until the downloaded photo is shown.
     */
    private Bitmap photo() {
        Drawable drawable = ((ImageView) activity.findViewById(R.id.squad_image)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    @Test
    public void squadTabShowsTextsLinksAndThePhotoThatOpensFullScreen() throws Exception {
        // start() returns once the pager is visible; selecting the fourth page then brings up the
        // squad tab whose views are read below.
        start();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(3);
        // data.json, group h1 "sq": description, trainings, contact, four players ("tt": "m")
        assertTrue(text(activity.findViewById(R.id.squad_description), R.id.squad_description).startsWith("Team\n\nDie erste Herrenmannschaft"));
        assertTrue(text(activity.findViewById(R.id.squad_trainings), R.id.squad_trainings).contains("Dienstag und Donnerstag"));
        // text() searches inside the players view for the link id, so the count label is a child
        // of the clickable players view.
        assertEquals("4 players (men)", text(activity.findViewById(R.id.squad_players), R.id.squad_players_link));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.squad_staff).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.squad_goalscorers).getVisibility());
        activity.findViewById(R.id.squad_players).performClick();
        // getNextStartedActivity takes the next recorded started intent, so each click is checked
        // right after it is made.
        Intent players = shadowOf(activity).getNextStartedActivity();
        assertEquals(SquadPlayersActivity.class.getName(), players.getComponent().getClassName());
        assertEquals("Jonas Becker", ((Squad) players.getSerializableExtra("de.tvoppum.app.squad")).players[0].name);

        // the photo is downloaded into the file store's folder "squads" and shown
        waitUntil(() -> photo() != null);
        // The stored file proves the photo went to the app's files directory, which the
        // full-screen screen later reads back by folder and file name.
        assertTrue(new java.io.File(activity.getFilesDir(), "squads/h1_squad.png").isFile());
        assertEquals(View.GONE, activity.findViewById(R.id.squad_progress_view).getVisibility());
        activity.findViewById(R.id.squad_image).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenImageActivity.class.getName(), full.getComponent().getClassName());
        assertEquals("h1_squad.png", full.getStringExtra("filename"));
        assertEquals("squads", full.getStringExtra("folder"));
        // Building the full-screen activity from the recorded intent shows that its two extras are
        // enough to load the stored photo.
        FullScreenImageActivity screen = Robolectric.buildActivity(FullScreenImageActivity.class, full).setup().get();
        assertNotNull(((BitmapDrawable) ((ImageView) screen.findViewById(R.id.fullscreen_image)).getDrawable()).getBitmap());
    }

    @Test
    public void photoMissingOnTheServerShowsTheWarningAndReloadFetchesIt() throws Exception {
        // The bytes are kept in memory so the finally block can write back the same file the other
        // tests expect.
        Path file = data.resolve("files/squads/h1_squad.png");
        byte[] bytes = Files.readAllBytes(file);
        Files.delete(file);
        try {
            start();
            View warning = activity.findViewById(R.id.squad_connection_warning);
            waitUntil(() -> warning.getVisibility() == View.VISIBLE);
            assertNull(photo());
            assertEquals(View.GONE, activity.findViewById(R.id.squad_progress_view).getVisibility());
        } finally {
            // Restoring here, before the click below, lets the retry find the photo, and it keeps
            // the served data intact for other tests even if an assertion fails.
            Files.write(file, bytes);
        }
        // back on the server: one tap on the warning loads it
        activity.findViewById(R.id.squad_connection_warning).performClick();
        // Polling instead of a fixed wait copes with the retried download finishing at any time.
        waitUntil(() -> photo() != null);
        assertEquals(View.GONE, activity.findViewById(R.id.squad_connection_warning).getVisibility());
    }
}
