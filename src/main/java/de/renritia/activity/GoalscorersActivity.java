package de.renritia.activity;

import app.fragments.LayoutFragment;
import app.model.Squad;
import app.squad.SquadPlayersActivity2;

// TODO(skeleton): the screen is written by its issue.
public class GoalscorersActivity extends SquadPlayersActivity2<Squad> {
    @Override
    protected Class<? extends LayoutFragment> getFragmentClass() {
        return null;
    }

    @Override
    protected int getListMode() {
        return 0;
    }
}
