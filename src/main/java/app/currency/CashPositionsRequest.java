/*
 * Builds the "CP" message for cash positions. forCashPositions adds a new id only when asked:
 * CashPositionsDataManager.subscribe asks for one when subscribing and not for a one-off refresh.
 */
package app.currency;

import app.message.FixMessage;

public class CashPositionsRequest extends FixMessage {

    public CashPositionsRequest() {
        super("CP");
    }

    /**
     * Method that creates a CashPositionsRequest
     *
     * @return CashPositionsRequest instance
     */
    public static CashPositionsRequest forCashPositions(boolean needsId) {
        CashPositionsRequest request = new CashPositionsRequest();
        if (needsId) {
            request.addNewId();
        }
        return request;
    }

}
