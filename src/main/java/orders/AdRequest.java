/*
 * Builds an "ad" message for a combo contract. The message gets a new id, the contract's unique
 * key, the accounts joined with semicolons when the list is not empty, and both flags.
 */
package orders;

import java.util.List;

import app.contract3.ComboContract;
import app.message.FixMessage;
import app.text.tags.FixTags;
import utils.CommonUtils2;

public class AdRequest extends FixMessage {

    public AdRequest(ComboContract contract, List<String> accounts, boolean first, boolean second) {
        super("ad");

        addNewId();
        addField(FixTags.UNIQUE_KEY.create(contract.getUniqueKey()));
        if (!CommonUtils2.isEmptyCollection(accounts)) {
            addField(FixTags.ACCOUNTS.create(CommonUtils2.joinList(accounts, ";")));
        }
        addField(FixTags.FIRST_FLAG.create(first));
        addField(FixTags.SECOND_FLAG.create(second));
    }
}
