package pdf.strategy;

import app.text.tags.FixTags;

/**
 * Asks for the market chart again with the user's changes to it applied (or "reset").
 */
public class PdfStrategyUpdateRequest extends PdfRequest {

    public static String type = "PC";

    public PdfStrategyUpdateRequest() {
        super(type);
    }

    public static PdfStrategyUpdateRequest create(String changes) {
        PdfStrategyUpdateRequest request = new PdfStrategyUpdateRequest();
        request.addField(FixTags.PDF_MODIFICATION.create(changes));
        return request;
    }
}
