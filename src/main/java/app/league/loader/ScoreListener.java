package app.league.loader;

/** Defines the required interface for classes which want to know the result of transmitting score updates via AsyncTask to a server. */
public interface ScoreListener {

    /** The score update was successful. */
    void onSuccess();

    /** A network error happened or the server returned an unexpected status or message. */
    void onError(int errorCode, String errorMessage);

    /** The server returned status "unauthorized" or "forbidden" (401 or 403). */
    void onUnauthorized();

    /** The server returned status "unprocessable"  (422: Entity could not be processed). */
    void onUnprocessable();
}
