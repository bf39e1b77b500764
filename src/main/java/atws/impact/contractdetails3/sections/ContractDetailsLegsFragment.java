/*
 * Shows the legs of a contract: the subscription is built at creation from the record in the
 * fragment arguments, and each drawn record shows the legs view only when it has related records.
 */
package atws.impact.contractdetails3.sections;

import android.os.Bundle;
import android.view.View;

import atws.activity.contractdetails.ContractDetailsModel;
import atws.app.R;
import atws.impact.orders.ImpactLegsView;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;

import control.Record;

public class ContractDetailsLegsFragment extends BaseMarketDataFragment<ContractDetailsLegsSubscription> {
  public ImpactLegsView m_legsView;

  @Override
  public void onCreateGuarded(Bundle savedInstanceState) {
    // The subscription is created before any view exists, with its record read from the arguments.
    getOrCreateSubscription();
  }

  @Override
  public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
    // super is not called, so the base class never finds the title view and updateHeader leaves
    // the title text alone.
    m_legsView = view.findViewById(R.id.legs);
  }

  @Override
  public void updateUiFromRecordImpl(Record record) {
    // Example: a record with two related records shows the legs view; one with none hides it.
    boolean visible = !record.getRelatedRecords().isEmpty();
    BaseUIUtil.setVisible(m_legsView, visible);

    if (visible && m_legsView != null) {
      m_legsView.setLegs(record);
    }
  }

  @Override
  public ContractDetailsLegsSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
    Bundle arguments = getArguments();
    if (arguments == null) {
      throw new IllegalArgumentException("Fragment has no arguments");
    }
    return new ContractDetailsLegsSubscription(new ContractDetailsModel(arguments).getRecord(), key);
  }

  @Override
  public boolean isSectionHidden() {
    return false;
  }

  @Override
  public String loggerName() {
    return "ContractDetailsLegsFragment";
  }
}
