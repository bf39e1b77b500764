package atws.impact.options.wizard;

import atws.activity.combo.BaseOptionChainDisclaimerBottomSheet;
import atws.app.R;

/**
 * The option chain disclaimer of the Impact build; it shares the dialog id of the other build's
 * option chain disclaimer, so one opt-out covers the same disclaimer.
 */
public class ImpactOptionChainDisclaimerBottomSheet extends BaseOptionChainDisclaimerBottomSheet {
    private static final String TAG = "ImpactOptionChainDisclaimerBottomSheet";

    public static ImpactOptionChainDisclaimerBottomSheet create() {
        return new ImpactOptionChainDisclaimerBottomSheet();
    }

    public static String tag() {
        return TAG;
    }

    @Override
    public int dialogId() {
        return 195;
    }

    @Override
    public int layoutId() {
        return R.layout.option_chain_disclaimer_bottom_sheet;
    }
}
