/*
 * Base for list fragments that show a squad's header image and its HTML text sections. updateView
 * loads the squad through the subclass's loadSquad. It then chooses between the stored image, a
 * connection warning, a download spinner and the no_image placeholder, and on a full update also
 * has the subclass refresh its sections and separators. A download result comes back through
 * onImageChanged, which records failure in noDownload and runs a partial update, so a failed
 * download is not retried until the next full update.
 */
package app.fragments;

import android.graphics.Point;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.tvoppum.app.R;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;
import app.display.AppSettings;
import app.league.loader.ImageCallback;
import app.league.loader.ImageDownloadTask;
import app.model.DataItem;
import app.model.KeyValue;

public abstract class SquadFragment<T extends DataItem> extends BaseListFragment implements ImageCallback {

    protected Point screenSize;

    protected T squad;

    /**
     * Set after a failed download. While it is set and the image still needs an update, the
     * warning is shown instead of another download.
     */
    protected boolean noDownload;

    protected String getDataKey() {
        return "squads";
    }

    /**
     * Returns null for empty text so callers can hide the section. Newlines in text become <br />.
     */
    protected Spanned htmlSection(String header, String text) {

        if (TextUtils.isEmpty(text)) {
            return null;
        }

        return Html.fromHtml(String.format(
                CalendarUtils.getDefaultLocale(),
                "<strong>%s</strong><p>%s</p>",
                header,
                text.replaceAll("\\r?\\n", "<br />")
        ));
    }

    protected void setSectionText(TextView textView, String header, String text) {
        // Visibility and text both follow the same emptiness check, so an empty section is hidden
        // and holds null text.
        textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        textView.setText(htmlSection(header, text));
    }

    protected abstract T loadSquad();

    protected abstract void updateSections();

    protected abstract void updateSeparators();

    @Override
    public void onImageChanged(KeyValue image, boolean downloaded) {

        noDownload = !downloaded;

        // A partial update redraws the image but does not rebuild sections, and it keeps
        // noDownload as just set.
        updateView(false);
    }

    @Override
    public void initViews(LayoutInflater inflater) {

        applyTopPadding(view);

        // If no display is available, screenSize stays null; it is passed on to setupImage as it
        // is.
        if (getActivity().getWindowManager().getDefaultDisplay() != null) {
            //noinspection deprecation
            screenSize = new Point(
                    getActivity().getWindowManager().getDefaultDisplay().getWidth(),
                    getActivity().getWindowManager().getDefaultDisplay().getHeight()
            );
        }
    }

    @Override
    public void updateView(boolean updateList) {

        DebugLog.log(this, "update", "Updating view content");

        // The squad field is reassigned on every update; if there is no squad, nothing in the view
        // changes.
        if ((squad = loadSquad()) == null) {
            return;
        }

        if (view == null) {
            return;
        }

        View frag_squad_con_warn = view.findViewById(R.id.squad_connection_warning);
        View frag_squad_progress = view.findViewById(R.id.squad_progress_view);
        ImageView frag_squad_image = view.findViewById(R.id.squad_image);

        frag_squad_con_warn.setVisibility(View.GONE);
        frag_squad_progress.setVisibility(View.GONE);

        // A full update (e.g. the reload button) clears noDownload, so it retries the download.
        if (updateList) {
            noDownload = false;
        }

        if (squad.image != null) {

            if (!AppSettings.needsUpdate(squad.image, getDataKey())) {
                PagerFragment.setupImage(this, view, R.id.squad_image, squad.image.key, getDataKey(), screenSize, true);
            }

            else if (noDownload) {
                frag_squad_con_warn.setVisibility(View.VISIBLE);
            }

            else {
                frag_squad_progress.setVisibility(View.VISIBLE);
                new ImageDownloadTask(this, getDataKey(), squad.image).execute();
            }


        }

        else {
            frag_squad_image.setImageResource(R.drawable.no_image);
            // The placeholder has no click action.
            frag_squad_image.setOnClickListener(null);
        }

        if (updateList) {
            updateSections();
            updateSeparators();
        }

        DebugLog.log(this, "update", "Finished updating view content");
    }
}
