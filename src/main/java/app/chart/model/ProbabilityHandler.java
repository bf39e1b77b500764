/*
 * Turns a probability reply into ProbabilityEntry objects, one per group of fields that the parser
 * splits on the PROBABILITY tag. It then passes the list or the error text to a
 * ProbabilityListener.
 */
package app.chart.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.text.tags.FixTags;
import app.message.FixFieldMap;
import app.message.FixParser;
import app.message.MessageProxy;
import request.RequestCallback;
import utils.CommonUtils2;

public class ProbabilityHandler extends RequestCallback {

    public static final int[] fieldIds = {FixTags.PROBABILITY.getId()};

    public final ProbabilityListener callback;

    public ProbabilityHandler(ProbabilityListener callback) {
        this.callback = callback;
    }

    @Override
    public void onError(String error) {
        callback.onError(error);
    }

    @Override
    public void onResponse(MessageProxy message) {
        Vector items = FixParser.parseByTags(fieldIds, message.getMessage());
        List<ProbabilityEntry> result = new ArrayList<>(items.size());
        for (Object item : items) {
            FixFieldMap field = (FixFieldMap) item;
            try {
                result.add(new ProbabilityEntry(field));
            } catch (NumberFormatException e) {
                utils.CommonUtils2.logErrorWithCause("Error parsing price probability:" + e, e);
                // A null entry keeps the list aligned with the parsed groups, so listeners must
                // expect null entries.
                result.add(null);
            }
        }

        String error = FixTags.ERROR_TEXT.readFrom2(message.getParsedMessage());
        // A non-empty list is delivered even when error text is present. An empty list is
        // delivered as a result only when there is no error text, so zero groups with error text x
        // give onError(x).
        if (!result.isEmpty() || !CommonUtils2.isNotEmpty(error)) {
            callback.onResult(result);
        } else {
            callback.onError(error);
        }
    }
}
