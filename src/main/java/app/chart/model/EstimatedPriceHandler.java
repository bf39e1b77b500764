package app.chart.model;

import app.text.tags.FixTags;
import app.message.FixFieldMap;
import app.message.MessageProxy;
import request.RequestCallback;
import text.TextUtil;

/**
 * Passes a response on as a min and max price pair, or as an error when either is missing.
 */
public class EstimatedPriceHandler extends RequestCallback {
    public final EstimatedPriceListener callback;

    public EstimatedPriceHandler(EstimatedPriceListener callback) {
        this.callback = callback;
    }

    @Override
    public void reportError(String error) {
        callback.onError(error);
    }

    @Override
    public void handleResult(MessageProxy message) {
        FixFieldMap fields = message.getParsedMessage();
        String estMinPrice = FixTags.EST_MIN_PRICE.get(fields);
        String estMaxPrice = FixTags.EST_MAX_PRICE.get(fields);
        // Both bounds must be present; otherwise the message's error text, which may be empty, is
        // logged and reported.
        if (!TextUtil.isNotEmpty(estMinPrice) || !TextUtil.isNotEmpty(estMaxPrice)) {
            String error = FixTags.ERROR_TEXT.getText(message.getParsedMessage());
            utils.CommonUtils2.logErrorMessage("EstimatedPriceRangeCommand: no estMinPrice or estMaxPrice; error=" + error);
            reportError(error);

        } else {
            callback.onRange(estMinPrice, estMaxPrice);
        }
    }
}
