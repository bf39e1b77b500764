/*
 * Builds the "PM" market request for a symbol and expiry. The manager sends it when an expiry is
 * chosen for the current symbol.
 */
package pdf.strategy;

import app.text.tags.FixTags;

public class PdfMarketRequest extends PdfRequest {

    public PdfMarketRequest() {
        super("PM");
    }
    
    public static PdfMarketRequest create(String symbol, String expiry, boolean variancePDF) {
        PdfMarketRequest request = new PdfMarketRequest();
        request.addField(FixTags.REQ_SYMBOL.create(symbol));
        request.addField(FixTags.REQ_EXPIRY.create(expiry));
        // The flag field is added only when a variance PDF is asked for; otherwise the message
        // carries no flag at all.
        if(variancePDF) {
            request.addField(FixTags.REQ_FLAG.create(variancePDF));
        }
        return request;
    }
}
