/*
 * Builds a 'bo' message: forSymbol gives it a new id and adds a bond symbol field only when the
 * symbol is non-empty, so a null or empty symbol sends none.
 */
package app.contract3;

import app.message.FixMessage;
import utils.CommonUtils2;
import app.text.tags.FixTags;

public class BondOfferRequest extends FixMessage {
    public BondOfferRequest() {
        super("bo");
    }
    
    public static BondOfferRequest forSymbol(String symbol) {
        BondOfferRequest t = new BondOfferRequest();
        t.addNewId();
        if( CommonUtils2.isNotEmpty( symbol ) ) {
            t.addField( FixTags.bondSymbolTag.create( symbol) );
        }
        return t;
    }
}
