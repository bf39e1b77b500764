/*
 * Builds an ep message that asks for an estimated price range for one contract at a given price.
 * create adds a fresh id, the contract id and the price written as a decimal string.
 */
package app.chart.model;

import app.text.tags.FixTags;
import app.message.FixMessage;

public class EstimatedPriceRequest extends FixMessage {
    public EstimatedPriceRequest() {
        super("ep");
    }

    public static EstimatedPriceRequest create(String contractId, long srcValue) {
        EstimatedPriceRequest message = new EstimatedPriceRequest();
        message.addNewId();
        message.addField(FixTags.CONTRACT_ID.parseValue(contractId));
        message.addField(FixTags.PRICE.create(String.valueOf(srcValue)));
        return message;
    }
}
