package app.store;

import java.util.List;

/**
 * An instrument that scanners can run on: its code is the key and its name the value, with the
 * scanner types, locations and filter fields it offers.
 */
public class Instrument extends BaseItem {

    public final List<BaseItem> scannerTypes;
    public final List<ScannerTypeItem> typeItems;
    public final List<ScannerField> fields;

    public Instrument(String code, String name, List<BaseItem> scannerTypes, List<ScannerTypeItem> typeItems, List<ScannerField> fields) {
        super(code, name);
        this.scannerTypes = scannerTypes;
        this.typeItems = typeItems;
        this.fields = fields;
    }

    public String getCode() {
        return getKey();
    }

    public String getName() {
        return getValue();
    }

    public List<BaseItem> getScannerTypes() {
        return scannerTypes;
    }

    public List<ScannerTypeItem> getTypeItems() {
        return typeItems;
    }

    public List<ScannerField> getFields() {
        return fields;
    }
}
