/*
 * Shows past calendar results in a sticky-header list, built like the schedule list but driven by
 * the months-before setting, the activity's results adapter and its saved results scroll position.
 * initViews builds the list and a footer once. updateView binds or refreshes the adapter, restores
 * the saved position after layout, and shows the no-games notice when there is nothing to list. A
 * row click resolves the game from the activity's state with its current filter and starts the
 * detail screen.
 */
package app.fragments;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import de.renritia.activity.CalendarActivity;
import de.renritia.activity.DetailActivity;
import de.renritia.widget.scrollable.StickyListHeadersListView;
import de.tvoppum.app.R;

import app.calendar.DebugLog;
import app.display.AppSettings;
import app.model.Game;
import app.ui.ResultsAdapter;

public class CalendarResultsFragment extends StickyListFragment {

    @Override
    public void initViews(LayoutInflater inflater) {
        initList(R.id.results_list, new ResultItemClickListener());

        // months == 1 picks the singular string; any other value, e.g. 6, is formatted into the
        // plural string. The shared teams sentence follows after a space.
        int months = AppSettings.getInstance().favorites_months_before;
        String resultsText;
        String teamsText;
        if (months == 1) {
            resultsText = getString(R.string.list_footer_calendar_results_1);
        } else {
            resultsText = String.format(getString(R.string.list_footer_calendar_results_2), months);
        }
        teamsText = getString(R.string.list_footer_calendar_3);
        String footerText = String.format("%s %s", resultsText, teamsText);
        View footer = inflater.inflate(R.layout.fragment_favorites_list_footer, null, true);
        TextView text = footer.findViewById(R.id.favorites_list_footer_text);
        text.setText(footerText);
        // A disabled footer is not clickable and only carries the explanatory text.
        footer.setEnabled(false);
        listView.addFooterView(footer);
    }

    @Override
    public void updateView(final boolean refresh) {

        DebugLog.log(this, "update", "Updating view content");

        if (getActivity() == null) {
            DebugLog.log(this, "update", "Fragment is currently not attached to activity");
            return;
        }

        // Read from the activity on each update; it can be null, which the branches below handle.
        ResultsAdapter adapter = ((CalendarActivity) getActivity()).calendarResultsAdapter;

        if (refresh) {
            final StickyListHeadersListView list = view.findViewById(R.id.results_list);
            // A new adapter instance is attached; the same instance only gets notifyDataSetChanged
            // so the list redraws its rows.
            if (list.getAdapter() != adapter) {
                list.setAdapter(adapter);
            } else if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            DebugLog.log(this, "update", "Resetting saved scroll position");
            // Deferred to the list's message queue so setSelection runs once the rebound data is
            // laid out. The saved value is reset to 0 after use, and 0 or less means there is
            // nothing to restore.
            list.post(new Runnable() {

                @Override
                public void run() {

                    if (getActivity() == null) return;
                    if (((CalendarActivity) getActivity()).savedScrollPositionCalendarResults > 0) {
                        list.setSelection(((CalendarActivity) getActivity()).savedScrollPositionCalendarResults);
                        DebugLog.log(this, "run", "List position set to savedScrollPositionResults=" + ((CalendarActivity) getActivity()).savedScrollPositionCalendarResults);
                        ((CalendarActivity) getActivity()).savedScrollPositionCalendarResults = 0;
                    }
                }
            });
        }

        // The no-games notice covers both a missing adapter and an empty one.
        if (adapter == null || adapter.getCount() == 0) {
            view.findViewById(R.id.info_nogames).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.info_nogames).setVisibility(View.GONE);
            DebugLog.log(this, "update", "Finished updating view content");
        }
    }

    public class ResultItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                long id) {

            DebugLog.log(this, "onItemClick", "Item " + position + " clicked");

            if (getActivity() == null) return;

            Intent intent = new Intent(getActivity(), DetailActivity.class);

            // Looks up the clicked position in the activity's calendar results, filtered by the
            // activity's gameFilter; only a non-null game starts the detail screen.
            Game game = ((CalendarActivity) getActivity())
                    .getState().getCalendarResultAt(position, ((CalendarActivity) getActivity()).gameFilter);

            if (game != null) {

                intent.putExtra(getActivity().getPackageName() + ".game", game);

                startActivity(intent);
            }
        }
    }
}
