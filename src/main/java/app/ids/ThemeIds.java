/*
 * Holds a single literal theme number as a compile-time constant.
 */
package app.ids;

public final class ThemeIds
{
  public static final int THEME = 2132017152;
}
