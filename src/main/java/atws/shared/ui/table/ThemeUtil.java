package atws.shared.ui.table;

import android.content.Context;

/**
 * A table row that shows a description text with an exchange line under it.
 */
public interface ThemeUtil {

    String getDescriptionText();

    CharSequence getExchangeText(Context context);
}
