/*
 * Builds an "et" request with a new id and the sub type "V"; create returns the complete message.
 */
package app.contract3;

import app.message.FixMessage;
import app.text.tags.FixTags;

public class EtRequestV extends FixMessage {

    public EtRequestV() {
        super("et");
    }

    public static EtRequestV create() {
        EtRequestV m = new EtRequestV();
        m.addNewId();
        m.addField(FixTags.SUB_TYPE.create("V"));
        return m;
    }
}
