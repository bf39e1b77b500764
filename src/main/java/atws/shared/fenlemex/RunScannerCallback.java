/*
 * Receives the outcome of a scanner run and reports it through the owning RunScannerRequest's
 * callback. A failure logs every reason and reports a fixed localized message instead of the raw
 * reasons. A success packs the owner's scanner id and flag, this server name and the contracts
 * into a ScannerResult.
 */
package atws.shared.fenlemex;

import scanner.ScannerResultCallback;

import store.ScannerResult;

import app.contract3.ComboContract;

import app.ids.StringIds;

import app.resources.AndroidResources;

import utils.CommonUtils2;

import java.util.List;

public class RunScannerCallback implements ScannerResultCallback {

    public final RunScannerRequest owner;

    public final String serverName;

    public RunScannerCallback(RunScannerRequest owner, String serverName) {
        this.owner = owner;
        this.serverName = serverName;
    }

    @Override
    public void onFail(String[] error) {
        final StringBuilder reasons = new StringBuilder();

        reasons.append("runScanner Scanner request fail. Reasons: ");
        // Each reason is followed by a space, so the logged text ends with a trailing space.
        for (String reason : error) {
            reasons.append(reason).append(" ");
        }
        CommonUtils2.logErrorMessage(reasons.toString());

        owner.callback.onError(AndroidResources.getString(StringIds.SCANNER_REQUEST_FAILED));
    }

    @Override
    public void onResult(List<ComboContract> contracts) {
        final ScannerResult result = new ScannerResult(owner.scannerId, serverName, owner.flag, contracts);
        owner.callback.onSuccess(result);
    }

}
