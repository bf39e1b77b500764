package control;

/**
 * Whether the (legacy) menu is shown; AppUiUtil.setLegacyMenu sets it together with the stored
 * SHOW_LEGACY_MENU setting.
 */
public class MenuController {
	private volatile boolean m_menuVisible;

	public void setMenuVisible( boolean visible ) {
		m_menuVisible = visible;
	}
}
