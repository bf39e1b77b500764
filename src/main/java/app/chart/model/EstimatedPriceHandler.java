/*
 * Turns the reply to an estimated price request into a call on an EstimatedPriceListener. When
 * both bounds are present, onRange gets the raw strings; otherwise the reply's error text goes to
 * onError.
 */
package app.chart.model;

import app.text.tags.FixTags;
import app.message.FixFieldMap;
import app.message.MessageProxy;
import request.RequestCallback;
import utils.CommonUtils2;

public class EstimatedPriceHandler extends RequestCallback {
    public final EstimatedPriceListener callback;

    public EstimatedPriceHandler(EstimatedPriceListener callback) {
        this.callback = callback;
    }

    @Override
    public void onError(String error) {
        callback.onError(error);
    }

    @Override
    public void onResponse(MessageProxy message) {
        FixFieldMap fields = message.getParsedMessage();
        String estMinPrice = FixTags.EST_MIN_PRICE.readFrom2(fields);
        String estMaxPrice = FixTags.EST_MAX_PRICE.readFrom2(fields);
        // A missing bound on either side counts as failure. The error text is logged and passed on
        // as read, even when it is itself empty.
        if (!CommonUtils2.isNotEmpty(estMinPrice) || !CommonUtils2.isNotEmpty(estMaxPrice)) {
            String error = FixTags.ERROR_TEXT.readFrom2(message.getParsedMessage());
            utils.CommonUtils2.logErrorMessage("EstimatedPriceRangeCommand: no estMinPrice or estMaxPrice; error=" + error);
            onError(error);

        } else {
            callback.onRange(estMinPrice, estMaxPrice);
        }
    }
}
