/*
 * Customer effort score bottom sheet that differs from its base only in the header layout resource
 * it returns.
 */
package atws.activity.customereffortscore;

import atws.app.R;

public final class CustomerEffortScoreBottomSheet extends BaseCustomerEffortScoreBottomSheet {

    @Override
    public int headerLayoutResource() {
        return R.layout.ces_configuration_bottom_sheet_header;
    }
}
