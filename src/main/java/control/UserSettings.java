package control;

/**
 * The user's trading settings for the session. No message in the code carries them yet, so each
 * stays off until one does.
 */
public class UserSettings {
	private boolean decisionMakerEnabled;
	private boolean allocationEnabled;
	private boolean exchangeSwitchEnabled;

	public boolean isDecisionMakerEnabled() {
		return decisionMakerEnabled;
	}

	public boolean isAllocationEnabled() {
		return allocationEnabled;
	}

	public boolean isExchangeSwitchEnabled() {
		return exchangeSwitchEnabled;
	}

	/** Ads the user turned off for the session, by ad id. */
	private final java.util.Set<String> suppressedAds = new java.util.HashSet<>();

	public void suppressAd(String adId) {
		suppressedAds.add(adId);
	}
}
