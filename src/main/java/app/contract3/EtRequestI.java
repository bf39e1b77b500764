/*
 * Builds an "et" request with a new id and the sub type "i"; create returns the complete message.
 */
package app.contract3;

import app.message.FixMessage;
import app.text.tags.FixTags;

public class EtRequestI extends FixMessage {

    public EtRequestI() {
        super("et");
    }

    public static EtRequestI create() {
        EtRequestI m = new EtRequestI();
        m.addNewId();
        m.addField(FixTags.SUB_TYPE.create("i"));
        return m;
    }
}
