package atws.shared.fyi;

import android.os.Bundle;
import android.view.ViewGroup;

/**
 * Logic of the FYI settings screen: the screen's settings factory builds the section views from
 * the loaded configuration.
 */
public abstract class BaseFyiSettingsLogic {
    private final FyiSettingsCallback m_provider;
    private final BaseSettingsFactory m_settingsFactory;

    public BaseFyiSettingsLogic(FyiSettingsCallback provider, Bundle savedInstanceState) {
        m_provider = provider;
        m_settingsFactory = createSettings(provider);
    }

    public abstract BaseSettingsFactory createSettings(FyiSettingsCallback provider);

    public FyiSettingsCallback provider() {
        return m_provider;
    }

    /**
     * Replaces the content of the container with the views of the sections.
     */
    public void showSettings(ViewGroup container, FyiSettingsSubscriptionLogic.FyiConfigurationData data, BaseSettingsFactory.SettingsItemListener listener) {
        container.removeAllViews();
        container.addView(m_settingsFactory.createView(container, data, listener));
    }
}
