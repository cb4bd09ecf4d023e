package app.league.loader;

import java.util.ArrayList;

import app.model.PlayerIndex;
import app.model.TickerEvent;

/** Defines the required interface for classes that want to be informed about the result of downloading live ticker event information
 * in LiveTickerActionsTask from the remote web server. */
public interface LiveTickerActionsListener {

    /* Parameters returned by the callback. */
    void onActionsLoaded(int responseCode, ArrayList<TickerEvent> events, ArrayList<TickerEvent> deletedEvents, PlayerIndex players,
                         int homeScore, int guestScore, int halfHomeScore, int halfGuestScore,
                         int spectators, long timestamp, String timeText, boolean running, boolean hasCommentary, boolean finished);

    /**
     * Called when the task is cancelled instead of onActionsLoaded.
     */
    void onLoadCancelled();
}
