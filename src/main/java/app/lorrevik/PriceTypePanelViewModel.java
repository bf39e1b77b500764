/*
 * Adds a price-type status label to the price panel, in a regular view and an optional bond view.
 * updateInfoIcon derives a status color from the record's price type, stores whether the label
 * should show and writes the same text to both views. setBondReportVisible then applies that
 * stored visibility to the view that matches the instrument and hides the other one. In snapshot
 * mode the stored visibility is always GONE.
 */
package app.lorrevik;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import atws.activity.contractdetails.PricePanelViewModel;
import atws.shared.util.BaseUIUtil;

import control.Record;

import app.contract3.ContractDescription2;

public class PriceTypePanelViewModel extends PricePanelViewModel {
    public final TextView priceTypeView;
    public final TextView bondPriceTypeView;
    public int priceTypeVisibility = View.GONE;

    public PriceTypePanelViewModel(Activity activity, View contractDetailsRootView, ContractDescription2 conDesc, boolean forComboMode) {
        super(activity, contractDetailsRootView, conDesc, forComboMode);
        priceTypeView = contractDetailsRootView.findViewById(atws.app.R.id.priceTypeS);
        BaseUIUtil.setDescriptionPair(priceTypeView, null, "PRICE_TYPE_S");
        bondPriceTypeView = contractDetailsRootView.findViewById(atws.app.R.id.priceTypeForBondS);
        if (bondPriceTypeView != null) {
            BaseUIUtil.setDescriptionPair(bondPriceTypeView, null, "PRICE_TYPE_S");
        }
    }

    @Override
    public void updateInfoIcon(Record record) {
        super.updateInfoIcon(record);
        // In snapshot mode the visibility becomes GONE and the label text is left as it was.
        if (!snapshotMode) {
            int priceTypeColor = BaseUIUtil.getStatusColor(record, record.getPriceType(), false);
            // The label shows only when the color counts as terminal; this value is stored here
            // and applied only when setBondReportVisible runs.
            priceTypeVisibility = BaseUIUtil.isOrderStatusTerminal(priceTypeColor) ? View.VISIBLE : View.GONE;
            String value = BaseUIUtil.getStatusLabel(priceTypeColor, false);
            priceTypeView.setText(value);
            if (bondPriceTypeView != null) {
                bondPriceTypeView.setText(value);
            }
        } else {
            priceTypeVisibility = View.GONE;
        }
    }

    @Override
    public void setInfoIconVisible(boolean value) {
        super.setInfoIconVisible(value);
        // While the info icon is visible, the price type text is a second tap target for the same
        // info listener.
        priceTypeView.setOnClickListener(value ? infoClickListener : null);
    }

    public void clearPriceType() {
        // In snapshot mode the highlighter restarts from 0 with the snapshot button updater before
        // both labels are emptied.
        if (snapshotMode) priceHighlighter.startFrom(0L, snapshotButtonUpdater);
        priceTypeView.setText("");
        if (bondPriceTypeView != null) bondPriceTypeView.setText("");
    }

    @Override
    public void setBondReportVisible(boolean isBond) {
        // The bond view is used only for a bond and only when that view exists in the layout;
        // otherwise the regular view gets the stored visibility.
        if (isBond && bondPriceTypeView != null) {
            bondPriceTypeView.setVisibility(priceTypeVisibility);
            priceTypeView.setVisibility(View.GONE);
        } else {
            priceTypeView.setVisibility(priceTypeVisibility);
            if (bondPriceTypeView != null) bondPriceTypeView.setVisibility(View.GONE);
        }
    }
}
