/*
 * Holds a literal style number and the generated id of the toolbar title style.
 */
package app.ids;

import atws.app.R;

public final class StyleIds
{
  public static final int STYLE = 2131755009;
  public static final int TwsToolbarTitle = R.style.TwsToolbarTitle;
}
