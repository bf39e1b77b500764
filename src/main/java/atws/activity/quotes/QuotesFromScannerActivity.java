/*
 * Opens the quotes screen for a scanner's results. createStartIntent packs the scanner's contracts
 * and identity into intent extras, and createFragment passes those extras unchanged to a
 * QuotesFromScannerFragment as its arguments. Backing out reports RESULT_OK to the caller.
 */
package atws.activity.quotes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import atws.app.R;

import app.contract3.ComboContract;

import common.BaseUtils;

import contract.item.QuotePersistentItem;

import java.util.List;

import app.orders.Contract;

import store.ScannerData;

public class QuotesFromScannerActivity extends QuotesSearchActivity {

    public static Intent createStartIntent(Context context, ScannerData scannerData, boolean collapseStack) {
        List<ComboContract> contractList = scannerData.getContracts();
        // Returns null when there is no context or the scanner has no contracts, so callers must
        // check the result before starting the activity.
        if (context != null && contractList != null && contractList.size() > 0) {
            Intent startIntent = new Intent(context, QuotesFromScannerActivity.class);

            Contract[] comboList = new Contract[contractList.size()];

            int pos = 0;
            for (ComboContract cc : contractList) {
                // Each ComboContract becomes a Contract through a QuotePersistentItem, keeping the
                // scanner's order in the array.
                comboList[pos++] = new Contract(new QuotePersistentItem(cc));
            }
            startIntent.putExtra("atws.quotes.contracts", comboList);
            if (BaseUtils.isNotBlank(scannerData.getPageName())) {
                startIntent.putExtra("atws.quotes.pageName", scannerData.getPageName());
            }
            startIntent.putExtra("atws.activity.QuotesFromScannerActivity.scannerId", scannerData.getScannerId());
            startIntent.putExtra("atws.activity.QuotesFromScannerActivity.scannerReadOnly", scannerData.isReadOnly());
            startIntent.putExtra("atws.activity.transparent", true);
            // The collapse flag is put only when requested.
            if (collapseStack) {
                startIntent.putExtra("atws.intent.collapse.stack.on.done", true);
            }
            return startIntent;
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // Set before calling super so the result is already in place when the activity finishes.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public BaseRegularQuotesFragment createFragment() {
        QuotesFromScannerFragment quotesFragment = new QuotesFromScannerFragment();
        quotesFragment.setArguments(getIntent().getExtras());
        return quotesFragment;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_privacy_back;
    }
}
