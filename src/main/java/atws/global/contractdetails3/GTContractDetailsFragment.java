/*
 * Contract details screen that always hides its footer view.
 */
package atws.global.contractdetails3;

import android.view.View;

import atws.impact.contractdetails3.ContractDetailsFragment;

public class GTContractDetailsFragment extends ContractDetailsFragment {

  @Override
  public void initFooter(View view) {
    view.setVisibility(View.GONE);
  }

}
