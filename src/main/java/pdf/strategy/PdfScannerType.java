/*
 * A fixed set of scanner types, each with a translated label and a one-character code, looked up
 * by code when replies are parsed. Each constructor call registers the new instance in a static
 * map under its code, so a later instance with the same code replaces the earlier one in lookups.
 */
package pdf.strategy;

import java.util.HashMap;
import java.util.Map;

import app.locale.LocalizedStrings;

public class PdfScannerType {

    /**
     * Declared before the six constants so the map exists when their constructors register them,
     * since static initializers run in order.
     */
    public static final Map<String, PdfScannerType> m_registry = new HashMap<String, PdfScannerType>();
    public final String m_code;
    public final String m_label;

    /**
     * Labels are translated once, when the class loads.
     */
    public static final PdfScannerType type1 = new PdfScannerType(LocalizedStrings.translate(LocalizedStrings.pnl), "1");
    public static final PdfScannerType type2 = new PdfScannerType(LocalizedStrings.translate(LocalizedStrings.delta), "2");
    public static final PdfScannerType type3 = new PdfScannerType(LocalizedStrings.translate(LocalizedStrings.gamma), "3");
    public static final PdfScannerType type4 = new PdfScannerType(LocalizedStrings.translate(LocalizedStrings.vega), "4");
    public static final PdfScannerType type5 = new PdfScannerType(LocalizedStrings.translate(LocalizedStrings.theta), "5");
    public static final PdfScannerType type6 = new PdfScannerType(LocalizedStrings.translate(LocalizedStrings.rho), "6");

    public PdfScannerType(String label, String code) {
        this.m_code = code;
        this.m_label = label;
        m_registry.put(code, this);
    }

    /**
     * Returns null for an unknown or null code.
     */
    public static PdfScannerType byCode(String key) {
        return m_registry.get(key);
    }

    public String getLabel() {
        return m_label;
    }

    public String getCode() {
        return m_code;
    }
}
