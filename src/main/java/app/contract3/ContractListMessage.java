/*
 * Turns one token group into a contract list. The TYPE_LIST value becomes the list of sec types,
 * and every other tag becomes a field that the tag getters read back. A group that also holds
 * LOCAL_SYMBOL is parsed a second time as a spread option chain.
 */
package app.contract3;

import app.message.FixParser;
import app.message.FixToken;
import app.text.tags.FixTag;
import app.text.tags.FixTags;
import app.text.tags.FixTags.FixTagDescription;
import app.text.tags.StringTag;

import java.util.List;

public class ContractListMessage extends ContractMessage2 {

    public List<SecType> contracts;
    public OptionChainMessage spreadGroup;

    public static ContractListMessage parseContracts(List<FixToken> tokens) {
        ContractListMessage cm = new ContractListMessage();
        for (int i = 0, sz = tokens.size(); i < sz; i ++) {
            FixToken ft = tokens.get(i);
            FixTagDescription tag = FixTags.findTag(ft.getTag());
            FixTag fs = tag.parseValue(ft.getValue());
            // TYPE_LIST is kept only as the parsed sec type list, not as a field.
            if (tag == FixTags.TYPE_LIST) {
                cm.contracts = SecType.parseList(((StringTag) fs).getValue());
            } else {
                cm.addField(fs);
            }
        }
        // The spread group is parsed from the same tokens, so its fields repeat those of this
        // message.
        if (FixParser.containsTag(tokens, FixTags.LOCAL_SYMBOL)) {
            cm.spreadGroup = OptionChainMessage.parseSpreads(tokens);
        }
        return cm;
    }

    public OptionChainMessage getSpreadGroup() {
        return spreadGroup;
    }

    public String getTitle() {
        return FixTags.TITLE.getFrom(this);
    }

    public List<SecType> getContractList() {
        return contracts;
    }

    public String getSymbol() {
        return FixTags.SYMBOL.getFrom(this);
    }

    public String getCompanyName() {
        return FixTags.COMPANY_NAME.getFrom(this);
    }

    public String getDescription() {
        return FixTags.CONTRACT_DESCRIPTION.getFrom(this);
    }

    public String getExtPosHolderText() {
        return FixTags.EXTERNAL_POSITION_HOLDER.getFrom(this);
    }
}
