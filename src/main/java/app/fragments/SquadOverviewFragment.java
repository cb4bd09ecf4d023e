/*
 * Overview tab for the current team's squad. It reads the squad from the host TeamTabsActivity's
 * state, fills the description, trainings and contact sections, and shows links for staff, players
 * and goalscorers. The base updateView handles the image and, on full updates, calls
 * updateSections and updateSeparators. This class's updateView then toggles the empty-favorites
 * notice. A separator appears only between two sections that both have text.
 */
package app.fragments;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.tvoppum.app.R;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;
import app.model.Squad;
import app.squad.TeamTabsActivity;

public class SquadOverviewFragment extends SquadFragment<Squad> {

    /**
     * Looks up the TextView and its header string; setSectionText then hides the section if it is
     * empty.
     */
    private void setSection(int resource, int stringRes, String text) {

        if (view == null) {
            return;
        }

        TextView textView = view.findViewById(resource);
        super.setSectionText(textView, getString(stringRes), text);
    }

    /**
     * These helpers return false while no squad is loaded, so their sections stay hidden.
     */
    private boolean hasGoalscorers() {
        return squad != null && squad.hasGoalscorers();
    }

    private boolean hasPlayers() {
        return squad != null && squad.hasPlayers();
    }

    private boolean hasStaff() {
        return squad != null && squad.hasStaff();
    }

    // To be called from parent class
    @Override
    protected Squad loadSquad() {

        // Returns null when the fragment is detached, which makes both updateView methods stop
        // early.
        if (getActivity() == null) {
            DebugLog.log(this, "update", "Fragment is currently not attached to activity");
            return null;
        }

        return ((TeamTabsActivity) getActivity()).getState().squadData.getSquad();
    }

    @Override
    protected void updateSeparators() {

        if (view == null) {
            return;
        }

        View separator1 = view.findViewById(R.id.squad_separator_1);
        View separator2 = view.findViewById(R.id.squad_separator_2);

        // Both separators are reset first, then turned on pair by pair. Separator 1 shows for
        // description with trainings, and separator 2 for trainings with contact. Example:
        // description and contact without trainings show separator 1 and hide separator 2.
        separator1.setVisibility(View.GONE);
        separator2.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(squad.description) && !TextUtils.isEmpty(squad.trainings)) {
            separator1.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(squad.trainings) && !TextUtils.isEmpty(squad.contact)) {
            separator2.setVisibility(View.VISIBLE);
        }

        if (!TextUtils.isEmpty(squad.description) && !TextUtils.isEmpty(squad.contact)) {
            separator1.setVisibility(View.VISIBLE);
        }

        setSection(R.id.squad_description, R.string.squad_description, squad.description);
        setSection(R.id.squad_trainings, R.string.squad_trainings, squad.trainings);
        setSection(R.id.squad_contact, R.string.squad_contact, squad.contact);
    }

    @Override
    public void updateView(boolean updateList) {
        // The base call handles the image and, on full updates, the sections; this method only
        // adds the favorites notice.
        super.updateView(updateList);

        DebugLog.log(this, "update", "Updating view content");

        if ((squad = loadSquad()) == null) {
            return;
        }

        if (view == null) {
            return;
        }

        View frag_squad_empty_view = view.findViewById(R.id.info_nosquad_favorites);
        frag_squad_empty_view.setVisibility(
                squad.favoritesEmpty
                        ? View.VISIBLE
                        : View.GONE
        );

        DebugLog.log(this, "update", "Finished updating view content");
    }

    @Override
    public void updateSections() {

        if (view == null) {
            return;
        }

        View frag_squad_staff = view.findViewById(R.id.squad_staff);
        View frag_squad_players = view.findViewById(R.id.squad_players);
        View frag_squad_gscorer = view.findViewById(R.id.squad_goalscorers);

        if (hasStaff()) {
            frag_squad_staff.setVisibility(View.VISIBLE);
        }

        else {
            frag_squad_staff.setVisibility(View.GONE);
        }

        if (hasPlayers()) {

            // The defaults are the generic players string and the male icon. Types "b" and "m"
            // change only the string, "w" also switches to the female icon, and any other type
            // keeps the defaults.
            int resId = R.string.squad_players;
            int imageId = R.drawable.ic_circled_user_male_black_36dp;

            if (!TextUtils.isEmpty(squad.teamType)) {
                switch (squad.teamType) {
                    case "b":
                        resId = R.string.squad_players_b;
                        break;
                    case "w":
                        resId = R.string.squad_players_w;
                        imageId = R.drawable.ic_circled_user_female_black_36dp;
                        break;
                    case "m":
                        resId = R.string.squad_players_m;
                        break;
                }
            }

            TextView frag_squad_players_link = frag_squad_players.findViewById(R.id.squad_players_link);
            ImageView frag_squad_players_icon = frag_squad_players.findViewById(R.id.squad_players_icon);
            // The chosen string is a format filled with the player count; for example, 15 players
            // fill it with 15.
            frag_squad_players_link.setText(String.format(CalendarUtils.getDefaultLocale(), getString(resId), squad.players.length));
            frag_squad_players_icon.setImageResource(imageId);

            frag_squad_players.setVisibility(View.VISIBLE);
        }

        else {
            frag_squad_players.setVisibility(View.GONE);
        }

        if (hasGoalscorers()) {
            frag_squad_gscorer.setVisibility(View.VISIBLE);
        } else {
            frag_squad_gscorer.setVisibility(View.GONE);
        }
    }

}
