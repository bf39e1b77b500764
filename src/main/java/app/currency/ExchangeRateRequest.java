package app.currency;

import app.message.FixMessage;

import utils.CommonUtils2;
import app.text.tags.FixTags;

public class ExchangeRateRequest extends FixMessage {

    public ExchangeRateRequest() {
        // Uses the same message type as the available-currencies request. Only the fields tell
        // them apart.
        super("CU");
    }

    /**
     * Method that given two currencies, will create a RateRequest for the rate between them.
     *
     * @param from the currency that will be exchanged
     * @param to the currency to exchange to
     * @return the message that can be utilized to retrieve the rate
     */
    public static ExchangeRateRequest forPair(String from, String to) {
        ExchangeRateRequest request = new ExchangeRateRequest();
        request.addNewId();
        // Both currencies are needed. If either is empty, neither field is added.
        if (CommonUtils2.isNotEmpty(from) && CommonUtils2.isNotEmpty(to)) {
            request.addField(FixTags.SYMBOL.create(from));
            request.addField(FixTags.TO_CURRENCY.create(to));
        }
        return request;
    }

}
