/*
 * Shows the referees from the club management data as pager pages. The base pager fragment asks
 * for the referee array and the adapter. The adapter gives every position the referee detail page
 * class with the squad member layout.
 */
package app.squad2;

import androidx.fragment.app.FragmentManager;

import de.tvoppum.app.R;

import app.fragments.ViewPagerFragment;
import app.model.ClubManagement;
import app.model.Official;

/**
 * Pager over the referees, reusing the member layout but with referee detail pages.
 */
public class RefereesFragment extends ViewPagerFragment<Official, ClubManagement>
{
    @Override
    protected Official[] getMembers()
    {
        return data.referees;
    }

    @Override
    protected PageAdapter createPagerAdapter()
    {
        return new RefereePagerAdapter(getChildFragmentManager());
    }

    //*****************pager adapter*****************
    private class RefereePagerAdapter extends PageAdapter
    {
        RefereePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        protected Class<? extends PageFragment> getPageClass(int position)
        {
            return RefereeDetailFragment.class;
        }

        @Override
        protected int getLayoutRes(int position)
        {
            // The member layout is shared with the board pages.
            return R.layout.fragment_squad_member;
        }
    }
}
