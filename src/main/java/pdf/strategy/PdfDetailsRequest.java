/*
 * Holds the "PD" code that the manager uses to recognise strategy details replies.
 */
package pdf.strategy;

public class PdfDetailsRequest extends PdfRequest {

    public static String type = "PD";

    protected PdfDetailsRequest() {
        super(null);
    }
}
