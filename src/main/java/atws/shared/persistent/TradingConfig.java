package atws.shared.persistent;

/**
 * The device's trading restriction, as the shared storage keeps it: it is enabled while the device
 * logs in read-only (the read-only login is turned on, with its stored read-only user), where no
 * order can be sent. Clearing the read-only login turns it off.
 */
public class TradingConfig {

    public boolean isEnabled() {
        return TwsPersistentSettings.instance.isEnableReadOnlyLogin();
    }
}
