package app.squad2;

import app.model.Official;

/**
 * Same member pages as the parent, but listing away players instead of home players.
 */
public class SquadStaffFragment extends SquadMembersFragment
{
    @Override
    protected Official[] getMembers()
    {
        return data.awayPlayers;
    }
}
