/*
 * Extends the striped table adapter so header and data rows show only the goal, penalty, card,
 * time-penalty and appearance columns chosen by the constructor flags. getHeaderView and getView
 * apply the same rules to parallel sets of view ids, which keeps data columns aligned with their
 * headers. With showGoals set, goals and optionally penalty goals are shown; without it, those are
 * hidden and cards and, for sports other than soccer, time penalties appear instead. Average
 * columns need showAverages in every mode, and the header also picks a soccer-specific penalty
 * label.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.tvoppum.app.R;

import java.util.List;
import java.util.Map;

import app.model.SportType;

public class GoalscorersAdapter extends StripedAdapter {
	private boolean showAverages;
	private boolean showCards;
	private boolean showGoals;
	private boolean showGoalsPenalty;
	private boolean showTimePenalties;
	/**
	 * Chooses the penalty header label and suppresses the time-penalty columns for soccer.
	 */
	private SportType sport;

	public GoalscorersAdapter(Context context, List<? extends Map<String, Object>> data, int headerLayout, int layout, String[] from, int[] to, String headerKey, SportType sport, boolean showAverages, boolean showCards, boolean showTimePenalties, boolean showGoalsPenalty, boolean showGoals) {
		super(context, data, headerLayout, layout, from, to, headerKey);

		this.sport = sport;
		this.showAverages = showAverages;
		this.showTimePenalties = showTimePenalties;
		this.showCards = showCards;
		this.showGoalsPenalty = showGoalsPenalty;
		this.showGoals = showGoals;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View view = super.getHeaderView(position, convertView, parent);

		View headerGoals = view.findViewById(R.id.header_goals);
		View headerGoalsAverage = view.findViewById(R.id.header_goals_average);
		TextView headerPenalty = view.findViewById(R.id.header_goalsPenalty);
		View headerPenaltyAverage = view.findViewById(R.id.header_goalsPenalty_average);
		View headerCards = view.findViewById(R.id.header_cards);
		View headerCardsAverage = view.findViewById(R.id.header_cards_average);
		View headerTime = view.findViewById(R.id.header_timePenalties);
		View headerTimeAverage = view.findViewById(R.id.header_timePenalties_average);
		View headerAppearances = view.findViewById(R.id.header_appearances);

		// Goal columns depend only on showGoals here; the penalty-goal average needs both
		// showAverages and showGoalsPenalty.
		if (!showGoals) {
			headerGoals.setVisibility(View.GONE);
			headerGoalsAverage.setVisibility(View.GONE);

			headerPenalty.setVisibility(View.GONE);
			headerPenaltyAverage.setVisibility(View.GONE);
		} else {
			headerGoals.setVisibility(View.VISIBLE);
			headerGoalsAverage.setVisibility(showAverages ? View.VISIBLE : View.GONE);

			headerPenalty.setVisibility(showGoalsPenalty ? View.VISIBLE : View.GONE);
			headerPenaltyAverage.setVisibility(showAverages && showGoalsPenalty ? View.VISIBLE : View.GONE);
		}

		// Card and time columns are reset to hidden on every call, so the result never depends on
		// the visibility a reused header view carried in; they are reopened below only outside
		// goals mode.
		headerCards.setVisibility(View.GONE);
		headerCardsAverage.setVisibility(View.GONE);

		headerTime.setVisibility(View.GONE);
		headerTimeAverage.setVisibility(View.GONE);

		if (showCards) {
			// Cards appear only when showGoals is false: showCards=true with showGoals=true hides
			// both card columns, while showGoals=false and showAverages=false shows cards without
			// their average.
			headerCards.setVisibility(showGoals ? View.GONE : View.VISIBLE);
			headerCardsAverage.setVisibility(showGoals || !showAverages ? View.GONE : View.VISIBLE);
		}

		// Soccer never gets time-penalty columns, whatever showTimePenalties says.
		if (showTimePenalties && sport != SportType.SPORT_SOCCER) {
			headerTime.setVisibility(showGoals ? View.GONE : View.VISIBLE);
			headerTimeAverage.setVisibility(showGoals || !showAverages ? View.GONE : View.VISIBLE);
		}

		// The appearances column may be absent from the layout and is then skipped; the other ids
		// are used without a null check, so the header layout must contain them.
		if (headerAppearances != null) {
			headerAppearances.setVisibility(!showAverages ? View.GONE : View.VISIBLE);
		}

		int penaltyLabel;

		// Soccer gets its own penalty-goal label; every other sport uses the general one.
		switch (sport) {
			case SPORT_SOCCER:
				penaltyLabel = R.string.list_goalscorers_goalsPenalty_soccer;
				break;

			default:
				penaltyLabel = R.string.list_goalscorers_goalsPenalty;
				break;
		}

		headerPenalty.setText(penaltyLabel);

		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Same visibility rules as getHeaderView, applied to the row ids that correspond to the
		// header ids; these ids must also exist in the row layout, except appearances.
		View view = super.getView(position, convertView, parent);

		View goals = view.findViewById(R.id.goals);
		View goalsAverage = view.findViewById(R.id.goals_average);
		View goalsPenalty = view.findViewById(R.id.goalsPenalty);
		View goalsPenaltyAverage = view.findViewById(R.id.goalsPenalty_average);
		View cards = view.findViewById(R.id.cards);
		View cardsAverage = view.findViewById(R.id.cards_average);
		View time = view.findViewById(R.id.timePenalties);
		View timeAverage = view.findViewById(R.id.timePenalties_average);
		View appearances = view.findViewById(R.id.appearances);

		if (!showGoals) {
			goals.setVisibility(View.GONE);
			goalsAverage.setVisibility(View.GONE);

			goalsPenalty.setVisibility(View.GONE);
			goalsPenaltyAverage.setVisibility(View.GONE);
		} else {
			goals.setVisibility(View.VISIBLE);
			goalsAverage.setVisibility(showAverages ? View.VISIBLE : View.GONE);

			goalsPenalty.setVisibility(showGoalsPenalty ? View.VISIBLE : View.GONE);
			goalsPenaltyAverage.setVisibility(showAverages && showGoalsPenalty ? View.VISIBLE : View.GONE);
		}

		cards.setVisibility(View.GONE);
		cardsAverage.setVisibility(View.GONE);

		time.setVisibility(View.GONE);
		timeAverage.setVisibility(View.GONE);

		if (showCards) {
			cards.setVisibility(showGoals ? View.GONE : View.VISIBLE);
			cardsAverage.setVisibility(showGoals || !showAverages ? View.GONE : View.VISIBLE);
		}

		if (showTimePenalties && sport != SportType.SPORT_SOCCER) {
			time.setVisibility(showGoals ? View.GONE : View.VISIBLE);
			timeAverage.setVisibility(showGoals || !showAverages ? View.GONE : View.VISIBLE);
		}

		if (appearances != null) {
			appearances.setVisibility(!showAverages ? View.GONE : View.VISIBLE);
		}

		return view;
	}
}
