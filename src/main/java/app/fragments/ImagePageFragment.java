/*
 * Shows one photo on a pager page and picks between the stored image, a connection warning, a
 * download spinner or a placeholder. reloadImage makes that choice from the photo field, the
 * needsUpdate check and the pendingReload flag. It runs when the view is created, when the page is
 * shown and when a download reports back through onImageChanged. Subclasses set photo and can
 * override the data key, the placeholder and the crop choice.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.tvoppum.app.R;

import app.calendar.DebugLog;
import app.display.AppSettings;
import app.league.loader.ImageCallback;
import app.league.loader.ImageDownloadTask;
import app.model.KeyValue;

public abstract class ImagePageFragment extends PagerFragment.PageFragment implements ImageCallback {

    /**
     * Set when the last download callback reported downloaded == false. While it is set and the
     * photo still needs an update, reloadImage shows the warning and does not start another
     * download.
     */
    protected boolean pendingReload;

    protected KeyValue photo;

    protected String getDataKey() {
        return "squads";
    }

    protected int getPlaceholderRes() {
        return R.drawable.no_image_portrait;
    }

    protected boolean shouldCrop() {
        return false;
    }

    private void reloadImage() {

        DebugLog.log(this, "reloadImage", "Reloading image: " + (photo != null ? photo.key : null));

        View frag_squad_con_warn = rootView.findViewById(R.id.squad_connection_warning);
        View frag_squad_progress = rootView.findViewById(R.id.squad_progress_view);

        // Both indicators are hidden first, so each branch below only has to turn on the one it
        // needs.
        frag_squad_con_warn.setVisibility(View.GONE);
        frag_squad_progress.setVisibility(View.GONE);

        if (photo != null) {
            if (!AppSettings.needsUpdate(photo, getDataKey())) {

                // The stored image is set up only when the view has no drawable yet, so repeated
                // reloads do not redo the setup.
                if (image.getDrawable() == null) {
                    PagerFragment.setupImage(this, rootView, R.id.squad_member_image, photo.key, getDataKey(), screenSize, shouldCrop());
                }

                // A 1x1 drawable after setup is treated as no real image, so the warning is shown
                // with it.
                if (image.getDrawable() != null
                        && image.getDrawable().getIntrinsicHeight() == 1
                        && image.getDrawable().getIntrinsicWidth() == 1) {
                    frag_squad_con_warn.setVisibility(View.VISIBLE);
                }
            }

            else if (pendingReload) {
                frag_squad_con_warn.setVisibility(View.VISIBLE);
            }

            else {
                frag_squad_progress.setVisibility(View.VISIBLE);
                image.setImageDrawable(null);
                // The drawable is cleared before downloading. When the callback leads back into
                // reloadImage, the first branch then finds no drawable and sets up the fresh
                // image.
                new ImageDownloadTask(this, getDataKey(), photo).execute();
            }
        }

        else {
            // An OutOfMemoryError while loading the placeholder is caught, logged and shown as the
            // warning instead of propagating.
            try {
                image.setImageResource(getPlaceholderRes());
            }

            catch (OutOfMemoryError ignore) {
                DebugLog.logError(this, "reloadImage", "Could not load placeholder image");
                frag_squad_con_warn.setVisibility(View.VISIBLE);
            }
        }
    }

    private void scrollToTop() {
        View frag_squad_scroll_view = rootView.findViewById(R.id.squad_member_scrollview);
        frag_squad_scroll_view.scrollTo(0, 0);
    }

    @Override
    public void onImageChanged(KeyValue image, boolean downloaded) {
        // Example: a failed download while the photo is still out of date makes the next reload
        // take the warning branch.
        pendingReload = !downloaded;
        reloadImage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        reloadImage();
        return rootView;
    }

    @Override
    protected void onShown() {
        // Clearing the flag before reloading lets showing the page retry a download that failed
        // earlier.
        pendingReload = false;
        scrollToTop();
        reloadImage();
    }

    /**
     * Retries only when a failure was recorded; otherwise it does nothing.
     */
    public void reloadIfPending() {
        if (pendingReload) {
            pendingReload = false;
            reloadImage();
        }
    }

}
