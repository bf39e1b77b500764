package atws.impact.contractdetails3;

import android.view.View;

/**
 * Impact's contract details: the Impact footer stays shown (Global Trader's fragment hides it).
 */
public class ImpactContractDetailsFragment extends ContractDetailsFragment {

    @Override
    public void initFooter(View view) {
        view.setVisibility(View.VISIBLE);
    }
}
