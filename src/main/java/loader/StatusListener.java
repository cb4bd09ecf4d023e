package loader;

/** Receives the status of this device's live-ticker rights request. */
public interface StatusListener {
    void onActive();

    void onPending();

    void onForbidden();

    void onNotFound();

    void onError();
}
