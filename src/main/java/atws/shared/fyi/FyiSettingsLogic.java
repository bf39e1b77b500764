package atws.shared.fyi;

import android.os.Bundle;

import atws.app.R;

/**
 * FYI settings logic with the default settings factory: a plain container of section rows.
 */
public class FyiSettingsLogic extends BaseFyiSettingsLogic {

    public FyiSettingsLogic(FyiSettingsCallback provider, Bundle args) {
        super(provider, args);
    }

    @Override
    public BaseSettingsFactory createSettings(FyiSettingsCallback provider) {
        return new BaseSettingsFactory(provider, R.layout.simple_setting_fragment);
    }
}
