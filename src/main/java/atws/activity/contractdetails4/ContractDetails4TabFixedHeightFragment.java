/*
 * Tab variant that inflates a match-parent layout and returns false from showDividers, so the
 * inherited view setup leaves the sections container without dividers; everything else is
 * inherited.
 */
package atws.activity.contractdetails4;

import atws.app.R;

/**
 * Contract Details 4.0 / Tab fragment with fixed height
 */
public final class ContractDetails4TabFixedHeightFragment extends ContractDetails4TabFragment {

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public String loggerName() {
        return "ContractDetails4TabFixedHeightFragment";
    }

    @Override
    public int getLayout() {
        return R.layout.contract_details_4_tab_match_parent;
    }

    @Override
    public boolean showDividers() {
        return false;
    }
}
