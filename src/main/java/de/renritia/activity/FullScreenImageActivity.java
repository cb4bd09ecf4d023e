package de.renritia.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import app.calendar.DebugLog;
import app.fragments.PagerFragment;
import app.squad.StyledActionBarActivity;
import de.tvoppum.app.R;

/**
 * Shows one image of the file store over the whole screen: the file named by the extra "filename"
 * in the folder named by the extra "folder" (as PagerFragment.setupImage passes them).
 */
public class FullScreenImageActivity extends StyledActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_image);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String fileName = getIntent().getStringExtra("filename");
        String folder = getIntent().getStringExtra("folder");
        // Down-sampled to the screen width like the smaller views; a missing file leaves the view empty.
        Bitmap bitmap = fileName == null ? null
                : PagerFragment.decodeSampledBitmap(fileName, folder, getResources().getDisplayMetrics().widthPixels);
        DebugLog.log(this, "onCreate", "Showing " + folder + "/" + fileName + (bitmap == null ? " (not found)" : ""));
        ((ImageView) findViewById(R.id.fullscreen_image)).setImageBitmap(bitmap);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Navigate up (close activity in this case)
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
