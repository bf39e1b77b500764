/*
 * A row in the scanner list. Type 0 holds a scanner and shows its display name; types 1 to 4 hold
 * no scanner and show fixed strings. Each row with a non-zero type is marked selected when it is
 * built, and the list controller uses that mark to stop such rows from being opened or removed.
 */
package app.scanner;

import app.ids.StringIds;
import app.model.SimpleRow;
import app.resources.AndroidResources;
import app.store.ScannerDefinition;

public class ScannerRow2 extends SimpleRow {
    public final int type;
    public final ScannerDefinition scanner;

    public ScannerRow2(ScannerDefinition scanner1, int type2) {
        scanner = scanner1;
        type = type2;
        if (type != 0) {
            setSelected(true);
        }
    }

    public boolean isBlob() {
        // A header or message row has a null scanner, so that case returns false.
        return scanner != null && scanner.isBlob();
    }

    public ScannerDefinition getScanner() {
        return scanner;
    }

    public String getLabel() {
        switch (type) {
            case 0:
                return scanner.getDisplayName();
            case 1:
                return AndroidResources.getString(StringIds.j5);
            case 2:
                return AndroidResources.getString(StringIds.T3);
            case 3:
                return AndroidResources.getString(StringIds.yd);
            case 4:
                return AndroidResources.getString(StringIds.Tf);
            default:
                // Any type outside 0 to 4 shows an empty label.
                return "";
        }
    }

    public int getType() {
        return type;
    }
}
