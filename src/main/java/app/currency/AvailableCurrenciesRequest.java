package app.currency;

import app.message.FixMessage;

import utils.CommonUtils2;
import app.text.tags.FixTags;

public class AvailableCurrenciesRequest extends FixMessage {

    public AvailableCurrenciesRequest() {
        super("CU");
    }

    /**
     * Method that will create an AvailableCurrenciesRequest for the given currency.
     *
     * @param currency the currency to create the request for
     * @return AvailableCurrenciesRequest instance
     */
    public static AvailableCurrenciesRequest forCurrency(String currency) {
        AvailableCurrenciesRequest request = new AvailableCurrenciesRequest();
        request.addNewId();
        // The placeholder key sends no currency field.
        if (CommonUtils2.isNotEmpty(currency) && !CommonUtils2.equalStrings("BASE_CURRENCY", currency)) {
            request.addField(FixTags.CURRENCY.create(currency));
        }
        return request;
    }

}
