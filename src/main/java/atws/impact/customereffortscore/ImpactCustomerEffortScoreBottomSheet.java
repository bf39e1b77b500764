/*
 * A customer effort score bottom sheet whose one change from its base class is the header layout
 * resource it returns.
 */
package atws.impact.customereffortscore;

import atws.activity.customereffortscore.BaseCustomerEffortScoreBottomSheet;
import atws.app.R;

public final class ImpactCustomerEffortScoreBottomSheet extends BaseCustomerEffortScoreBottomSheet {
    public int headerLayoutResource() {
        return R.layout.impact_ces_configuration_bottom_sheet_header;
    }
}
