package de.renritia.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import de.renritia.widget.PagerSlidingTabStrip;
import de.tvoppum.app.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;
import app.fragments.LayoutFragment;
import app.model.Player;
import app.model.PlayerStats;
import app.model.SportType;
import app.model.Squad;
import app.model.StatsColumnVisibility;
import app.model.Team;
import app.squad.SquadPagerActivity;
import app.ui.GoalscorersPagerAdapter;

/**
 * Goalscorer statistics of a squad: one or two tabs (goals, penalties) of tables grouped by team,
 * the squad's own team first.
 */
public class GoalscorersActivity extends SquadPagerActivity<Squad> {

    @Override
    protected Class<? extends LayoutFragment> getFragmentClass() {
        return GoalscorersPagesFragment.class;
    }

    @Override
    protected int getMenuRes() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.squad_goalscorers);
    }

    /**
     * The tabs and pager of the goalscorer tables, filled from the host's squad.
     */
    public static class GoalscorersPagesFragment extends LayoutFragment {

        @Override
        protected int getDefaultLayout() {
            return R.layout.fragment_goalscorers_pager;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            Squad squad = ((GoalscorersActivity) getActivity()).squad;
            PlayerStats[] players = squad.goalscorers != null ? squad.goalscorers : new PlayerStats[0];

            // Sorts the players (own team first, goals descending) and numbers them per team
            PlayerStats.assignPlaces(players, getOwnTeam(players));

            ArrayList<HashMap<String, Object>> entries = new ArrayList<>();

            for (PlayerStats player : players) {
                entries.add(CalendarUtils.collectFieldValues(player, PlayerStats.FIELDS));
            }

            StatsColumnVisibility columns = new StatsColumnVisibility(players);

            DebugLog.log(this, "onCreateView", "Goalscorers: " + players.length + ", penalty goals: " + columns.hasGoalsPenalty
                    + ", cards: " + columns.hasCards + ", time penalties: " + columns.hasTimePenalties);

            // Averages and appearances belong to a squad's table; the goals page shows penalty
            // goals, the penalties page cards and time penalties, each only where figures exist.
            ViewPager pager = view.findViewById(R.id.pager);
            pager.setAdapter(new GoalscorersPagerAdapter(getChildFragmentManager(), entries, getSport(squad), true,
                    columns.hasGoalsPenalty, columns.hasCards, columns.hasTimePenalties));

            PagerSlidingTabStrip tabs = view.findViewById(R.id.tabs);
            tabs.setShouldExpand(true);
            tabs.setViewPager(pager);

            return view;
        }

        /**
         * The club's own team is the one the loading gave a favourite name that differs from its
         * name; null if none.
         */
        private static Team getOwnTeam(PlayerStats[] players) {
            for (PlayerStats player : players) {
                if (player.team != null && !player.team.name.equals(player.team.favoriteName)) {
                    return player.team;
                }
            }
            return null;
        }

        /**
         * The sport of the squad's group, taken from its first player or official.
         */
        private static SportType getSport(Squad squad) {
            Player[][] members = { squad.players, squad.officials };

            for (Player[] list : members) {
                if (list != null && list.length > 0 && list[0].team != null) {
                    return list[0].team.sport;
                }
            }
            return SportType.SPORT_NONE;
        }
    }
}
