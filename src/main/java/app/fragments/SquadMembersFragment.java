/*
 * Pager of player pages for one squad. Each page is a PlayerFragment inflated from the squad
 * member layout, and the members come from the squad's players array. A menu action opens a
 * single-choice list of all players labelled by number and name, and picking one moves the pager
 * to that page. For a squad of type "w" the menu shows the female variant of the find action
 * instead.
 */
package app.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import de.tvoppum.app.R;

import app.model.Player;
import app.model.Squad;

public class SquadMembersFragment extends ViewPagerFragment<Player, Squad> {

    private void onPlayerSelected(DialogInterface dialog, int which) {

        // The index is checked against the item array before paging; the dialog closes either way.
        if (which < items.length) {
            pager.setCurrentItem(which);
        }

        dialog.dismiss();
    }

    @Override
    protected PageAdapter createPagerAdapter() {
        return new MembersPagerAdapter(getChildFragmentManager());
    }

    @Override
    protected Player[] getMembers() {
        return data != null ? data.players : null;
    }

    private class MembersPagerAdapter extends PageAdapter {

        MembersPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Every position uses the same page class and the same layout.
         */
        @Override
        protected Class<? extends PageFragment> getPageClass(int position) {
            return PlayerFragment.class;
        }

        @Override
        protected int getLayoutRes(int position) {
            return R.layout.fragment_squad_member;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Only type "w" swaps the two actions; other types keep the menu as inflated.
        if (data != null && "w".equals(data.teamType)) {
            menu.findItem(R.id.action_find_player).setVisible(false);
            menu.findItem(R.id.action_find_player_female).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_find_player:
            case R.id.action_find_player_female:

                // With no items, the action is left unhandled.
                if (items == null) {
                    return false;
                }

                // checkedItem starts at the position field, so that entry is preselected in the
                // dialog.
                int checkedItem = position;
                String[] itemArray = new String[items.length];

                for (int i = 0; i < items.length; i++) {
                    // Labels follow the order of items, so the chosen index equals the pager
                    // index. Example: number "7" gives "#7: " followed by the name.
                    itemArray[i] = "#" + items[i].number + ": " + items[i].name;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.player_list);

                builder.setSingleChoiceItems(itemArray, checkedItem, (dialog, which) -> onPlayerSelected(dialog, which));

                builder.setNegativeButton(R.string.dialog_cancel, null);
                builder.create().show();

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
