package loader;

/** Receives the answer to a live-ticker rights request. */
public interface CreateListener {
    void onCreated();

    void onRateLimited();

    void onError();
}
