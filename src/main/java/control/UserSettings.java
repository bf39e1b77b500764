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
}
