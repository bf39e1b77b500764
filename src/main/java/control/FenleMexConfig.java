package control;

/**
 * The CCP cloud (FenleMex) setup of the session: the cloud is in use when the session's allowed
 * features let the watchlists or the scanners be kept there. A logout with the cloud in use goes through
 * LogoutHelper, so that the cloud's state is dealt with.
 */
public class FenleMexConfig {
	private final Control m_control;

	public FenleMexConfig( Control control ) {
		m_control = control;
	}

	public boolean isInUse() {
		AllowedFeatures features = m_control.getAllowedFeatures();
		return features != null && (features.isCcpWatchlistsAllowed() || features.isCcpScannersAllowed());
	}
}
