/*
 * Lists a team's results in a sticky-header list hosted by TeamTabsActivity. initViews registers
 * the click listener and adds a footer describing the favorites time range. updateView then binds
 * or refreshes the activity's results adapter and restores a saved scroll position. It also shows
 * the footer only in favorites mode with a positive months-before setting, and toggles the empty
 * notice. A click fetches the game at that position from the activity's state and opens the detail
 * screen.
 */
package app.fragments;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import de.renritia.activity.DetailActivity;
import de.renritia.widget.scrollable.StickyListHeadersListView;
import de.tvoppum.app.R;

import app.calendar.DebugLog;
import app.display.AppSettings;
import app.model.Game;
import app.squad.TeamTabsActivity;
import app.ui.StickyHeaderSimpleAdapter;

public class ResultsFragment extends StickyListFragment {

    /**
     * Kept so updateView can show or hide the footer after it has been added to the list.
     */
    private View footerView;

    @Override
    public void initViews(LayoutInflater inflater) {
        initList(R.id.results_list, new ItemClickListener());

        // Singular text for one month, plural otherwise, e.g. 2 is formatted into the plural
        // string; the teams sentence is joined after a space.
        int months = AppSettings.getInstance().favorites_months_before;
        String resultsText;
        String teamsText;
        if (months == 1) {
            resultsText = getString(R.string.list_header_results_1);
        } else {
            resultsText = String.format(getString(R.string.list_header_results_2), months);
        }
        teamsText = getString(R.string.list_header_results_3);
        String footerText = String.format("%s %s", resultsText, teamsText);
        footerView = inflater.inflate(R.layout.fragment_favorites_list_footer, null, true);
        TextView text = footerView.findViewById(R.id.favorites_list_footer_text);
        text.setText(footerText);
        listView.addFooterView(footerView);
    }

    @Override
    public void updateView(final boolean refresh) {


        DebugLog.log(this, "update", "Updating view content");

        if (getActivity() == null) {
            DebugLog.log(this, "update", "Fragment is currently not attached to activity");
            return;
        }

        StickyHeaderSimpleAdapter adapter = ((TeamTabsActivity) getActivity()).resultsAdapter;

        // Nothing is bound or restored while the adapter is null. A refresh without an adapter
        // only updates the footer and the notice.
        if (adapter != null && refresh) {

            final StickyListHeadersListView list = view.findViewById(R.id.results_list);

            // A different adapter instance is bound; the same instance is only told that its data
            // changed.
            if (list.getAdapter() != adapter) {
                list.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            DebugLog.log(this, "update", "Resetting saved scroll position");
            // Runs after layout so the restored selection applies to the new rows. The position is
            // reset to 0 once used, and non-positive values are ignored.
            list.post(new Runnable() {

                @Override
                public void run() {

                    if (getActivity() == null) return;
                    if (((TeamTabsActivity) getActivity()).resultsScrollPosition > 0) {
                        list.setSelection(((TeamTabsActivity) getActivity()).resultsScrollPosition);
                        DebugLog.log(this, "run", "List position set to resultsScrollPosition=" +
                                        ((TeamTabsActivity) getActivity()).resultsScrollPosition);
                        ((TeamTabsActivity) getActivity()).resultsScrollPosition = 0;
                    }
                }
            });
        }

        // Shown only in favorites mode and when months-before is above 0. The inner
        // favorites_list_footer view is toggled, not the footer row itself.
        if (((TeamTabsActivity) getActivity()).getState().isFavoritesMode() &&
                AppSettings.getInstance().favorites_months_before > 0) {
            footerView.findViewById(R.id.favorites_list_footer).setVisibility(View.VISIBLE);
        } else {
            footerView.findViewById(R.id.favorites_list_footer).setVisibility(View.GONE);
        }

        // The notice is shown for a missing or an empty adapter.
        if (adapter == null || adapter.getCount() == 0) {
            view.findViewById(R.id.info_nogames).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.info_nogames).setVisibility(View.GONE);
            DebugLog.log(this, "update", "Finished updating view content");
        }
    }

    public class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {

            DebugLog.log(this, "onItemClick", "Item " + position + " clicked");

            if (getActivity() == null) return;

            Intent intent = new Intent(getActivity(), DetailActivity.class);

            // Uses the state's unfiltered result lookup by list position; a null game leaves the
            // click without effect.
            Game game = ((TeamTabsActivity) getActivity())
                    .getState().getResultAt(position);

            if (game != null) {

                intent.putExtra(getActivity().getPackageName() + ".game", game);

                startActivity(intent);
            }
        }
    }
}
