/*
 * Defines time-in-force values as code and localized label pairs, with lookup by code or label and
 * equality by code alone. parse and isSupported scan ALL_VALUES in order, and parse falls back to
 * DAY or a new ad hoc value.
 */
package orders;

import app.locale.LocalizedStrings;
import utils.CommonUtils2;

public class TimeInForce {
    /**
     * Uses a space for code and label and is the only predefined value marked unsupported;
     * OrderPresets returns it when no time in force applies.
     */
    public static final TimeInForce NONE = new TimeInForce(" ", " ", false);
    /**
     * Labels are translated once, when the class is initialized.
     */
    public static final TimeInForce DAY = new TimeInForce("DAY", LocalizedStrings.translate(LocalizedStrings.day));
    public static final TimeInForce GTC = new TimeInForce("GTC", LocalizedStrings.translate(LocalizedStrings.gtc));
    public static final TimeInForce GTD = new TimeInForce("GTD", LocalizedStrings.translate(LocalizedStrings.gtd));
    public static final TimeInForce OPG = new TimeInForce("OPG", LocalizedStrings.translate(LocalizedStrings.opg));
    public static final TimeInForce ORTH = new TimeInForce("ORTH", "ORTH");
    public static final TimeInForce USE_ALGO = new TimeInForce("USE_ALGO", "USE_ALGO");
    public static final TimeInForce IOC = new TimeInForce("IOC", LocalizedStrings.translate(LocalizedStrings.ioc));
    public static final TimeInForce PAX = new TimeInForce("PAX", LocalizedStrings.translate(LocalizedStrings.pax));
    public static final TimeInForce DTC = new TimeInForce("DTC", LocalizedStrings.translate(LocalizedStrings.dtc));
    public static final TimeInForce GTX = new TimeInForce("GTX", LocalizedStrings.translate(LocalizedStrings.gtx));
    public static final TimeInForce FOK = new TimeInForce("FOK", LocalizedStrings.translate(LocalizedStrings.fok));
    public static final TimeInForce AUC = new TimeInForce("AUC", LocalizedStrings.translate(LocalizedStrings.auc));

    /**
     * Order decides which entry matches first in parse and isSupported.
     */
    public static final TimeInForce[] ALL_VALUES = new TimeInForce[] {DAY, GTC, GTD, OPG, IOC, DTC, GTX, FOK, AUC, NONE, ORTH, USE_ALGO, PAX};

    public static final TimeInForce[] DAY_GTC = new TimeInForce[] {DAY, GTC};

    public final String code;
    public final String label;
    public final boolean supported;

    public TimeInForce(String code, String label, boolean supported) {
        this.code = code;
        this.label = label;
        this.supported = supported;
    }

    public TimeInForce(String code, String label) {
        this(code, label, true);
    }

    /**
     * Matches an exact code or a case-insensitive label. For example "IOC" returns IOC, while
     * "XYZ" returns DAY, or with adHoc a new supported value whose code and label are both "XYZ".
     */
    public static TimeInForce parse(String value, boolean adHoc) {
        for (TimeInForce tif : ALL_VALUES) {
            if (tif.getCode().equals(value) || tif.getLabel().equalsIgnoreCase(value)) {
                return tif;
            }
        }
        return adHoc ? new TimeInForce(value, value) : DAY;
    }

    /**
     * True for any listed value, NONE included, whatever its supported flag.
     */
    public static boolean isSupported(String code) {
        for (TimeInForce tif : TimeInForce.ALL_VALUES) {
            if (tif.getCode().equals(code) || tif.getLabel().equalsIgnoreCase(code)) {
                return true;
            }
        }
        return false;
    }

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeInForce that = (TimeInForce) o;
        return CommonUtils2.equalStrings(getCode(), that.getCode());
    }

    @Override
    public int hashCode() {
        return code == null ? 0 : code.hashCode();
    }

    @Override
    public String toString() {
        return code + ";supported=" + supported;
    }
}
