/*
 * Builds the "CI" message asking for one currency's size increment. forIncrement always adds a new
 * id and sets the symbol field only for a non-empty currency.
 */
package app.currency;

import app.message.FixMessage;

import utils.CommonUtils2;
import app.text.tags.FixTags;

public class CurrencyIncrementRequest extends FixMessage {

    public CurrencyIncrementRequest() {
        super("CI");
    }

    public static CurrencyIncrementRequest forIncrement(String currency) {
        CurrencyIncrementRequest request = new CurrencyIncrementRequest();
        request.addNewId();
        if (CommonUtils2.isNotEmpty(currency)) {
            request.addField(FixTags.SYMBOL.create(currency));
        }
        return request;
    }

}
