package app.squad2;

import app.model.Official;

/**
 * Same member pages as the parent, but listing the extended board instead of the board.
 */
public class ExtendedBoardFragment extends BoardFragment
{
    @Override
    protected Official[] getMembers()
    {
        // Only the source array differs from the board pages; the pages themselves are the same.
        return data.extendedBoard;
    }
}
