/*
 * Decides which optional statistic columns to show for a set of players; a column turns on as soon
 * as any one player has data for it. Penalty goals and cards count only when their text is not
 * null, "0/0" or "-/-", and time penalties only when above zero.
 */
package app.model;

import java.io.Serializable;

public class StatsColumnVisibility implements Serializable {
    public boolean hasGoalsPenalty;
    public boolean hasCards;
    public boolean hasTimePenalties;
    public PlayerStats [] players;

    public StatsColumnVisibility(PlayerStats [] players) {
        this.players = players;
        detectColumns();
    }

    private void detectColumns() {
        for (PlayerStats player : players){
            if (player.goalsPenalty != null && !player.goalsPenalty.equals("0/0") && !player.goalsPenalty.equals("-/-")){
                hasGoalsPenalty = true;
            }
            if (player.cards != null && !player.cards.equals("0/0") && !player.cards.equals("-/-")){
                hasCards = true;
            }
            if (player.timePenalties > 0){
                hasTimePenalties = true;
            }
        }
    }

}
