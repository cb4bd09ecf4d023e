package app.fragments;

import de.tvoppum.app.R;

import app.model.Squad;

public class PlayerFragment extends BaseSquadMemberFragment {

	@Override
	protected String buildStats() {
		// The cast assumes the data of the enclosing pager is a Squad.
		Squad team = ((Squad) data);
		StringBuilder html = new StringBuilder();
		
		int played = player.played;

		html.append("<h1>"+getString(R.string.title_stats) + "</h1>");

		// With no games played, only an empty notice is shown and no table is built.
		if (played == 0) {
			html.append(HtmlBuilder.EMPTY_ROW_INFO);
			html.append(HtmlBuilder.EMPTY_TABLE_ROW);
			return html.toString();
			
		} else {
			html.append("<table><tr><th>" + getString(R.string.player_played) + "</th><th>" + getString(R.string.player_starter) + "</th>");
			
			
			if (team.hasStats(Player.GOALS)) html.append("<th>"+ getString(R.string.goals) + "</th>");
			if (team.hasStats(Player.SEVENMETER)) html.append("<th>"+ getString(R.string.seven_plural) + "</th>");
			if (team.hasStats(Player.YELLOW)) html.append("<th>"+ getString(R.string.yellow_plural) + "</th>");
			if (team.hasStats(Player.YELLOW_RED)) html.append("<th>"+ getString(R.string.yellow_red_plural) + "</th>");
			if (team.hasStats(Player.FORMER_TEAM)) html.append("<th>"+ getString(R.string.former_team) + "</th>");
			html.append("</tr>");

			// Played and starter columns appear in every table, while the remaining columns depend
			// on the squad's stats.
			html.append("<tr><td>" + player.played + "</td><td>" + player.starter + "</td>");

			// All possible columns are filled, independently of the contents
			html.append("<td>");
			if (team.hasStats(Player.GOALS)) html.append(Integer.toString(player.goals));
			html.append("</td><td>");
			if (team.hasStats(Player.SEVENMETER)) html.append(player.sevenInfo);
			html.append("</td><td>");
			if (team.hasStats(Player.YELLOW)) html.append(Integer.toString(player.yellow));
			html.append("</td><td>");
			if (team.hasStats(Player.YELLOW_RED)) html.append(Integer.toString(player.yellow_red));
			html.append("</td><td>");
			if (team.hasStats(Player.FORMER_TEAM)) html.append(player.formerTeam);
			html.append("</td>");
			html.append("</tr>");
			html.append(HtmlBuilder.EMPTY_TABLE_ROW);
			html.append("</table>");	
		}
		
		return html.toString();
	}

	
}
