/*
 * Controls the scanner quote screen. It creates a ScannerQuotesAdapter tied to itself, sets the
 * toolbar title from the loaded scanner and finishes the activity when there are no scanners. Taps
 * on valid rows either select the row or open contract details. Contract details open in the
 * router's current activity class, with a Contract built from the row source and started for a
 * result with CONTRACT_DETAILS_REQUEST. Any exception during a tap is logged and swallowed.
 */
package scanners.quotes;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import atws.activity.base.BaseActivity;

import app.navigation.AppPlatformHolder;
import app.orders.Contract;
import app.scanner.ScannerActivityBase;
import app.scanner.ScannerHost;
import app.scanner.ScannerQuoteTableModel;

import atws.shared.util.RequestCodes;

import scanner.ScannerRow;

import utils.CommonUtils2;

public class ScannerTableController extends ScannerActivityBase<ScannerQuotesAdapter> {

    @Override
    public AdapterView.OnItemClickListener createItemClickListener() {
        return new ItemClickListener();
    }

    @Override
    public void onNoScanners() {
        getActivity().finish();
    }

    @Override
    public void onScannerLoaded() {
        ((BaseActivity) host.getActivity()).getTwsToolbar().setTitleText(scanner.getDisplayName());
    }

    @Override
    public ScannerQuotesAdapter createAdapter(ScannerQuoteTableModel model) {
         return new ScannerQuotesAdapter(getActivity(), model, this);
    }

    public final void openContractDetails(ScannerRow row) {
        Intent intent = new Intent(getActivity(), AppPlatformHolder.getActivityRouter().getCurrentActivity());
        // The contract key is set on the source before the Contract is built from it, so the
        // Contract carries the row's conidEx.
        row.getSource().setContractKey(row.record().getConidEx());
        Contract contract = new Contract(row.getSource());
        intent.putExtra("atws.contractdetails.data", contract);
        getActivity().startActivityForResult(intent, RequestCodes.CONTRACT_DETAILS_REQUEST);
    }

    public class ItemClickListener implements android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView view, View view1, int position, long l) {
            try {
                ScannerQuotesAdapter adapter = getAdapter();
                // The cast assumes every adapter item at a clicked position is a ScannerRow.
                ScannerRow item = (ScannerRow) adapter.getItem(position);
                // Taps on rows whose source is invalid do nothing.
                if (item.getSource().isValid()) {
                    // Enabled, unflagged rows are selected in place; every other valid row opens
                    // contract details.
                    if (item.isEnabled2() && !item.isFlagged()) {
                        if (item.isFlagged()) {
                            adapter.clearSelection();
                            getDetailsTable(ScannerTableController.this).getListView().postInvalidate();
                        } else {
                            // The old selection is cleared and the list redrawn before the tapped
                            // row is selected.
                            adapter.clearSelection();
                            getScannerTable(ScannerTableController.this).getListView().postInvalidate();
                            adapter.selectRow(position);
                        }
                    } else {
                        openDetailsForItem(ScannerTableController.this, item);
                    }
                }
            } catch (Exception e) {
                CommonUtils2.logException(e);
                return;
            }
            return;
        }
    }

    public static void openDetailsForItem(ScannerTableController controller, ScannerRow row) {
        controller.openContractDetails(row);
    }

    /**
     * Both this and getScannerTable return the same host.
     */
    public static ScannerHost getDetailsTable(ScannerTableController controller) {
        return controller.host;
    }

    public static ScannerHost getScannerTable(ScannerTableController controller) {
        return controller.host;
    }
}
