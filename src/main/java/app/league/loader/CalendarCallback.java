package app.league.loader;

import app.display.AppState;

/** Defines the required interface for classes that want to know the result of updating calendar entries in background. */
public interface CalendarCallback {

    /** The collected state values of the AppState instance belonging to the activity that initiated the tasks. */
    AppState getState();

    /** New calendar entries were created. */
    void onCreated();

    /** Old calendar entries were updated. */
    void onUpdated();

    /** Previously existing calendar entries were removed or unlinked. */
    void onDeleted();
}
