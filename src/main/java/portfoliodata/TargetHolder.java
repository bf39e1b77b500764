/*
 * Wraps one PdfScannerType as a final target that getTarget returns.
 */
package portfoliodata;

import pdf.strategy.PdfScannerType;

public class TargetHolder {
    public final PdfScannerType _target;

    public TargetHolder(String name, PdfScannerType flowRegistry) {
        this._target = flowRegistry;
    }

    public PdfScannerType getTarget() {
        return this._target;
    }
}
