/*
 * Presenter that moves a ScreenView through loading, error and rendering phases, keeping its
 * progress flags in the view's AppState. reloadDataFromServer shows the sponsor loading screen and
 * asks AppState to fetch from the server, optionally sending usage statistics. onDataFromServer
 * then calls loadLeagues, which picks the favorite groups or the single group and hands them to
 * AppState. onDataLoaded then either shows a warning or goes on to reloadViews, which injects
 * views or posts a reset-and-render. A successful path ends by hiding the loading screen with
 * rendering as its callback, so the view draws only after the loading screen is gone.
 */
package app.display;

import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;
import app.league.loader.CalendarResultCallback;
import app.league.loader.PresenterCallback;
import app.league.loader.ViewCallback;
import app.model.RotatingSponsors;
import app.model.TeamGroup;

import de.renritia.activity.Application;
import de.tvoppum.app.R;

import java.util.Locale;

public class BasePresenter implements PresenterCallback, CalendarResultCallback, ViewCallback {
    private final ScreenView view;

    /**
     * Passed unchanged to AppState.reloadData on every server reload.
     */
    private final String groupKey;

    public BasePresenter(ScreenView view, String groupKey) {
        this.view = view;
        this.groupKey = groupKey;
    }

    @Override
    public AppState getState() {
        return view.getState();
    }

    @Override
    public void onDataLoaded(boolean dataHasChanged) {
        // viewsStale is cleared before the checks, so a failed load also counts as handled.
        getState().viewsStale = false;
        // A data error and an activity that is no longer visible are handled the same way: the
        // loading screen is hidden with no render callback and a warning is shown.
        if (getState().dataError || !view.getActivity().isActivityVisible()) {
            DebugLog.log(this, "onLeaguesLoaded", "Data not loaded");
            CalendarUtils.hideLoadingScreen(view.getActivity(), null);
            // The ended-testing notice replaces the generic data warning. A server-supplied
            // message is formatted into the app-specific string; without one the plain string is
            // used.
            if (getState().endedTesting) {
                TextView infoEndedTesting = view.getRootView().findViewById(R.id.info_endedtesting_text);
                infoEndedTesting.setText(getState().endedTestingMessage != null ? String.format(Application.getInstance().getString(R.string.info_endedtesting_app), getState().endedTestingMessage) : Application.getInstance().getString(R.string.info_endedtesting));
                view.getRootView().findViewById(R.id.info_endedtesting).setVisibility(View.VISIBLE);
            } else {
                view.getRootView().findViewById(R.id.data_warning).setVisibility(View.VISIBLE);
            }
        } else {
            // The view is always told false here. Whether views are rebuilt depends only on
            // dataHasChanged, and the sponsor screen is not shown again because loadLeagues has
            // already shown it.
            view.onDataLoaded(false);
            if (dataHasChanged) {
                reloadViews(true, false);
            }

        }
    }

    @Override
    public void resetViews() {
        view.resetViews();
    }

    @Override
    public void renderViews() {
        DebugLog.log(this, "onViewsReloaded", "Views reloaded, preparing for rendering...");
        getState().viewsStale = false;
        // renderViews runs as the hideLoadingScreen callback, so it draws after the loading screen
        // is removed.
        CalendarUtils.hideLoadingScreen(view.getActivity(), view::renderViews);
    }

    /**
     * Used by reloadViews when data is unchanged. Resetting before rendering keeps old content
     * from showing.
     */
    private void refreshViews() {
        resetViews();
        renderViews();
    }

    @Override
    public void onDataFromServer(boolean changing) {
        // The view is notified before the error check, so it sees the result either way.
        view.onDataFromServer(changing);
        getState().viewsStale = false;
        if (getState().dataError) {
            DebugLog.log(this, "onDataRetrievedFromServer", "No data retrieved");
            CalendarUtils.hideLoadingScreen(view.getActivity(), null);
            view.getRootView().findViewById(R.id.connection_warning).setVisibility(View.VISIBLE);
        } else {
            // On success the fetched data flows on into group loading as changed data.
            loadLeagues(true);
        }
    }

    /**
     * Sponsors for the loading screen. CalendarPresenter overrides this to return null.
     */
    protected RotatingSponsors getLoadingSponsors() {
        return getState().getSponsors();

    }

    public void loadLeagues(boolean dataHasChanged) {
        TeamGroup[] groups;

        // Favorites are stored as one string joined with "~~~", for example "A~~~B" becomes
        // {"A","B"}.
        if (getState().isFavoritesEnabled()) {
            // Load favorites
            String favoriteString = PreferenceHelper.getString(Application.getInstance().getString(R.string.pref_key_list_favorites), "");
            DebugLog.log(this, "loadLeagues", "Favorites is activated: " + favoriteString);
            String[] favoriteArray;
            // An empty preference passes null instead of an array holding one blank entry.
            if (favoriteString.equals("")) {
                favoriteArray = null;
            } else {
                favoriteArray = favoriteString.split("~~~");
            }
            groups = getState().getFavoriteGroups(favoriteArray);
        } else {
            TeamGroup group = getState().getSingleGroup();
            // Without a single group, nothing is loaded and no loading screen is shown.
            if (group == null) {
                return;
            }
            DebugLog.log(this, "loadLeagues", "No favorites, loading single group: " + group);
            groups = new TeamGroup[]{group};
        }
        // Resetting the flag before loading keeps an earlier failure from blocking this load.
        getState().dataError = false;

        DebugLog.log(this, "loadLeagues", "Reloading data... dataHasChanged: " + dataHasChanged);
        view.getRootView().findViewById(R.id.pager).setVisibility(View.GONE);
        view.getRootView().findViewById(R.id.data_warning).setVisibility(View.GONE);
        view.getRootView().findViewById(R.id.info_endedtesting).setVisibility(View.GONE);
        CalendarUtils.showSponsorScreenWithType(view.getActivity(), getLoadingSponsors(), false, getState().getSponsorType());
        if (dataHasChanged) {
            // This presenter is the callback for the group load. Without changed data,
            // onDataLoaded(true) runs at once and still rebuilds views.
            getState().loadGroups(this, groups);
        } else {
            onDataLoaded(true);
        }

    }

    public void reloadDataFromServer(boolean showStatistics) {
        DebugLog.log(this, "reloadDataFromServer", "Reloading data from server... countStatistics: " + showStatistics);
        view.getRootView().findViewById(R.id.pager).setVisibility(View.GONE);
        view.getRootView().findViewById(R.id.connection_warning).setVisibility(View.GONE);
        view.getRootView().findViewById(R.id.data_warning).setVisibility(View.GONE);
        view.getRootView().findViewById(R.id.info_endedtesting).setVisibility(View.GONE);
        // The updated-leagues marker is dropped before every server reload.
        PreferenceHelper.removePreference(Application.getInstance().getString(R.string.save_calendar_updated_leagues));
        String parameters = "";
        // The counters are read and then removed before the request goes out, so counting restarts
        // from zero after each reload whether or not the request succeeds.
        if (showStatistics) {
            int countValue = PreferenceHelper.getInt(Application.getInstance().getString(R.string.save_loading_sponsor_showing_count), 0);
            float duration = PreferenceHelper.getFloat(Application.getInstance().getString(R.string.save_loading_sponsor_showing_time), 0);
            int sponsorClickCountValue = PreferenceHelper.getInt(Application.getInstance().getString(R.string.save_sponsor_click_count), 0);
            int sponsorSectionClickCountValue = PreferenceHelper.getInt(Application.getInstance().getString(R.string.save_sponsor_section_click_count), 0);
            PreferenceHelper.removePreference(Application.getInstance().getString(R.string.save_loading_sponsor_showing_count));
            PreferenceHelper.removePreference(Application.getInstance().getString(R.string.save_loading_sponsor_showing_time));
            PreferenceHelper.removePreference(Application.getInstance().getString(R.string.save_sponsor_click_count));
            PreferenceHelper.removePreference(Application.getInstance().getString(R.string.save_sponsor_section_click_count));

            // Each text value is URL-encoded. sponsorTime is formatted with Locale.ENGLISH to two
            // decimals, so 3.456 becomes "3.46" with a dot on any device locale.
            parameters = "?client=" + CalendarUtils.encodeUrl(AppSession.clientName) + "&platform=" + CalendarUtils.encodeUrl("Android " + Build.VERSION.RELEASE) + "&device=" + CalendarUtils.encodeUrl(CalendarUtils.getDeviceName()) + "&version=" + CalendarUtils.getVersionCode() + "&sponsorCount=" + countValue + "&sponsorTime=" + CalendarUtils.encodeUrl(String.format(Locale.ENGLISH, "%.2f", duration)) + "&sponsorClickCount=" + sponsorClickCountValue + "&sponsorSectionClickCount=" + sponsorSectionClickCountValue;
            DebugLog.log(this, "reloadDataFromServer", "Parameters string: " + parameters);
        }
        CalendarUtils.showSponsorScreenWithType(view.getActivity(), getLoadingSponsors(), true, getState().getSponsorType());

        // parameters stays empty when showStatistics is false.
        getState().reloadData(this, groupKey, parameters);
    }

    public void reloadViews(boolean dataHasChanged, boolean showSponsorScreen) {
        DebugLog.log(this, "reloadViews", "Reloading views... dataHasChanged: " + dataHasChanged);
        if (showSponsorScreen) {
            view.getRootView().findViewById(R.id.pager).setVisibility(View.GONE);
            view.getRootView().findViewById(R.id.data_warning).setVisibility(View.GONE);
            view.getRootView().findViewById(R.id.info_endedtesting).setVisibility(View.GONE);
            CalendarUtils.showSponsorScreenWithType(view.getActivity(), getLoadingSponsors(), false, getState().getSponsorType());
        }

        // Changed data rebuilds the views through AppState with this presenter as callback.
        // Otherwise refreshViews is posted to a Handler on the current thread's looper and runs on
        // a later pass, not inside this call.
        if (dataHasChanged) {
            getState().injectViews(this);
        } else {
            // Just refresh
            new Handler().post(this::refreshViews);

        }
    }
}
