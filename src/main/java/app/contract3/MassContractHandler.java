/*
 * Routes each reply message to a ContractListener. A reply with contract info or a name becomes a
 * TypeGroupSection, and one with a response tag becomes an error with that text. Any other reply
 * is logged as a warning, and the listener is not called.
 */
package app.contract3;

import commands.Command;

import app.message.MessageProxy;
import app.text.tags.FixTags;

import contract.TypeGroupSection;

import utils.CommonUtils2;
import utils.StringUtils;

public class MassContractHandler implements Command {

    public final ContractListener listener;

    public MassContractHandler(ContractListener listener) {
        this.listener = listener;
    }

    @Override
    public void onMessage(MessageProxy mp) {
        if (CommonUtils2.isExtLogEnabled()) {
            CommonUtils2.logMessage(StringUtils.concat2("MassContractCommand: ", mp));
        }
        // Either tag is enough for a group; the response tag is checked only when both are absent.
        if (FixTags.CONTRACT_INFO_TAG.hasIn(mp.getParsedMessage()) || FixTags.NAME_TAG.hasIn(mp.getParsedMessage())) {
            TypeGroupSection tg = new TypeGroupSection(mp);
            listener.onGroup(tg);
        } else if (FixTags.RESPONSE_TAG.hasIn(mp.getParsedMessage())) {
            listener.onError(FixTags.RESPONSE_TAG.readFrom2(mp.getParsedMessage()));
        } else {
            CommonUtils2.logWarning("can't recognize response [" + mp + "]");
        }
    }
}
