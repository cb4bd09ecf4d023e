package de.renritia.activity;

import de.tvoppum.app.R;

import app.squad.SquadPlayersActivity2;

import app.fragments.LayoutFragment;
import app.fragments.SquadFragment2;

import app.model.Squad;

/**
 * Staff list of a squad, using the staff menu and SquadFragment2.
 */
public class SquadStaffActivity extends SquadPlayersActivity2<Squad>
{
    @Override
    protected int getListMode()
    {
        return R.menu.squad_staff;
    }

    @Override
    protected Class<? extends LayoutFragment> getFragmentClass()
    {
        return SquadFragment2.class;
    }
}
