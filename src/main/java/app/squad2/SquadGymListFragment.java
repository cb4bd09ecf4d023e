/*
 * Shows the gyms from the club management data as pager pages built from the gym layout. It also
 * handles the navigate menu action for the gym at the current pager position.
 */
package app.squad2;

import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import de.tvoppum.app.R;

import app.calendar.CalendarUtils;
import app.fragments.ViewPagerFragment;
import app.model.Address;
import app.model.Gym;
import app.model.ClubManagement;

/**
 * Pages through the gyms of the management data, one detail page per entry.
 */
public class SquadGymListFragment extends ViewPagerFragment<Gym, ClubManagement>
{
  @Override
  protected Gym[] getMembers()
  {
    return data.gyms;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    // For the navigate action, the current position selects the gym whose address is opened for
    // navigation.
    if(itemId == R.id.action_navigate)
    {
      // Any missing piece (items, the gym, its address, or the activity) makes the navigate
      // action report unhandled.
      if(items ==null)
      {
        return false;
      }
      Gym gym = items[position];
      if(gym==null)
      {
        return false;
      }
      Address address = gym.address;
      if (address == null || address.isEmpty() || getActivity() == null)
      {
        return false;
      }
      // After navigation starts, the call still falls through to the superclass and returns its
      // result.
      CalendarUtils.openNavigation(getActivity(), gym.address);
    }

    // Other menu items go to the superclass unchanged.
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected PageAdapter createPagerAdapter()
  {
    return new GymPagerAdapter(getChildFragmentManager());
  }

  //*****************pager adapter*****************
  private class GymPagerAdapter extends PageAdapter
  {
    GymPagerAdapter(FragmentManager fm)
    {
      super(fm);
    }

    @Override
    protected Class<? extends PageFragment> getPageClass(int position)
    {
      // Every position uses the gym detail page, which reads its gym and image in onCreate.
      return GymDetailFragment.class;
    }

    @Override
    protected int getLayoutRes(int position)
    {
      return R.layout.fragment_squad_gym;
    }
  }
}
