package app.context;

import android.content.Context;

import androidx.appcompat.view.ContextThemeWrapper;

/**
 * A context with a theme overlay on top of its base's theme.
 */
public class ThemeOverlayContext extends ContextThemeWrapper {
    public ThemeOverlayContext(Context base, int themeResId) {
        super(base, themeResId);
    }

    /**
     * The theme resource id given to the constructor, as the wrapper holds it.
     */
    public int getThemeId() {
        return getThemeResId();
    }
}
