/*
 * Checks and clears the two search-related string extras in a Bundle, using fixed keys. A null
 * bundle reports false and is left alone.
 */
package app.jaltavio.columns;

import android.os.Bundle;

import utils.CommonUtils2;

public class OrdersBundleUtils {

    public static boolean hasConidExchange(Bundle bundle) {
        // Returns true only when the bundle exists and the value is a non-empty string.
        return bundle != null && CommonUtils2.isNotEmpty(bundle.getString("atws.activity.conidExchange"));
    }

    public static boolean hasLocalSearchText(Bundle bundle) {
        return bundle != null && CommonUtils2.isNotEmpty(bundle.getString("atws.selectcontract.local_search_text"));
    }

    public static void clearSearchExtras(Bundle bundle) {
        if (bundle != null) {
            bundle.remove("atws.activity.conidExchange");
            bundle.remove("atws.selectcontract.local_search_text");
        }
    }
}
