package app.squad2;

import app.fragments.SquadMemberFragment;

/**
 * Page of one member of the club management: the squad member page under the name the management
 * pagers use.
 */
public class MemberDetailFragment extends SquadMemberFragment
{
}
