/*
 * Holds three integer resource identifiers for dimension values as constants.
 */
package app.resourceids;

public final class DimensionResourceIds
{
  public static final int dimenFirst = 0x7F07009B;
  public static final int dimenSecond = 0x7F07009C;
  public static final int dimenThird = 0x7F07009D;
}
