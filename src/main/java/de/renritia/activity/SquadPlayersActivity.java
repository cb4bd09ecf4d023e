/*
 * Shows a squad's players through SquadMembersFragment with the players menu, and picks the screen
 * title from the squad's category.
 */
package de.renritia.activity;

import android.os.Bundle;
import android.text.TextUtils;

import de.tvoppum.app.R;

import app.squad.SquadPagerActivity;

import app.fragments.LayoutFragment;
import app.fragments.SquadMembersFragment;

import app.model.Squad;

public class SquadPlayersActivity extends SquadPagerActivity<Squad>
{
    @Override
    protected int getMenuRes()
    {
        return R.menu.squad_players;
    }

    @Override
    protected Class<? extends LayoutFragment> getFragmentClass()
    {
        return SquadMembersFragment.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With no squad, it returns before setting any title.
        if (squad == null)
            return;

        // Category "b", "m" or "w" selects the matching title; an empty, null or other category
        // keeps the generic players title.
        int titleId = R.string.players_title;

        if (!TextUtils.isEmpty(squad.category))
        {
            switch (squad.category)
            {
                case "b":
                    titleId = R.string.players_title_b;
                    break;

                case "m":
                    titleId = R.string.players_title_m;
                    break;

                case "w":
                    titleId = R.string.players_title_w;
                    break;

                default:
                    break;
            }
        }
        setTitle(titleId);
    }
}
