/*
 * Shows the board members of the club management data as pager pages, each one a member detail
 * page built from the squad member layout. The base pager fragment asks this class for the member
 * array and the adapter, and the adapter then gives every position the same page class and layout.
 */
package app.squad2;

import androidx.fragment.app.FragmentManager;

import de.tvoppum.app.R;

import app.fragments.ContactFragment;
import app.model.ClubManagement;
import app.model.Official;

/**
 * Pager over the board members; subclasses change only which array is returned.
 */
public class BoardFragment extends ContactFragment<ClubManagement>
{
  @Override
  protected Official[] getMembers()
  {
    return data.board;
  }

  @Override
  protected PageAdapter createPagerAdapter()
  {
    return new MemberPagerAdapter(getChildFragmentManager());
  }

  //*****************pager adapter*****************
  private class MemberPagerAdapter extends PageAdapter
  {
    MemberPagerAdapter(FragmentManager fm)
    {
      super(fm);
    }

    @Override
    protected Class<? extends PageFragment> getPageClass(int position)
    {
      return MemberDetailFragment.class;
    }

    @Override
    protected int getLayoutRes(int position)
    {
      return R.layout.fragment_squad_member;
    }
  }
}
