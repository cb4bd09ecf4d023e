/*
 * Calendar screen presenter that reuses BasePresenter's league loading and adds a calendar stage
 * tracked by calendarStale. After the base handling, it either fetches calendar data through
 * AppState.loadCalendarData or injects the calendar into the view. Rendering happens in
 * onCalendarViewReloaded as the callback of hideLoadingScreen.
 */
package app.display;

import android.os.Handler;
import android.view.View;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;
import app.league.loader.LoadCallback;
import app.model.RotatingSponsors;

import de.tvoppum.app.R;

public class CalendarPresenter extends BasePresenter implements LoadCallback {
    private final CalendarView calendarView;

    public CalendarPresenter(CalendarView view, String groupKey) {
        super(view, groupKey);
        calendarView = view;
    }

    /**
     * Posted from reloadCalendarView so the refresh runs after the current call returns.
     */
    private void reloadLater() {
        onCalendarViewReloaded();
    }

    @Override
    public void onDataLoaded(boolean dataHasChanged) {
        // Passing false keeps the base class from reloading its own views, so the calendar path
        // below takes over.
        super.onDataLoaded(false);
        getState().calendarStale = false;
        if (dataHasChanged) {
            reloadCalendar();
        } else {
            reloadCalendarView(true, false);
        }

    }

    @Override
    public void onCalendarViewReloaded() {
        DebugLog.log(this, "onCalendarViewReloaded", "Calendar view reloaded, preparing for rendering...");
        getState().calendarStale = false;
        CalendarUtils.hideLoadingScreen(calendarView.getActivity(), calendarView::renderViews);

    }

    public void reloadCalendar() {

        // Clears the error flag on the AppState singleton instead of through getState().
        AppState.getInstance().dataError = false;

        DebugLog.log(this, "loadCalendar", "Reloading data...");
        calendarView.getRootView().findViewById(R.id.pager).setVisibility(View.GONE);
        calendarView.getRootView().findViewById(R.id.connection_warning).setVisibility(View.GONE);
        CalendarUtils.showSponsorScreen(calendarView.getActivity(), getLoadingSponsors(), false);
        getState().loadCalendarData(this);

    }

    public void reloadCalendarView(boolean fetchData, boolean showSponsorScreen) {
        // After an earlier error, only the connection warning is shown. No loading screen is shown
        // or hidden on this path.
        if (getState().dataError) {
            DebugLog.log(this, "reloadCalendarView", "Error retrieving calendar, cannot refresh");

            calendarView.getRootView().findViewById(R.id.connection_warning).setVisibility(View.VISIBLE);
        } else {
            DebugLog.log(this, "reloadCalendarView", "Reloading calendar view...");
            calendarView.getRootView().findViewById(R.id.pager).setVisibility(View.GONE);
            calendarView.getRootView().findViewById(R.id.connection_warning).setVisibility(View.GONE);
            if (showSponsorScreen) {
                CalendarUtils.showSponsorScreen(calendarView.getActivity(), getLoadingSponsors(), false);
            }
            if (fetchData) {
                // Tells AppState whether the view already holds calendar data.
                getState().injectCalendar(this, calendarView.isDataLoaded());
            } else {
                // Just refresh
                new Handler().post(this::reloadLater);
            }
        }
    }

    /**
     * Calendar loading screens get no sponsors, so null reaches every showSponsorScreen call made
     * by this presenter.
     */
    @Override
    protected RotatingSponsors getLoadingSponsors() {
        return null;
    }

}
