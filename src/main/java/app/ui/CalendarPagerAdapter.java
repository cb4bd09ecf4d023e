/*
 * Supplies a two-page calendar pager: page 0 is a schedule list made by LayoutFragment.create from
 * CalendarListFragment and the schedule layout, and page 1 is a results list from
 * CalendarResultsFragment and the results layout. Page titles come from the application's string
 * resources. Whenever the pager asks for a page's position, a page that is a BaseListFragment is
 * first told to refresh its view.
 */
package app.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import de.renritia.activity.Application;
import de.tvoppum.app.R;

import app.fragments.BaseListFragment;
import app.fragments.CalendarListFragment;
import app.fragments.CalendarResultsFragment;
import app.fragments.LayoutFragment;

public class CalendarPagerAdapter extends FragmentStatePagerAdapter {

  public CalendarPagerAdapter(FragmentManager fm) {
    super(fm);
  }

  @Override
  public int getItemPosition(Object object) {
    // The refresh is a side effect of the position query, so notifyDataSetChanged on this adapter
    // redraws each list page, while the inherited answer keeps pages where they are.
    if (object instanceof BaseListFragment) {
      ((BaseListFragment) object).updateView(true);
    }
    return super.getItemPosition(object);
  }

  @Override
  public CharSequence getPageTitle(int position) {
    switch (position) {
      case 0:
        return Application.getInstance().getString(R.string.action_calendar_preview);
      case 1:
        return Application.getInstance().getString(R.string.action_calendar_review);
    }
    // Only positions 0 and 1 have titles, matching the page count of 2.
    return null;
  }

  @Override
  public Fragment getItem(int position) {
    switch (position) {
      case 0:
        return LayoutFragment.create(CalendarListFragment.class, R.layout.fragment_calendar_schedule, 0);
      case 1:
        return LayoutFragment.create(CalendarResultsFragment.class, R.layout.fragment_calendar_results, 0);
    }
    return null;
  }

  @Override
  public int getCount() {
    return 2;
  }
}
