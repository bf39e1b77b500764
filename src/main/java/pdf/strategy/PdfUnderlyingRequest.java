package pdf.strategy;

import app.text.tags.FixTags;

/**
 * Chooses the underlying of the probability lab; an empty symbol leaves it.
 */
public class PdfUnderlyingRequest extends PdfRequest {

    public static String type = "PU";

    public PdfUnderlyingRequest() {
        super(type);
    }

    public static PdfUnderlyingRequest create(String symbol) {
        PdfUnderlyingRequest request = new PdfUnderlyingRequest();
        request.addField(FixTags.REQ_SYMBOL.create(symbol));
        return request;
    }
}
