/*
 * Schedule tab of the team screen. It shows the host TeamTabsActivity's schedule adapter in a
 * sticky-header list with favorites and calendar footers, and keeps live scores fresh. At most one
 * LiveTickerScoresTask runs at a time, tracked by downloadTask. lastUpdated records when that task
 * was started, so refreshIfStale only starts another one once 30 seconds have passed. While the
 * fragment is resumed and visible, a repeating 30-second CountDownTimer triggers downloads; pause
 * and destroy cancel it. A successful response redraws the view without another score check, so an
 * update and a download do not trigger each other in a loop.
 */
package app.fragments;

import android.content.Intent;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import de.renritia.activity.DetailActivity;
import de.renritia.widget.scrollable.StickyListHeadersListView;
import de.tvoppum.app.R;

import java.util.ArrayList;
import java.util.Calendar;

import app.calendar.DebugLog;
import app.display.AppSettings;
import app.display.AppState;
import app.display.PreferenceHelper;
import app.league.loader.LiveTickerScoresTask;
import app.league.loader.ScheduleCallback;
import app.model.Game;
import app.model.TeamGroup;
import app.squad.TeamTabsActivity;
import app.ui.StickyHeaderSimpleAdapter;

public class ScheduleFragment extends StickyListFragment implements ScheduleCallback {

    /**
     * The time the last download was started, not finished. A null value makes the next staleness
     * check download at once.
     */
    private Calendar lastUpdated;

    private View calendarFooter;

    private View favoritesFooter;

    private CountDownTimer refreshTimer;

    private LiveTickerScoresTask downloadTask;

    /**
     * Example: a download started 20 seconds ago is not stale, while one started 31 seconds ago
     * is.
     */
    private void refreshIfStale() {

        Calendar staleTimestamp = Calendar.getInstance();
        staleTimestamp.add(Calendar.SECOND, -30);

        if (lastUpdated == null || lastUpdated.before(staleTimestamp)) {
            startDownload();
        }
    }

    @Override
    public void onResponse(int responseCode) {
        // Cleared first, so a later call can start a new download even after an error response.
        downloadTask = null;

        // A response code of 0, or any code of 400 or above, leaves the view as it is.
        if (responseCode == 0 || responseCode >= 400) {
            return;
        }

        // Passing false for the score check keeps this redraw from calling refreshIfStale again
        // straight after a download.
        updateView(true, false);
    }

    @Override
    public AppState getState() {

        if (getActivity() == null) {
            return null;
        }

        return ((TeamTabsActivity) getActivity()).getState();
    }

    private void startDownload() {

        // While a task is running, further calls return early until onResponse or onLoadCancelled
        // clears downloadTask.
        if (downloadTask != null) {
            return;
        }

        DebugLog.log(this, "downloadActions", "Downloading actions...");
        DebugLog.log(this, "downloadActions", "ts: " + lastUpdated);

        if (getActivity() != null) {

            int idx = getState().teamIndex;
            // A team index past the end of the teams array passes null as the team.
            TeamGroup team = idx < getState().teams.length ? getState().teams[idx] : null;

            downloadTask = new LiveTickerScoresTask(this, team);
            downloadTask.execute();

            // Stamped when the task starts, so the 30-second window runs from the request, not
            // from its answer.
            lastUpdated = Calendar.getInstance();
        }
    }

    public void startRefreshTimer() {

        // Downloads at once if the data is stale, then leaves later refreshes to the timer.
        refreshIfStale();

        // The tick interval equals the total time, so onTick has nothing to do and onFinish fires
        // after 30 seconds.
        refreshTimer = new CountDownTimer(30000L, 30000L) {

            @Override
            public void onTick(long millisUntilFinished) {
                // no implementation needed
            }

            @Override
            public void onFinish() {
                DebugLog.log(this, "onFinish", "Countdown finished");
                // Restarting the same timer from onFinish makes it repeat every 30 seconds until
                // stopRefreshTimer cancels it.
                refreshTimer.start();

                startDownload();
            }

        }.start();
    }

    public void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    @Override
    public void onLoadCancelled() {
        DebugLog.log(this, "onDownloadCancelled", "Download cancelled");
        downloadTask = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRefreshTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRefreshTimer();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a page the user can see starts the timer, so hidden tabs do not poll.
        if (getUserVisibleHint()) {
            startRefreshTimer();
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            DebugLog.log(this, "onItemClick", "Item " + position + " clicked");

            if (getActivity() == null) {
                return;
            }

            // Create an Intent to launch DetailActivity
            Intent intent = new Intent(getActivity(), DetailActivity.class);

            // Set the data to pass to the intent
            Game game = getState().getGame(position);

            // The list position is passed straight to getGame; a null game opens nothing.
            if (game != null) {
                // The extra's key is the package name followed by ".game".
                intent.putExtra(getActivity().getPackageName() + ".game", game);

                startActivity(intent);
            }
        }
    }

    @Override
    public void initViews(LayoutInflater inflater) {
        initList(R.id.schedule_list, new ItemClickListener());

        // Footer text example: with 1 month the singular string is used; with 3 months the plural
        // format string is filled with 3. The third string is appended after a space in both
        // cases.
        int months = AppSettings.getInstance().favorites_months_after;
        String text = String.format(
                "%s %s",
                months == 1
                        ? getString(R.string.list_footer_schedule_1)
                        : String.format(getString(R.string.list_footer_schedule_2), months),
                getString(R.string.list_footer_schedule_3)
        );

        // Favorites
        favoritesFooter = inflater.inflate(R.layout.fragment_favorites_list_footer, null, true);
        ((TextView) favoritesFooter.findViewById(R.id.favorites_list_footer_text)).setText(text);
        favoritesFooter.setEnabled(false);

        listView.addFooterView(favoritesFooter);

        calendarFooter = inflater.inflate(R.layout.fragment_list_footer_add_calendar, null, true);
        listView.addFooterView(calendarFooter);
    }

    @Override
    public void updateView(boolean updateList) {
        // The public entry point always includes the score check; only onResponse uses the variant
        // that skips it.
        updateView(updateList, true);
    }

    private void updateView(boolean updateList, boolean checkLiveScores) {

        DebugLog.log(this, "update", "Updating view content: " + updateList);

        if (getActivity() == null) {
            DebugLog.log(this, "update", "Fragment is currently not attached to activity");
            return;
        }

        StickyHeaderSimpleAdapter stickyAdapter = ((TeamTabsActivity) getActivity()).scheduleAdapter;

        if (stickyAdapter != null && updateList) {

            final StickyListHeadersListView list = view.findViewById(R.id.schedule_list);

            // The adapter is attached on first use and otherwise only notified, so the list keeps
            // the same adapter instance.
            if (list.getAdapter() != stickyAdapter) {
                list.setAdapter(stickyAdapter);
            }

            else {
                stickyAdapter.notifyDataSetChanged();
            }

            // The restore is posted so the selection applies after the list has taken the new
            // data. A saved position of 0 is ignored, and the saved value is reset to 0 after use,
            // so it is restored only once.
            DebugLog.log(this, "update", "Resetting saved scroll position");

            // Restore previous scroll position
            list.post(new Runnable() {

                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }

                    if (((TeamTabsActivity) getActivity()).scheduleScrollPosition > 0) {
                        list.setSelection(((TeamTabsActivity) getActivity()).scheduleScrollPosition);

                        DebugLog.log(this, "run", "List position set to savedScrollPositionSchedules="
                                + ((TeamTabsActivity) getActivity()).scheduleScrollPosition);

                        ((TeamTabsActivity) getActivity()).scheduleScrollPosition = 0;
                    }
                }

            });
        }

        // The favorites footer shows only when favorites exist and the months setting is positive.
        if (getState().hasFavorites() && AppSettings.getInstance().favorites_months_after > 0) {
            favoritesFooter.findViewById(R.id.favorites_list_footer).setVisibility(View.VISIBLE);
        }

        else {
            favoritesFooter.findViewById(R.id.favorites_list_footer).setVisibility(View.GONE);
        }

        // The calendar footer has three states: hidden when favorites exist, the second variant
        // when the current team's group is in the saved whole-league list, and the first variant
        // otherwise.
        if (calendarFooter != null) {
            if (((TeamTabsActivity) getActivity()).getState().hasFavorites()) {
                calendarFooter.findViewById(R.id.list_footer_add_calendar).setVisibility(View.GONE);
                calendarFooter.findViewById(R.id.list_footer_add_calendar_2).setVisibility(View.GONE);
            }

            else if (PreferenceHelper.getStringList(getString(R.string.save_calendar_whole_leagues), new ArrayList<String>())
                    .contains(((TeamTabsActivity) getActivity()).getState().teams[((TeamTabsActivity) getActivity()).getState().teamIndex].groupID)) {
                calendarFooter.findViewById(R.id.list_footer_add_calendar).setVisibility(View.GONE);
                calendarFooter.findViewById(R.id.list_footer_add_calendar_2).setVisibility(View.VISIBLE);
            }

            else {
                calendarFooter.findViewById(R.id.list_footer_add_calendar).setVisibility(View.VISIBLE);
                calendarFooter.findViewById(R.id.list_footer_add_calendar_2).setVisibility(View.GONE);
            }
        }

        // A missing or empty adapter shows the no-games notice and skips the score check.
        if (stickyAdapter == null || stickyAdapter.getCount() == 0) {
            view.findViewById(R.id.info_nogames).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.info_nogames).setVisibility(View.GONE);

            if (checkLiveScores) {

                // A full list update clears lastUpdated, so refreshIfStale downloads right away; a
                // partial update downloads only once 30 seconds have passed.
                if (updateList) {
                    lastUpdated = null;
                }

                refreshIfStale();
            }

            DebugLog.log(this, "update", "Finished updating view content");
        }
    }

}
