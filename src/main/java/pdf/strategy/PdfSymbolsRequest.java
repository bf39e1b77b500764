package pdf.strategy;

import java.util.List;

import app.text.tags.FixTags;
import utils.CommonUtils2;

/**
 * Asks for the performance of the given strategies at one expiry.
 */
public class PdfSymbolsRequest extends PdfRequest {

    public static String type = "PP";

    public PdfSymbolsRequest() {
        super(type);
    }

    public static PdfSymbolsRequest create(List<String> strategyIds, PdfScannerType scannerType, String expiry) {
        PdfSymbolsRequest request = new PdfSymbolsRequest();
        request.addField(FixTags.STRATEGY_ID.create(CommonUtils2.joinList(strategyIds, ",")));
        request.addField(FixTags.SCANNER_TYPE.create(scannerType.getCode()));
        request.addField(FixTags.REQ_EXPIRY.create(expiry));
        return request;
    }
}
