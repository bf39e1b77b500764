/*
 * Splits one server message into contract groups and collects them in message order, then keeps
 * the custom tag of the whole message as a field.
 */
package app.contract3;

import app.message.FixMessage;
import app.message.FixParser;
import app.message.FixToken;
import app.message.MessageProxy;
import app.text.tags.FixTags;

import java.util.ArrayList;
import java.util.List;

public class ContractResultList extends FixMessage {

    public final ArrayList<ContractMessage2> lists = new ArrayList<ContractMessage2>();

    public ContractResultList() {
        this(null);
    }

    public ContractResultList(Integer value) {
        super(""); // messageType can be empty
    }

    public ArrayList<ContractMessage2> getLists() {
        return lists;
    }

    public static ContractResultList parse(MessageProxy mp) {
        ContractResultList crl = new ContractResultList();
        int[] tags = new int[] { FixTags.LEGACY_VALUE.getId(), FixTags.NAME_TAG.getId() };
        // A new group starts at each LEGACY_VALUE or NAME_TAG token.
        List<List<FixToken>> groups = FixParser.splitGroupsByTags(tags, mp.getMessage(), false);
        int sz = groups.size();
        OptionChainMessage sum = null;
        for (int i = 0; i < sz; i ++) {
            List<FixToken> l = groups.get(i);
            ContractMessage2 group;
            // Groups with a title are contract lists and go straight into the result.
            if (ContractMessage2.hasTradingTag(l)) {
                group = ContractListMessage.parseContracts(l);
                crl.lists.add(group);
            } else {
                group = OptionChainMessage.parseOptions(l);
                // Option groups build up in sum: one without contracts lends its fields to the
                // next, and the merged chain is added once it has contracts. With group A (fields
                // only) and group B (two contracts), one chain holding the fields of A and B and
                // the two contracts of B is added. A trailing chain that never gets contracts is
                // not added.
                if (sum == null) {
                    sum = (OptionChainMessage) group;
                } else {
                    sum.mergeChain((OptionChainMessage) group);
                }
                // add the option chain only once it has contracts, keeping the message order
                if (!sum.getContracts().isEmpty()) {
                    crl.lists.add(sum);
                    sum = null;
                }
            }
        }
        crl.addField(FixTags.CUSTOM_TAG.create(mp.getField(FixTags.CUSTOM_TAG.getId())));
        return crl;
    }
}
