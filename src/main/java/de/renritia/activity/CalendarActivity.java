package de.renritia.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.calendar.DebugLog;
import app.display.AppState;
import app.display.CalendarPresenter;
import app.display.CalendarView;
import app.ui.CalendarPagerAdapter;
import app.ui.ResultsAdapter;
import de.renritia.widget.PagerSlidingTabStrip;
import de.tvoppum.app.R;

/**
 * The club calendar: the own games of all teams, upcoming ones on the first page and results on
 * the second, grouped by date.
 */
public class CalendarActivity extends BaseDrawerActivity implements CalendarView {
    public ResultsAdapter calendarScheduleAdapter;
    public ResultsAdapter calendarResultsAdapter;
    public int savedScrollPositionSchedules;
    public int savedScrollPositionCalendarResults;
    /** The group id whose games the pages list; null lists the games of all teams. */
    public String gameFilter;

    private ViewPager viewPager;
    private CalendarPagerAdapter pagerAdapter;
    private CalendarPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The team screen's layout: tabs, pager, warnings and loading screen.
        setContentView(R.layout.activity_main);
        // The adapters exist before the pager makes pages and before any data is loaded.
        resetViews();

        pagerAdapter = new CalendarPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        PagerSlidingTabStrip tabStrip = findViewById(R.id.tabs);
        tabStrip.setViewPager(viewPager);
        // Tabs share the strip's width instead of taking their own widths.
        tabStrip.setShouldExpand(true);

        // The same data file as the team screen.
        presenter = new CalendarPresenter(this, "DataController");
        // Data already in the shared state only needs the calendar lists built; otherwise it is
        // fetched first.
        if (getState().dataLoaded) {
            presenter.reloadCalendar();
        } else {
            presenter.reloadDataFromServer(false);
        }
    }

    @Override
    protected int getDrawerSelectedId() {
        return R.id.action_calendar;
    }

    @Override
    public AppState getState() {
        return AppState.getInstance();
    }

    @Override
    public boolean isDataLoaded() {
        return getState().dataLoaded;
    }

    @Override
    public void onDataLoaded(boolean dataChanged) {
    }

    @Override
    public void onDataFromServer(boolean dataChanged) {
    }

    /**
     * The adapters are built once over the state's calendar lists, which keep their identity.
     */
    @Override
    public void resetViews() {
        // The field paths and view ids line up by index, six each; the last "date" goes to the
        // league view.
        String[] res = new String[]{"date", "time", "homeTeam.favoriteName", "guestTeam.favoriteName", "score", "date"};
        int[] rids = new int[]{R.id.date, R.id.time, R.id.homeTeam, R.id.guestTeam, R.id.score, R.id.league};
        // Later calls keep the existing adapters instead of building new ones.
        if (calendarResultsAdapter == null) {
            calendarResultsAdapter = new ResultsAdapter(this, getState().calendarResults, R.layout.fragment_results_header_favorites, R.layout.fragment_results_row, res, rids, "date", false, false);
        }
        // Nine entries each, in matching order; the schedule adds referee, address and judges.
        String[] sche = new String[]{"date", "time", "homeTeam.favoriteName", "guestTeam.favoriteName", "score", "referee", "address", "judges", "date"};
        int[] schids = new int[]{R.id.date, R.id.time, R.id.homeTeam, R.id.guestTeam, R.id.score, R.id.referee, R.id.address, R.id.judges, R.id.league};
        if (calendarScheduleAdapter == null) {
            calendarScheduleAdapter = new ResultsAdapter(this, getState().calendarSchedule, R.layout.fragment_schedule_header_favorites, R.layout.fragment_schedule_row, sche, schids, "date", false, true);
        }
    }

    @Override
    public void renderViews() {
        DebugLog.log(this, "renderViews", "Showing " + getState().calendarSchedule.size() + " upcoming games and " + getState().calendarResults.size() + " results");
        // The pager asks every page for its position, which refreshes the lists.
        pagerAdapter.notifyDataSetChanged();
        // Showing the lists hides both warnings and the testing notice and reveals the pager.
        findViewById(R.id.connection_warning).setVisibility(View.GONE);
        findViewById(R.id.data_warning).setVisibility(View.GONE);
        findViewById(R.id.info_endedtesting).setVisibility(View.GONE);
        findViewById(R.id.pager).setVisibility(View.VISIBLE);
    }

    @Override
    public View getRootView() {
        return getWindow().getDecorView().getRootView();
    }

    @Override
    public BaseDrawerActivity getActivity() {
        return this;
    }

    /** New data was loaded elsewhere: the lists are built again from it. */
    @Override
    protected void reconfigure() {
        super.reconfigure();
        presenter.reloadCalendar();
    }

    @Override
    protected void refreshContent() {
        super.refreshContent();
        presenter.reloadCalendar();
    }

    /**
     * Public with a View parameter so that a layout onClick attribute can call it; the name has to
     * match that attribute.
     */
    public void OnClickConnectionWarning(View view) {
        // Tapping the connection warning starts the download again.
        presenter.reloadDataFromServer(false);
    }

    public void OnClickCancelRefresh(View view) {
        getState().cancelLoading(true);
        Toast.makeText(this, R.string.dialog_reload_cancelled, Toast.LENGTH_SHORT).show();
    }
}
