/*
 * Pages through the officials of the loaded squad, each shown as a SquadMemberFragment on the
 * squad member layout, and inherits the contact menu action.
 */
package app.fragments;

import androidx.fragment.app.FragmentManager;

import de.tvoppum.app.R;

import app.model.Official;
import app.model.Squad;

/**
 * Displays a squad's officials in a pager.
 */
public class SquadStaffFragment extends ContactFragment<Squad> {

    @Override
    protected Official[] getMembers() {
        // Without loaded data no members are returned, so setupPager leaves the pager without an
        // adapter.
        if (data != null) {
            return data.officials;
        }
        return null;
    }

    @Override
    protected PagerFragment<Official>.PageAdapter createPagerAdapter() {
        return new SquadPageAdapter(getChildFragmentManager());
    }

    /**
     * Every position uses the same page class and layout.
     */
    private class SquadPageAdapter extends PagerFragment<Official>.PageAdapter {
        SquadPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        protected Class<? extends PageFragment> getPageClass(int position) {
            return SquadMemberFragment.class;
        }

        @Override
        protected int getLayoutRes(int position) {
            return R.layout.fragment_squad_member;
        }
    }
}
