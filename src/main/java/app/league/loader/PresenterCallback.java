package app.league.loader;

/** Defines the required interface for classes that want to know when data from the remote web server has arrived. */
public interface PresenterCallback {

    /** The download finished; the flag tells whether the screens have to be reconfigured. */
    void onDataFromServer(boolean changing);
}
