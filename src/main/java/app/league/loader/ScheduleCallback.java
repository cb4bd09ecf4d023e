package app.league.loader;

import app.display.AppState;

/** Defines the required interface for classes that want to know the result of the schedule download task from the remote web server. */
public interface ScheduleCallback {

    /** The collected state values of the AppState instance belonging to the activity that initiated the tasks. */
    AppState getState();

    /** HTTP response code from the download was received and data already processed. */
    void onResponse(int responseCode);

    /** The download task was terminated by calling the cancel() method of the AsyncTask class. */
    void onLoadCancelled();
}
