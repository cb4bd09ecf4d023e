package app.league.loader;

/** Defines the required interface for classes whose views are rebuilt from the loaded data. */
public interface ViewCallback {

    /** The adapters have to be rebuilt from the current data. */
    void resetViews();

    /** The rebuilt views can be shown. */
    void renderViews();
}
