/*
 * Gives list fragments a fixed creation order: the parent layout is inflated, then subclasses
 * build their widgets in initViews and fill them in updateView(true), all before the view is
 * returned. getHeaderHeight and applyTopPadding let a subclass push its list below the activity's
 * header, skipping the padding when there is no activity or the team tabs show a sidebar list.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.renritia.widget.scrollable.StickyListHeadersListView;

import app.squad.StyledActionBarActivity;
import app.squad.TeamTabsActivity;
import app.calendar.DebugLog;

/**
 * Base class for list fragments. Subclasses set up their views and update their content.
 */
public abstract class BaseListFragment extends LayoutFragment {

	/**
	 * Root view from the parent layout; it is set before initViews runs, so subclasses can look up
	 * their children in it.
	 */
	protected View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = super.onCreateView(inflater, container, savedInstanceState);

		initViews(inflater);
		updateView(true);

		DebugLog.debug(this, "onCreateView", "View created");

		return view;
	}

	abstract public void updateView(boolean refreshView);
	abstract public void initViews(LayoutInflater inflater);

	protected int getHeaderHeight() {
		StyledActionBarActivity activity = (StyledActionBarActivity) getActivity();
		// -1 means no header padding applies, either because the fragment is detached or because
		// the sidebar team list is shown; the cast above assumes the host is a
		// StyledActionBarActivity.
		if (activity == null || (activity instanceof TeamTabsActivity && ((TeamTabsActivity) activity).hasSidebarTeamList())) {
			return -1;
		}
		int actionBarHeight = activity.getHeaderHeight();
		DebugLog.debug(this, "updateList", "Height: " + actionBarHeight);
		return actionBarHeight;
	}

	protected void applyTopPadding(View listView) {
		int actionBarHeight = getHeaderHeight();
		if (actionBarHeight == -1) {
			return;
		}
		
		// The sticky-header list takes the height through setTopPadding, which reads
		// getHeaderHeight a second time; other views keep their side and bottom padding and change
		// only the top.
		if (listView instanceof StickyListHeadersListView) {
			((StickyListHeadersListView) listView).setTopPadding(getHeaderHeight());
		} else {
			listView.setPadding(listView.getPaddingLeft(), actionBarHeight, listView.getPaddingRight(), listView.getPaddingBottom());
		}
	}
}
