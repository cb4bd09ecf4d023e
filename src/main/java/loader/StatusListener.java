package loader;

/** Receives the state of this client's live-ticker rights request (LiveTickerAdminTask). */
public interface StatusListener {
    /** The rights are granted (200). */
    void onActive();

    /** The request waits for approval (202). */
    void onPending();

    /** The request was refused (403). */
    void onForbidden();

    /** This client has made no request (404). */
    void onNotFound();

    /** Any other answer, or no connection. */
    void onError();
}
