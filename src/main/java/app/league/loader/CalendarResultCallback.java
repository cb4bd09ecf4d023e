package app.league.loader;

import app.display.AppState;

/** Defines the required interface for classes that want to know the result of operations on calendars in background. */
public interface CalendarResultCallback {

    /** The collected state values of the AppState instance belonging to the activity that initiated the tasks. */
    AppState getState();

    /** Calendar data was loaded; the flag tells whether loading succeeded. */
    void onDataLoaded(boolean success);
}
