/*
 * Builds a TwsBottomSheetDialogFragment from a Bundle of arguments the caller supplies.
 */
package app.navigation;

import android.os.Bundle;

import atws.shared.ui.TwsBottomSheetDialogFragment;

public interface BottomSheetFactory {


    TwsBottomSheetDialogFragment createSheet(Bundle bundle);
}
