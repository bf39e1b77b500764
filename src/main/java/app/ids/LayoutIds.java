package app.ids;

public final class LayoutIds
{
  /**
   * Layout resource id read as a plain int.
   */
  public static final int LAYOUT = 2130903041;
}
