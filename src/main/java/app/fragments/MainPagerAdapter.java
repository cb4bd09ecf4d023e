/*
 * Pager adapter for the team screen, with standings, results and schedule pages plus a squad page
 * when the state holds a team with a squad. notifyDataSetChanged recomputes the page count from
 * getState before the pager queries getItemPosition for each page. That call and instantiateItem
 * pass every list fragment to updateView with the current refreshing flag, so setRefreshing should
 * be set before notifying. getItem caches fragments per position and flags them when an initial
 * position was set.
 */
package app.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.renritia.activity.Application;
import de.tvoppum.app.R;

import app.calendar.DebugLog;
import app.display.AppState;

public class MainPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    /**
     * 3 without a squad, 4 with one; it changes only in notifyDataSetChanged.
     */
    private int pageCount = 3;
    /**
     * Passed to each updated fragment's updateView as its refresh argument.
     */
    private boolean refreshing;
    private int initialPosition;
    /** How far the auto-hiding toolbar is scrolled off, in pixels. */
    private int headerOffset;

    /**
     * Position-to-fragment cache, so getItem returns the same instance for a position once it has
     * been created.
     */
    private SparseArray<Fragment> fragments = new SparseArray<Fragment>();

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        DebugLog.log(this, "destroyItem", "Destroying item at position " + position +
                ", object: " + object);
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is updated whenever the pager re-checks positions, which happens on each
        // notifyDataSetChanged.
        updateFragment(object);
        // drop the squad page once it is no longer part of the page count
        if (object instanceof SquadOverviewFragment && pageCount < 4) {
            return POSITION_NONE;
        }
        // All other pages keep the superclass answer.
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles follow the page order in getItem; positions outside 0 to 3 have no title.
        switch (position) {
            case 0:
                return Application.getInstance().getString(R.string.action_standings);
            case 1:
                return Application.getInstance().getString(R.string.action_results);
            case 2:
                return Application.getInstance().getString(R.string.action_schedule);
            case 3:
                return Application.getInstance().getString(R.string.action_squad);
        }
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        DebugLog.log(this, "instantiateItem", "Instantiating item at position " + position);
        // The superclass may return a fragment restored from saved state instead of calling
        // getItem, so updating here covers both cases.
        Object item = super.instantiateItem(container, position);
        updateFragment(item);
        return item;
    }

    @Override
    public void notifyDataSetChanged() {
        DebugLog.log(this, "notifyDataSetChanged", "Data set has changed");

        // the squad page is only shown when a squad is available
        pageCount = (getState().team != null && getState().team.getSquad() != null) ? 4 : 3;
        // The count is recomputed first because the superclass call makes the pager read getCount
        // and getItemPosition.
        super.notifyDataSetChanged();
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        DebugLog.log(this, "restoreState", "Restoring state");
        super.restoreState(state, loader);
    }

    @Override
    public Fragment getItem(int pos) {

        Fragment fragment;
        // A cached fragment is reused even if the pager asks for its position again after
        // destroying that page.
        if (fragments.get(pos) != null) {

            fragment = fragments.get(pos);

        } else {

            switch (pos) {

                case 0:
                    // Menu id 0 means none of these pages gets an options menu.
                    fragment = LayoutFragment.create(StandingsListFragment.class, R.layout.fragment_standings, 0);
                    break;
                case 1:
                    fragment = LayoutFragment.create(ResultsFragment.class, R.layout.fragment_results, 0);
                    break;
                case 2:
                    fragment = LayoutFragment.create(ScheduleFragment.class, R.layout.fragment_schedule, 0);
                    break;
                case 3:
                    fragment = LayoutFragment.create(SquadOverviewFragment.class, R.layout.fragment_squad, 0);
                    break;
                default:
                    // getCount only returns 3 or 4, so the pager stays within positions 0 to 3.
                    throw new RuntimeException("Invalid item position " + pos);
            }
            fragments.put(pos, fragment);
        }

        // The flag is added to the arguments set by create, so the layout id stays.
        if (initialPosition > 0) {
            Bundle fragmentArgs = fragment.getArguments();
            fragmentArgs.putBoolean("initial_position", true);
        }

        return fragment;
    }

    /**
     * Overridable source of the state that decides the page count; SecondaryPagerAdapter supplies
     * a different one.
     */
    protected AppState getState() {
        return AppState.getInstance();
    }

    private void updateFragment(Object object) {
        // Only BaseListFragment pages can be updated; any other page is logged and left alone.
        if (object instanceof BaseListFragment) {
            BaseListFragment fragment = (BaseListFragment) object;
            DebugLog.log(this, "getItemPosition", "Updating item " + fragment.getClass().getSimpleName());
            fragment.updateView(refreshing);
        } else {
            DebugLog.log(this, "getItemPosition", "Got non-updatable fragment of type " + object.getClass().getName());
        }
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public void setHeaderOffset(int headerOffset) {
        this.headerOffset = headerOffset;
    }

    /**
     * Takes effect for fragments returned by getItem after this call.
     */
    public void setInitialPosition(int initialPosition) {
        this.initialPosition = initialPosition;
    }
}
