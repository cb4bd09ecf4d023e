/*
 * Displays a table of player statistics: goals, penalty goals, cards, time penalties and
 * appearances, with "team.name" handed to the adapter as a separate key. The caller supplies the
 * rows and display flags through setData before the view is created. onCreateView then builds a
 * GoalscorersAdapter from them. onSaveInstanceState writes the same fields into the bundle, so a
 * recreated fragment can rebuild the adapter without setData being called again.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.renritia.widget.scrollable.StickyListHeadersListView;
import de.tvoppum.app.R;

import app.model.SportType;
import app.ui.GoalscorersAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class GoalscorersFragment extends Fragment {

    private StickyListHeadersListView listView;
    /**
     * Each row maps the keys listed in onCreateView to their values; the list has to be
     * serializable to be kept in the saved state.
     */
    private ArrayList<HashMap<String, Object>> entries;
    private SportType sport;
    private boolean showAverages;
    private boolean hasCards;
    private boolean hasTimePenalties;
    private boolean hasPenaltyGoals;
    private boolean isGoalsTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_goalscorers, null);

        // Restored values replace whatever setData stored, so after recreation the saved bundle is
        // the source of the data.
        if (savedInstanceState != null) {
            this.entries = (ArrayList<HashMap<String, Object>>) savedInstanceState.getSerializable("entries");
            this.sport = (SportType) savedInstanceState.getSerializable("sport");
            // showAverages is stored and read under the key "isSquad"; the save and restore sides
            // have to use the same key.
            this.showAverages = savedInstanceState.getBoolean("isSquad");
            this.hasCards = savedInstanceState.getBoolean("hasCards");
            this.hasTimePenalties = savedInstanceState.getBoolean("hasTimePenalties");
            this.hasPenaltyGoals = savedInstanceState.getBoolean("hasPenaltyGoals");
            this.isGoalsTab = savedInstanceState.getBoolean("isGoalsTab");
        }

        listView = root.findViewById(R.id.goalscorers_list);

        // The key array and the view-id array pair up by index, e.g. "goalsAverage" fills
        // R.id.goals_average. Adding a column therefore means adding to both arrays at the same
        // position.
        GoalscorersAdapter adapter =
                new GoalscorersAdapter(getContext(),
                    entries,
                    R.layout.fragment_goalscorers_header,
                    R.layout.fragment_goalscorers_row,
                    new String[]{ "place", "name", "goals",
                        "goalsAverage", "goalsPenalty", "goalsPenaltyPercent",
                        "cards", "cardsAverage",
                        "timePenalties", "timePenaltiesAverage",
                        "appearances", "team.name" },
                    new int[]{ R.id.place, R.id.name, R.id.goals, R.id.goals_average,
                        R.id.goalsPenalty, R.id.goalsPenalty_average,
                        R.id.cards, R.id.cards_average,
                        R.id.timePenalties, R.id.timePenalties_average,
                        R.id.appearances, R.id.teamName },
                    "team.name", sport, showAverages,
                    hasCards, hasTimePenalties, hasPenaltyGoals, isGoalsTab);

        listView.setAdapter(adapter);

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("entries", entries);
        outState.putSerializable("sport", sport);
        outState.putBoolean("isSquad", showAverages);
        outState.putBoolean("hasCards", hasCards);
        outState.putBoolean("hasTimePenalties", hasTimePenalties);
        outState.putBoolean("hasPenaltyGoals", hasPenaltyGoals);
        outState.putBoolean("isGoalsTab", isGoalsTab);
    }

    /**
     * Only stores the values and does not touch an existing view, so it has to be called before
     * onCreateView for the data to appear.
     */
    public void setData(ArrayList<HashMap<String, Object>> entries, SportType sport, boolean showAverages,
                        boolean hasCards, boolean hasTimePenalties, boolean hasPenaltyGoals, boolean isGoalsTab) {
        this.entries = entries;
        this.sport = sport;
        this.showAverages = showAverages;
        this.hasCards = hasCards;
        this.hasTimePenalties = hasTimePenalties;
        this.hasPenaltyGoals = hasPenaltyGoals;
        this.isGoalsTab = isGoalsTab;
    }
}
