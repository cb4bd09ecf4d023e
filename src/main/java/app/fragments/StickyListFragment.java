/*
 * Base for sticky-header list fragments. initList must run after the root view is inflated; it
 * finds the list, sets its click listener and top padding, and hands the list to the host
 * activity's action bar auto-hide.
 */
package app.fragments;

import android.widget.AdapterView;

import de.renritia.widget.scrollable.StickyListHeadersListView;

import app.squad.StyledActionBarActivity;

public abstract class StickyListFragment extends BaseListFragment {

    protected StickyListHeadersListView listView;

    public void initList(int listId, AdapterView.OnItemClickListener listener) {
        if (view == null) {
            throw new IllegalStateException("RootView must be inflated before initializing list");
        }
        StyledActionBarActivity activity = (StyledActionBarActivity) getActivity();
        // When the fragment is detached, listView stays unset and the list is not configured.
        if (activity == null) {
            return;
        }

        listView = view.findViewById(listId);
        listView.setOnItemClickListener(listener);
        applyTopPadding(listView);
        activity.enableActionBarAutoHide(listView);
    }

}
