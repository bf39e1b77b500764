package atws.shared.fyi;

/**
 * Gives the settings screen the loaded configuration and a way to reload it.
 */
public interface FyiSubscription {
    /** Get the FYI configuration data returned by FYI fragment subscription logic.
     * @return FYI configuration data (from Configuration tab).
     */
    FyiSettingsSubscriptionLogic.FyiConfigurationData getMelviRixData();

    /**
     * Refresh FYI configuration content.
     */
    void refresh();
}
