/*
 * Shows the legs of a combo contract inside order entry. Each record update shows or hides the
 * legs view depending on whether the record has related records. For combos, it fills the view
 * using the buy or sell side read from the parent order edit fragment. That parent is looked up
 * once, on the first combo update, and cached until detach.
 */
package atws.impact.orders;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import atws.app.R;
import atws.impact.contractdetails3.sections.ContractDetailsLegsFragment;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.util.BaseUIUtil;

import control.Record;
import control.OrderSide;

/**
 * Displays Legs info in Order Entry for Combo contracts
 */
public class ImpactComboOrderLegsFragment extends ContractDetailsLegsFragment {
    public BaseOrderEditFragment m_orderEitFragment = null;

    @Override
    public void updateUiFromRecordImpl(Record r) {
        // A record counts as a combo when it has at least one related record, so an empty related
        // list hides the legs view.
        boolean isCombo = !r.getRelatedRecords().isEmpty();

        BaseUIUtil.setVisible(m_legsView, isCombo);
        if (isCombo && m_legsView != null) {
            // The parent is resolved lazily. If it is not an order edit fragment, the legs view
            // stays visible but is never populated.
            if (m_orderEitFragment == null) {
                Fragment parentFragment = getParentFragment();
                if (parentFragment instanceof BaseOrderEditFragment) {
                    m_orderEitFragment = (BaseOrderEditFragment) parentFragment;
                }
            }
            if (m_orderEitFragment != null) {
                // The side is a character from the parent fragment, turned into an order side so
                // the legs can be shown for buy or sell.
                m_legsView.populateLegs(r, OrderSide.fromChar(m_orderEitFragment.side()));
            }
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_details_3_legs, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the cached parent makes a reattached fragment look up its current parent again.
        m_orderEitFragment = null;
    }
}
