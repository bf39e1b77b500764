/*
 * Same as SdSettings, with no added fields or behavior.
 */
package settings2;

public class SdSettingsBasic extends SdSettings {

    public SdSettingsBasic(String group) {
        super(group);
    }

}
