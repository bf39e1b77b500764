/*
 * Builds a pp message that asks for price probabilities for one contract at a target price. create
 * adds a fresh id, the contract id, the price as a decimal string and one LABEL field per label,
 * in list order.
 */
package app.chart.model;

import java.util.List;

import app.text.tags.FixTags;
import app.message.FixMessage;

public class PriceProbabilityRequest extends FixMessage {

    public PriceProbabilityRequest() {
        super("pp");
    }

    public static PriceProbabilityRequest create(String contractId, long targetPrice, List<String> labels) {
        PriceProbabilityRequest message = new PriceProbabilityRequest();
        message.addNewId();
        message.addField(FixTags.CONTRACT_ID.parseValue(contractId));
        message.addField(FixTags.PRICE.create(String.valueOf(targetPrice)));
        // An empty list adds no label fields, and a null list throws NullPointerException in this
        // loop.
        for (String label : labels) {
            message.addField(FixTags.LABEL.create(label));
        }
        return message;
    }
}
