package app.ids;

public final class StyleIds
{
  /**
   * Style resource id read as a plain int.
   */
  public static final int STYLE = 2131755009;
}
