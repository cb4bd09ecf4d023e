package app.navigation;

import androidx.appcompat.app.ActionBar;

/**
 * Switches the action bar between the screen title and a custom view such as the team spinner.
 */
public class NavigationHelper {
    /**
     * Every call goes straight to this action bar, so it must not be null. The title and
     * custom-view flags are independent.
     */
    private final ActionBar actionBar;

    public NavigationHelper(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void setShowTitle(boolean show) {
        actionBar.setDisplayShowTitleEnabled(show);
    }

    public void setCustomView(int layoutRes) {
        // The view stays hidden until setShowCustomView(true) is called.
        actionBar.setCustomView(layoutRes);
    }

    public void setShowCustomView(boolean show) {
        actionBar.setDisplayShowCustomEnabled(show);
    }
}
