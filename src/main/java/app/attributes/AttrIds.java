package app.attributes;

import de.tvoppum.app.R;

/**
 * Theme attributes read when a view's context is wrapped with its theme overlay.
 */
public class AttrIds {
    /**
     * Plain static fields, not constants, so other code can assign different ids.
     */
    public static int theme = R.attr.theme;
    public static int themeOverlay = R.attr.materialThemeOverlay;
}
