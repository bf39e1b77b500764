package app.telemetry;

import control.Control;

/**
 * Telemetry of the options menu: reports the taps on its entries.
 */
public class OptionsMenuTelemetry {
    public static final OptionsMenuTelemetry instance = new OptionsMenuTelemetry();

    public static final String NAME = "OptionsMenu";

    /**
     * Reports a tap on the button that requests the options trading permission.
     */
    public void reportTradingPermissionTapped() {
        Control.getInstance().getTelemetryManager().trackEvent("c", NAME, "TradingPermission", null);
    }
}
