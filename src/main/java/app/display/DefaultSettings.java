/*
 * Lazily creates one shared AppState, a DefaultSettings whose isEnabled returns false.
 */
package app.display;

public class DefaultSettings extends AppState {

    private static DefaultSettings instance;

    protected DefaultSettings() {
        /* empty */
    }

    public static AppState getDefault() {
        // Created on the first call and reused afterwards.
        if (instance == null) instance = new DefaultSettings();
        return instance;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
