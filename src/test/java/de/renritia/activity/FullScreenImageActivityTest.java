/*
 * Writes a small PNG into the app's files folder and opens FullScreenImageActivity with "filename"
 * and "folder" extras. The tests check that the image view holds the decoded bitmap and that the
 * home item finishes the screen. A missing file leaves the screen open with no bitmap.
 */
package de.renritia.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;

import app.Harness;
import de.tvoppum.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FullScreenImageActivityTest extends Harness {

    private static FullScreenImageActivity open(String fileName, String folder) {
        // The extra names "filename" and "folder" must match the keys the activity reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenImageActivity.class)
                .putExtra("filename", fileName).putExtra("folder", folder);
        return Robolectric.buildActivity(FullScreenImageActivity.class, intent).setup().get();
    }

    private static Bitmap shown(FullScreenImageActivity activity) {
        // The casts expect a BitmapDrawable. For a missing file the test sees that drawable
        // holding a null bitmap.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.fullscreen_image)).getDrawable()).getBitmap();
    }

    @Test
    public void showsTheNamedFileOfTheFolderAndCloses() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gyms/hall.png");
        // A fresh test environment has no gyms subfolder, so it is created before the stream
        // opens.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A width of 40 against a height of 30 lets the width check show that the file was
            // decoded, not some other image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        FullScreenImageActivity activity = open("hall.png", "gyms");
        assertEquals(40, shown(activity).getWidth());
        // A menu item with android.R.id.home, as the toolbar's Up arrow would deliver it.
        MenuItem home = new RoboMenuItem(android.R.id.home);
        assertTrue(activity.onOptionsItemSelected(home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMissingFileLeavesTheScreenEmpty() {
        // Nothing was written under squads, so the file does not exist.
        FullScreenImageActivity activity = open("gone.png", "squads");
        assertNull(shown(activity));
        assertFalse(activity.isFinishing());
    }
}
