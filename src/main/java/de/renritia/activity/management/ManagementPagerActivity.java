package de.renritia.activity.management;

import android.os.Bundle;
import android.text.TextUtils;

import de.tvoppum.app.R;

import app.fragments.LayoutFragment;
import app.model.ClubManagement;
import app.squad.SquadPagerActivity;
import app.squad2.SquadGymListFragment;
import app.squad2.BoardFragment;
import app.squad2.RefereesFragment;
import app.squad2.ExtendedBoardFragment;

/**
 * Pager of one section of the club management; the extra "section" is the id of the overview
 * button that opened it (squad_button1 board, 2 extended board, 3 referees, 4 gyms).
 */
public class ManagementPagerActivity extends SquadPagerActivity<ClubManagement>
{
    private int getSection()
    {
        return getIntent().getIntExtra("section", R.id.squad_button1);
    }

    @Override
    protected Class<? extends LayoutFragment> getFragmentClass()
    {
        switch (getSection())
        {
            case R.id.squad_button2:
                return ExtendedBoardFragment.class;
            case R.id.squad_button3:
                return RefereesFragment.class;
            case R.id.squad_button4:
                return SquadGymListFragment.class;
            default:
                return BoardFragment.class;
        }
    }

    /**
     * Member and staff pages offer the contact menu, referee pages only the pager items, gym pages
     * the navigation.
     */
    @Override
    protected int getMenuRes()
    {
        switch (getSection())
        {
            case R.id.squad_button3:
                return R.menu.management_pager;
            case R.id.squad_button4:
                return R.menu.management_gyms;
            default:
                return R.menu.squad_staff;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String title = getIntent().getStringExtra("title");
        if (!TextUtils.isEmpty(title))
        {
            setTitle(title);
        }
    }
}
