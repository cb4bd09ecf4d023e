/*
 * Shows the standings held by the host TeamTabsActivity in a sticky-header list with a sponsor
 * footer, and shows a no-games notice while the adapter is missing or empty. On a refresh it
 * attaches or notifies the activity's adapter, loads the team's table sponsor image, and after
 * layout restores a saved scroll position once, or selects row 1 when the initial_position
 * argument asks for it.
 */
package app.fragments;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import de.renritia.widget.scrollable.StickyListHeadersListView;
import de.tvoppum.app.R;

import app.model.TeamGroup;
import app.squad.TeamTabsActivity;
import app.ui.StickyHeaderSimpleAdapter;
import app.calendar.CalendarUtils;
import app.calendar.DebugLog;

public class StandingsListFragment extends StickyListFragment {

	private View footerView;

	@Override
	public void initViews(LayoutInflater inflater) {
		initList(R.id.standings_list, null);

		// The footer is inflated once per created view and kept so updateView can find the sponsor
		// view inside it.
		footerView = inflater.inflate(R.layout.fragment_list_footer_sponsor, null, true);
		listView.addFooterView(footerView);
	}

	@Override
	public void updateView(boolean refresh) {
		DebugLog.debug(this, "update", "Updating view content");

		Activity activity = getActivity();
		// While detached nothing is changed, not even the no-games notice.
		if (activity == null) {
			DebugLog.debug(this, "update", "Fragment is currently not attached to activity");
			return;
		}
		
		StickyHeaderSimpleAdapter adapter = ((TeamTabsActivity) activity).standingsAdapter;
		if (adapter != null && refresh) {
			final StickyListHeadersListView list = view.findViewById(R.id.standings_list);
			// Setting the adapter only when it differs avoids resetting the list; an attached
			// adapter is just told to redraw.
			if (list.getAdapter() != adapter) {
				list.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}

			TeamGroup team = ((TeamTabsActivity) activity).getState().getTeam();

			final View sponsorView = footerView.findViewById(R.id.list_footer_sponsor);
			CalendarUtils.loadSponsorImage(activity, sponsorView, R.id.table_sponsor, 
					team != null ? team.tableSponsor : null, false);
			
			DebugLog.debug(this, "update", "Resetting saved scroll position");
			// Posting runs the selection after the list has laid out the new data; the activity is
			// checked again since the fragment may have been detached by then.
			list.post(new Runnable() {
				@Override
				public void run() {
					Activity activity = getActivity();
					if (activity == null) return;
					// A positive saved position wins and is reset to 0 after use, so it applies
					// once; otherwise the initial_position argument selects row 1.
					if (((TeamTabsActivity) activity).standingsScrollPosition > 0) {
						list.setSelection(((TeamTabsActivity) getActivity()).standingsScrollPosition);
						DebugLog.debug(this, "run", "List position set to savedScrollPositionStandings=" + ((TeamTabsActivity) getActivity()).standingsScrollPosition);
						((TeamTabsActivity) getActivity()).standingsScrollPosition = 0; // Reset position
					} else if (getArguments() != null && getArguments().getBoolean("initial_position")) {
						list.setSelection(1);
					}
				}
			});
		}

		DebugLog.debug(this, "update", "Showing/hiding no games view");

		// The notice follows the adapter's current state even when refresh is false.
		if (adapter == null || adapter.getCount() == 0) {
			view.findViewById(R.id.info_nogames).setVisibility(View.VISIBLE);
		} else {
			view.findViewById(R.id.info_nogames).setVisibility(View.GONE);
			DebugLog.debug(this, "update", "Finished updating view content");
		}
	}
}
