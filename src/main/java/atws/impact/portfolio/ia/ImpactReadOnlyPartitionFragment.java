/*
 * Read-only partition list for Impact. It has no divider decorations and uses the Impact partition
 * row layout. Combo taps open the conversion dialog when conversion is allowed, while non-combo
 * taps use the base handling.
 */
package atws.impact.portfolio.ia;

import atws.activity.partitions.ReadOnlyPartitionFragment;
import atws.app.R;
import atws.impact.converter.ImpactConversionOptionsBottomSheetDialog;
import control.Control;
import portfolio.Position;

public class ImpactReadOnlyPartitionFragment extends ReadOnlyPartitionFragment {

    @Override
    public void onPositionClickAction(Position position) {
        // A combo tapped while conversion is not allowed fails the inner check as well, so that
        // tap does nothing.
        if (!Control.getInstance().getAllowedFeatures().allowsConversion() || !position.isCombo()) {
	        if (!position.isCombo()) {
	        	super.onPositionClickAction(position);
	        }
        } else {
            ImpactConversionOptionsBottomSheetDialog.newInstance(position.isSuspended()).show(getChildFragmentManager(), "");
        }
    }

    @Override public boolean addDividerItemDecoration() {
        return false;
    }

    @Override
    public int subsectionRowLayout() {
        return R.layout.impact_partition_portfolio_ia_partition_row;
    }
}
