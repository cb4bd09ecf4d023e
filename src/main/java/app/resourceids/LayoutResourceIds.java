/*
 * Holds one integer resource identifier for a layout as a constant.
 */
package app.resourceids;

public final class LayoutResourceIds
{
  public static final int layoutResId = 0x7F0402E0;
}
