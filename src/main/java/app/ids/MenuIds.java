package app.ids;

import atws.app.R;

// Menu resource ids.
public final class MenuIds
{
  public static final int ALERT_CONTEXT_MENU = R.menu.alert_context_menu;
}
