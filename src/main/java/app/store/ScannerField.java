package app.store;

import java.util.List;

/**
 * A filter field of a scanner: free text, or a choice among options when it has any.
 */
public class ScannerField extends ConidExchange {

    /**
     * Null for a free text field.
     */
    public final List<BaseItem> options;
    public final int defaultIndex;

    public ScannerField(String key, String value, ExchangeType type, List<BaseItem> options, int defaultIndex) {
        super(key, value, type);
        this.options = options;
        this.defaultIndex = defaultIndex;
    }

    public List<BaseItem> getOptions() {
        return options;
    }

    /**
     * The option selected until the user picks another.
     */
    public int getDefaultIndex() {
        return defaultIndex;
    }
}
