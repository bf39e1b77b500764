/*
 * Turns a response into a ContractDetails delivered to the callback, or into an error, choosing by
 * success flag, symbol and company name.
 */
package app.contract3;

import app.message.MessageProxy;
import app.text.tags.FixTags;
import app.handler.MessageListener;
import utils.Callback;
import utils.CommonUtils2;

public class ContractDetailsHandler implements MessageListener {

	final public Callback<ContractDetails> handler;

    public ContractDetailsHandler(Callback<ContractDetails> handler) {
        this.handler = handler;
    }

    @Override
    public void onMessage(final MessageProxy resp) {
        String companyName = FixTags.companyNameTag.readValue( resp.getParsedMessage() );
        String underlying = FixTags.symbolTag.readValue( resp.getParsedMessage() );
        // A false success flag with no symbol reports a failure. Otherwise a present company name
        // marks a details response.
        if ( !FixTags.successFlag.readValue( resp.getParsedMessage() ) && CommonUtils2.isEmptyText(underlying) ) {
            handler.onError( FixTags.textTag.readValue( resp.getParsedMessage() ) );
        } else if (companyName != null) {
            //contract details response
            ContractDetails contractDetails = ContractDetails.fromResponse( resp );
            handler.onSuccess( contractDetails );
        } else {
            // A response that matches neither case is only logged; the callback is not invoked at
            // all.
            CommonUtils2.logWarning("can't recognize response [" + resp + "]");
        }
    }
}
