/*
 * Tab variant that inflates the GFIS tab layout and applies the bottom-sheet margin to the
 * sections_wrapper view instead of the default sections container; section loading, dividers and
 * dialog handling are inherited unchanged.
 */
package atws.activity.contractdetails4;

import atws.app.R;

/**
 * Contract Details 4.0 / GFIS tab, consists of GFIS sections.
 */
public class ContractDetails4GfisTabFragment extends ContractDetails4TabFragment {

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public String loggerName() {
        return "ContractDetails4GfisTabFragment";
    }

    @Override
    public int getLayout() {
        return R.layout.contract_details_4_tab_gfis;
    }

    @Override
    public int allSectionsContainerId() {
        return R.id.sections_wrapper;
    }
}
