package de.renritia.activity;

import de.tvoppum.app.R;

import app.squad.SquadPagerActivity;

import app.fragments.LayoutFragment;
import app.fragments.SquadStaffFragment;

import app.model.Squad;

/**
 * Staff list of a squad, using the staff menu and SquadStaffFragment.
 */
public class SquadStaffActivity extends SquadPagerActivity<Squad>
{
    @Override
    protected int getMenuRes()
    {
        return R.menu.squad_staff;
    }

    @Override
    protected Class<? extends LayoutFragment> getFragmentClass()
    {
        return SquadStaffFragment.class;
    }
}
