package app.res;

import de.tvoppum.app.R;

/** Resource ID constants. */
public final class ResIds {
    // style resource ID
    public static final int id = R.style.FBRSTheme;
}
