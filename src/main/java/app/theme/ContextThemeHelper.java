/*
 * Wraps a context in a theme overlay read from view attributes. The overlay style comes from the
 * theme overlay attribute, with the given default style attribute and resource as fallbacks. A
 * theme set through the platform or custom theme attribute is then applied on top. When no overlay
 * style is found, or the context is already an overlay with that style id, the context is returned
 * unchanged.
 */
package app.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import app.attributes.AttrIds;
import app.context.ThemeOverlayContext;

public class ContextThemeHelper
{
  private static final int[] themeAttrs      = new int[]{android.R.attr.theme, AttrIds.theme};
  private static final int[] overlayAttrs    = new int[]{AttrIds.themeOverlay};

  private static int readThemeOverlayId(Context context, AttributeSet attrs)
  {
    TypedArray themeAttrArray  = context.obtainStyledAttributes(attrs, themeAttrs);
    // Index 0 holds the platform theme and index 1 the custom one, and 0 means unset. The platform
    // theme wins, so platform 0 and custom X gives X.
    int        platformThemeId = themeAttrArray.getResourceId(0, 0);
    int        customThemeId   = themeAttrArray.getResourceId(1, 0);
    themeAttrArray.recycle();
    return platformThemeId == 0?customThemeId:platformThemeId;
  }

  private static int readStyleId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    TypedArray overlayAttrArray = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
    int        overlayStyleId   = overlayAttrArray.getResourceId(0, 0);
    overlayAttrArray.recycle();
    return overlayStyleId;
  }

  public static Context wrapWithOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    int overlayStyleId = readStyleId(context, attrs, defStyleAttr, defStyleRes);
    boolean alreadyWrapped = context instanceof ThemeOverlayContext && ((ThemeOverlayContext)context).getThemeId() == overlayStyleId;
    if(overlayStyleId != 0 && !alreadyWrapped)
    {
      Context overlayContext = new ThemeOverlayContext(context, overlayStyleId);
      int customOverlayId = readThemeOverlayId(context, attrs);
      // The theme read from the original attributes is forced on top of the overlay style,
      // replacing any values they share.
      if(customOverlayId != 0)
          overlayContext.getTheme().applyStyle(customOverlayId, true);
      return overlayContext;
    }
    return context;
  }
}
