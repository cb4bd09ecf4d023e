package loader;

/** Receives the answer to a live-ticker rights request (LiveTickerAdminTask). */
public interface CreateListener {
    /** The request was stored (200). */
    void onCreated();

    /** The same client asked too shortly before (429). */
    void onRateLimited();

    /** Any other answer, or no connection. */
    void onError();
}
