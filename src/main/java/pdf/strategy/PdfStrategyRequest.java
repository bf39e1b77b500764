/*
 * Builds the "PS" strategy scan request. It carries the guide-only flag, the maximum count, the
 * probability basis id, the details flag and the scanner code.
 */
package pdf.strategy;

import app.text.tags.FixTags;
import pdf.PdfProbabilityBasis;

public class PdfStrategyRequest extends PdfRequest {

    public static String type = "PS";

    public PdfStrategyRequest() {
        super(type);
    }

    /**
     * probabilityBasis and scannerType must be non-null, since their id and code are read
     * unconditionally.
     */
    public static PdfStrategyRequest create(boolean onlyGuideStrategy, int maxStrategies, PdfProbabilityBasis probabilityBasis, boolean isDetailed, PdfScannerType scannerType) {
        PdfStrategyRequest request = new PdfStrategyRequest();
        request.addField(FixTags.STRATEGY_FLAG.create(onlyGuideStrategy));
        request.addField(FixTags.STRATEGY_COUNT.create(maxStrategies));
        request.addField(FixTags.PROBABILITY_BASIS.create(probabilityBasis.id()));
        request.addField(FixTags.DETAILS_FLAG.create(isDetailed));
        request.addField(FixTags.SCANNER_TYPE.create(scannerType.getCode()));
        return request;
    }
}
