/*
 * Binds rows of a sticky-header list of games and standings from maps keyed by field names such as
 * "homeTeam.name" or "team.name". getView lets the superclass fill the row, then bindRow looks at
 * which child views the layout contains: a home/guest team pair makes it a game row, handled by
 * bindGameRow with favorite highlighting, logos, a result indicator and optional address, referee
 * and judge rows. A teamName view makes it a standings row, handled by bindStandingRow with
 * colors, logo and a promotion arrow. Optional rows follow AppSettings flags, the compact flag and
 * the font scale read at construction.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.renritia.activity.Application;
import de.tvoppum.app.R;

import java.util.List;
import java.util.Map;

import app.calendar.CalendarUtils;
import app.calendar.DebugLog;
import app.display.AppSettings;
import app.display.BackgroundImages;
import app.model.Score;
import app.model.SportType;

public class ResultsAdapter extends StickyHeaderSimpleAdapter {
	protected Context context;
	/**
	 * When false, the referee row ignores the show_referee_in_calendar setting and depends only on
	 * a referee name being present.
	 */
	private boolean compact;
	/**
	 * Read once in the constructor, so a later font scale change takes effect only in a newly
	 * built adapter; used by updateGamesVisibility.
	 */
	private float fontScale;
	/**
	 * The same list handed to the superclass; bindRow indexes it by adapter position, so the two
	 * must stay in step.
	 */
	List<? extends Map<String, Object>> items;
	private boolean showScore;

	/**
	 * @param showScore True, if a ":" should be shown in rows whose score is empty.
	 */
	public ResultsAdapter(Context context, List<? extends Map<String, Object>> data, int headerLayout, int layout, String[] from, int[] to, String headerKey, boolean compact, boolean showScore) {
		super(context, data, headerLayout, layout, from, to, headerKey);
		this.context = context;
		this.fontScale = context.getResources().getConfiguration().fontScale;
		this.items = data;
		this.compact = compact;
		this.showScore = showScore;
	}

	/**
	 * Initialize display of calendar data.
	 * Set indicator icon for game result, highlight favorite team name
	 */
	private void bindGameRow(View view, TextView home, TextView away, Map<String, Object> item, SportType sport) {
		// The "scores" entry is passed to Score.parse as a string or null; its goal counts decide
		// the indicator in the highlighted branches.
		Score score = Score.parse(CalendarUtils.toStringOrNull(item.get("scores")));

		// Both logos are cleared first so a reused row keeps no old image; only the branches below
		// load a logo again.
		loadTeamLogo(view, home, R.id.homeTeamLogo, null);
		loadTeamLogo(view, away, R.id.guestTeamLogo, null);

		home.setTypeface(Typeface.DEFAULT);
		away.setTypeface(Typeface.DEFAULT);

		// exactly one team name differs from its favorite name
		if (item.get("homeTeam.name").equals(item.get("homeTeam.favoriteName")) != item.get("guestTeam.name").equals(item.get("guestTeam.favoriteName"))) {
			// True when the home name differs from its favorite name, which makes the home team
			// the highlighted one.
			boolean home_favorite = !item.get("homeTeam.name").equals(item.get("homeTeam.favoriteName"));
			TextView favorite = home_favorite ? home : away, other = home_favorite ? away : home;

			favorite.setTextColor(context.getResources().getColor(R.color.text_highlight_games));
			other.setTextColor(Color.BLACK);

			loadTeamLogo(view, favorite, favorite == home ? R.id.homeTeamLogo : R.id.guestTeamLogo, CalendarUtils.toStringOrNull(item.get("group.teamLogo")));

			if (context.getResources().getBoolean(R.bool.text_highlight_games_bold)) {
				favorite.setTypeface(Typeface.DEFAULT_BOLD);
			}

			// Goal difference seen from the highlighted team: a 3:1 home score gives 2 when the
			// home team is highlighted and -2 when the guest is, so the guest case shows LOST.
			int result = (score.homeGoals - score.awayGoals) * (favorite == home ? 1 : -1);

			if (result < 0) {
				setResultIndicator(view, GameResultIndicator.LOST);
			} else if (result == 0) {
				setResultIndicator(view, GameResultIndicator.DRAW_IMPORTANT);
			} else {
				setResultIndicator(view, GameResultIndicator.WON);
			}
		} else if (item.get("homeTeam.name").equals(item.get("homeTeam.favoriteName")) && item.get("guestTeam.name").equals(item.get("guestTeam.favoriteName"))) {
			home.setTextColor(Color.BLACK);
			away.setTextColor(Color.BLACK);

			setResultIndicator(view, GameResultIndicator.FAVORITES);

			int defIndicator;

			// Soccer uses the soccer ball image; any other sport, including SPORT_NONE, uses the
			// handball image.
			switch (sport) {
				case SPORT_SOCCER:
					defIndicator = R.drawable.soccer_ball_clip_art;
				break;

				default:
					defIndicator = R.drawable.handball_ball_clip_art;
				break;
			}

			ImageView game_default = view.findViewById(R.id.game_default);

			if (game_default != null) {
				game_default.setImageResource(defIndicator);
			}
		} else {
			// Remaining case, both names differing from their favorite names: both are highlighted
			// and the indicator can only be draw or won, never lost.
			home.setTextColor(context.getResources().getColor(R.color.text_highlight_games));
			away.setTextColor(context.getResources().getColor(R.color.text_highlight_games));

			if (score.homeGoals == score.awayGoals) {
				setResultIndicator(view, GameResultIndicator.DRAW_IMPORTANT);
			} else {
				setResultIndicator(view, GameResultIndicator.WON);
			}

			// set team ball
			loadTeamLogo(view, home, R.id.homeTeamLogo, CalendarUtils.toStringOrNull(item.get("group.teamLogo")));
			loadTeamLogo(view, away, R.id.guestTeamLogo, CalendarUtils.toStringOrNull(item.get("group.teamLogo")));

			if (context.getResources().getBoolean(R.bool.text_highlight_games_bold)) {
				home.setTypeface(Typeface.DEFAULT_BOLD);
				away.setTypeface(Typeface.DEFAULT_BOLD);
			}
		}
	}

	/**
	 * Binds one data row; which steps run depends on which view ids the inflated layout contains,
	 * so one adapter serves game rows, standings rows and plain rows.
	 */
	private void bindRow(int position, View row) {
		View homeTeam = row.findViewById(R.id.homeTeam);
		View guestTeam = row.findViewById(R.id.guestTeam);

		if (homeTeam != null && guestTeam != null) {
			Map<String, Object> item = items.get(position);
			// A missing group.sport means SPORT_NONE; otherwise the string must exactly match a
			// SportType constant name, or valueOf throws IllegalArgumentException.
			SportType sport = item.get("group.sport") == null ? SportType.SPORT_NONE : SportType.valueOf(CalendarUtils.toStringOrNull(item.get("group.sport")));

			// An empty date shows the no-date text, and when an original date is present it is
			// formatted into the time view.
			if (item.get("date").equals("")) {
				((TextView) row.findViewById(R.id.date)).setText(R.string.detail_no_date);

				if (!"".equals(item.get("originalDate"))) {
					((TextView) row.findViewById(R.id.time)).setText(String.format(Application.getInstance().getString(R.string.detail_original_date), CalendarUtils.toStringOrNull(item.get("originalDate"))));
				}
			}

			updateAddressVisibility(row, R.id.address_row);

            setSportLabel(row, R.id.address_label, sport);
            updateRefereeVisibility(row, R.id.referee_row, CalendarUtils.toStringOrNull(item.get("referee")));
            updateJudgesVisibility(row, R.id.judges_row, CalendarUtils.toStringOrNull(item.get("judges")));
            setSecondaryLabel(row, R.id.judges_label, sport);

			bindGameRow(row, (TextView) homeTeam, (TextView) guestTeam, item, sport);
		}

		// A "score" entry equal to a freshly constructed Score gets ":" as its text, but only when
		// showScore is set.
		if (showScore && new Score().equals(items.get(position).get("score"))) {
			((TextView) row.findViewById(R.id.score)).setText(":");
		}

		// A teamName view marks a standings row; the games column visibility is set before colors
		// and logo.
		View teamName = row.findViewById(R.id.teamName);

		if (teamName != null) {
			updateGamesVisibility(row, R.id.games);
			bindStandingRow((ViewGroup) row, (TextView) teamName, items.get(position));
		}

		// Logs the text only when the whole row view is itself a TextView.
		if (row instanceof TextView) {
			DebugLog.debug(this, "getView", "View text: " + ((TextView) row).getText().toString());
		}
	}

	private void bindStandingRow(ViewGroup row, TextView teamName, final Map<String, Object> item) {
		// As in game rows, a team whose name differs from its favorite name is highlighted and
		// gets the group logo; otherwise the text is black, the stat columns use the lighter color
		// and the logo is cleared.
		if (!item.get("team.name").equals(item.get("team.favoriteName"))) {
			setStandingsColors(row, context.getResources().getColor(R.color.text_highlight_standings), 0);

			loadTeamLogo(row, teamName, R.id.teamLogo, CalendarUtils.toStringOrNull(item.get("group.teamLogo")));
		} else {
			setStandingsColors(row, Color.BLACK, context.getResources().getColor(R.color.text_lighter));
			((ImageView) row.findViewById(R.id.teamLogo)).setImageDrawable(null);
		}

		// Promotion marker "1" shows the up arrow, "2" the down arrow, and any other value clears
		// the background.
		String promotionMarker = CalendarUtils.toStringOrNull(item.get("promotionMarker"));
		View upDown = row.findViewById(R.id.up_down);

		if (promotionMarker.equals("1")) {
			setBackgroundCompat(upDown, context.getResources().getDrawable(R.drawable.up_xml));
		} else if (promotionMarker.equals("2")) {
			setBackgroundCompat(upDown, context.getResources().getDrawable(R.drawable.down_xml));
		} else {
			setBackgroundCompat(upDown, null);
		}
	}

	private TextView findTextView(View row, int id) {
		return ((TextView) row.findViewById(id));
	}

	private void updateHeaderVisibility(View header) {
		if (header.findViewById(R.id.header_teamName) != null) {
			updateGamesVisibility(header, R.id.header_games);
		}
	}

    /**
     * Set appropriate label for the address
     */
    private void setSportLabel(View view, int id, SportType sport) {
        final TextView address = view.findViewById(id);

        if (address != null) {
            CalendarUtils.setTextOrNa(address, CalendarUtils.getAddressLabel(sport), false);
        }
    }

    /**
     * Set appropriate label for the judges
     */
    private void setSecondaryLabel(View view, int id, SportType sport) {
        final TextView secondaryLabel = view.findViewById(id);

        if (secondaryLabel != null) {
            CalendarUtils.setTextOrNa(secondaryLabel, CalendarUtils.getJudgesLabel(sport), false);
        }
    }

    /**
     * Use the deprecated method on versions before API 16
     */
    private void setBackgroundCompat(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT < 16) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

	/**
	 * A color2 of 0 means no secondary color, so games, wins, draws, loses, goals and goal
	 * difference take color as well; place, team name and scores always take color.
	 */
	private void setStandingsColors(View row, int color, int color2) {
		findTextView(row, R.id.place).setTextColor(color);
		findTextView(row, R.id.teamName).setTextColor(color);
		findTextView(row, R.id.games).setTextColor(color2 != 0 ? color2 : color);
		findTextView(row, R.id.wins).setTextColor(color2 != 0 ? color2 : color);
		findTextView(row, R.id.draws).setTextColor(color2 != 0 ? color2 : color);
		findTextView(row, R.id.loses).setTextColor(color2 != 0 ? color2 : color);
		findTextView(row, R.id.goals).setTextColor(color2 != 0 ? color2 : color);
		findTextView(row, R.id.goalDifference).setTextColor(color2 != 0 ? color2 : color);
		findTextView(row, R.id.scores).setTextColor(color);
	}

    /**
     * Load team logo and hide the team name text
     */
    private void loadTeamLogo(View view, TextView team, int id, String impath) {
        ImageView teamLogo = view.findViewById(id);

        // A null or empty path clears the logo and keeps the name text; any other path replaces
        // the name text with the loaded image.
        if (impath == null || impath.equals("")) {
            teamLogo.setImageDrawable(null);
        } else {
            team.setText("");
            teamLogo.setImageBitmap(BackgroundImages.loadBitmap(impath, null));
        }
    }

	/**
	 * States of the result indicator shown in a game row.
	 */
	private enum GameResultIndicator {
		LOST, DRAW_IMPORTANT, WON, FAVORITES
	}

	/**
	 * Set the visibility of the result indicator depending on the game result.
	 */
	private void setResultIndicator(View row, GameResultIndicator indicator) {
		// Each state shows exactly one of the default, won, draw and lost views; game_important is
		// changed only by FAVORITES, which hides it, and DRAW_IMPORTANT, which shows it, so LOST
		// and WON leave it as it was.
		switch (indicator) {
		case LOST:
			setChildVisibility(row, R.id.game_default, View.GONE);
			setChildVisibility(row, R.id.game_won, View.GONE);
			setChildVisibility(row, R.id.game_draw, View.GONE);
			setChildVisibility(row, R.id.game_lost, View.VISIBLE);
			break;
		case WON:
			setChildVisibility(row, R.id.game_default, View.GONE);
			setChildVisibility(row, R.id.game_won, View.VISIBLE);
			setChildVisibility(row, R.id.game_draw, View.GONE);
			setChildVisibility(row, R.id.game_lost, View.GONE);
			break;
		case FAVORITES:
			setChildVisibility(row, R.id.game_default, View.VISIBLE);
			setChildVisibility(row, R.id.game_won, View.GONE);
			setChildVisibility(row, R.id.game_draw, View.GONE);
			setChildVisibility(row, R.id.game_lost, View.GONE);
			setChildVisibility(row, R.id.game_important, View.GONE);
			break;
		case DRAW_IMPORTANT:
			setChildVisibility(row, R.id.game_default, View.GONE);
			setChildVisibility(row, R.id.game_won, View.GONE);
			setChildVisibility(row, R.id.game_draw, View.VISIBLE);
			setChildVisibility(row, R.id.game_lost, View.GONE);
			setChildVisibility(row, R.id.game_important, View.VISIBLE);
			break;
		}
	}

	/**
	 * Missing child views are skipped, so a layout may omit any indicator view.
	 */
	private void setChildVisibility(View row, int id, int visibility) {
		View v = row.findViewById(id);

		if (v != null) {
			v.setVisibility(visibility);
		}
	}

	private void updateAddressVisibility(View row, int id) {
		View address = row.findViewById(id);

		if (address != null) {
			address.setVisibility(AppSettings.getInstance().show_address_in_calendar ? View.VISIBLE : View.GONE);
		}
	}

	private void updateJudgesVisibility(View row, int id, String judges) {
		View judgesRow = row.findViewById(id);

		if (judgesRow != null) {
			// Shown only when the setting is on and the judges string is non-empty.
			judgesRow.setVisibility(AppSettings.getInstance().show_judges_in_calendar && !TextUtils.isEmpty(judges) ? View.VISIBLE : View.GONE);
		}
	}

	private void updateRefereeVisibility(View row, int id, String refereeName) {
		View referee = row.findViewById(id);

		if (referee != null) {
			// Outside compact mode the setting is ignored and a non-empty referee name is enough;
			// with compact=true and the setting off the row is always hidden.
			referee.setVisibility(((AppSettings.getInstance().show_referee_in_calendar || !compact) && !TextUtils.isEmpty(refereeName)) ? View.VISIBLE : View.GONE);
		}
	}

	private void updateGamesVisibility(View row, int id) {
		// The games column is hidden only when the font scale exceeds 1 and the resource integer
		// visibility_standings_goals equals 2; the view with that id must exist.
		if (fontScale > 1 && context.getResources().getInteger(R.integer.visibility_standings_goals) == 2) {
			row.findViewById(id).setVisibility(View.GONE);
		} else {
			row.findViewById(id).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		View view = super.getHeaderView(position, convertView, parent);

		// Only a header whose root id is R.id.header gets the games-column rule, and only if it
		// contains the team name header.
		if (view.getId() == R.id.header) {
			updateHeaderVisibility(view);
		}

		return view;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Positions beyond either the adapter count or the item list yield null in place of a
		// view.
		if (position >= getCount() || position >= items.size()) {
			return null;
		}

		View view = super.getView(position, convertView, parent);

		// Only data rows, with root id R.id.row and a non-empty map, are bound; other views keep
		// what the superclass filled in.
		if (view.getId() == R.id.row && !items.get(position).isEmpty()) {
			bindRow(position, view);
		}

		return view;
	}
}
