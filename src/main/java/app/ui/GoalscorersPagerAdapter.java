/*
 * Builds the goalscorer pager by creating a new GoalscorersFragment for each page and handing it
 * the shared item list, the sport and the column flags given to the constructor. The pages differ
 * only in the last setData argument, which is true only for page 0.
 */
package app.ui;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import de.renritia.activity.Application;
import de.tvoppum.app.R;

import java.util.ArrayList;
import java.util.HashMap;

import app.fragments.GoalscorersFragment;
import app.model.SportType;

/**
 * One page without penalty goals or cards, otherwise two: page 0 for goals, page 1 for penalties.
 */
public class GoalscorersPagerAdapter extends FragmentStatePagerAdapter {
	private boolean showAverages;
	private boolean showGoalsPenalty;
	private boolean showCards;
	private boolean showTimePenalties;
	private ArrayList<HashMap<String, Object>> items;
	private SportType sport;

	public GoalscorersPagerAdapter(FragmentManager fm, ArrayList<HashMap<String, Object>> items, SportType sport, boolean showAverages, boolean showGoalsPenalty, boolean showCards, boolean showTimePenalties) {
		super(fm);

		this.items = items;
		this.sport = sport;
		this.showAverages = showAverages;
		this.showGoalsPenalty = showGoalsPenalty;
		this.showCards = showCards;
		this.showTimePenalties = showTimePenalties;
	}

	@Override
	public int getCount() {
		// Example: showGoalsPenalty=false and showCards=false give a single page;
		// showTimePenalties alone never adds a second one.
		return (showGoalsPenalty || showCards) ? 2 : 1;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
			case 0:
				return Application.getInstance().getString(R.string.action_goalscorers_goals);
			case 1:
				return Application.getInstance().getString(R.string.action_goalscorers_penalties);
		}

		return null;
	}

	@Override
	public Fragment getItem(int position) {
		// Each call builds a fresh fragment from the adapter's fields; every page receives the
		// same items list object, which this adapter does not copy.
		GoalscorersFragment goalscorers = new GoalscorersFragment();
		goalscorers.setData(items, sport, showAverages, showCards, showTimePenalties, showGoalsPenalty, position == 0);

		return goalscorers;
	}
}
